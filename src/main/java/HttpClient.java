/*
 * Sends an HTTP request described by an HttpRequest through MIDP's Connector and stores the
 * response text back on that same object. fetch calls request; if the page holds a WML
 * onenterforward event, fetch points the request at the go href, with &amp; unescaped, and fetches
 * again recursively. The request object therefore ends up describing the last page reached. Inside
 * request, a non-200 status or an I/O failure closes the connection and propagates. fetch prints
 * and replaces any failure other than ConnectionNotFoundException with a bare Exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient
{
    /**
     * Counts fetch calls, including recursive ones; it only ever grows, so it is at least 1 by the
     * time either catch runs.
     */
    private int depth;

    public HttpClient()
    {
        depth = 0;
    }

    public final boolean fetch(HttpRequest request)
        throws Exception
    {
        try
        {
            depth++;
            request(request);
            // Each followed page is fetched with the same request object, and this check repeats
            // for every response, so a chain of forwarding pages is followed until one lacks the
            // event.
            if(request.responseBody.indexOf("<onevent type=\"onenterforward\">") > -1)
            {
                // follow the forward link, unescaping &amp; in its URL
                String quote = "\"";
                String goHref = "<go href=\"";
                String href = HttpRequest.extractBetween(request.responseBody, goHref, quote);
                String amp = "&";
                String ampEntity = "&amp;";
                // Replaces each "&amp;" with "&" and leaves other entities alone. Example:
                // "a?x=1&amp;y=2" becomes "a?x=1&y=2".
                int i = href.indexOf(ampEntity, 0);
                int j = 0;
                String unescaped = "";
                String part;
                // j marks the end of the last entity consumed; once no further "&amp;" is found,
                // the text from j onward is appended after the loop. An href with no entity skips
                // the loop and is used unchanged.
                for(; i > -1; i = href.indexOf(ampEntity, j))
                {
                    part = href.substring(j, i);
                    unescaped = unescaped + part + amp;
                    j = i + ampEntity.length();
                }

                String target = unescaped + href.substring(j);
                request.setUrl(target);
                request.lastBody = null;
                request.lastEncoding = null;
                // A ConnectionNotFoundException from the nested call arrives here already replaced
                // and is replaced again by the first catch; other nested failures arrive as bare
                // Exceptions and are printed and replaced once more.
                fetch(request);
            }
        }
        catch(ConnectionNotFoundException connectionnotfoundexception)
        {
            if(depth >= 1)
                throw new ConnectionNotFoundException("Type err + ");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new Exception();
        }
        // Reached only when no exception escapes, so callers never see false.
        return true;
    }

    /**
     * Applies the request's method and sends only the headers whose fields are non-null, then
     * writes the body for POST. It stores the body of a 200 response in responseBody, and any
     * other outcome throws after the stream and connection are closed.
     */
    private boolean request(HttpRequest request)
        throws IOException
    {
        InputStream inputstream = null;
        HttpConnection httpconnection = null;
        try
        {
            System.out.println(request.getProxiedUrl());
            httpconnection = (HttpConnection)Connector.open(request.getProxiedUrl());
            httpconnection.setRequestMethod(request.method);
            if(request.userAgent != null)
                httpconnection.setRequestProperty("User-Agent", request.userAgent);
            if(request.accept != null)
                httpconnection.setRequestProperty("Accept", request.accept);
            if(request.onlineHost != null)
                httpconnection.setRequestProperty("X-Online-Host", request.onlineHost);
            if(request.previousUrl != null)
                httpconnection.setRequestProperty("Referer", request.previousUrl);
            // The method is matched case-insensitively for POST; any other method sends no body,
            // and for POST postBody must be non-null.
            if(request.method.toUpperCase().equals("POST"))
            {
                byte[] abyte = null;
                httpconnection.setRequestProperty("Content-Type", request.contentType);
                abyte = request.postBody.getBytes();
                // Content-Length is the byte count from the platform default encoding, not the
                // character count; for example, "a=1&b=2" gives "7".
                httpconnection.setRequestProperty("Content-Length", String.valueOf(abyte.length));
                OutputStream outputstream = httpconnection.openOutputStream();
                outputstream.write(abyte);
                outputstream.flush();
                outputstream.close();
            }
            // Every status other than 200, redirects included, becomes an IOException carrying the
            // code.
            if(httpconnection.getResponseCode() == 200)
            {
                inputstream = httpconnection.openInputStream();
                request.responseBody = readAll(inputstream);
                inputstream.close();
                httpconnection.close();
                inputstream = null;
                return true;
            } else
            {
                throw new IOException("HttpConnection err code:" + httpconnection.getResponseCode());
            }
        }
        catch(Throwable throwable)
        {
            if(inputstream != null)
                inputstream.close();
            if(httpconnection != null)
                httpconnection.close();
            // throwable is never reassigned, so Java allows rethrowing it under the throws
            // IOException clause; the caller gets the original exception.
            throw throwable;
        }
    }

    /**
     * Reads one byte at a time and turns each byte into one char from 0 to 255, so a character
     * encoded in two UTF-8 bytes becomes two chars.
     */
    private static String readAll(InputStream inputstream)
        throws IOException
    {
        int k = 0;
        StringBuffer stringbuffer = new StringBuffer();
        while((k = inputstream.read()) != -1) 
            stringbuffer.append((char)k);
        return stringbuffer.toString();
    }
}
