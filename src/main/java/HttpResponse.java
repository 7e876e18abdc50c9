/**
 * What came back for an HttpRequest: status, content type and the whole body.
 */
public class HttpResponse {
    public int responseCode = 0;
    public String contentType = null;
    public byte[] data = null;

    public HttpResponse() {
    }
}
