import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * ExampleMidlet in MicroEmulator's headless device, against the stand-in game server on the port that
 * http.proxyPort names; the player's keys, commands and what the screen shows.
 */
class Phone {
    static final String PLATFORM_REQUEST = "MIDlet requests that the device handle the following URL: ";
    static GameServer server;
    static ExampleMidlet midlet;
    static final Vector<String> platformRequests = new Vector<String>();
    private static String[] account;

    static synchronized ExampleMidlet start() throws Exception {
        if (midlet == null) {
            server = GameServer.start(Integer.parseInt(System.getProperty("http.proxyPort")));
            Message.addListener((level, title, text, error) -> {
                if (text != null && text.startsWith(PLATFORM_REQUEST)) {
                    platformRequests.add(text.substring(PLATFORM_REQUEST.length()));
                }
            });
            Headless.main(new String[] {"--usesystemclassloader", "ExampleMidlet"});
            midlet = (ExampleMidlet) MIDletBridge.getCurrentMIDlet();
            home();
        }

        return midlet;
    }

    /** The account that quick-registering made through the example's first entry: ID, password, the form's log, the list's title then. */
    static synchronized String[] account() throws Exception {
        if (account == null) {
            RechargeForm.accountId = "";
            RechargeForm.saveAccount();
            choose(0);
            waitFor("已有星游ID登录");
            select("快速注册星游ID");
            press("确定");
            String title = waitFor("已登录").split("\n")[0];
            account = new String[] {RechargeForm.accountId, RechargeForm.password, text(RechargeForm.instance), title};
        }

        RechargeForm.accountId = account[0];
        RechargeForm.password = account[1];
        RechargeForm.saveAccount();
        return account;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Picks an entry of the example's list. */
    static void choose(int entry) throws Exception {
        home();
        midlet.menu.setSelectedIndex(entry, true);
        display().commandAction(List.SELECT_COMMAND, midlet.menu);
    }

    /** Waits up to 30 s for the example's list. */
    static void home() throws Exception {
        for (int i = 0; i < 300 && current() != midlet.menu; i++) {
            Thread.sleep(100);
        }

        if (current() != midlet.menu) {
            throw new AssertionError("the list never came back:\n" + screen());
        }
    }

    /** All the text the current screen shows. */
    static String screen() {
        Displayable shown = current();
        StringBuffer text = new StringBuffer(String.valueOf(shown == null ? "" : shown.getTitle())).append('\n');

        if (shown instanceof Form) {
            text.append(text((Form) shown));
        } else if (shown instanceof TextBox) {
            text.append(((TextBox) shown).getString());
        } else if (shown instanceof javax.microedition.lcdui.Canvas) {
            RecordingGraphics graphics = new RecordingGraphics();
            Object done = new Object();

            synchronized (done) {
                Display.getDisplay(midlet).callSerially(() -> {
                    display().paint(graphics);

                    synchronized (done) {
                        done.notify();
                    }
                });

                try {
                    done.wait(5000);
                } catch (InterruptedException interrupted) {
                }
            }

            text.append(graphics.text);
        }

        return text.toString();
    }

    /** The labels, texts and choices of a form's items, a line each. */
    static String text(Form form) {
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append(item.getLabel()).append(' ');

            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            } else if (item instanceof TextField) {
                text.append(((TextField) item).getString());
            } else if (item instanceof ChoiceGroup) {
                for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
                    text.append(((ChoiceGroup) item).getString(j)).append(' ');
                }
            }

            text.append('\n');
        }

        return text.toString();
    }

    /** Waits up to 30 s for the screen to show any of these texts; returns the screen. */
    static String waitFor(String... texts) throws Exception {
        String shown = "";

        for (int i = 0; i < 300; i++) {
            shown = screen();

            for (String text : texts) {
                if (shown.contains(text) || shown.replace("\n", "").contains(text)) {
                    return shown;
                }
            }

            Thread.sleep(100);
        }

        throw new AssertionError("waited for " + String.join(" / ", texts) + " but the screen shows:\n" + shown);
    }

    /** Runs the current screen's command with that label. */
    static void press(String label) throws Exception {
        Displayable shown = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);

        for (Object command : (Vector<?>) commands.invoke(shown)) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, shown);
                return;
            }
        }

        throw new AssertionError("no command " + label + " on:\n" + screen());
    }

    /** Types into the text field with that label. */
    static void type(String label, String value) {
        Form form = (Form) current();

        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }

        throw new AssertionError("no field " + label + " on:\n" + screen());
    }

    /** Selects the choice with that text, as the player's key does. */
    static void select(String choice) {
        Form form = (Form) current();

        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);

                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(choice)) {
                        group.setSelectedIndex(j, true);
                        group.notifyStateChanged();
                        return;
                    }
                }
            }
        }

        throw new AssertionError("no choice " + choice + " on:\n" + screen());
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Keeps what paint draws as text, one string a line. */
    static class RecordingGraphics extends Graphics {
        final StringBuffer text = new StringBuffer();

        public void drawString(String string, int x, int y, int anchor) {
            text.append(string).append('\n');
        }

        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void setColor(int color) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }
    }
}
