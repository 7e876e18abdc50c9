import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the payment jobs rest on: the comma answers, the WAP charge's link walk, the card orders. */
public class PaymentRulesTest {
    private String account;

    @Before
    public void logIn() throws Exception {
        Phone.start();
        account = Phone.account()[0];
        Phone.server.setBalance(account, 0);
    }

    @After
    public void unpaid() {
        Phone.server.allowBilling(false);
    }

    @Test
    public void responseFieldsCountFromOneAndCodesFallBack() throws Exception {
        assertEquals("id", ResponseParser.getField("0,id,,pwd", 2));
        assertEquals("", ResponseParser.getField("0,id,,pwd", 3));
        assertNull(ResponseParser.getField("0,id", 3));
        assertEquals(-417, ResponseParser.getCode(" -417 ,card"));
        assertEquals(-1, ResponseParser.getCode("<html>"));
        assertArrayEquals(new String[] {"1", "", "0"}, ResponseParser.split("1!!0", "!"));

        Hashtable params = new Hashtable();
        params.put("api.url", "nosuch://games.example/");
        assertTrue(ResponseParser.request(params, true).startsWith("-106,"));
    }

    private static WapChargeTask charge(String account, String positions) {
        return new WapChargeTask("http://pay.example/wap/pay.do?lid=" + account + "&n=0", false, (byte) 3,
                WapChargeTask.parsePositions(ResponseParser.split(positions, "!")), (byte) 0);
    }

    @Test
    public void wapChargeFollowsTheLinkAtEachPosition() throws Exception {
        Phone.server.allowBilling(true);
        WapChargeTask task = charge(account, "1!0");
        assertEquals(1, task.execute());
        assertEquals("0,200", new String(task.response.data, "UTF-8"));

        Phone.server.allowBilling(false);
        task = charge(account, "1!0");
        assertEquals(1, task.execute());
        assertTrue(ResponseParser.getCode(new String(task.response.data, "UTF-8")) < 0);

        task = charge(account, "1!3");
        assertEquals(2, task.execute());
        assertTrue(task.errorMessage, task.errorMessage.contains("no link at position 3 of page 2"));
    }

    @Test
    public void cardOrdersArePendingThenDoneOrRefused() throws Exception {
        String key = loggedInKey();
        String payUrl = "http://card.example/card/order.do";
        String checkUrl = "http://card.example/card/check.do";
        assertEquals("-417", OrderClient.submit(key, "G001", "1", "0", "30", "1234567890123456", "123456789012345678", payUrl)[0]);
        assertEquals("-417", OrderClient.submit(key, "G001", "1", "0", "30", "12345678901234567", "12345", payUrl)[0]);
        assertEquals("-1", OrderClient.submit("nobody", "G001", "1", "0", "30", "12345678901234567", "123456789012345678", payUrl)[0]);

        String[] order = OrderClient.submit(key, "G001", "1", "0", "30", "12345678901234567", "123456789012345678", payUrl);
        assertEquals("0", order[0]);
        assertEquals("2", OrderClient.check(order[2], checkUrl)[0]);
        assertEquals("-1", OrderClient.check(order[2], checkUrl)[0]);

        Phone.server.allowBilling(true);
        order = OrderClient.submit(key, "G001", "1", "0", "30", "12345678901234567", "123456789012345678", payUrl);
        assertEquals("2", OrderClient.check(order[2], checkUrl)[0]);
        assertEquals("0", OrderClient.check(order[2], checkUrl)[0]);
    }

    /** The live key gs/login.do hands the account. */
    private String loggedInKey() {
        Hashtable params = new Hashtable();
        params.put("api.url", "http://games.example/gs/login.do");
        params.put("u", account);
        params.put("p", RechargeForm.password);
        params.put("c", "G001");
        return ResponseParser.getField(ResponseParser.request(params, false), 2);
    }
}
