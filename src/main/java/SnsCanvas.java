import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SnsCanvas extends Canvas implements Runnable,
		CommandListener {
	public static SnsCanvas instance = null;

	private MIDlet midlet;

	private static int footerMode = 1; // picks the left footer label

	private static boolean fullScreen = true;

	private boolean waitingShown = false;

	private String[] helpLines;

	private int exitKey;

	private int infoKey;

	private int screenWidth;

	private int screenHeight;

	private Image pointerImage = null;

	private Image topBanner = null;

	private Image starImage1;

	private Image starImage2;

	private int lineHeight = 0;

	private Object[] pageRows = new Object[8];

	private Object[] pageTabs = new Object[8];

	private String userName = "";

	private String password = "";

	public String userKey;

	private static String serverUrl = "http://203.0.113.4:8081/livecms/sns.do";

	private boolean retryWithProxy = false;

	private boolean connectedOnce = false;

	private String gameCode;

	private String gameName; // replaces ${GAME}

	public boolean running = true;

	private int drawOffset = 0; // y of the row being painted

	private int selectedTab = 0; // default is home

	private Object[] focusItem = null; // Object[5] = item index, row, y, row height, tab id

	private Object[] prevFocus = null;

	private Object[] nextFocus = null;

	private Hashtable cache = null;

	private int pendingMove = -1;

	private int MOVE_NONE = 0;

	private int MOVE_UP = 1;

	private int MOVE_DOWN = 2;

	private int MOVE_SELECT = 3;

	private int colorWhite = 0x00FFFFFF;

	private int colorDark = 0x00333333;

	private int colorBg = 0x00ECECEC;

	private int colorBorder = 0x00CFCFCF;

	private int colorMid = 0x00BFBEBE;

	private int colorHighlight = 0x00F8F9A0;

	private int colorFocus = 0x00F8E839;

	private int colorAccent = 0x00C00000;

	private int colorBar = 0x00990000;

	private int colorGray = 0x00999999;

	private Font fontNormal = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Font fontUnderline = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_UNDERLINED, Font.SIZE_SMALL);

	private Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	private int itemCount = 0;

	private int scrollOffset = 0; // page scroll

	private int textShift = 0;

	private boolean shiftRight = true;

	private int contentHeight = 0;

	private int scrollStep = 0;

	private long lastBlink = 0;

	private long blinkInterval = 800;

	public int state = 0; // 0:ready

	public String[] messageLines;

	private int viewMode = 0; // 0: list, 1: message, 3: help box, 4: new game box

	private int messageWidth = 0;

	private int messageHeight = 0;

	private String urlToOpen = ""; // for the resource link

	private TextBox textBox;

	private Object[] loginRow; // username

	private Object[] passwordRow;

	private boolean textBoxOpen = false;

	private Hashtable newGame = null;

	private int newGameHeight = 0;

	private int returnMode = 0;

	public String[] labels = { //
			"\u0420\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u0435 ID:", // 00 extension ID
			"\u041f\u0430\u0440\u043e\u043b\u044c:", // 01 password
			"\u042f \u043d\u0435 \u0440\u0430\u0441\u0448\u0438\u0440\u0438\u0442\u044c ID", // 02
			"\u041d\u0435\u0442 \u0437\u0430\u043f\u0438\u0441\u0438", // 03 no record
			"\u041f\u043e\u0434 --", // 04
			"\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e \u0441\u043a\u0430\u0447\u0430\u0442\u044c", // 05 free download
			"\u0421\u0440\u0435\u0434\u043d\u044f\u044f \u043e\u0446\u0435\u043d\u043a\u0430:", // 06 average score
			"Bit-\u043f\u0440\u043e\u0438\u0433\u0440\u044b\u0432\u0430\u0442\u0435\u043b\u044c \u0431\u0430\u043b\u043b\u043e\u0432", // 07
			"\u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0437\u0430 \u0432\u0430\u0448\u0435 \u0443\u0447\u0430\u0441\u0442\u0438\u0435", // 08 thanks for taking part
			"\u547c\u670b\u5524\u53cb", // 09
			"", // 10
			"\uff08\u663e\u793a\uff09", // 11 show
			"\uff08\u9690\u85cf\uff09", // 12 hide
			"\u041b\u043e\u0433\u0438\u043d ID \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0430", // 13 login failed
			"\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u0435 ID", // 14 please enter extension ID
			"\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0441\u0432\u043e\u0439 \u043f\u0430\u0440\u043e\u043b\u044c", // 15 please enter your password
			"\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u0441\u0442\u0432\u0430", // 16
			"\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d", // 17
			"\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0434\u0430\u043d\u043d\u044b\u043c", // 18 access the data
			"\u041f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c! \u0412\u044b \u043d\u0430\u0439\u0434\u0435\u0442\u0435", // 19
			"\u0414\u0440\u0443\u0437\u044c\u044f!", // 20
			"\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u043d\u043e\u043c\u0435\u0440\u0430", // 21
			"\u547c\u670b\u5524\u53cb\u043f\u0440\u043e\u0432\u0430\u043b", // 22
			"\u0414\u0440\u0443\u0437\u044c\u044f \u043f\u043e \u0432\u0430\u0448\u0435\u0439 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438", // 23
			"\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", // 24 message
			"\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435", // 25 failed to read data
			"\u0427\u0438\u0442\u0430\u0439\u0442\u0435 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0430 \u043f\u0440\u043e\u0432\u0430\u043b", // 26
			"\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u0435 \u0430\u043d\u0430\u043b\u0438\u0437\u0430 \u0434\u0430\u043d\u043d\u044b\u0445", // 27
			"\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u0435", // 28
			"\u041e\u0442\u043c\u0435\u043d\u0430", // 29 cancel
			"\u041f\u043e\u0434\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u0435", // 30
			"\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", // 31
			"\u0412\u043e\u0437\u0432\u0440\u0430\u0442", // 32 return
			"\u0421", // 33
			"\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u043e\u0446\u0435\u043d\u043a\u0430", // 34
			"\u0412\u0430\u0448\u0438 \u0434\u0440\u0443\u0437\u044c\u044f \u0447\u0442\u0435\u043d\u0438\u0438", // 35
			"\u0418\u0434\u0435\u0448\u044c ...", // 36
			"\u042f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043b\u0438 \u0432\u0430\u0448 \u0431\u0440\u0430\u0443\u0437\u0435\u0440", // 37
			"${page}/${pageCount}\u9875,0\u5168\u9009,\u5de6\u53f3\u7ffb\u9875", // 38
			"\u0427\u0442\u043e\u0431\u044b \u0432\u043e\u0439\u0442\u0438 \u0432 \u0438\u0433\u0440\u0443", // 39
			"\u0412\u044b \u0438\u0449\u0435\u0442\u0435 \u0434\u0440\u0443\u0437\u0435\u0439", // 40
			"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", // 41
			"\u041d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0438\u043b\u0438 \u043d\u0430\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0442\u043a\u0430\u0437", // 42
			"\u0412 \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u043e\u043c\u0435\u0440 \u043c\u0435\u0434\u0430\u043b\u0438 \u0442\u044f\u043d\u0443\u0442\u044c", // 43
			"\u0422\u0430\u0439\u043c-\u0430\u0443\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443", // 44 connection timeout, please retry
			"[\u5237\u65b0]", // 45 refresh
			"\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435", // 46 click on the image
			"\u042f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0441\u043e\u043e\u0431\u0449\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u0443" // 47
	};

	public long startTime = 0;

	public String separator = " /";

	public boolean commandPending = false;

	private int listHeight = 0;

	private int listWidth = 0;

	private int listX = 0;

	private int listY = 0;

	private int visibleRows = 0;

	private String statusText = "";

	private int scrollY = 0;

	private int imageX = 0;

	private int listContentHeight = 0;

	private boolean textDirection = true;

	private int textX = 0;

	private boolean imageDirection = true;

	private Command okCommand = new Command(labels[28], Command.OK, 0); // select

	private Command cancelCommand = new Command(labels[32], Command.CANCEL, 1); // cancel

	private String newGameId = ""; // game id

	private String newGameName = "";

	private String newGameUrl = "";

	private String newGameInfo = "";

	private Image newGameImage;

	private String cpName = "";

	private String cpUrl = "";

	private String cpCode = "";

	private String userAgent = "";

	public SnsCanvas(MIDlet midlet, String gameCode, String gameName,
			String requestUrl, int screenWidth, int screenHeight,
			int exitKey, int infoKey) {
		super();

		setFullScreenMode(fullScreen);

		this.midlet = midlet;
		this.gameCode = gameCode;
		this.gameName = gameName;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.exitKey = exitKey;
		this.infoKey = infoKey;
		serverUrl = requestUrl;

		// pointer

		pointerImage = loadImage("/live_garrowUP.png");

		// banner

		topBanner = loadImage("/live_top.png");

		topBanner.getHeight();

		starImage1 = loadImage("/live_star_1.png");

		starImage2 = loadImage("/live_star_2.png");

		// set up pageTabs
		String[] tabs = new String[] { "", //
				"\u0427\u0442\u043e\u0431\u044b \u043d\u0430\u0431\u0440\u0430\u0442\u044c $ (\u0418\u0433\u0440\u0430)", //
				"\u770b\u8c01\u5728\u73a9${GAME}", //
				"$ (\u0418\u0433\u0440\u0430) \u0438\u0433\u0440\u0430\u044e\u0442 \u0442\u0430\u043a\u0438\u0435 \u043b\u044e\u0434\u0438, \u043a\u0430\u043a", //
				"\u041c\u043e\u044f \u0438\u0433\u0440\u0430 \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u0439", //
				"\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0441\u0430\u043c\u043e\u0439 \u043f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0439 \u0438\u0433\u0440\u043e\u0439", //
				"\u042f \u0434\u043e\u043b\u0436\u0435\u043d \u043f\u043b\u0430\u0442\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c", //
				"\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435" };
		String[] keys = new String[] { "", //
				"loadscore", //
				"gameuser", //
				"willplay", //
				"playedgame", //
				"hotgame", //
				"plog", //
				"cre" };

		for (int i = 0; i < pageTabs.length; i++) {
			pageTabs[i] = new Object[] {
					tabs[i] //
					, keys[i] //
					, new Boolean(false) // activated
					, new Boolean(false) // loaded
					, new Boolean(false) // login required
			};
		}

		((Object[]) pageTabs[0])[2] = new Boolean(true);

		((Object[]) pageTabs[pageTabs.length - 1])[2] = new Boolean(true);

		((Object[]) pageTabs[resolveKey("plog")])[4] = new Boolean(true);

		((Object[]) pageTabs[resolveKey("playedgame")])[4] = new Boolean(true);

		lineHeight = fontNormal.getHeight() + 4;

		scrollStep = lineHeight;

		// set up login section

		loadAccount();

		try {
			RechargeForm.readAppProperties(midlet);
			cpCode = RechargeForm.cpCode;

			userAgent = RechargeForm.userAgent;

			cpName = midlet.getAppProperty("cpname");

			cpUrl = midlet.getAppProperty("cpurl");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cpName == null || cpName.equals("") || cpUrl == null
				|| cpUrl.equals("")) {
			cpName = "games.example";

			cpUrl = "http://games.example/";
		}

		// read the stored new game info

		boolean modify = false;

		try {
			byte[] b = accessRecord(1, null, "lakooRms");

			ByteArrayInputStream bis = new ByteArrayInputStream(b);

			DataInputStream dis = new DataInputStream(bis);

			newGameId = dis.readUTF();

			newGameName = dis.readUTF();

			newGameUrl = dis.readUTF();

			newGameInfo = dis.readUTF();

			dis.close();
			bis.close();
		} catch (Exception e) {
			modify = true;
		}

		if (modify) {
			// create the record store and fall back to the built-in game
			RecordStore db = null;
			String datPath = "lakooRms";
			try {
				db = RecordStore.openRecordStore(datPath, true,
						RecordStore.AUTHMODE_ANY, false);

				if (db.getNumRecords() == 0) {
					db.addRecord(new byte[] { 0 }, 0, 1);

					db.addRecord(new byte[] { 0 }, 0, 1);

					db.addRecord(new byte[] { 0 }, 0, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			closeStore(db);

			newGameId = "0";

			newGameName = "\u8f69\u8f95\u5251";

			newGameUrl = "http://downloads.example/download/demo/swd/NOKIA_176/sword-demo_NOKIA_176.jad";

			newGameInfo = "\u0412\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0438\u0435 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438\u0433\u0440\u044b \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430\u043c \u0440\u0430\u0441\u0448\u0438\u0440\u0438\u0442\u044c \u0438\u0433\u0440\u0443, \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u043e\u0434\u043d\u043e\u0439 \u0438\u0433\u0440\u0435 \u043a\u043e\u043c\u043f\u0430\u043d\u0438\u0438 Daewoo \u0441\u043e\u0432\u043c\u0435\u0441\u0442\u043d\u043e\u043c \u0432\u044b\u043f\u0443\u0441\u043a\u0435 \u043a\u043b\u0430\u0441\u0441\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u0440\u0430\u0431\u043e\u0442 \u043f\u043e \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u043d\u043e\u0439 \u0438\u0433\u0440\u0435 \"\u8f69\u8f95\u5251-\u5929\u4e4b\u75d5\" Xtreme \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442, \u0431\u0443\u0434\u0435\u0442 6 \u0430\u0432\u0433\u0443\u0441\u0442\u0430 2008 \u0433\u043e\u0434\u0430 \u0432 \u043e\u0431\u0449\u0435\u043d\u0430\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u043e\u0439 \u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u0443\u044e \u0434\u0435\u043c\u043e-\u0432\u0435\u0440\u0441\u0438\u044e \u043f\u0435\u0440\u0432\u044b\u0439 \u043e\u043f\u044b\u0442 \u0434\u043b\u044f \u0438\u0433\u0440\u043e\u043a\u043e\u0432. \n \u042d\u0442\u0430 \u0438\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u0440\u043e\u0438\u0441\u0445\u043e\u0434\u0438\u0442 \u0432 \u041a\u0438\u0442\u0430\u0435 \u0438 \u0421\u0435\u0432\u0435\u0440\u043d\u043e\u0439 \u0434\u0438\u043d\u0430\u0441\u0442\u0438\u0439 \u042e\u0436\u043d\u043e\u0433\u043e \u0434\u0438\u043d\u0430\u0441\u0442\u0438\u0439\u968b\u6587\u5e1d\u0427\u0430\u043d \u041a\u0432\u043e\u043a \u0432 \u043b\u0438\u043a\u0432\u0438\u0434\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u043f\u043e\u0441\u043b\u0435 \u043d\u0435\u0441\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u043e\u043b\u0435\u0442\u043d\u0438\u0445 \u0432 \u0437\u0430\u0433\u0430\u0434\u043e\u0447\u043d\u044b\u0439 \u043c\u0438\u0440 \u0437\u043e\u043b\u043e\u0442\u043e\u0439 \u043c\u0435\u0447 \u043d\u0435\u043f\u043e\u0431\u0435\u0434\u0438\u043c\u044b\u0439 (\u8f69\u8f95\u5251) \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c Wal-Mart, \u0438, \u043f\u043e\u0441\u043a\u043e\u043b\u044c\u043a\u0443 \u0432\u0441\u0435 \u0441\u0442\u0440\u0430\u0445\u0438, \u043d\u0438\u043a\u0442\u043e \u043d\u0435 \u043f\u043e\u0434\u043d\u044f\u043b \u0430\u0440\u043c\u0438\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u043f\u043e\u0432\u0441\u0442\u0430\u043d\u0447\u0435\u0441\u043a\u0438\u0435 \u0441\u0443\u0434\u0430.";
		}

		// set layout

		Vector rows = new Vector();

		Object[] parts0;

		// left mark
		Vector items0 = new Vector();
		parts0 = makeImageRow(0, false, topBanner, 3 + 20, 1, null);
		items0.addElement(parts0);
		// right mark
		parts0 = makeTextRow(1, false, "v 1.1.6", topBanner.getWidth()
				+ (3 + 20 + 5), 2, null, fontNormal, 0x00AEAEAE, "");
		items0.addElement(parts0);
		Object[] section = makeSection(0, items0, 30, colorWhite);
		rows.addElement(section);
		// id
		Vector items = new Vector();
		int colWidth = fontNormal.stringWidth("ABCDEABCDEAB");

		parts0 = makeInputRow(3, true, labels[0], "userName", 5, colWidth,
				fontNormal.getHeight() + 2, colorWhite, 1, "${username}",
				fontNormal, colorDark);
		items.addElement(parts0);

		rows.addElement(makeSection(0, items, fontNormal.getHeight() + 4, -1));

		loginRow = parts0;

		// password
		items = new Vector();

		parts0 = makeInputRow(3, true, labels[1], "password", 5
				+ fontNormal.stringWidth(labels[0])
				- fontNormal.stringWidth(labels[1]), colWidth,
				fontNormal.getHeight() + 2, colorWhite, 1, "${password}",
				fontNormal, colorDark);
		items.addElement(parts0);

		rows.addElement(makeSection(0, items, fontNormal.getHeight() + 4, -1));

		passwordRow = parts0;

		// extend id
		if (userName == null || userName.equals("")) {
			items = new Vector();

			parts0 = makeTextRow(1, true, labels[2], 5, 1, "REG_ID", fontUnderline,
					colorAccent, "");
			items.addElement(parts0);

			rows.addElement(makeSection(0, items, lineHeight, -1));
		}

		pageRows[0] = rows;

		// set first tab loaded
		((Object[]) pageTabs[0])[3] = new Boolean(true);

		// set contents
		Vector tmp, contents;
		for (int p = 1; p < pageTabs.length - 1; p++) {

			tmp = new Vector();

			contents = new Vector();

			// title
			tmp
					.addElement(makeTextRow(1, true, ((Object[]) pageTabs[p])[0]
							.toString(), 5, 1, "TITLE", fontBold, colorDark,
							""));

			contents.addElement(makeSection(p, tmp, lineHeight, colorMid));

			for (int i = 0; i < 2; i++) {
				tmp = new Vector();
				tmp.addElement(makeLineRow(2, 0, screenWidth, 1, colorBg));
				contents.addElement(makeSection(p, tmp, 1, colorBg));
			}

			pageRows[p] = contents;

		}

		// the last tab shows the recommended game

		tmp = new Vector();

		contents = new Vector();

		tmp.addElement(makeTextRow(1, false, ((Object[]) pageTabs[pageTabs.length - 1])[0]
				.toString(), 5, 1, null, fontBold, colorWhite, ""));

		contents.addElement(makeSection(pageTabs.length - 1, tmp, lineHeight, colorAccent));

		pageRows[pageTabs.length - 1] = contents;

		// rank list here
		int scoreTab = resolveKey("loadscore");

		Vector parts = null;

		// title
		contents = (Vector) pageRows[scoreTab];

		parts = new Vector();

		parts0 = makeTextRow(1, false, labels[3], 5, 1, null, fontNormal,
				colorDark, "");

		parts.addElement(parts0);

		contents.addElement(makeSection(scoreTab, parts, lineHeight, colorBorder));

		// value 1
		parts = new Vector();

		parts0 = makeTextRow(1, false, "", 5, 1, null, fontNormal,
				colorDark, "");

		parts.addElement(parts0);

		contents.addElement(makeSection(scoreTab, parts, 0, colorBorder));

		// separator
		parts = new Vector();

		parts.addElement(makeLineRow(2, 0, screenWidth, 1, colorBg));

		contents.addElement(makeSection(scoreTab, parts, 1, colorBg));
		// value 2
		parts = new Vector();

		int lx = 5;

		int gap = 8;

		String[] score = new String[] { "5", "4", "3", "2", "1" };

		for (int ix = 0; ix < score.length; ix++) {

			if (screenWidth - lx > fontUnderline
					.stringWidth(score[ix] + labels[4])) {

				parts.addElement(makeTextRow(1, true, score[ix] + labels[4], lx,
						1, "poll:" + score[ix], fontUnderline, colorAccent,
						""));

				lx += fontUnderline.stringWidth(score[ix] + labels[4]) + gap;

			} else { // next line

				contents.addElement(makeSection(scoreTab, parts, lineHeight,
						colorBorder));

				parts = new Vector();

				parts.addElement(makeTextRow(1, true, score[ix] + labels[4], 5,
						1, "poll:" + score[ix], fontUnderline, colorAccent,
						""));

				lx = 5 + fontUnderline.stringWidth(score[ix] + labels[4]) + gap;
			}

		}

		contents.addElement(makeSection(scoreTab, parts, lineHeight, colorBorder));

		parts = new Vector();

		parts.addElement(makeLineRow(2, 0, screenWidth, 2, colorBg));

		contents.addElement(makeSection(scoreTab, parts, 2, colorBg));

		// size of the popup box

		if (screenWidth > 240) {
			listWidth = screenWidth - 80;
		} else if (screenWidth == 240) {
			listWidth = screenWidth - 60;
		} else {
			listWidth = screenWidth - 20;
		}

		if (screenHeight <= 208) {
			listHeight = screenHeight - (lineHeight << 2);

			listY = lineHeight << 1;
		} else {
			listHeight = screenHeight - (lineHeight * 6);

			listY = lineHeight * 3;
		}

		visibleRows = listHeight / lineHeight;

		listHeight = visibleRows * lineHeight;

		listX = (screenWidth - listWidth) / 2;

		helpLines = wrapText(

				"1. \u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044e \u043e \u043f\u043e\u0442\u0440\u0435\u0431\u043d\u043e\u0441\u0442\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0441\u0435\u0442\u0438 \u0447\u0435\u0440\u0435\u0437 GPRS \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435. \n 2. \u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438 \u0431\u0443\u0434\u0435\u0442 \u0438\u043c\u0435\u0442\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043d\u044b\u0439 \u043e\u0431\u044a\u0435\u043c GPRS \u0442\u0440\u0430\u0444\u0438\u043a\u0430. \n 3. \u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c GPRS \u0442\u0440\u0430\u0444\u0438\u043a\u0430 \u043e\u0431\u0432\u0438\u043d\u0435\u043d\u0438\u044f \u0441\u043e \u0441\u0442\u043e\u0440\u043e\u043d\u044b \u043f\u0435\u0440\u0435\u0432\u043e\u0437\u0447\u0438\u043a\u043e\u0432, \u0441\u0431\u043e\u0440\u043e\u0432 \u0431\u0443\u0434\u0443\u0442 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u044b \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u044b \u0432\u043e\u043a\u0440\u0443\u0433.",

				fontNormal,

				listWidth - 4);

		buildFooter();

	}

	/**
	 * Selects the tab again when the focused item belongs to it
	 */
	private void selectTabIfFocused(int i) {
		if (focusItem == null) return;
		int id = Integer.parseInt(focusItem[4].toString());
		if (id == i) {
			selectTab(id);
		}
	}

	/**
	 * build footer
	 */
	private void buildFooter() {
		Vector tmp;
		Vector contents;
		// remove all items of footer
		contents = (Vector) pageRows[pageTabs.length - 1];
		while (contents.size() > 1)
			contents.removeElementAt(1);
		// separator
		for (int i = 0; i < 2; i++) {
			tmp = new Vector();
			tmp.addElement(makeLineRow(2, 0, screenWidth, 1, colorBg));
			contents
					.addElement(makeSection(pageTabs.length - 1, tmp, 1, colorBg));
		}

		// image

		tmp = new Vector();
		if (newGameImage != null) {
			tmp.addElement(makeImageRow(0, false, newGameImage, 5, 0, null));
			contents.addElement(makeSection(pageTabs.length - 1, tmp,
					newGameImage.getHeight(), -1));
		} else {
			tmp.addElement(makeTextRow(1, true, labels[46],
					5, 1, "REST_CRE", fontUnderline, colorAccent, ""));
			contents.addElement(makeSection(pageTabs.length - 1, tmp, lineHeight,
					-1));
		}

		tmp = new Vector();
		tmp.addElement(makeTextRow(1, true, newGameName, 5, 1, newGameUrl
				,
				fontUnderline, colorAccent, ""));
		contents.addElement(makeSection(pageTabs.length - 1, tmp, lineHeight,
				-1));

		String strs[] = wrapText(newGameInfo, fontNormal, screenWidth - 4);
		for (int i = 0; i < strs.length; i++) {
			tmp = new Vector();
			tmp.addElement(makeTextRow(1, false, strs[i], 5, 1, null,
					fontNormal, colorDark, ""));
			contents
					.addElement(makeSection(pageTabs.length - 1, tmp, lineHeight,
							-1));
		}
		// download link
		tmp = new Vector();
		tmp.addElement(makeTextRow(1, true,
				labels[5], 5, 1, newGameUrl, fontUnderline, colorAccent, ""));
		contents.addElement(makeSection(pageTabs.length - 1, tmp, lineHeight,
				-1));
	}

	/**
	 * load score list data
	 */
	private void loadScorePage(int id, String body, int result, String msg) {
		Vector contents, parts = null;
		Object[] part = null;
		Object[] part0;

		try {
			String score = "", scoreCount = "";

			contents = (Vector) pageRows[resolveKey("loadscore")];
			// value
			part = (Object[]) contents.elementAt(3);
			parts = (Vector) part[1];

			if (result >= 0) {

				if (!body.equals("null")) {

					// the last node gives the score and its count
					NodeList nodes = new NodeList(body);
					for (int p = 0; p < nodes.items.size(); p++) {

						Node node = nodes.item(p);

						score = node.field("score");

						scoreCount = node.field("count");

					}

					while (parts.size() > 0)
						parts.removeElementAt(0);

					// add star

					int fullStar = lineHeight;
					if (starImage1.getHeight() > fullStar) {
						fullStar = starImage1.getHeight();
					}

					int starCount = 0;

					int decimal = 0;

					if (score.indexOf(".") > 0) {

						starCount = Integer.parseInt(score.substring(0,

								score.indexOf(".")));

						String decimalScore = score.substring(score.indexOf(".") + 1, score.length()) + "0";

						if (decimalScore.length() > 2) {

							decimalScore = decimalScore.substring(0, 2);
						}

						decimal = Integer.parseInt(decimalScore);

					} else {
						starCount = Integer.parseInt(score);
					}

					String avg = labels[6];
					int p = 0;
					parts.addElement(makeTextRow(1, false, avg, 5, 1, "",
							fontNormal, colorDark, ""));
					p += 5 + fontNormal.stringWidth(avg);
					for (int s = 0; s < starCount; s++) {

						parts.addElement(makeImageRow(0, false, starImage1, p, 1,
								null));

						p += starImage1.getWidth() + 1;

					}

					if (decimal >= 25 && decimal < 75) {
						parts
								.addElement(makeImageRow(0, false, starImage2, p, 1,
										null));
						p += starImage1.getWidth() + 1;
					} else if (decimal >= 75) {
						parts.addElement(makeImageRow(0, false, starImage1, p, 1,
								null));
						p += starImage1.getWidth() + 1;
					}

					part[2] = fullStar + "";

					String person = "\uff08" + scoreCount + labels[7] + "\uff09";

					if (screenWidth - 8 - p >= fontNormal.stringWidth(person)) {

						parts.addElement(makeTextRow(1, false, person, p, 1, "",

								fontNormal, colorDark, ""));
					} else {

						// put the count on the next row
						part0 = (Object[]) ((Vector) ((Object[]) contents.elementAt(4))[1])

								.elementAt(0);

						part0[2] = person;

						((Object[]) contents.elementAt(4))[2] = this.lineHeight + "";

					}
				}

				if (id == 998) {

					show(labels[8], 1);

				}

				selectTabIfFocused(id);
			} else {
				show(msg, 1);
			}

			if (id == 998) {
				selectTabIfFocused(id);
			}

			// set has load
			((Object[]) pageTabs[resolveKey("loadscore")])[3] = new Boolean(true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * in this list, parse like this
	 * &lt;lcms&gt;&lt;f title="***" code="****"&gt;&lt;/f&gt;&lt;/lcms&gt;
	 */
	private void loadListPage(int id, String body, int result, String msg) {
		Vector tmp;
		Vector contents = null;

		try {
			contents = (Vector) pageRows[id];
			// remove old resource
			while (contents.size() > 3)
				contents.removeElementAt(3);

			if (result >= 0) {

				if (!body.equals("null")) {

					NodeList nodes = new NodeList(body);
					for (int p = 0; p < nodes.items.size(); p++) {

						Node node = nodes.item(p);
						// row link
						tmp = new Vector();

						tmp.addElement(makeTextRow(1, true, node.field("title"),
								fontUnderline.stringWidth("\u041e\u0433\u043e\u043d\u044c") + 5, 1, "MSGBOX=" + node.field("code"), fontUnderline, colorAccent,
								""));

						contents.addElement(makeSection(id, tmp, lineHeight, colorBorder));
						// line
						tmp = new Vector();
						tmp.addElement(makeLineRow(2, 0, screenWidth, 1, colorBg));
						contents.addElement(makeSection(id, tmp, 1, colorBg));

					}
				} else {
					// empty list

					tmp = new Vector();
					tmp.addElement(makeTextRow(1, false, labels[3],
							fontNormal.stringWidth("\u041e\u0433\u043e\u043d\u044c") + 5, 1, "", fontNormal, colorDark, ""));
					contents.addElement(makeSection(id, tmp, lineHeight, colorBorder));

				}

			} else {

				tmp = new Vector();

				tmp.addElement(makeTextRow(1, false, msg,

						fontNormal.stringWidth("\u041e\u0433\u043e\u043d\u044c") + 5, 1, "", fontNormal, colorDark, ""));

				contents

						.addElement(makeSection(id, tmp, lineHeight, colorBorder));

			}

			if (result != -777) {

				// make focus

				selectTabIfFocused(id);

				((Object[]) pageTabs[id])[3] = new Boolean(true);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Reads the new game node: title, context, url and image size
	 */
	private static Hashtable parseNewGame(String body) {

		Hashtable ng = null;

		try {

			if (!body.equals("null")) {

				NodeList nodes = new NodeList(body);

				for (int p = 0; p < nodes.items.size(); p++) {

					ng = new Hashtable();

					Node node = nodes.item(p);

					ng.put("newGameName", node.field("title"));

					ng.put("newGameInfo", node.field("context"));

					ng.put("newGameLink", node.field("url"));

					ng.put("imgSize", node.field("size"));

				}

			}
		} catch (Exception e) {

			e.printStackTrace();

		}

		return ng;

	}

	private void loadNamePage(int id, String body, int result, String msg) {

		Vector tmp;

		Vector contents = null;

		try {

			contents = (Vector) pageRows[id];

			// remove old resource

			while (contents.size() > 3)

				contents.removeElementAt(3);

			if (result >= 0) {

				if (!body.equals("null")) {

					NodeList nodes = new NodeList(body);

					for (int p = 0; p < nodes.items.size(); p++) {

						Node node = nodes.item(p);

						// row name

						tmp = new Vector();

						tmp.addElement(makeTextRow(1, false, node.field("name"),

								fontUnderline.stringWidth("\u041e\u0433\u043e\u043d\u044c") + 5, 1, null,

								fontNormal, colorDark, ""));

						contents.addElement(makeSection(4, tmp, lineHeight, colorBorder));

						// line

						tmp = new Vector();

						tmp.addElement(makeLineRow(2, 0, screenWidth, 1, colorBg));

						contents.addElement(makeSection(4, tmp, 1, colorBg));

					}

				} else {

					tmp = new Vector();

					tmp.addElement(makeTextRow(1, false, labels[3],

							fontNormal.stringWidth("\u041e\u0433\u043e\u043d\u044c") + 5, 1, "",

							fontNormal, colorDark, ""));

					contents.addElement(makeSection(id, tmp, lineHeight,

							colorBorder));

				}

			} else {

				tmp = new Vector();

				tmp.addElement(makeTextRow(1, false, msg

						, 5, 1, "", fontNormal, colorDark, ""));

				contents

						.addElement(makeSection(id, tmp, lineHeight, colorBorder));

			}

			if (result != -777) {

				// make focus
				selectTabIfFocused(id);

				((Object[]) pageTabs[id])[3] = new Boolean(true);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	private void loadLinkPage(int id, String body, int result, String msg) {

		Vector tmp;

		Vector contents = null;

		try {

			contents = (Vector) pageRows[id];

			// remove old resource

			while (contents.size() > 3)

				contents.removeElementAt(3);

			if (result >= 0) {

				if (!body.equals("null")) {

					NodeList nodes = new NodeList(body);

					for (int p = 0; p < nodes.items.size(); p++) {

						Node node = nodes.item(p);

						String title = node.field("title");

						String info = node.field("desc");

						tmp = new Vector();

						if (info != null && !info.equals("")) {

							if (info.indexOf("http://") == 0)

								tmp.addElement(makeTextRow(1, true, title, 5, 1,

										info, fontUnderline, colorAccent, info));

							else

								tmp.addElement(makeTextRow(1, true, title, 5, 1,

										"OST", fontUnderline, colorAccent, info));

						} else {

							tmp.addElement(makeTextRow(1, false, title, 5, 1,

									null, fontNormal, colorDark, ""));

							String more = labels[45];

							if (8 + fontNormal.stringWidth(title) + fontUnderline.stringWidth(more) > screenWidth) // another line

							{

								contents.addElement(makeSection(id, tmp,

										lineHeight, colorBorder));

								tmp = new Vector();

								tmp.addElement(makeTextRow(1, true,

										more, 5, 1, "REST",

										fontUnderline, colorAccent, ""));

							} else {

								tmp

										.addElement(makeTextRow(1, true, more,

												fontNormal.stringWidth(title) + 8, 1,

												"REST", fontUnderline, colorAccent, ""));

							}

						}

						contents.addElement(makeSection(id, tmp, lineHeight, colorBorder));

						// line

						tmp = new Vector();

						tmp.addElement(makeLineRow(2, 0, screenWidth, 1, colorBg));

						contents.addElement(makeSection(id, tmp, 1, colorBg));

					}

				} else {

					tmp = new Vector();

					tmp.addElement(makeTextRow(1, false, labels[3],

							fontNormal.stringWidth("\u041e\u0433\u043e\u043d\u044c") + 5, 1, "",

							fontNormal, colorDark, ""));

					contents.addElement(makeSection(id, tmp, lineHeight,

							colorBorder));

				}

			} else {

				tmp = new Vector();

				tmp.addElement(makeTextRow(1, false, msg

						,

						fontNormal.stringWidth("\u041e\u0433\u043e\u043d\u044c") + 5, 1, "", fontNormal, colorDark, ""));

				contents

						.addElement(makeSection(id, tmp, lineHeight, colorBorder));

			}

			if (result != -777) {

				// make focus

				if (state != 9) {

					selectTabIfFocused(id);

				} else {

					nextFocus = null;

				}

				((Object[]) pageTabs[id])[3] = new Boolean(true);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	private void handleLogin(String body, int result, String msg) {

		try {

			if (result >= 0) {

				NodeList nodes = new NodeList(body);

				for (int p = 0; p < nodes.items.size(); p++) {

					Node node = nodes.item(p);

					userKey = node.field("key");


				}

				if (userKey == null || userKey.equals("")) {
					show(labels[13], 1);// login id failed
					return;
				}

				// show userName

				Vector tmp;

				Vector contents = null;

				contents = (Vector) pageRows[0];

				while (contents.size() > 1)

					contents.removeElementAt(1);

				tmp = new Vector();

				tmp

						.addElement(makeTextRow(1, false, labels[0]

								+ userName, 5, 1, null, fontNormal, colorDark, ""));

				contents.addElement(makeSection(0, tmp, lineHeight, -1));

				tmp = new Vector();

				tmp

						.addElement(makeTextRow(1, false, labels[1]

								+ "******", 5, 1, null, fontNormal, colorDark, ""));

				tmp

						.addElement(makeTextRow(1, true, labels[11], 5

								+ fontNormal.stringWidth(labels[1] + password), 1,

								"SHOW_PSW", fontUnderline, colorAccent, ""));

				contents.addElement(makeSection(0, tmp, lineHeight, -1));
				// save account
				RechargeForm.accountId = userName;
				RechargeForm.password = password;
				RechargeForm.useProxy = retryWithProxy;
				RechargeForm.saveAccount();

			} else {

				show(msg, 1);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Select tab after user trigger
	 */
	private void selectTab(int sp) {

		// deselected
		if (((Boolean) ((Object[]) pageTabs[selectedTab])[2])
				&& sp != selectedTab) { // activated but not selected

			if (selectedTab != 0 && selectedTab != pageTabs.length - 1) {

				Vector tmps;

				Vector contents = null;

				contents = (Vector) pageRows[selectedTab];

				tmps = (Vector) ((Object[]) contents.elementAt(0))[1];

				// title color

				((Object[]) tmps.elementAt(0))[7] = colorDark + "";

				// background color

				((Object[]) contents.elementAt(0))[3] = colorMid + "";

				((Object[]) pageTabs[selectedTab])[2] = new Boolean(!(Boolean) ((Object[]) pageTabs[selectedTab])[2]);

			}

		}

		selectedTab = sp;

		if (selectedTab != 0 && selectedTab != pageTabs.length - 1) {

			((Object[]) pageTabs[selectedTab])[2] = new Boolean(!(Boolean) ((Object[]) pageTabs[selectedTab])[2]);

			Vector contents = null, parts = null;

			contents = (Vector) pageRows[selectedTab];

			parts = (Vector) ((Object[]) contents.elementAt(0))[1];

			if (((Boolean) ((Object[]) pageTabs[selectedTab])[2])) {

				((Object[]) parts.elementAt(0))[7] = colorWhite + "";

				// title background color

				((Object[]) contents.elementAt(0))[3] = colorAccent + "";

			} else {

				((Object[]) parts.elementAt(0))[7] = colorDark + "";// dark

				// background color

				((Object[]) contents.elementAt(0))[3] = colorMid + "";

			}

		}

		scrollOffset = 0;

		// if the selected tab is below the visible area, scroll down

		if ((selectedTab - 1) * lineHeight + topBanner.getHeight() + lineHeight

				* 2 > screenHeight - lineHeight * 4) {

			int cut = screenHeight / lineHeight / 2;

			if (cut % 2 > 0) cut += 1;

			scrollOffset = -lineHeight * cut;

		}

		if (focusItem != null) {
			focusItem[0] = "9999";
		}

	}

	private static Object[] makeSubRow(int tabId, Object[] contents, int y,

			int indent, int color) {

		Object[] row = new Object[5];

		row[0] = tabId + "";

		row[1] = contents;

		row[2] = y + "";

		row[3] = indent + "";

		row[4] = color + "";

		return row;

	}

	private static Object[] makeSection(int tabId, Vector contents, int height,

			int sectionBg) {

		Object[] row = new Object[4];

		row[0] = tabId + "";

		row[1] = contents;

		row[2] = height + "";

		row[3] = sectionBg + "";

		return row;

	}

	private static Object[] makeImageRow(int tabId, boolean focusable, Image image,

			int x, int y, String targetUrl) {

		Object[] row = new Object[6];

		row[0] = 0 + "";

		row[1] = new Boolean(false);

		row[2] = image;

		row[3] = x + "";

		row[4] = y + "";

		row[5] = null;

		return row;

	}

	private static Object[] makeInputRow(int tabId, boolean focusable, String title,

			String type, int x, int dw, int dh, int boxColor, int centerAlign,

			String defaultValue, Font f, int color) {

		Object[] row = new Object[12];

		row[0] = 3 + "";

		row[1] = new Boolean(true);

		row[2] = title;

		row[3] = type;

		row[4] = x + "";

		row[5] = dw + "";

		row[6] = dh + "";

		row[7] = boxColor + "";

		row[8] = 1 + "";

		row[9] = defaultValue;

		row[10] = f;

		row[11] = color + "";

		return row;

	}

	private static Object[] makeTextRow(int tabId, boolean focusable, String title,

			int x, int centerAlign, String targetUrl, Font f, int color,

			String option) {

		Object[] row = new Object[9];

		row[0] = 1 + "";

		row[1] = new Boolean(focusable);

		row[2] = title;

		row[3] = x + "";

		row[4] = centerAlign + "";

		row[5] = targetUrl;

		row[6] = f;

		row[7] = color + "";

		row[8] = option;

		return row;

	}

	private static Object makeLineRow(int tabId, int indent, int x, int y,

			int color) {

		Object[] row = new Object[5];

		row[0] = 2 + "";

		row[1] = 0 + "";

		row[2] = x + "";

		row[3] = y + "";

		row[4] = color + "";

		return row;

	}

	public final void run() {

		while (running) {

			handleState();

			repaint();

			sleep(20 * 1000 / 600);

		}

	}

	private void handleState() {

		Vector keys;

		String title;

		boolean loginRequired;

		switch (state) {

			case 1: { // login in and navi

				// find the tab of the focused title

				int tab = 0;

				title = ((Object[]) focusItem[1])[2].toString();

				for (int i = 0; i < pageTabs.length; i++) {

					if (title.equals(((Object[]) pageTabs[i])[0].toString())) {
						tab = i;
						break;
					}

				}

				loginRequired = ((Boolean) ((Object[]) pageTabs[tab])[4]).booleanValue();

				keys = new Vector();

				if (loginRequired) { // only logged in user

					if (userName != null && !userName.equals("")) {

						if (password != null && !password.equals("")) {

							keys = buildKeyList(true);

						} else {

							show(labels[15], 1);// please enter your password

							focusItem = makeSubRow(9999, passwordRow, 0, 0, 0);

							scrollOffset = 0;

						}

					} else {

						show(labels[14], 1);// please enter extended ID 14

						focusItem = makeSubRow(9999, loginRow, 0, 0, 0);

						scrollOffset = 0;

					}

				} else {

					if (userName != null && !userName.equals("") && password != null

							&& !password.equals("")) { // login in

						keys = buildKeyList(true);

					} else { // logged out, so no userinfo request

						keys = buildKeyList(false);

					}

				}

				if (keys.size() > 0) {

					sendRequest(keys);

				}

				break;
			}

			case 2: // send the selected score

				if (userName != null && !userName.equals("")) {

					if (password != null && !password.equals("")) {

						StringBuffer request = new StringBuffer();

						String k = "";

						if (userName != null && !userName.equals("")) {

							if (userKey != null && !userKey.equals("")) {

								request.append("key=" + userKey);

							} else {

								request.append("u=" + userName);

								request.append("&p=" + password);

								k = "userinfo:gameuser:playedgame:plog:";

							}

						}

						request.append("&gameCode=" + gameCode);

						request.append("&keytext=" + k + "doscore");

						String poll = ((Object[]) focusItem[1])[5].toString();

						if (poll.indexOf("poll:") != -1) {

							poll = poll.substring(5, poll.length());

						}

						request.append("&score=" + poll);

						Hashtable res = httpRequestWithRetry(serverUrl, request.toString(), "POST");

						int code = Integer.parseInt(res.get("code").toString());

						if (code == 0)

							handleResponse((byte[]) res.get("data"));

						else

							show(labels[25] + "(" + code + ")", 1);

					} else {

						show(labels[15], 1);// please enter your password

						focusItem = makeSubRow(9999, passwordRow, 0, 0, 0);

						scrollOffset = 0;

					}

				} else {

					show(labels[14], 1);// please enter extended ID 14

					focusItem = makeSubRow(9999, loginRow, 0, 0, 0);

					scrollOffset = 0;

				}

				state = 0;

				break;

			case 4: // show text box

				if (textBox != null)

					showModal(textBox);

				break;

			case 5:

				try {

					boolean ok = midlet.platformRequest(urlToOpen);

					if (ok) {
						midlet.notifyDestroyed();
						running = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 7: { // query the game of a message box link

				String mbcode = ((Object[]) focusItem[1])[5].toString();

				StringBuffer request = new StringBuffer();

				request.append("gameCode=" + mbcode.substring("MSGBOX=".length(),

						mbcode.length()));

				request.append("&ua=" + userAgent);

				request.append("&cp=" + cpCode);

				request.append("&keytext=qgi");

				Hashtable res = httpRequestWithRetry(serverUrl, request.toString(), "POST");

				int code = Integer.parseInt(res.get("code").toString());

				if (code == 0)

					handleResponse((byte[]) res.get("data"));

				else

					show(labels[25] + "(" + code + ")", 1);

				state = 0;

				break;
			}

			case 8: { // register an extension ID

				if (tryEnterWait()) {
					state = 0;
					return;
				}

				RechargeForm.launch(midlet, this, gameCode);

				String proxySetting = RechargeForm.getAccountFields()[2];

				if (proxySetting != null && !proxySetting.equals("")) {

					loadAccount();

					show(labels[18] + separator, 0);

					state = 1;

					handleState();

				}

				focusItem = null;

				break;
			}

			case 9:

				keys = new Vector();
				keys.addElement("plog");
				sendRequest(keys);
				break;
			case 10:
				keys = new Vector();
				keys.addElement("cre");
				sendRequest(keys);
				break;
		}

		commandPending = false;

		state = 0;

	}

	// get key list

	private Vector buildKeyList(boolean includeLogin) {

		int index;

		String key;

		boolean loginRequired;

		Vector keys = new Vector();

		if (includeLogin) {

			keys.addElement("userinfo"); // must login first

		}

		for (index = 0; index < pageTabs.length - 1; index++) {

			key = ((Object[]) pageTabs[index])[1].toString();

			loginRequired = (Boolean) ((Object[]) pageTabs[index])[4];

			if (key != null && !key.equals("")) {

				if (includeLogin) {

					keys.addElement(key);

				} else {

					if (!loginRequired) { // public tabs

						keys.addElement(key);

					}

				}

			}

		}

		if (!((Boolean) ((Object[]) pageTabs[pageTabs.length - 1])[3]).booleanValue()) { // load last

			keys.addElement("cre");

		}

		return keys;

	}

	// draw popup box frame, buttons and title

	private void drawPopupBox(Graphics g, String one, String two) {

		g.setFont(fontBold);

		g.setColor(colorBar);

		g.fillRect(listX - 2, listY - 3 - lineHeight, listWidth + 4,

				listHeight + 4 + (lineHeight << 1) + 3);

		g.setColor(0x00ECECEC);

		g.fillRect(listX, listY, listWidth, listHeight);

		g.drawRect(listX, listY + listHeight + 1, listWidth / 2, lineHeight);

		g.drawRect(listX + listWidth / 2, listY + listHeight + 1, listWidth / 2 - 1, lineHeight);

		g.drawRect(listX, listY - lineHeight - 1, listWidth - 1, lineHeight - 1);

		g.drawString(one, listX + (listWidth / 2 - fontBold.stringWidth(one)) / 2, listY + listHeight + 1

				+ (lineHeight - fontBold.getHeight()) / 2, 0);

		g.setFont(fontNormal);

		g.drawString(two, listX + (listWidth / 2 - fontBold.stringWidth(two)) / 2 + listWidth / 2, listY + listHeight + 1

				+ (lineHeight - fontBold.getHeight()) / 2, 0);

		// show state

		g.setClip(listX, listY - lineHeight - 1, listWidth - 1, lineHeight - 1);

		g.setFont(fontBold);

		if (fontBold.stringWidth(statusText) < listWidth) {

			g.drawString(statusText, listX + (listWidth - fontBold.stringWidth(statusText)) / 2, listY - lineHeight - 1

					+ (lineHeight - fontBold.getHeight()) / 2, 0);

		} else {

			// too wide, scroll it back and forth

			g.drawString(statusText, listX + 4 + textX, listY - lineHeight - 1

					+ (lineHeight - fontBold.getHeight()) / 2, 0);

			if (textDirection) {

				textX -= 2;

				if (textX + fontBold.stringWidth(statusText) < listWidth - 4) {

					textDirection = !textDirection;

				}

			} else {

				textX += 2;

				if (textX >= 0) {

					textDirection = !textDirection;

				}

			}

		}

		g.setClip(listX, listY, listWidth, listHeight);

	}

	private Hashtable httpRequestWithRetry(String requestUrl, String body,

			String method) {

		Hashtable result = null;

		try {

			result = httpRequest(requestUrl, body);

			int code = Integer.parseInt(result.get("code").toString());

			if (code == -3 && !connectedOnce) {

				retryWithProxy = !retryWithProxy;

			}

			if (code < 0) {

				result = httpRequest(requestUrl, body);

			}

			code = Integer.parseInt(result.get("code").toString());

			if (code == -5) { // error data

				result = httpRequest(requestUrl, body);

			}

		} catch (Exception e) {

			result.put("code", "-7");

		}

		return result;

	}

	private Hashtable httpRequest(String requestUrl, String body) {

		Hashtable result = new Hashtable();

		try {

			Hashtable headers = new Hashtable();

			headers.put("Content-Type", "application/x-www-form-urlencoded");

			HttpRequest request = new HttpRequest(requestUrl, "POST", body, headers);

			HttpResponse response = new HttpResponse();

			try {

				response = HttpRequest.execute(request, retryWithProxy, "");

			} catch (Exception e) {

				result.put("code", "-3"); // connection error

				return result;

			}

			if (response == null) {

				result.put("code", "-4"); // cannot fetch data

				return result;

			}

			if (response.responseCode == 200 && response.data != null) {

				connectedOnce = true;

				if (response.contentType.indexOf("audio/midi") != -1

						|| response.contentType.indexOf("image/") != -1) { // right type

					result.put("code", "0"); // yes

					result.put("data", response.data);

					return result;

				} else { // wrong type, caller retries

					result.put("code", "-5");

					return result;

				}

			} else {

				result.put("code", "-6"); // no data

				return result;

			}

		} catch (Exception e) {

			result.put("code", "-8");

			return result;

		}

	}

	/**
	 * Shows the help box once before the first request
	 */
	private boolean tryEnterWait() {

		if (!waitingShown) {

			statusText = labels[24];

			waitingShown = true;

			viewMode = 3;

			returnMode = state;

			return true;

		} else {

			return false;

		}

	}

	private void sendRequest(Vector keys) {

		if (tryEnterWait()) return;

		String keyText = "";

		for (int x = 0; x < keys.size(); x++) {

			if (keyText.equals("")) {

				keyText = keys.elementAt(x).toString();

				continue;

			}

			keyText += ":" + keys.elementAt(x).toString();

		}

		StringBuffer request = new StringBuffer();

		if (userName != null && !userName.equals("")) {

			if (userKey != null && !userKey.equals("")) {

				request.append("key=" + userKey);

			} else {

				request.append("u=" + userName);

				request.append("&p=" + password);

			}

		}

		request.append("&cp=" + cpCode);

		request.append("&ua=" + userAgent);

		request.append("&gameCode=" + gameCode);

		request.append("&keytext=" + keyText);

		// read res

		Hashtable res = httpRequestWithRetry(serverUrl, request.toString(), "POST");

		int code = Integer.parseInt(res.get("code").toString());

		if (code == 0)

			handleResponse((byte[]) res.get("data"));

		else

			show(labels[25] + "(" + code + ")", 1);

		state = 0;

	}

	private int resolveKey(String k) {

		int index = -1;

		if (k.equals("userinfo"))

			return 999;

		if (k.equals("doscore"))

			return 998;

		if (k.equals("qgi"))

			return 997;

		if (k.equals("qwp"))

			return 996;

		if (k.equals("cin"))

			return 995;

		for (int i = 0; i < pageTabs.length; i++) {

			if (((Object[]) pageTabs[i])[1].toString().equals(k)) {
				index = i;
				break;
			}

		}

		return index;

	}

	/**
	 * The response starts with an lcms index, then one UTF body per index
	 * entry, then the raw image bytes of a new game.
	 */
	private void handleResponse(byte[] data) {

		if (state == 0)

			return;
		try {

			ByteArrayInputStream bi = new ByteArrayInputStream(data);

			DataInputStream di = new DataInputStream(bi);

			String body = di.readUTF();

			int result;

			// read lcms
			Hashtable ng = null;
			NodeList nodes = new NodeList(body);
			for (int p = 0; p < nodes.items.size(); p++) {

				// q: key, r: result code, d: error message

				Node node = nodes.item(p);
				int pageId = resolveKey(node.field("q"));

				body = di.readUTF();
				result = Integer.parseInt(node.field("r")); // 0 ok

				switch (pageId) {
					case 999: // user info
						handleLogin(body, result, node.field("d"));
						break;
					case 1:
					case 998:
						loadScorePage(pageId, body, result, node.field("d"));
						break;
					case 7:
					case 997:
						ng = parseNewGame(body);
						break;
					case 2:
						loadNamePage(pageId, body, result, node.field("d"));
						break;
					case 3:
					case 4:
					case 5:
						loadListPage(pageId, body, result, node.field("d"));
						break;
					case 6:
						loadLinkPage(pageId, body, result, node.field("d"));
						break;
					default:
						break;
				}

			}

			if (ng == null) {

				if (state == 7) {

					show(labels[25] + "(-9)", 1);

				}

				return;

			}

			byte[] imageData = null;
			// exact the image length
			int length = Integer.parseInt(ng.get("imgSize").toString());
			if (length > 0) { // with image
				byte[] buffer = new byte[256];

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int count = 0;

				// read the rest of the stream

				while ((count = di.read(buffer, 0, buffer.length)) >= 0) {

					bos.write(buffer, 0, count);

				}

				imageData = bos.toByteArray();
			}

			if (state == 1 || state == 10) { // a full load, or the footer's refresh

				newGameId = "0";

				newGameName = ng.get("newGameName").toString();

				newGameUrl = ng.get("newGameLink").toString();

				newGameInfo = ng.get("newGameInfo").toString();

				newGameImage = imageData == null ? null : Image.createImage(imageData, 0, imageData.length);

				// save the result to rms

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(out);

				try {

					dos.writeUTF(newGameId);

					dos.writeUTF(newGameName);

					dos.writeUTF(newGameUrl);

					dos.writeUTF(newGameInfo);

					accessRecord(1, out.toByteArray(), "lakooRms");

					dos.close();

					out.close();

				} catch (Exception e) {

					e.printStackTrace();

				}

				buildFooter();

				((Object[]) pageTabs[resolveKey("cre")])[3] = new Boolean(true);

			} else {

				newGame = new Hashtable();

				newGame.put("name", ng.get("newGameName").toString());

				newGame.put("link", ng.get("newGameLink").toString());

				newGame.put("conts", ng.get("newGameInfo").toString());

				if (imageData != null)

					newGame.put("image", Image.createImage(imageData, 0, imageData.length));

				statusText = newGame.get("name").toString();

				viewMode = 4;

				scrollY = 0;

				imageDirection = true;

				imageX = 0;

			}

			di.close();

			bi.close();

			nextFocus = null;

		} catch (Exception e) {

			show(labels[27] + "(-7)", 1);

		}

	}

	protected final void paint(Graphics g) {

		int m1, m2, m3;

		boolean vm;

		String row;

		drawOffset = 0;

		g.setClip(0, 0, screenWidth, screenHeight);

		// fill bg color

		fillBackground(g, colorBg, 0, 0, screenWidth, screenHeight); // background

		itemCount = 0;

		for (m1 = 0; m1 < pageRows.length; m1++) {

			if (pageRows[m1] == null) continue;

			Vector s = (Vector) pageRows[m1];

			int k = s.size();

			vm = ((Boolean) ((Object[]) pageTabs[m1])[2]).booleanValue();

			// collapsed tabs only show their title rows

			if (!vm && k > 2) {

				k = 2;

			}

			Object[] parts;

			for (m2 = 0; m2 < k; m2++) {

				parts = (Object[]) s.elementAt(m2);

				int mm = Integer.parseInt(parts[0].toString());

				int bg = Integer.parseInt(parts[3].toString());

				int sy = Integer.parseInt(parts[2].toString());

				fillBackground(g, bg, 0, scrollOffset + drawOffset, screenWidth, sy);

				Vector part = (Vector) parts[1];

				for (m3 = 0; m3 < part.size(); m3++) {

					Object[] pr = (Object[]) part.elementAt(m3);

					int m0 = Integer.parseInt(pr[0].toString());

					if ((m0 == 0 || m0 == 1 || m0 == 3) && ((Boolean) pr[1]).booleanValue())

						itemCount++;

					// we handle only the visible items

					if ((scrollOffset + drawOffset < screenHeight - lineHeight)

							&& (scrollOffset + drawOffset + sy > 0)) {

						switch (m0) {

							case 0: // image row

								drawImageItem(g, mm, sy, pr);

								break;

							case 1: // text row

								drawTextItem(g, mm, sy, pr);

								break;

							case 2: // line row

								drawLineItem(g, sy, pr);

								break;

							case 3: // input row

								sy = drawInputItem(g, mm, sy, pr);

								break;

						}

					}

				}

				drawOffset += sy;

			}

		}

		if (state > 0 || viewMode == 1) {

			// draw message

			g.setFont(fontNormal);

			g.setColor(0x00333333);

			g.fillRect((screenWidth - messageWidth) / 2 - 5, (screenHeight - messageHeight) / 2 - 3, messageWidth + 10, messageHeight + 6);

			g.setColor(colorWhite);

			for (m1 = 0; m1 < messageLines.length; m1++) {

				g.drawString(messageLines[m1],

						(screenWidth - messageWidth) / 2,

						(screenHeight - messageHeight) / 2 + lineHeight * m1

								+ (lineHeight - fontNormal.getHeight()) / 2,

						0);

			}

		}

		if (viewMode == 3) {

			// help box

			drawPopupBox(g, labels[30], labels[32]);

			g.setColor(colorDark);

			g.setFont(fontNormal);

			for (m1 = 0; m1 < helpLines.length; m1++) {

				g.drawString(helpLines[m1],

						listX + 4,

						scrollY + listY + lineHeight * m1

								+ (lineHeight - fontNormal.getHeight()) / 2,

						0);

			}

			listContentHeight = helpLines.length * lineHeight;

		}

		if (viewMode == 4) {

			// new game box

			drawPopupBox(g, labels[31], labels[32]);

			m1 = 0;

			g.setColor(colorDark);

			g.setFont(fontNormal);

			Image infoImage = null;

			try {

				infoImage = (Image) newGame.get("image");

				if (infoImage != null) {

					g.drawImage(infoImage, imageX + listX + 4, scrollY

							+ listY + 2, 0);

					m1 = 0 + infoImage.getHeight() + 2;

					// too wide, scroll it back and forth

					if (infoImage.getWidth() + 4 > listWidth) {

						if (imageDirection) {

							imageX -= 2;

							if (imageX + infoImage.getWidth() + 4 < listWidth - 4) {

								imageDirection = !imageDirection;

							}

						} else {

							imageX += 2;

							if (imageX >= 0) {

								imageDirection = !imageDirection;

							}

						}

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

			String strs[] = wrapText(newGame.get("conts").toString(),

					fontNormal, listWidth - 4);

			for (m2 = 0; m2 < strs.length; m2++) {

				g.drawString(strs[m2],

						listX + 2,

						scrollY + listY + m1

								+ (lineHeight - fontNormal.getHeight()) / 2,

						0);

				m1 += lineHeight;

			}

			newGameHeight = m1;

		}

		contentHeight = drawOffset;

		// draw footer buttons

		g.setColor(colorBar);

		g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);

		g.setFont(fontNormal);

		g.setColor(colorWhite);

		row = labels[32];

		switch (footerMode) {
			case 1:
				row = labels[33];
				break;
			case 2:
				row = labels[39];
				break;
		}

		g.drawString(row, 5,

				screenHeight - lineHeight + (lineHeight - fontNormal.getHeight()) / 2,

				0);

		g.drawString(cpName,

				screenWidth - 5 - fontNormal.stringWidth(cpName),

				screenHeight - lineHeight + (lineHeight - fontNormal.getHeight()) / 2,

				0);

		// draw scroll arrows

		m1 = 0;
		m2 = 0;

		int sh = 0;

		int t1 = 0, t2 = 0;

		switch (viewMode) {
			case 0: // list
				t1 = scrollOffset;
				t2 = contentHeight;
				sh = screenHeight - lineHeight;
				m1 = 0; // top
				m2 = screenHeight - lineHeight - pointerImage.getHeight(); // bottom
				break;
			case 2:
				t1 = scrollY;
				t2 = listContentHeight;
				sh = listHeight;
				m1 = listY;
				m2 = listY + sh - pointerImage.getHeight();
				break;
			case 3:
				t1 = scrollY;
				t2 = listContentHeight;
				sh = listHeight;
				m1 = listY;
				m2 = listY + sh - pointerImage.getHeight();
				break;
			case 4:
			case 5:
				t1 = scrollY;
				t2 = newGameHeight;
				sh = listHeight;
				m1 = listY;
				m2 = listY + sh - pointerImage.getHeight();
				break;
		}

		vm = System.currentTimeMillis() - lastBlink > blinkInterval;

		if (vm) {
			m1 += pointerImage.getWidth() / 2;
			m2 -= pointerImage.getHeight() / 2;
			lastBlink = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - lastBlink > blinkInterval) {
			lastBlink = System.currentTimeMillis();
		}

		if (t1 < 0) g.drawImage(pointerImage,
				(screenWidth - pointerImage.getWidth()) / 2,
				m1, 0);

		if (t1 + t2 > sh) { // more content below, show the down arrow

			drawPointer(g, pointerImage,
					(screenWidth - pointerImage.getWidth()) / 2,
					m2);

		}

	}

	/**
	 * Draws the image flipped upside down, one line at a time
	 */
	private static void drawPointer(Graphics g, Image image, int x, int y) {
		int width = image.getWidth();
		int height = image.getHeight();
		for (int i = 0; i < height; i++) {
			g.setClip(x, y + i, width, 1);
			g.drawImage(image, x, y - height + (i << 1), 0);
		}
	}

	/**
	 * background
	 */
	private static void fillBackground(Graphics g, int color, int x, int y,
			int width, int height) {

		if (color >= 0) {
			g.setColor(color);
			g.fillRect(0, y, width, height);
		}
	}

	// show a message

	public void show(String message, int viewMode) {

		messageLines = wrapText(message, fontNormal, (screenWidth / 4) * 3);

		messageWidth = 0;

		messageHeight = 0;

		for (int i = 0; i < messageLines.length; i++) {

			int w = fontNormal.stringWidth(messageLines[i]);

			if (w > messageWidth) {

				messageWidth = w;

			}

		}

		messageHeight = lineHeight * messageLines.length;

		this.viewMode = viewMode;

	}

	private void handleFocus(int T, boolean focusable, Object[] row, int y0,
			int y1, int id) {

		if (focusable) {
			if (focusItem == null)
				focusItem = makeSubRow(itemCount, row, y0, y1, id);
			else if (((Object[]) focusItem[1]).equals(row)) {
				focusItem[0] = itemCount + "";
				focusItem[2] = y0 + "";
				focusItem[3] = y1 + "";
				focusItem[4] = id + "";
			}

			if (focusItem != null) { // maybe auto focus

				// handle next focus.

				if (Integer.parseInt(focusItem[0].toString()) + 1 == itemCount

						&& nextFocus == null)
					nextFocus = makeSubRow(itemCount, row, y0, y1, id);

				// if there are setfocus items, clear

				if (nextFocus != null
						&& Integer.parseInt(focusItem[0].toString()) + 1 != Integer.parseInt(nextFocus[0].toString()))

					nextFocus = null;

				// handle prev focus.

				if (Integer.parseInt(focusItem[0].toString()) - 1 == itemCount

						&& prevFocus == null)

					prevFocus = makeSubRow(itemCount, row, y0, y1, id);

				// if there are setfocus items, clear

				if (prevFocus != null
						&& Integer.parseInt(focusItem[0].toString()) - 1 != Integer.parseInt(prevFocus[0].toString()))
					prevFocus = null;
			}
		}

		if (pendingMove == MOVE_DOWN) {

			if (nextFocus != null) { // in scene

				if (((Object[]) nextFocus[1]).equals(row)) {

					focusItem = makeSubRow(itemCount, row, y0, y1, id);
					pendingMove = MOVE_NONE;
					nextFocus = null;
					prevFocus = null;

				}

			} else {

				if (scrollOffset + contentHeight > screenHeight - (lineHeight << 1)) {

					scrollOffset -= scrollStep;
					pendingMove = MOVE_NONE;
					nextFocus = null;
					prevFocus = null;

				}

			}

		}

		if (pendingMove == MOVE_UP) {

			if (prevFocus != null) {

				if (((Object[]) prevFocus[1]).equals(row)) {

					focusItem = makeSubRow(itemCount, row, y0, y1, id);
					pendingMove = MOVE_NONE;
					nextFocus = null;
					prevFocus = null;

				}

			} else {

				if (scrollOffset < 0) {

					scrollOffset += scrollStep;
					nextFocus = null;
					prevFocus = null;

				}

				if (scrollOffset > 0) {
					scrollOffset = 0;
				}

				pendingMove = MOVE_NONE;

			}

		}

		if (pendingMove == MOVE_SELECT && focusItem != null

				&& focusItem[1].equals(row)) { // current

			switch (T) {

				case 0: // image row

					break;

				case 1: // text row
					String command = ((Object[]) focusItem[1])[5].toString();
					if (command.equals("TITLE")) {

						boolean loaded = (Boolean) ((Object[]) pageTabs[id])[3];
						if (!loaded) { // not load

							show(labels[18] + separator, 0);

							state = 1;

						} else {

							selectTab(Integer.parseInt(focusItem[4].toString()));

						}

					} else if (command.equals("REST")) { // refresh

						focusItem = prevFocus;
						show(labels[18] + separator, 0);
						state = 9;

					} else if (command.equals("REST_CRE")) {
						show(labels[18] + separator, 0);
						boolean loaded = (Boolean) ((Object[]) pageTabs[resolveKey("loadscore")])[3];
						if (!loaded) {
							state = 1;

						} else {
							state = 10;
						}
					} else if (command.equals("SHOW_PSW")) { // show or hide the password

						Object[] part = (Object[]) ((Vector) ((Object[]) ((Vector) pageRows[0])
								.elementAt(2))[1]).elementAt(0);

						if (part[2].toString().indexOf("****") > 0) {
							part[2] = labels[1] + password;
							part = (Object[]) ((Vector) ((Object[]) ((Vector) pageRows[0])
									.elementAt(2))[1]).elementAt(1);
							part[2] = labels[12];
						} else {
							part[2] = labels[1] + "******";
							part = (Object[]) ((Vector) ((Object[]) ((Vector) pageRows[0])
									.elementAt(2))[1]).elementAt(1);
							part[2] = labels[11];

						}
					} else if (command.equals("REG_ID")) {
						show(labels[36], 0);
						state = 8;
					} else if (command.equals("OST")) {
						String of = ((Object[]) focusItem[1])[8].toString();
						if (of.length() > 0) show(of, 1);
					} else if (command.indexOf("MSGBOX=") == 0) { // msg box

						show(labels[18] + separator, 0);
						state = 7;
					} else if (command.indexOf("http://") == 0) {
						openLink(command);
					} else if (command.indexOf("poll:") != -1) {
						show(labels[34] + separator, 0);
						state = 2;
					} else if (command.endsWith("upPhoneMumber")) {
						show(labels[35] + separator, 0);
						state = 3;
					}
					pendingMove = MOVE_NONE;
					break;

				case 3: // input row

					show(labels[36], 0);

					String t = replaceToken(((Object[]) focusItem[1])[9].toString(), "${username}", userName);

					t = replaceToken(t, "${password}", password);

					textBox = new TextBox(((Object[]) focusItem[1])[3].toString(),

							t, 12, 0);

					textBox.addCommand(okCommand);

					textBox.addCommand(cancelCommand);

					textBox.setCommandListener(this);

					// show up a modal box
					state = 4;
					pendingMove = MOVE_NONE;
					break;

			}

		}

	}

	private static int alignOffset(int align, int h, int fh) {

		int offset = 0;

		switch (align) {

			case 0: // top
				offset = 0;
				break;

			case 1:

				offset = (h - fh) / 2;

				break;// center

			case 2:
				offset = h - fh;
				break;// bottom

		}

		return offset;

	}

	// draw text item

	private void drawTextItem(Graphics g, int m, int rh, Object[] pr) {

		boolean canSelect = ((Boolean) pr[1]).booleanValue();

		Font f = (Font) pr[6];

		int itemY = drawOffset + alignOffset(Integer.parseInt(pr[4].toString()),

				rh, f.getHeight());

		int textColor = Integer.parseInt(pr[7].toString());

		int titleFocused, x = Integer.parseInt(pr[3].toString());

		String s = pr[2].toString();

		s = replaceToken(s,

				"${GAME}", gameName);

		handleFocus(1, canSelect, pr, itemY, rh, m);

		titleFocused = 0;

		if (focusItem != null && pr == focusItem[1]) {

			if (pr[5].toString().equals("TITLE")) {

				boolean activated = ((Boolean) ((Object[]) pageTabs[m])[2]).booleanValue();

				if (activated && m != pageTabs.length - 1) {

					fillBackground(g, colorBar, 0,

							scrollOffset + drawOffset,

							screenWidth,

							rh);

					textColor = colorWhite;

				} else {

					fillBackground(g, colorGray, 0,

							scrollOffset + drawOffset,

							screenWidth,

							rh);

					textColor = colorDark;

				}

				titleFocused = 1;

			} else {

				// draw highlight

				g.setColor(colorHighlight);

				g.fillRect(

						x - 1,

						scrollOffset + itemY - 1,

						f.stringWidth(s) + 2,

						f.getHeight() + 2);

				g.setColor(colorFocus);

				g.drawRect(

						x - 1,

						scrollOffset + itemY - 1,

						f.stringWidth(s) + 2,

						f.getHeight() + 2);

			}

		}

		// draw text

		g.setFont(f);

		g.setColor(textColor);

		if (titleFocused > 0) {

			// focused title wider than the screen scrolls back and forth

			if (x + f.stringWidth(s) > screenWidth) {
				if (shiftRight) {
					textShift--;
					if (textShift + x + f.stringWidth(s) < screenWidth - 10) {
						shiftRight = false;
					}
				} else {
					textShift++;
					if (textShift > 0) {
						shiftRight = true;
					}
				}
			}

			g.drawString(s,
					textShift + x,
					scrollOffset + itemY,
					0);

		} else {

			g.drawString(s, x, scrollOffset + itemY, 0);

		}

	}

	// draw line item

	private void drawLineItem(Graphics g, int rh, Object[] pr) {

		g.setColor(Integer.parseInt(pr[4].toString()));

		g.fillRect(Integer.parseInt(pr[1].toString()),

				scrollOffset + drawOffset,

				Integer.parseInt(pr[2].toString()),

				Integer.parseInt(pr[3].toString()));

	}

	private int drawInputItem(Graphics g, int m, int py, Object[] pr) {

		boolean focusable = ((Boolean) pr[1]).booleanValue();

		String title = pr[2].toString();

		String type = pr[3].toString();

		int x = Integer.parseInt(pr[4].toString());

		int w = Integer.parseInt(pr[5].toString());

		int h = Integer.parseInt(pr[6].toString());

		int boxColor = Integer.parseInt(pr[7].toString());

		int align = Integer.parseInt(pr[8].toString());

		Font f = (Font) pr[10];

		int color = Integer.parseInt(pr[11].toString());

		// fill in variables

		String value = pr[9].toString();

		value = replaceToken(value,

				"${username}", userName);

		value = replaceToken(value,

				"${password}", password);

		int itemY = drawOffset + alignOffset(align, py, py);

		handleFocus(3, focusable, pr, itemY, py, m);

		g.setColor(boxColor);

		if (focusItem != null && pr == focusItem[1])

			g.setColor(colorFocus);

		g.fillRect(x + f.stringWidth(title) + 2, scrollOffset + itemY, w, h);

		g.setColor(colorDark);

		g.drawRect(x + f.stringWidth(title) + 2, scrollOffset + itemY, w, h);

		itemY = drawOffset + alignOffset(align, py, f.getHeight());

		g.setFont(f);

		g.setColor(color);

		g.drawString(title, x, scrollOffset + itemY, 0);

		if (type.equals("password")) {

			if (password != null && !password.equals(""))

				g

						.drawString(

								"******",

								x + f.stringWidth(title) + (2 + 3),

								scrollOffset + itemY,

								0);

			else

				g

						.drawString(

								"",

								x + f.stringWidth(title) + (2 + 3),

								scrollOffset + itemY,

								0);

		} else {

			g.drawString(value, x + f.stringWidth(title) + (2 + 3), scrollOffset + itemY, 0);

		}

		return py;

	}

	private void drawImageItem(Graphics g, int m, int py, Object[] pr) {

		boolean focusable = ((Boolean) pr[1]).booleanValue();

		Image img = (Image) (pr[2]);

		int itemY = drawOffset + alignOffset(Integer.parseInt(pr[4].toString()),

				py, img.getHeight());

		int x = Integer.parseInt(pr[3].toString());

		handleFocus(0, focusable, pr, itemY, py, m);

		// draw image

		g.drawImage(img, x, scrollOffset + itemY, 0);

		if (focusItem != null && pr == focusItem[1]) {

			g.setColor(colorFocus);

			g.drawRect(x, scrollOffset + itemY, img.getWidth(), img.getHeight());

		}

	}

	/**
	 * Pointer press call back
	 */
	protected final void pointerPressed(int x, int y) {

		if (state > 0) return;

		if (viewMode == 1) {
			viewMode = 0; // show the list
			return;
		}

		if (viewMode == 3) {
			if (x > listX && x < listX + listWidth / 2

					&& y > listY + listHeight

					&& y < listY + listHeight + lineHeight) {

				viewMode = 0;

				state = returnMode;

			} else if (x > listX + listWidth / 2

					&& x < listX + listWidth

					&& y > listY + listHeight

					&& y < listY + listHeight + lineHeight) {

				viewMode = 0;
				return;
			}
			return;
		}

		if (viewMode == 4) {

			if (x > listX && x < listX + listWidth / 2

					&& y > listY + listHeight

					&& y < listY + listHeight + lineHeight) {

				viewMode = 0;
				urlToOpen = newGame.get("link").toString();
				state = 5;

			} else if (x > listX + listWidth / 2

					&& x < listX + listWidth

					&& y > listY + listHeight

					&& y < listY + listHeight + lineHeight) {

				viewMode = 0;
				return;
			}
			return;
		}
		if (x >= 0
				&& x <= fontNormal.stringWidth(labels[33]) + 5
				&& y >= screenHeight - lineHeight) {
			// exit button
			this.running = false;
		} else if (x >= screenWidth - fontNormal.stringWidth(cpName) - 5
				&& x <= screenWidth && y >= screenHeight - lineHeight) {
			openLink(cpUrl);
		}

	}

	protected final void keyPressed(int keyCode) {

		if (state > 0) return;

		if (viewMode == 1) {

			// hide message

			viewMode = 0;

		} else if (viewMode == 3) {

			if (keyCode != exitKey) {

				if (keyCode == infoKey) {

					viewMode = 0;
					return;

				}

				switch (getGameAction(keyCode)) {

					case Canvas.UP:

						if (scrollY < 0) {

							scrollY += lineHeight;

						}

						return;

					case Canvas.DOWN:

						if (scrollY + listContentHeight > listHeight) {

							scrollY -= lineHeight;

						}

						return;

					case Canvas.FIRE:
						break;

					default:
						return;

				}

			}

			// leave the box and resume the pending state

			viewMode = 0;

			state = returnMode;

		} else if (viewMode == 4) {

			if (keyCode != exitKey) {

				if (keyCode == infoKey) {

					viewMode = 0;
					return;

				}

				switch (getGameAction(keyCode)) {

					case Canvas.UP:

						if (scrollY < 0) {

							scrollY += lineHeight;

						}

						return;

					case Canvas.DOWN:

						if (scrollY + newGameHeight > listHeight) {

							scrollY -= lineHeight;

						}

						return;
					case Canvas.FIRE:
						break;
					default:
						return;

				}

			}
			// open the game link

			viewMode = 0;
			urlToOpen = newGame.get("link").toString();
			state = 5;

		} else {

			if (keyCode == exitKey) {

				running = false;

			} else if (keyCode == infoKey) {

				openLink(cpUrl);

			} else {

				textShift = 0;

				int action = getGameAction(keyCode);

				switch (action) {

					case Canvas.UP:

						pendingMove = MOVE_UP;

						break;

					case Canvas.LEFT:
					case Canvas.RIGHT:

						// on a title, LEFT collapses and RIGHT expands the tab

						boolean top = ((Object[]) focusItem[1])[5].toString()

								.equals("TITLE");

						if (top) {

							int tab = Integer.parseInt(focusItem[4].toString());

							boolean expanded = ((Boolean) ((Object[]) pageTabs[tab])[2]).booleanValue();

							if (expanded && action == Canvas.LEFT) {

								pendingMove = MOVE_SELECT;

							} else if (!expanded && action == Canvas.RIGHT) {

								pendingMove = MOVE_SELECT;

							}

						} else if (action == Canvas.LEFT) {

							pendingMove = MOVE_UP;

						} else {

							pendingMove = MOVE_DOWN;

						}

						break;

					case Canvas.DOWN:
						pendingMove = MOVE_DOWN;
						break;

					case Canvas.FIRE:

						pendingMove = MOVE_SELECT;

						break;

					default:
						break;

				}

			}

		}

	}

	public final void commandAction(Command com, Displayable d) {

		if (d == textBox) {

			if (com != cancelCommand) {

				if (textBox.getTitle().equals("userName"))

					userName = textBox.getString();

				else if (textBox.getTitle().equals("password"))

					password = textBox.getString();

			}

			textBoxOpen = false;

		}

	}

	private static Image loadImage(String url) {

		Image img = null;

		try {

			img = Image.createImage(url);

		} catch (IOException e) {

			e.printStackTrace();

		}

		return img;

	}

	/**
	 * common sleep
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openLink(String link) {
		show(labels[37], 0);
		state = 5;
		urlToOpen = link;
	}

	/**
	 * Loads the stored account and proxy setting
	 */
	public void loadAccount() {
		try {
			userName = RechargeForm.getAccountFields()[0];
			password = RechargeForm.getAccountFields()[1];
			String value = RechargeForm.getAccountFields()[4];
			if (value.toLowerCase().equals("true")) {
				retryWithProxy = true;
			} else {
				retryWithProxy = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces every occurrence of token in str with value.
	 */
	public static String replaceToken(String str, String token, String value) {
		if (null != str && !"".equals(str) && null != token
				&& !"".equals(token)) {
			String temp = "";
			int index = 0, nextIndex = 0;
			while (true) {
				index = str.indexOf(token, nextIndex);
				if (-1 != index) {
					temp += str.substring(nextIndex, index);
					temp += value;
					nextIndex = index + token.length();
				} else
					break;
			}
			if (nextIndex != str.length()) {
				temp += str.substring(nextIndex);
			}
			return temp;
		} else
			return str;
	}

	private void showModal(Displayable d) {

		Display dp = Display.getDisplay(midlet);

		Displayable c = dp.getCurrent();

		textBoxOpen = true;

		dp.setCurrent(d);

		while (textBoxOpen) {
			sleep(60);
		}

		dp.setCurrent(c);

	}

	/**
	 * close a RecordStore
	 */
	private static void closeStore(RecordStore store) {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads record 1 when writeData is null, otherwise overwrites it
	 */
	private static byte[] accessRecord(int recordId, byte[] writeData,
			String recordName) throws Exception {
		RecordStore db = null;
		byte[] out = null;
		db = RecordStore.openRecordStore(recordName, false);
		if (writeData == null) {
			int size = db.getRecordSize(1);
			out = new byte[size];
			db.getRecord(1, out, 0);
		} else {
			db.setRecord(1, writeData, 0, writeData.length);
		}
		closeStore(db);
		return out;
	}

	/**
	 * simple wrap
	 */
	private static String[] wrapText(String s, Font font, int maxWidth) {
		if ((s != null) && (font != null)) {
			StringBuffer sb = new StringBuffer(s);

			char[] ca = s.toCharArray();

			int x = 0, y = 0, count = 0;
			int size = ca.length;

			for (int i = 0; i < size; i++) {
				if (ca[i] == '\n') {
					count++;
					x = 0;
					continue;
				}

				x += font.charWidth(ca[i]);
				if (x > maxWidth) {
					sb.insert(i + y, '\n');
					count++;
					y++;
					x = font.charWidth(ca[i]);
				}
			}
			count++;
			sb.append('\n');

			return splitLines(sb.toString(), '\n', count);
		}
		return new String[] { "BUG split: " + s };
	}

	private static String[] splitLines(String s, char separator, int size) {
		if (size <= 0) {
			size = 1;
			int off = -1;
			while ((off = s.indexOf(10, off + 1)) >= 0) size++;

			if (size < 0) return new String[] { s };
		}

		String[] ret = new String[size];

		int off = 0;

		for (int i = 0; i < size; i++) {

			off = s.indexOf(10);

			if (off == -1) ret[i] = s;
			else {
				ret[i] = s.substring(0, off);
				s = s.substring(off + 1);
			}

		}

		return ret;
	}
}
