import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The community: the example's community entry, driven with the player's keys inside MicroEmulator. */
public class SnsCanvasTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, EXIT = -6;
    static final String[] LABELS = new String[48];
    private SnsCanvas canvas;

    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    @After
    public void leave() throws Exception {
        for (int i = 0; canvas != null && canvas.running && i < 5; i++) {
            Phone.key(EXIT);
            Thread.sleep(200);
        }

        if (canvas != null) {
            Phone.waitFor("社区:");
        }
    }

    /** Opens the community screen from the example, after the game stored that account (or none). */
    private void open(String[] account) throws Exception {
        RechargeForm.accountId = account == null ? "" : account[0];
        RechargeForm.password = account == null ? "" : account[1];
        RechargeForm.saveAccount();
        Phone.choose(2);
        Phone.waitFor("v 1.1.6");
        canvas = (SnsCanvas) Phone.current();
        System.arraycopy(canvas.labels, 0, LABELS, 0, LABELS.length);
    }

    /** The text of the row that has the focus. */
    private String focused() throws Exception {
        Field field = SnsCanvas.class.getDeclaredField("focusItem");
        field.setAccessible(true);
        Object[] focus = (Object[]) field.get(canvas);
        return focus == null ? null : String.valueOf(((Object[]) focus[1])[2]);
    }

    /** Presses DOWN until the row with that text has the focus. */
    private void moveTo(String text) throws Exception {
        moveTo(text, DOWN);
    }

    /** Presses that key until the row with that text has the focus. */
    private void moveTo(String text, int key) throws Exception {
        for (int i = 0; i < 60 && !text.equals(focused()); i++) {
            Phone.key(key);
            Thread.sleep(120);
        }

        assertEquals(text, focused());
    }

    /** FIRE on that tab's title, then FIRE again on the GPRS notice box; waits for the tabs to load. */
    private void loadTab(String title, String loaded) throws Exception {
        moveTo(title);
        Phone.key(FIRE);
        Phone.waitFor(LABELS[24]);
        Phone.key(FIRE);
        Phone.waitFor(loaded);
    }

    /** FIRE on the focused box, then that text typed into the text box it opens. */
    private void typeInBox(String boxTitle, String text) throws Exception {
        Phone.key(FIRE);
        Phone.waitFor(boxTitle);
        TextBox box = (TextBox) Phone.current();
        box.setString(text);
        Phone.press(LABELS[28]);
        Phone.waitFor("v 1.1.6");
    }

    @Test
    public void opensAndMovesTheFocus() throws Exception {
        open(Phone.account());
        String shown = Phone.screen();
        assertTrue(shown, shown.contains(LABELS[0] + "\n" + Phone.account()[0]) && shown.contains("看谁在玩示例游戏") && shown.contains("games.example"));
        assertEquals(LABELS[0], focused());
        Phone.key(DOWN);
        Thread.sleep(200);
        assertEquals(LABELS[1], focused());
        Phone.key(UP);
        Thread.sleep(200);
        assertEquals(LABELS[0], focused());
    }

    @Test
    public void loadsTheTabsAfterTheNotice() throws Exception {
        open(Phone.account());
        assertFalse(Phone.screen().contains("武林群侠"));
        loadTab("В настоящее время самой популярной игрой", "武林群侠");
        moveTo(LABELS[5]);
        String shown = Phone.waitFor("经典纵版射击，三大关卡");
        assertFalse(shown, shown.contains(LABELS[46]));
    }

    @Test
    public void aRecommendedGameWithoutAPictureKeepsTheLinkThatLoadsItsPicture() throws Exception {
        Phone.server.sendPictures(false);

        try {
            open(Phone.account());
            loadTab("В настоящее время самой популярной игрой", "武林群侠");
            moveTo(LABELS[5]);
            String shown = Phone.waitFor("经典纵版射击，三大关卡");
            assertFalse(shown, shown.contains(LABELS[27]));
        } finally {
            Phone.server.sendPictures(true);
        }

        moveTo(LABELS[46], UP);
        Phone.key(FIRE);

        for (int i = 0; i < 50 && Phone.screen().contains(LABELS[46]); i++) {
            Thread.sleep(100);
        }

        String shown = Phone.screen();
        assertFalse(shown, shown.contains(LABELS[46]) || shown.contains(LABELS[25]));
    }

    @Test
    public void anUnknownIdShowsTheServersMessageWhileTheOtherTabsLoad() throws Exception {
        open(new String[] {"999999", "1"});
        loadTab("В настоящее время самой популярной игрой", "星游ID或密码错误");
        Phone.key(FIRE);
        assertFalse(Phone.waitFor("武林群侠").contains(LABELS[11]));
    }

    @Test
    public void nodeListReadsEachElementsAttributes() {
        NodeList list = new NodeList("<lcms><f title=\"A &amp; B\" code=\"G1\"/><f title=\"&quot;C&lt;\"></f><fx a=\"1\"/></lcms>");
        assertEquals(2, list.items.size());
        assertEquals("A & B", list.item(0).field("title"));
        assertEquals("G1", list.item(0).field("code"));
        assertEquals("\"C<", list.item(1).field("title"));
        assertNull(list.item(1).field("code"));
        assertEquals(0, new NodeList("null").items.size());
    }

    @Test
    public void logsInFromTheTextBoxes() throws Exception {
        String[] account = Phone.account();
        open(null);
        typeInBox("userName", account[0]);
        Phone.key(DOWN);
        Thread.sleep(200);
        typeInBox("password", account[1]);
        loadTab("Моя игра достижений", LABELS[11]);
        String shown = Phone.screen();
        assertTrue(shown, shown.contains(LABELS[0] + account[0]) && shown.contains(LABELS[1] + "******"));
        assertEquals(account[0], RechargeForm.getAccountFields()[0]);
        assertEquals(account[1], RechargeForm.getAccountFields()[1]);
    }

    @Test
    public void ratesTheGame() throws Exception {
        open(Phone.account());
        loadTab("Чтобы набрать $ (Игра)", "5" + LABELS[4]);
        moveTo("4" + LABELS[4]);
        Phone.key(FIRE);
        String shown = Phone.waitFor(LABELS[8]);
        assertTrue(shown, shown.contains("（1" + LABELS[7] + "）"));
        Phone.key(FIRE);
        Thread.sleep(200);
        assertFalse(Phone.screen().contains(LABELS[8]));
        moveTo("1" + LABELS[4]); // on the second row: the screen is too narrow for all five
        Phone.key(FIRE);
        Phone.waitFor(LABELS[8]);
    }

    @Test
    public void opensAGameBoxAndItsLink() throws Exception {
        open(Phone.account());
        loadTab("В настоящее время самой популярной игрой", "武林群侠");
        moveTo("武林群侠");
        Phone.key(FIRE);
        Phone.waitFor("武侠角色扮演，百余门派武学。");
        Phone.key(FIRE);

        for (int i = 0; i < 50 && !Phone.platformRequests.contains("http://downloads.example/g102.jad"); i++) {
            Thread.sleep(100);
        }

        assertTrue(Phone.platformRequests.toString(), Phone.platformRequests.contains("http://downloads.example/g102.jad"));
    }

    @Test
    public void registersAnExtensionId() throws Exception {
        open(null);
        moveTo(LABELS[2]);
        Phone.key(FIRE);
        Phone.waitFor(LABELS[24]);
        Phone.key(FIRE);
        Phone.waitFor("已有星游ID登录");
        Phone.select("快速注册星游ID");
        Phone.press("确定");
        String shown = Phone.waitFor(LABELS[11]);
        assertTrue(shown, shown.contains(LABELS[0] + RechargeForm.accountId));
    }

    @Test
    public void leavesWithTheExitKey() throws Exception {
        open(Phone.account());
        Phone.key(EXIT);
        Phone.waitFor("社区:");
        assertFalse(canvas.running);
    }
}
