import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Paying: the example's pay entry (item 1, 200 拉币) inside MicroEmulator, against the stand-in. */
public class RechargeFormPaymentTest {
    private String[] account;

    @Before
    public void logIn() throws Exception {
        Phone.start();
        account = Phone.account();
        Phone.server.setBalance(account[0], 0);
    }

    @After
    public void unpaid() {
        Phone.server.allowBilling(false);
        org.microemu.cldc.sms.Connection.allowSending(false);
    }

    /** The example's pay entry, up to the main payment screen, with that way of paying chosen. */
    private static void pay(String way) throws Exception {
        Phone.choose(1);
        Phone.waitFor("支付方式");
        Phone.select(way);
        Phone.press("确定");
    }

    private static void finish() throws Exception {
        Phone.press("确定");
        Phone.waitFor("道具1已付");
    }

    @Test
    public void paysFromTheAccountsLaBi() throws Exception {
        Phone.server.setBalance(account[0], 450);
        pay("已有星游ID支付");
        Phone.waitFor("登录星游帐号");
        Phone.press("确定");
        String shown = Phone.waitFor("付费成功");
        assertTrue(shown, shown.contains("本次扣除拉币: 200") && shown.contains("剩余拉币: 250"));
        finish();
        assertEquals(200, RechargeForm.getAmount("1"));
        assertEquals(200, storedAmount("1"));
    }

    /** The amount RechargeForm keeps for that item in RMS, read again from the record store. */
    private static int storedAmount(String opCode) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gil_api_private", false);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();

        for (int size = input.readInt(); size > 0; size--) {
            String key = input.readUTF();
            int amount = input.readInt();
            input.readLong();

            if (key.equals(opCode)) {
                return amount;
            }
        }

        return 0;
    }

    @Test
    public void paysByWapCharge() throws Exception {
        Phone.server.allowBilling(true);
        pay("手机直接支付");
        String shown = Phone.waitFor("付费成功", "支付失败");
        assertTrue(shown, shown.contains("本次扣除拉币: 200") && shown.contains("剩余拉币: 0") && shown.contains("充值使用wap服务"));
        finish();
        assertEquals(200, RechargeForm.getAmount("1"));
    }

    @Test
    public void unpaidWapChargeOffersOtherWays() throws Exception {
        pay("手机直接支付");
        String shown = Phone.waitFor("支付失败，请选择其他方式支付");
        assertTrue(shown, shown.contains("短信支付") && shown.contains("神州行充值卡"));
        Phone.press("返回");
        Phone.waitFor("道具1已付");
    }

    @Test
    public void paysBySmsAndResumes() throws Exception {
        pay("手机直接支付");
        Phone.waitFor("支付失败，请选择其他方式支付");
        Phone.select("短信支付");
        Phone.press("确定");
        Phone.waitFor("您需要发送2条短信");
        Phone.press("确定");
        Phone.waitFor("发送错误");
        org.microemu.cldc.sms.Connection.allowSending(true);
        Phone.press("确定");
        Phone.waitFor("成功发送第1条短信，还需发送1条短信");
        Phone.press("返回");
        Phone.waitFor("支付失败");
        Phone.press("返回");
        Phone.waitFor("道具1已付 100 拉币");
        Phone.choose(1);
        Phone.waitFor("成功发送第1条短信，还需发送1条短信");
        Phone.press("确定");
        Phone.waitFor("您已成功支付200拉币");
        finish();
        assertEquals(200, RechargeForm.getAmount("1"));
        assertFalse(RechargeForm.instance.restorePending("1"));
        assertTrue(String.valueOf(org.microemu.cldc.sms.Connection.sent.lastElement()).startsWith("sms://10661234 XYG001#1#2"));
    }

    @Test
    public void topsUpWithACardThenPays() throws Exception {
        Phone.server.allowBilling(true);
        pay("神州行充值卡");
        Phone.waitFor("充50元给5000拉币");
        Phone.select("充50元给5000拉币");
        Phone.press("确定");
        Phone.waitFor("您正在充值的是50面额");
        Phone.type("卡号(17位)", "1234567890123456");
        Phone.type("卡密码(18位)", "123456789012345678");
        Phone.press("确定");
        Phone.waitFor("卡号 / 密码错误");
        Phone.type("卡号(17位)", "12345678901234567");
        Phone.press("确定");
        String shown = Phone.waitFor("付费成功", "支付失败");
        assertTrue(shown, shown.contains("本次扣除拉币: 200") && shown.contains("剩余拉币: 4800"));
        finish();
    }
}
