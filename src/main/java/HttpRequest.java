import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request over the phone's HttpConnection.
 */
public class HttpRequest {
    private String url;
    private String method;
    private byte[] body;
    private Hashtable headers;

    public HttpRequest(String url, String method, String body, Hashtable headers) {
        this(url, method, body == null ? null : toBytes(body), headers);
    }

    public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    private static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException encodingError) {
            return text.getBytes();
        }
    }

    /**
     * Sends the request and reads the whole answer. With useProxy the request goes the CMWAP way:
     * the real host rides in X-Online-Host, and a non-empty gateway takes the connection instead of it.
     * Throws when the connection fails; a SecurityException (network use refused) passes through.
     */
    public static HttpResponse execute(HttpRequest request, boolean useProxy, String gateway) throws IOException {
        String target = request.url;
        String onlineHost = null;

        if (useProxy) {
            int hostStart = target.indexOf("://") + 3;
            int hostEnd = target.indexOf('/', hostStart);

            if (hostEnd < 0) {
                hostEnd = target.length();
            }

            onlineHost = target.substring(hostStart, hostEnd);

            if (gateway != null && !"".equals(gateway)) {
                target = "http://" + gateway + target.substring(hostEnd);
            }
        }

        HttpConnection connection = null;
        OutputStream output = null;
        InputStream input = null;

        try {
            connection = (HttpConnection) Connector.open(target);
            connection.setRequestMethod(request.method);

            if (request.headers != null) {
                Enumeration names = request.headers.keys();

                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    connection.setRequestProperty(name, (String) request.headers.get(name));
                }
            }

            if (onlineHost != null) {
                connection.setRequestProperty("X-Online-Host", onlineHost);
            }

            if (request.body != null && HttpConnection.POST.equals(request.method)) {
                output = connection.openOutputStream();
                output.write(request.body);
                output.close();
                output = null;
            }

            HttpResponse response = new HttpResponse();
            response.responseCode = connection.getResponseCode();
            response.contentType = connection.getType();
            input = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int count;

            while ((count = input.read(chunk)) >= 0) {
                buffer.write(chunk, 0, count);
            }

            response.data = buffer.toByteArray();
            return response;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException closeError) {
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException closeError) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException closeError) {
            }
        }
    }
}
