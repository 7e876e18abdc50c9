import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game server's text answers: comma-separated lines whose first field is an int code.
 */
public class ResponseParser {

    /**
     * POSTs every entry but "api.url", form-encoded, to api.url and returns the answer's text.
     * A failed connection gives "-106,…", an answer that is not 200 with a body "-100,…".
     */
    public static String request(Hashtable params, boolean useProxy) {
        StringBuffer body = new StringBuffer();
        Enumeration keys = params.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            if (!"api.url".equals(key)) {
                if (body.length() > 0) {
                    body.append('&');
                }

                body.append(key).append('=').append(params.get(key));
            }
        }

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest request = new HttpRequest((String) params.get("api.url"), "POST", body.toString(), headers);

        try {
            HttpResponse response = HttpRequest.execute(request, useProxy, "");

            if (response.responseCode != 200 || response.data == null) {
                return "-100,HTTP " + response.responseCode;
            }

            return new String(response.data, "UTF-8").trim();
        } catch (Exception error) {
            return "-106," + error.toString();
        }
    }

    /** Field 1 as an int; -1 where it is no number. */
    public static int getCode(String text) {
        try {
            return Integer.parseInt(getField(text, 1).trim());
        } catch (Exception error) {
            return -1;
        }
    }

    /** Field n, counted from 1; null where there is none. */
    public static String getField(String text, int n) {
        if (text == null || n < 1) {
            return null;
        }

        String[] fields = split(text, ",");
        return n <= fields.length ? fields[n - 1] : null;
    }

    public static String[] split(String text, String separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;

        while ((end = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, end));
            start = end + separator.length();
        }

        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
