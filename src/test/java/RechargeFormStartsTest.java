import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The starts for uploading achievements and downloading a level, from the example. */
public class RechargeFormStartsTest {
    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void uploadsAchievementsAfterLogIn() throws Exception {
        String[] account = Phone.account();
        Phone.choose(3);
        Phone.waitFor("登录星游帐号");
        Phone.press("确定");
        Phone.waitFor("您的成就已上传!");
        Phone.press("确定");
        Phone.waitFor("成就已上传");
        assertEquals("[G001 event=1 score=null]", String.valueOf(Phone.server.achievements.get("u" + account[0])));
    }

    @Test
    public void quickRegistersWhenNoAccountIsStored() throws Exception {
        Phone.account();
        RechargeForm.accountId = "";
        RechargeForm.saveAccount();
        Phone.choose(3);
        Phone.waitFor("已有星游ID登录");
        Phone.select("已有星游ID登录");
        Phone.waitFor("密码");
        Phone.select("快速注册星游ID");
        assertTrue(!Phone.screen().contains("密码"));
        Phone.press("确定");
        Phone.waitFor("您的成就已上传!");
        Phone.press("确定");
        Phone.waitFor("成就已上传");
        assertTrue(Phone.server.achievements.containsKey("u" + RechargeForm.accountId));
    }

    @Test
    public void downloadsALevel() throws Exception {
        Phone.choose(4);
        Phone.waitFor("关卡1: ");
        assertArrayEquals("LEVEL 1 OF G001\n#####\n#...#\n#####\n".getBytes("UTF-8"), Phone.midlet.level);
    }

    @Test
    public void unknownLevelFails() throws Exception {
        Phone.home();
        byte[][] level = {new byte[0]};
        Thread game = new Thread(() -> level[0] = RechargeForm.downloadLevel(Phone.midlet, Phone.midlet.menu, "G001", "99"));
        game.start();
        Phone.waitFor("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
        Phone.press("返回");
        game.join(10000);
        assertNull(level[0]);
    }
}
