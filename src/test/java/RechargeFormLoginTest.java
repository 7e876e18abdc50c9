import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Logging in and quick-registering: RechargeForm.launch as the example runs it, inside MicroEmulator, against the stand-in. */
public class RechargeFormLoginTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void logsInWithAnIdAndPassword() throws Exception {
        String[] account = Phone.account();
        Phone.choose(0);
        Phone.waitFor("登录星游帐号");
        Phone.type("星游ID", "");
        Phone.press("确定");
        Phone.waitFor("您的星游ID/密码有误！请重新输入");
        Phone.type("星游ID", account[0]);
        Phone.type("密码", "wrong");
        Phone.press("确定");
        Phone.waitFor("您的星游ID/密码有误！请重新输入");
        Phone.type("密码", account[1]);
        Phone.press("确定");
        assertEquals("已登录 " + account[0], Phone.waitFor("已登录").split("\n")[0]);
    }

    @Test
    public void quickRegistersAndLogsIn() throws Exception {
        String[] account = Phone.account();
        assertTrue(account[2], account[2].contains("星游ID：" + account[0]) && account[2].contains("密码：" + account[1]));
        assertEquals("已登录 " + account[0], account[3]);
        Phone.choose(0);
        assertTrue(Phone.waitFor("登录星游帐号").contains("星游ID " + account[0]));
        Phone.press("返回");
        Phone.waitFor("星游 example", "未登录");
    }
}
