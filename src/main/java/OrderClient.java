import java.util.Hashtable;

/**
 * Prepaid-card (神州行) orders: submits one to the card server and checks on it.
 */
public class OrderClient {

    /** Answers [status, message, orderId]. */
    public static String[] submit(String key, String gameCode, String gameVersion, String cp, String amount,
            String cardNumber, String cardPassword, String payUrl) {
        Hashtable params = new Hashtable();
        params.put("api.url", payUrl);
        params.put("key", key);
        params.put("c", gameCode);
        params.put("gv", gameVersion);
        params.put("cp", cp);
        params.put("amount", amount);
        params.put("cardno", cardNumber);
        params.put("cardpwd", cardPassword);
        return ResponseParser.split(ResponseParser.request(params, RechargeForm.useProxy), ",");
    }

    /** Answers [status, message]: 0 done; 2, -423, -419 still pending. */
    public static String[] check(String orderId, String checkUrl) {
        Hashtable params = new Hashtable();
        params.put("api.url", checkUrl);
        params.put("id", orderId);
        return ResponseParser.split(ResponseParser.request(params, RechargeForm.useProxy), ",");
    }
}
