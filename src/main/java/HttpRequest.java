/**
 * Holds the settings and reply of one HTTP exchange and rewrites its URL for gateway access.
 * setUrl normalises and remembers the URL, and getProxiedUrl, using extractBetween, builds the
 * address to contact and fills onlineHost with the real host and port.
 */
public final class HttpRequest {
    public String url;
    public String method = "GET";
    private int mode = 0;
    public String lastBody;
    public String lastEncoding;
    public String postBody;
    public String contentType = "application/x-www-form-urlencoded";
    public String responseBody;
    public String accept = "*/*";
    public String userAgent;
    public String platform;
    private String port = "80";
    public String onlineHost;
    private boolean closed = false;
    public String previousUrl;

    /**
     * Mode 0 makes getProxiedUrl route through a gateway; any other mode returns the URL
     * unchanged.
     */
    public HttpRequest(int mode) {
        this.mode = mode;
        platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "j2me";
        }
        userAgent = platform + " Profile/MIDP-2.1 Configuration/CLDC-1.1";
    }

    public final void setUrl(String url) {
        previousUrl = this.url;

        if (url.indexOf("http://") == -1) {
            url = "http://" + url;
        }
        this.url = url;
    }

    public final String getProxiedUrl() {
        if (mode == 0) {
            onlineHost = extractBetween(url, "http://", "/");
            if (onlineHost.indexOf(":") < 0) {
                onlineHost = onlineHost + ":" + port;
            }
            // the request goes through the CMWAP gateway; the system property wap.gateway (host:port)
            // points it at another one
            String gateway = System.getProperty("wap.gateway");
            int pathStart = url.indexOf("/", 10);
            if (pathStart == -1) {
                pathStart = url.length() - 1;
            }
            return "http://" + (gateway != null ? gateway : "10.0.0.172:80") + "/" + url.substring(pathStart + 1);
        } else {
            onlineHost = null;
            return url;
        }
    }

    public static String extractBetween(String text, String start, String end) {
        try {
            int startIndex = text.indexOf(start);
            if (startIndex == -1) {
                return "";
            }
            int from = startIndex + start.length();
            // The end marker is searched from one past the content start; if it is absent, the
            // rest of text is returned, and a missing start or any exception gives "".
            int endIndex = text.indexOf(end, from + 1);
            if (endIndex == -1) {
                endIndex = text.length();
            }
            return text.substring(from, endIndex);
        } catch (Exception e) {
            return "";
        }
    }
}
