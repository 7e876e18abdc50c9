import java.util.Hashtable;

/**
 * A charge through the operator's WAP pages: fetches payUrl, then on each page follows the link at
 * that step's position, steps pages in all. The last page is kept in response.
 */
public class WapChargeTask {
    public HttpResponse response = null;
    public String errorMessage = "";
    private String payUrl;
    private boolean useProxy;
    private byte steps;
    private byte[] positions;
    private byte viaCode;
    private StringBuffer logText = new StringBuffer();

    public WapChargeTask(String payUrl, boolean useProxy, byte steps, byte[] positions, byte viaCode) {
        this.payUrl = payUrl;
        this.useProxy = useProxy;
        this.steps = steps;
        this.positions = positions;
        this.viaCode = viaCode;
    }

    /** The link positions, one per page, as the server lists them ("position" split on '!'). */
    public static byte[] parsePositions(String[] values) {
        byte[] result = new byte[values.length];

        for (int i = 0; i < values.length; i++) {
            result[i] = Byte.parseByte(values[i].trim());
        }

        return result;
    }

    /** 1 when the last page came back; 2 a page had no link at its position; 3 a page failed; 4 the connection failed. */
    public byte execute() {
        String url = payUrl;

        for (int step = 0; step < steps; step++) {
            log("GET " + url);

            try {
                response = HttpRequest.execute(new HttpRequest(url, "GET", (String) null, null), useProxy, "");
            } catch (Exception error) {
                errorMessage = error.toString();
                log(errorMessage);
                return 4;
            }

            if (response.responseCode != 200 || response.data == null) {
                errorMessage = "page " + (step + 1) + " failed";
                log(errorMessage);
                return 3;
            }

            if (step == steps - 1) {
                return 1;
            }

            String page = new String(response.data);
            String link = step < positions.length ? findLink(page, positions[step]) : null;

            if (link == null) {
                errorMessage = "no link at position " + (step < positions.length ? positions[step] : -1) + " of page " + (step + 1);
                log(errorMessage);
                logBytes(response.data);
                return 2;
            }

            url = resolve(url, link);
        }

        return 1;
    }

    /** The href of the link at that position of the page, counted from 0. */
    private static String findLink(String page, int position) {
        int index = -1;

        for (int i = 0; i <= position; i++) {
            index = page.indexOf("href=\"", index + 1);

            if (index < 0) {
                return null;
            }
        }

        int start = index + 6;
        return SnsCanvas.replaceToken(page.substring(start, page.indexOf('"', start)), "&amp;", "&");
    }

    private static String resolve(String base, String link) {
        if (link.startsWith("http://")) {
            return link;
        }

        String origin = origin(base);

        if (link.startsWith("/")) {
            return origin + link;
        }

        int query = base.indexOf('?');
        String path = query < 0 ? base : base.substring(0, query);
        int slash = path.lastIndexOf('/');
        return (slash < origin.length() ? origin + "/" : path.substring(0, slash + 1)) + link;
    }

    /** The text as one form value: the characters that would end or split it, percent-encoded. */
    private static String formValue(String text) {
        StringBuffer value = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            value.append(c == '%' ? "%25" : c == '&' ? "%26" : c == '=' ? "%3D" : c == '+' ? "%2B" : String.valueOf(c));
        }

        return value.toString();
    }

    /** "http://host:port" of a URL. */
    private static String origin(String url) {
        int hostEnd = url.indexOf('/', url.indexOf("://") + 3);
        return hostEnd < 0 ? url : url.substring(0, hostEnd);
    }

    public void log(String message) {
        logText.append(message).append('\n');
    }

    public void logBytes(byte[] bytes) {
        log(new String(bytes));
    }

    /** Sends the log of this charge to the game server that handed out payUrl. */
    public void report(String gameCode, String gameVersion, int result) {
        String reportUrl = origin(payUrl) + "/gs/chargelog.do";
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String body = "c=" + gameCode + "&gv=" + gameVersion
                + "&r=" + result + "&via=" + viaCode + "&log=" + formValue(logText.toString());

        try {
            HttpRequest.execute(new HttpRequest(reportUrl, "POST", body, headers), useProxy, "");
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
