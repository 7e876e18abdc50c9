import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The game's part: a list of the library's jobs. Each entry runs its job as a game does, from a thread
 * of its own, and the list comes back with the result in its title.
 */
public class ExampleMidlet extends MIDlet implements CommandListener, Runnable {
    static final String GAME_CODE = "G001";
    static final String OP_CODE = "1";
    List menu = null;
    /** the level the last download brought */
    byte[] level = null;
    private int job = 0;

    protected void startApp() {
        if (menu == null) {
            menu = new List("星游 example", List.IMPLICIT, new String[] {"登录 / 快速注册星游ID", "购买道具1 (200拉币)", "星游社区", "上传成就", "下载关卡1"}, null);
            menu.setCommandListener(this);
        }

        Display.getDisplay(this).setCurrent(menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            job = menu.getSelectedIndex();
            menu.setTitle(menu.getString(job));
            new Thread(this).start();
        }
    }

    public void run() {
        String result;

        switch (job) {
        case 0:
            RechargeForm.launch(this, menu, GAME_CODE);
            result = RechargeForm.instance.exitRequested ? "已登录 " + RechargeForm.accountId : "未登录";
            break;

        case 1:
            result = pay();
            break;

        case 2:
            result = community();
            break;

        case 3:
            RechargeForm.uploadAchievements(this, menu, GAME_CODE);
            result = RechargeForm.instance.exitRequested ? "成就已上传" : "成就未上传";
            break;

        default:
            level = RechargeForm.downloadLevel(this, menu, GAME_CODE, "1");
            result = level == null ? "关卡1下载失败" : "关卡1: " + level.length + " 字节";
            break;
        }

        menu.setTitle(result);
        Display.getDisplay(this).setCurrent(menu);
    }

    /** Pays for item OP_CODE as a game does; blocks until the form is done. */
    private String pay() {
        RechargeForm.readAppProperties(this);

        if (RechargeForm.instance == null) {
            RechargeForm.instance = new RechargeForm(this);
        }

        RechargeForm form = RechargeForm.instance;
        form.resetState();
        form.gameCode = GAME_CODE;
        form.opCode = OP_CODE;
        form.payLimit = 200;
        form.statusText = "购买道具1需要200拉币";

        if (form.restorePending(OP_CODE)) {
            form.pendingAmount = RechargeForm.getAmount(OP_CODE);
            form.showSmsPrompt();
        } else {
            form.pendingAmount = 0;
            form.showMain();
        }

        form.start2();
        Display.getDisplay(this).setCurrent(form);

        while (!form.finished) {
            RechargeForm.sleep(300);
        }

        return "道具1已付 " + RechargeForm.getAmount(OP_CODE) + " 拉币";
    }

    /** Shows the community screen until its exit key ends its thread. */
    private String community() {
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        probe.setFullScreenMode(true);
        String url = getAppProperty("SNS-URL");
        SnsCanvas canvas = new SnsCanvas(this, GAME_CODE, "示例游戏", url == null ? "http://games.example/livecms/sns.do" : url,
                probe.getWidth(), probe.getHeight(), -6, -7);
        Thread thread = new Thread(canvas);
        thread.start();
        Display.getDisplay(this).setCurrent(canvas);

        try {
            thread.join();
        } catch (InterruptedException interrupted) {
        }

        return canvas.userKey == null ? "社区: 未登录" : "社区: 已登录";
    }
}
