import static org.junit.Assert.*;

import org.junit.Test;

/**
 * How an order URL goes through the WAP gateway, and the form encoding of the posted values.
 */
public class OrderUrlTest
{
	@Test
	public void requestGoesToTheGatewayWithTheOrderHostInXOnlineHost()
	{
		HttpRequest request = new HttpRequest(0);
		request.setUrl("gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=1");
		System.clearProperty("wap.gateway");
		assertEquals("http://10.0.0.172:80/bizcontrol/OrderSingleGame?sender=202&cpId=1", request.getProxiedUrl());
		assertEquals("gmp.i139.cn:80", request.onlineHost);
		System.setProperty("wap.gateway", "127.0.0.1:8080");
		request.setUrl("http://gmp.i139.cn:8000/a/b?c=d");
		assertEquals("http://127.0.0.1:8080/a/b?c=d", request.getProxiedUrl());
		assertEquals("gmp.i139.cn:8000", request.onlineHost);
		assertEquals("http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=1", request.previousUrl);
		// a host alone asks for the root path
		request.setUrl("gmp.i139.cn");
		assertEquals("http://127.0.0.1:8080/", request.getProxiedUrl());
		// any other mode goes to the order host itself
		request = new HttpRequest(1);
		request.setUrl("gmp.i139.cn/a?b=c");
		assertEquals("http://gmp.i139.cn/a?b=c", request.getProxiedUrl());
		assertNull(request.onlineHost);
	}

	@Test
	public void urlEncoderEscapesAllButLettersDigitsAndFourMarks()
	{
		assertEquals("aZ09-_.*+x", UrlEncoder.encode("aZ09-_.* x", "UTF-8"));
		assertEquals("%E4%B8%AD%26%3D%2F%7E", UrlEncoder.encode("中&=/~", "UTF-8"));
		// an unknown charset falls back to the default one for every escaped character
		assertEquals("a%26b%3Dc", UrlEncoder.encode("a&b=c", "NO-SUCH-CHARSET"));
	}
}
