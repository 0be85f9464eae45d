/*
 * Runs the activation order dialog over HTTP against a local server on a free port, whose address
 * is put in the wap.gateway system property. startServer either starts an OrderGateway server on
 * its own or a server that answers the paths in the answers map itself and passes every other path
 * to an OrderGateway handler. For each request it answers, that server records the URI and two
 * headers in heard. order() gives a fresh Activator its own record store, confirms its dialog with
 * the left soft key and returns it, so a test can check the report text, the form stage and the
 * stored codes. After each test stopServer stops the server and clears GlobalState.count and
 * paused.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The activation dialog against the order stand-in (stubs/OrderGateway) and against answers that
 * only this test gives (paid included), through the real Activator, HttpClient and HttpRequest.
 */
public class ActivationTest extends GameTestCase
{
	/**
	 * The remark order() gives each Activator; its path, /bizcontrol/OrderSingleGame, is the key
	 * under which order() registers the answer.
	 */
	private static final String ORDER = "gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=1&cpServiceId=2&channelId=1000";
	/**
	 * Common start of the network failure report: answers that are not recognised end it with "。",
	 * and a request to a stopped server ends it with "!".
	 */
	private static final String NETWORK = "激活失败，请检查网络设置后尝试重新激活";

	/**
	 * Request path to response body, filled before the request is made; a path that is not here
	 * goes to OrderGateway.
	 */
	private final Map<String, String> answers = new HashMap<String, String>();
	/**
	 * The last request this test answered, as "URI X-Online-Host Referer"; it is written on the
	 * server thread and read after the fetch has returned.
	 */
	private String heard;
	private HttpServer server;
	/**
	 * Numbers the store names test1, test2, ... so that each order() call starts with no records
	 * left by an earlier call in the same JVM.
	 */
	private int stores;

	private void startServer(boolean standIn) throws Exception
	{
		int port;
		// Binding to port 0 gets a free port from the system; the socket is closed at once so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// Set before any request is built, so every request from the Activator goes to this local
		// server.
		System.setProperty("wap.gateway", "127.0.0.1:" + port);
		if (standIn)
		{
			server = OrderGateway.start(port);
			return;
		}
		// paths this test answers itself; the rest (the channel statistics) go to the stand-in
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// One handler on "/" serves every path, which is why the map lookup below decides between
		// a set answer and OrderGateway.
		server.createContext("/", exchange -> {
			String answer = answers.get(exchange.getRequestURI().getPath());
			if (answer == null)
			{
				// A new OrderGateway instance handles each request that has no set answer, such as
				// the channel statistics post.
				new OrderGateway().handle(exchange);
				return;
			}
			heard = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Online-Host") + " "
					+ exchange.getRequestHeaders().getFirst("Referer");
			// The length is the UTF-8 byte count, which sendResponseHeaders needs as the
			// Content-Length.
			byte[] data = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		// Null when no server was started, or when eachStatusCodeShowsItsMessage has already
		// stopped it and set it to null.
		if (server != null)
		{
			server.stop(0);
		}
		GlobalState.count = 0;
		GlobalState.paused = false;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 50 ms for up to 10 seconds; the last assertTrue tests the condition again,
		// so a condition met just at the deadline still passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Confirms a dialog of a new Activator (its own record store) on the order this test answers. */
	private Activator order(String answer) throws Exception
	{
		answers.put("/bizcontrol/OrderSingleGame", answer);
		// A new Activator rather than the app's own, so its stage, report and store belong to this
		// call alone.
		Activator activator = new Activator(1);
		activator.session.store.storeName = "test" + ++stores;
		activator.session.remark = ORDER;
		// An empty dialog whose left key is SOFT_LEFT, so the handleKey call below counts as
		// confirming the order.
		MessageDialog form = new MessageDialog(240, 320, "", 0);
		form.leftKey = SOFT_LEFT;
		set(activator, "form", form);
		// The callers check the report and stage straight after this returns, without waiting.
		Activator.handleKey(activator, SOFT_LEFT);
		return activator;
	}

	private static void assertNothingStored(Activator activator)
	{
		assertEquals("", activator.session.loadValue(activator.session.codeA));
		assertEquals("", activator.session.loadValue(activator.session.codeB));
	}

	@Test
	public void unpaidOrderShowsTheAnswerAndKeepsTheCareerClosed() throws Exception
	{
		// Only OrderGateway answers here, and its order reply yields the same report as code 1316
		// in the next test.
		startServer(true);
		Activator activator = canvas.app.orderDialog;
		// Main menu entry 30 opens the order dialog while no activation is stored.
		choose(30);
		waitFor(() -> current() instanceof MenuCanvas);
		MessageDialog form = Activator.getForm(activator);
		assertEquals("提示", form.title);
		assertEquals("确定", form.okLabels[form.stage][form.labelColumn]);
		assertEquals("返回", form.exitLabels[form.stage][form.labelColumn]);
		assertTrue(form.lines.length > 1);
		press(SOFT_LEFT);
		// Stage 3 is the stage every failed order ends in (see eachStatusCodeShowsItsMessage).
		waitFor(() -> form.stage == 3);
		assertEquals("您没有定制该业务,请重新下载。", form.lines[0]);
		assertNothingStored(activator);
		GlobalState.count = 0;
		assertFalse(activator.isActivated());
		// Going back leaves the dialog disabled and the menu on state 4; FIRE on the menu then
		// shows the dialog again, because the career is still closed.
		press(SOFT_RIGHT);
		waitFor(() -> current() == canvas);
		assertFalse(form.enabled);
		assertFalse(MonkeyApp.debugFlag);
		assertEquals(4, state());
		press(FIRE);
		waitFor(() -> current() instanceof MenuCanvas);
		assertEquals(4, state());
		press(SOFT_RIGHT);
		waitFor(() -> current() == canvas);
	}

	@Test
	public void eachStatusCodeShowsItsMessage() throws Exception
	{
		startServer(false);
		// Each answer paired with the report it must produce; "failed" and an XML body are not
		// recognised codes, so both give the network message ending in "。".
		String[][] codes = { { "1874", "对不起,您的电话卡不支持此项服务。" }, { "1316", "您没有定制该业务,请重新下载。" },
				{ "9602", "请您使用CMWAP方式连接网络。" }, { "failed", NETWORK + "。" },
				{ "<?xml version=\"1.0\"?><r>1300</r>", NETWORK + "。" } };
		for (String[] code : codes)
		{
			Activator activator = order(code[0]);
			assertEquals(code[0], code[1], activator.session.report);
			assertEquals(3, Activator.getForm(activator).stage);
			assertNothingStored(activator);
		}
		// With no server listening the request cannot connect, and this failure gives the report
		// ending in "!" rather than "。".
		server.stop(0);
		server = null;
		assertEquals(NETWORK + "!", order("1316").session.report);
	}

	@Test
	public void paidAnswerIsStoredAndActivates() throws Exception
	{
		startServer(false);
		Activator activator = order("1300");
		// Code 1300 puts the dialog in stage 2, the success stage, and is stored under codeA.
		assertEquals(2, Activator.getForm(activator).stage);
		assertEquals("激活成功，请继续游戏。", activator.session.report);
		assertEquals("1300", activator.session.loadValue(activator.session.codeA));
		// the channel statistics were posted to the stand-in and answered 200
		assertEquals("1", activator.session.loadValue(activator.session.codeC));
		// The same reset as in stopServer, done before isActivated reads the stored codes.
		GlobalState.count = 0;
		GlobalState.paused = false;
		assertTrue(activator.isActivated());
	}

	@Test
	public void freeActivationRecordIsRemovedWhenChecked() throws Exception
	{
		startServer(false);
		// Code 1301 is stored under codeB instead of codeA; isActivated then returns false and
		// removes that record, as the last two checks show.
		Activator activator = order("1301");
		assertEquals("激活成功，本次激活不扣费，请继续游戏。", activator.session.report);
		assertEquals("1301", activator.session.loadValue(activator.session.codeB));
		GlobalState.count = 0;
		GlobalState.paused = false;
		assertFalse(activator.isActivated());
		assertEquals("", activator.session.loadValue(activator.session.codeB));
	}

	@Test
	public void dialogTextKeepsItsLinesAndItsArrowsScrollByTouch() throws Exception
	{
		String text = "ab\ncd\nef";
		MessageDialog form = new MessageDialog(240, 320, text, 0);
		// an empty breakafter forces no break
		assertArrayEquals(new String[] { "ab", "cd", "ef" }, TextUtil.wrapText(text, 240, form.font, 10, ""));
		form.upKey = UP;
		form.downKey = DOWN;
		MenuCanvas menu = new MenuCanvas(form);
		// y is the bottom row of the dialog; x half a row right of the centre presses the down
		// arrow, and x half a row left of it presses the up arrow.
		int y = form.height - 1;
		menu.pointerPressed((form.width >> 1) + form.rowHeight / 2, y);
		menu.pointerPressed((form.width >> 1) + form.rowHeight / 2, y);
		// Two presses on the down arrow give offset 2, and one press on the up arrow takes it back
		// to 1.
		assertEquals(2, get(menu, "scrollOffset"));
		menu.pointerPressed((form.width >> 1) - form.rowHeight / 2, y);
		assertEquals(1, get(menu, "scrollOffset"));
	}

	@Test
	public void fetchFollowsTheWapForwardLink() throws Exception
	{
		startServer(false);
		// A WML page that moves on through onenterforward; the &amp; in its href must be turned
		// into & before the second request.
		answers.put("/first", "<wml><card><onevent type=\"onenterforward\"><go href=\"http://gmp.i139.cn/second?a=1&amp;b=2\"/></onevent></card></wml>");
		answers.put("/second", "1316");
		HttpRequest request = new HttpRequest(0);
		request.setUrl("gmp.i139.cn/first");
		assertTrue(new HttpClient().fetch(request));
		assertEquals("1316", request.responseBody);
		// The second request goes to the gateway with the path alone; the target host goes in
		// X-Online-Host with :80 added, and the first page's full URL goes in Referer.
		assertEquals("/second?a=1&b=2 gmp.i139.cn:80 http://gmp.i139.cn/first", heard);
	}
}
