import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RechargeForm extends Form implements Runnable, CommandListener, ItemStateListener {
    private static Hashtable amounts = new Hashtable();
    private Hashtable pendingRecords = new Hashtable();
    private Hashtable responseParams = new Hashtable();
    private static Hashtable timestamps = new Hashtable();
    public static String accountId = "";
    public static String password = "";
    private static String mobile = "";
    private static String deviceInfo = "";
    public static boolean useProxy = false;
    private static int totalSpent = 0;
    private static String liveKey = "";
    private static String uid = "";
    public static long sessionId = 0;
    public static RechargeForm instance = null;
    private static boolean storeAvailable = true;
    public static String storeWarning = "";
    public boolean finished = false;
    public boolean exitRequested = false;
    private int state = -1;
    private int prevState = -1;
    private int mode = -1;
    public int pendingAmount = 0;
    public boolean running = true;
    public StringItem statusItem = null;
    private StringItem logItem = null;
    private Command okCommand = null;
    private Command backCommand = null;
    private Command cancelCommand = null;
    private Command retryCommand = null;
    private Command websiteCommand = null;
    private Command quickRegCommand = null;
    private TextField idField = null;
    private TextField passwordField = null;
    private TextField cardNumberField = null;
    private TextField cardPasswordField = null;
    private ChoiceGroup payMethodGroup = null;
    private ChoiceGroup loginModeGroup = null;
    private ChoiceGroup failureChoiceGroup = null;
    private ChoiceGroup denominationGroup = null;
    public String statusText = "";
    public String gameCode = "";
    private String ropCode = "";
    public static String cpCode = null;
    private static String gameVersion = null;
    public static String userAgent = null;
    private int payMode = 1;
    private int chargeTimes = 0;
    private String serviceName = "";
    private String payUrl = "";
    private String checkUrl = "";
    private int retryCount = 0;
    private int maxTries = 1;
    private int denomination = 0;
    private String shortCode = "";
    private String smsContent = "";
    private String smsPrice = "";
    private int smsTotal;
    private int smsPerUnit = 0;
    private int smsSent = 0;
    private int smsCount = 0;
    private int totalSmsSent = 0;
    private int[] feeValues = null;
    private byte[] scriptData = null;
    private String downloadKey = "";
    private boolean downloadActive = false;
    private MIDlet midlet = null;
    public String opCode = "1";
    public String opData = "0";
    public int payLimit;
    private String serviceUrl = "";
    private String[] storeNames = null;
    private String[] storeTypes = null;
    private boolean isRegister = false;
    static {
        int storeErrorFlag = 0;
        RecordStore store = null;

        try {
            loadAmounts();
            loadAccount();
        } catch (Exception storeError) {
            storeErrorFlag = 1;
        }

        if (storeErrorFlag != 0) {
            byte[] dummyData = new byte[1024];

            try {
                RecordStore.deleteRecordStore("gil_api_private");
            } catch (Exception deleteError) {
            }

            try {
                store = RecordStore.openRecordStore("gil_api_private", true);
                store.addRecord(dummyData, 0, 200);
                store.addRecord(dummyData, 0, 100);
                store.addRecord(dummyData, 0, 700);
            } catch (Exception writeError) {
                storeWarning = "警告： 记录空间不足，付费记录无法被保存。" +
                               "为免令您造成损失，请不要继续付费。" +
                               "请删除其他应用，释放足够的记录空间再尝试。" +
                               "请记录您的星游ID和密码，拨打客服热线020-00000000";
            }

            closeStore(store);

            try {
                RecordStore.deleteRecordStore("wappay_gil_api");
            } catch (Exception deleteError2) {
            }

            try {
                store = RecordStore.openRecordStore("wappay_gil_api", true, RecordStore.AUTHMODE_ANY, false);
                store.addRecord(dummyData, 0, 1);
                store.addRecord(dummyData, 0, 100);
            } catch (Exception writeError2) {
                storeAvailable = false;
            }

            closeStore(store);

            if ("".equals(storeWarning)) {
                sessionId = System.currentTimeMillis();
                saveAmounts();
                saveAccount();
            }
        }

        cpCode = "";
        gameVersion = "";
        userAgent = "";
    }


    public RechargeForm(MIDlet midlet) {
        super("");
        this.midlet = midlet;
        loadPendingRecords();
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.CANCEL, 1);
        cancelCommand = new Command("取消", Command.CANCEL, 1);
        retryCommand = new Command("重试", Command.OK, 1);
        quickRegCommand = new Command("快速注册", Command.ITEM, 1);
        websiteCommand = new Command("官方网站充值", Command.ITEM, 1);
        statusItem = new StringItem("", "");
        logItem = new StringItem("", "");
        idField = new TextField("星游ID", accountId, 10, TextField.ANY);
        passwordField = new TextField("密码", password, 20, TextField.ANY);
        cardNumberField = new TextField("卡号(17位)", "", 17, TextField.ANY);
        cardPasswordField = new TextField("卡密码(18位)", "", 18, TextField.ANY);
        String[] payOptions = new String[] {"已有星游ID支付", "手机直接支付", "神州行充值卡"};
        payMethodGroup = new ChoiceGroup("支付方式", Choice.EXCLUSIVE, payOptions, null);
        String[] failureOptions = new String[] {"重试", "短信支付", "神州行充值卡"};
        failureChoiceGroup = new ChoiceGroup("支付失败，请选择其他方式支付:", Choice.EXCLUSIVE, failureOptions, null);
        String[] denominations = new String[] {"充30元给3200拉币", "充50元给5300拉币", "充100给10800拉币", "手机直接支付"};
        denominationGroup = new ChoiceGroup(null, Choice.EXCLUSIVE, denominations, null);
        String[] loginOptions = new String[] {"快速注册星游ID", "已有星游ID登录"};
        loginModeGroup = new ChoiceGroup("", Choice.EXCLUSIVE, loginOptions, null);


        setCommandListener(this);
        setItemStateListener(this);
    }

    public void start2() {
        running = true;
        new Thread(this).start();
    }

    private void showStatus() {
        clearForm();
        removeAllCommands();
        append(statusItem);
        append(logItem);
    }

    public void showMain() {
        state = 1;
        payMode = 1;
        clearForm();
        removeAllCommands();

        if (accountId == null || "".equals(accountId)) {
            statusItem.setText(statusText);
        } else {
            statusItem.setText(statusText
                               + "\n 星游ID: " + accountId + "\n 密码: "
                               + password);
        }

        append(statusItem);
        append(payMethodGroup);
        payMethodGroup.setSelectedIndex(1, true);
        append("\nVer 1.3.62");
        addCommand(okCommand);
        addCommand(backCommand);
    }

    public void showFailure() {
        state = 3;
        clearForm();
        removeAllCommands();
        statusItem.setText("支付失败。");
        append(statusItem);
        append(logItem);
        addCommand(backCommand);
    }

    private void showSuccess() {
        state = 2;
        clearForm();
        removeAllCommands();
        append(statusItem);
        addCommand(okCommand);
    }

    private void showInputError() {
        state = 11;
        clearForm();
        removeAllCommands();
        statusItem.setText("您的星游ID/密码有误！请重新输入");
        append(statusItem);
        append(idField);
        append(passwordField);
        addCommand(okCommand);
        addCommand(quickRegCommand);
        addCommand(cancelCommand);
    }

    private void submitLogin() {
        accountId = idField.getString();
        password = passwordField.getString();

        if (accountId == null || "".equals(accountId)) {
            showInputError();
            return;
        }
        
        if (mode == 13) {
            if (mobile == null || "".equals(mobile)) {
                prevState = 13;
                isRegister = false;
                showSyncing();
            } else {
                showChargeScreen();
            }
        } else {
            if (mobile == null || "".equals(mobile)) {
                prevState = 7;
                isRegister = false;
                showSyncing();
            } else {
                state = 7;
                showStatus();
            }
        }
    }

    private void showLoginForm() {
        state = 6;
        clearForm();
        removeAllCommands();
        statusItem.setText("登录星游帐号");
        append(statusItem);

        if (accountId == null || "".equals(accountId)) {
            append(loginModeGroup);
            loginModeGroup.setSelectedIndex(1, true);
        }

        append(idField);
        append(passwordField);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void quickRegister() {
        accountId = "";
        password = "";
        idField.setString(accountId);
        passwordField.setString(password);
        liveKey = "";
        
        if (mode == 13) {
            if (mobile == null || "".equals(mobile)) {
                prevState = 13;
                isRegister = true;
                showSyncing();
            } else {
                showChargeScreen();
            }
        }
        else {
        	if (mobile == null || "".equals(mobile)) {
                prevState = 12;
                isRegister = true;
                showSyncing();
            } else {
                state = 12;
                showStatus();
            }
        }

    }

    private void showSyncing() {
        state = 42;
        showStatus();
    }

    private void showChargeScreen() {
        state = 13;
        showStatus();
    }

    private void showNoNetworkError() {
        showFailure();
        statusItem.setText("由于您之前没有同意联网，因此无法继续付费。\n您可能需要退出并重新启动游戏，并选择同意联网，才能够重新正常付费。");
        logItem.setText("");
    }

    private void showPayFailedChoice() {
        state = 20;
        clearForm();
        removeAllCommands();
        append(failureChoiceGroup);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void showSmsConfirm() {
        state = 23;
        clearForm();
        removeAllCommands();
        append(statusItem);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void showDenominationScreen() {
        state = 30;
        clearForm();
        removeAllCommands();
        append(getParam("msg"));
        append(denominationGroup);
        statusItem.setText("说明：\n拉币用于星游社区所有游戏消费，1元等值100拉币请使用全国通用的中国移动神州行充值卡来进行充值，不可使用地方卡。\n友情提示:\n充值卡内的金额将一次全额扣除，请务必选择与您的充值卡面额相同的消费金额。如果您选择的消费金额小于充值卡的实际面额，我们无法给您退还差额部分！");
        append(statusItem);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void showCardInput() {
        state = 33;
        showCardForm();
        append(idField);
        append(passwordField);
        append("星游ID用于记录消费后剩余拉币");
    }

    private void showCardForm() {
        clearForm();
        removeAllCommands();
        statusItem.setText("您正在充值的是" + denomination + "面额，请输入对应卡号密码.");
        append(statusItem);
        append(cardNumberField);
        append(cardPasswordField);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    private void startChargeFlow() {
        mode = 13;
        payMode = 1;

        try {
            loadAccount();
            idField.setString(accountId);
            passwordField.setString(password);
        } catch (Exception loadError) {
            loadError.printStackTrace();
        }

        if (accountId == null || "".equals(accountId)) {
            isRegister = false;
            showSyncing();
        } else {
            submitLogin();
        }
    }

    private void startDenomFlow() {
        mode = 31;

        try {
            loadAccount();
        } catch (Exception loadError) {
        }

        if (accountId == null || "".equals(accountId)) {
            state = 32;
            showCardForm();
            append(loginModeGroup);
            append("星游ID用于记录消费后剩余拉币");
        } else {
            showCardInput();
        }
    }

    private void removeAllCommands() {
        removeCommand(okCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(retryCommand);
        removeCommand(websiteCommand);
        removeCommand(quickRegCommand);
    }

    public final void run() {
        try {
            while (running) {
                stateSwitch:
                switch (state) {
                case 7:
                    processLogin();
                    break;

                case 12:
                    for (int retry = 0; retry < 2; retry++) {
                        appendLog("正在为您快速注册星游ID.");
                        Hashtable regParams = new Hashtable();
                        String mobileParam = mobile;
                        
                        if (mobileParam == null) {
                            mobileParam = "";
                        }

                        String gameParam = gameCode;
                        String ropParam = ropCode;
                        String cpParam = cpCode;
                        boolean proxyParam = useProxy;

                        if (cpParam == null) {
                            cpParam = "0";
                        }

                        if (ropParam == null) {
                            ropParam = "";
                        }

                        regParams.put("api.url", "http://203.0.113.10:8081/gs/reg.do");
                        regParams.put("m", mobileParam);
                        regParams.put("c", gameParam);
                        regParams.put("rop", ropParam);
                        regParams.put("cp", cpParam);

                        String regResponse = ResponseParser.request(regParams, proxyParam);
                        boolean success = false;

                        if (ResponseParser.getCode(regResponse) < 0) {
                            appendLog("快速注册出现错误: " + ResponseParser.getCode(regResponse));
                            success = false;
                        } else {
                            accountId = ResponseParser.getField(regResponse, 2);
                            password = ResponseParser.getField(regResponse, 3);
                            idField.setString(accountId);
                            passwordField.setString(password);
                            success = true;
                        }

                        if (success) {
                            appendLog("注册成功.\n星游ID：" + accountId + "\n密码：" + password);
                            submitLogin();
                            break stateSwitch;
                        }

                        useProxy = !useProxy;
                    }

                    appendLog("注册星游ID失败");
                    showFailure();
                    statusItem.setText("");
                    break;

                case 13:
                    processPayResult();
                    break;

                case 14:
                    chargeAll();
                    break;

                case 16:
                    String chargeUrl = getParam("uselburl");

                    if ("".equals(chargeUrl)) {
                        statusItem.setText("扣除拉币失败，请记录您的星游ID和密码，拨打客服热线020-00000000");
                        showFailure();
                    } else {
                        chargeUrl = chargeUrl + "&sid=" + sessionId;

                        Hashtable chargeHeaders = new Hashtable();
                        chargeHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                        appendLog("正在扣除拉币...");

                        HttpRequest chargeRequest = new HttpRequest(chargeUrl, "GET", (String) null, chargeHeaders);
                        HttpResponse chargeResponse = null;

                        try {
                            chargeResponse = HttpRequest.execute(chargeRequest, useProxy, "");
                        } catch (Exception netError) {
                            appendLog("连接错误");
                            showFailure();
                            break;
                        }

                        if (chargeResponse == null) {
                            appendLog("返回内容为空");
                            showFailure();
                            break;
                        }

                        if (chargeResponse.responseCode == 200 && chargeResponse.data != null) {
                            ByteArrayInputStream chargeStream = new ByteArrayInputStream(chargeResponse.data);
                            DataInputStream chargeData = new DataInputStream(chargeStream);

                            try {
                                int errorCode = chargeData.readInt();

                                if (errorCode < 0) {
                                    appendLog("扣除拉币出现异常");
                                    showFailure();
                                    statusItem.setText("扣除拉币失败，请记录您的星游ID和密码，拨打客服热线020-00000000");
                                    break;
                                }

                                int consumed = chargeData.readInt();
                                int remaining = chargeData.readInt();
                                sessionId = System.currentTimeMillis();
                                totalSpent += consumed;
                                saveAccount();
                                recordAmount(opCode, consumed);
                                String successMessage = "付费成功\n星游ID: " + accountId + "\n" + "密码: " + password + "\n" + "本次扣除拉币: " + consumed + "\n" + "剩余拉币: " + remaining + "\n";

                                if (!"".equals(serviceName)) {
                                    successMessage = successMessage + "充值使用wap服务：" + serviceName + "\n客服热线020-00000000\n";
                                }

                                successMessage = successMessage + "神州行充值，充多送多\n更多游戏：游戏主菜单-->星游社区";
                                statusItem.setText(successMessage);
                                showSuccess();
                                break;
                            } catch (Exception parseError) {
                                appendLog("返回值错误");
                                statusItem.setText("扣除拉币失败，请记录您的星游ID和密码，拨打客服热线020-00000000");
                                showFailure();
                            }
                        } else {
                            appendLog("异常响应");
                            statusItem.setText("扣除拉币失败，请记录您的星游ID和密码，拨打客服热线020-00000000");
                            showFailure();
                        }
                    }

                    break;

                case 21:
                    boolean smsSuccess = sendSms(shortCode, smsContent + (smsSent + 1));

                    if (smsSuccess) {
                        smsCount++;
                        totalSmsSent++;
                        pendingAmount += smsPerUnit;
                        recordAmount(opCode, pendingAmount);
                        smsSent++;

                        String smsResult;

                        if (pendingAmount < payLimit) {
                            smsResult = "成功发送第" + smsSent + "条短信，还需发送" + (smsTotal - smsSent) + "条短信完成支付(信息费" + smsPrice + "/条，不含通讯费)\n";

                            if (accountId != null && !"".equals(accountId)) {
                                smsResult = smsResult + "星游ID: " + accountId + "\n" + "密码: " + password + "\n";
                            }

                            smsResult = smsResult + "按确定继续。";
                            statusItem.setText(smsResult);
                            showSmsConfirm();
                            storePendingSms(opCode);
                        } else {
                            totalSpent += pendingAmount;
                            saveAccount();
                            pendingRecords.remove(opCode);
                            savePendingRecords();
                            smsResult = "您已成功支付" + payLimit + "拉币。\n";

                            if (pendingAmount - payLimit > 0) {
                                if (accountId != null && !"".equals(accountId)) {
                                    smsResult = smsResult + "剩余拉币保存在您星游ID " + accountId + " 对应的账户中。\n";
                                } else {
                                    smsResult = smsResult + "剩余拉币保存在您星游ID对应的账户中。\n";
                                }
                            }

                            smsResult = smsResult + "神州行充值，充多送多\n更多游戏：游戏主菜单-->星游社区";
                            statusItem.setText(smsResult);
                            showSuccess();
                        }
                    } else {
                        statusItem.setText("发送错误\n\n 是否重试？");
                        showSmsConfirm();
                    }

                    break;

                case 31:
                    submitOrder();
                    break;

                case 41:
                    if (gameCode == null || gameCode.equals("") || downloadKey == null || downloadKey.equals("")) {
                        showFailure();
                        statusItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
                        break;
                    }

                    Hashtable downloadHeaders = new Hashtable();
                    downloadHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                    String downloadBody = "c=" + gameCode + "&r=" + downloadKey;
                    HttpRequest downloadRequest = new HttpRequest("http://203.0.113.10:8081/gs/down.do", "POST", downloadBody, downloadHeaders);
                    HttpResponse downloadResponse;

                    try {
                        downloadResponse = HttpRequest.execute(downloadRequest, useProxy, "");

                        if (!"audio/midi".equals(downloadResponse.contentType)) {
                            downloadResponse = HttpRequest.execute(downloadRequest, useProxy, "");
                        }
                    } catch (SecurityException sec) {
                        appendLog("联网已被取消");
                        showFailure();
                        statusItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
                        break;
                    } catch (Exception downloadError) {
                        if (retryCount < 1) {
                            retryCount++;
                            useProxy = !useProxy;
                            break;
                        }

                        showFailure();
                        statusItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
                        break;
                    }

                    if (downloadResponse.data == null) {
                        showFailure();
                        statusItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
                        scriptData = null;
                        break;
                    }

                    byte[] responseBytes = downloadResponse.data;

                    // A payload is valid only when it starts with four zero bytes
                    if (responseBytes.length >= 4 && responseBytes[0] == 0 && responseBytes[1] == 0 && responseBytes[2] == 0 && responseBytes[3] == 0) {
                        scriptData = new byte[responseBytes.length - 4];
                        System.arraycopy(responseBytes, 4, scriptData, 0, responseBytes.length - 4);
                        running = false;
                        break;
                    }

                    showFailure();
                    statusItem.setText("下载失败，或者该关卡尚未开放，请关注官网最新消息.");
                    scriptData = null;
                    break;

                case 42:
                    handleLoginResult();
                    break;

                case 51:
                	StringBuffer params = new StringBuffer();
                	params.append("cmd=update");
                	params.append("&c=" + gameCode);
                	params.append("&cp=" + cpCode);
                	params.append("&event=1");
                	params.append("&score=" + null);
                	params.append("&msg=" + null);
                	params.append("&uid=" + uid);
                	Hashtable achieveHeaders = new Hashtable();
                	achieveHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                	
                	try {
                		HttpRequest achieveRequest =  new HttpRequest("http://203.0.113.10:8081/passport/achieve.do", "POST", params.toString().getBytes("UTF-8"), achieveHeaders);
                    	HttpResponse achieveResponse = HttpRequest.execute(achieveRequest, useProxy, "");
                    	String resultStr = new String(achieveResponse.data, "UTF-8");
                    	String codeVal = "";
                    	int startIndex = resultStr.indexOf("code");
                    	
                    	if (startIndex > 0)
                    	{
                    		startIndex = resultStr.indexOf(":\"", startIndex) + 2;
                    		codeVal = resultStr.substring(startIndex, resultStr.indexOf("\"", startIndex));
                    	}
                    	else
                    	{
                    		showFailure();
                            statusItem.setText("您的成就上传失败!");
                    	}
                    	
                    	if("1".equals(codeVal) || "-56".equals(codeVal))
                    	{
                    		showSuccess();
                            statusItem.setText("您的成就已上传!");
                    	}
                    	else
                    	{ 
                    		showFailure();
                            statusItem.setText("您的成就上传失败!");
                    	}
                	}
                	catch (Exception exception) { 
                		showFailure();
                        statusItem.setText("您的成就上传失败!");
                		exception.printStackTrace();
                	}
                }

                String textContent = statusItem.getText();

                if (state != 3 && !"".equals(storeWarning) && textContent.indexOf(storeWarning) < 0) {
                    textContent = storeWarning + "\n" + "星游ID: " + accountId + "\n" + "密码: " + password + "\n";
                    showSuccess();
                    statusItem.setText(textContent);
                }

                sleep(200);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        finished = true;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            error.printStackTrace();
        }
    }

    private void appendLog(String message) {
        String newEntry = "--" + message + "\n" + logItem.getText();
        logItem.setText(newEntry);
    }

    private void handleLoginResult() {
        String account = accountId;
        int loginResult = fetchUserInfo();

        if (loginResult == -902) {
            loginResult = fetchUserInfo();
        }

        if (loginResult < -100 && loginResult > -110) {
            useProxy = !useProxy;
            loginResult = fetchUserInfo();
        }

        accountId = account;

        if (loginResult == 0) {
            appendLog("正在搜索已有记录");
            RecordStore store = null;

            for (int i = 0; i < storeNames.length; i++) {
                try {
                    store = RecordStore.openRecordStore("wappay_gil_api", storeTypes[i], storeNames[i]);
                    ByteArrayInputStream recordStream = new ByteArrayInputStream(store.getRecord(2));
                    DataInputStream recordData = new DataInputStream(recordStream);
                    accountId = recordData.readUTF();
                    password = recordData.readUTF();
                    useProxy = recordData.readBoolean();
                    recordData.readBoolean();
                    mobile = recordData.readUTF();
                    recordData.readInt();
                    deviceInfo = recordData.readUTF();
                    recordData.close();
                    recordStream.close();
                } catch (Exception readError) {
                }

                closeStore(store);

                if (accountId != null && !"".equals(accountId)) {
                    saveAccount();
                    break;
                }
            }

            if ((mobile == null || "".equals(mobile)) && null != serviceUrl && !"".equals(serviceUrl)) {
                appendLog("正在获取资料");

                if (fetchServerInfo()) {
                    saveAccount();
                }
            }
        } else if (loginResult == 1 && null != serviceUrl && !"".equals(serviceUrl)) {
            appendLog("正在查询服务器");

            if (fetchServerInfo()) {
                saveAccount();
            }
        }

        if (loginResult == -901) {
            if (prevState == 7) {
                showFailure();
                statusItem.setText("登录失败");
            } else {
                showNoNetworkError();
            }
        } else if (loginResult == -7 || loginResult == -9 || loginResult == -12 || loginResult == -13 || loginResult == -14 || loginResult == -15 || loginResult == -16 || loginResult == -17 || loginResult == -18 || loginResult == -19 || loginResult == -20) {
            showInputError();
        } else if (loginResult < 0) {
            showFailure();
            statusItem.setText("出现非预期错误：" + loginResult);
        } else if (prevState == 7) {
            state = prevState;
            showStatus();
        } else if (prevState == 12) {
            state = 12;
            showStatus();
        } else {
            showChargeScreen();
        }
    }

    private int fetchUserInfo() {
        appendLog("尝试获取您的个人信息，代理：" + (useProxy ? "使用" : "不使用"));
        int statusCode = 0;
        StringBuffer requestBody = new StringBuffer();
        requestBody.append("gc=" + gameCode);
        requestBody.append("&mobile=" + mobile);
        requestBody.append("&lid=" + accountId);
        requestBody.append("&pwd=" + password);
        requestBody.append("&reg=" + isRegister);
        requestBody.append("&ua=" + userAgent);
        requestBody.append("&ua2=" + deviceInfo);
        Hashtable userHeaders = new Hashtable();
        userHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        try {
            HttpRequest userRequest = new HttpRequest("http://203.0.113.10:8081/gs/getliveinfo.do", "POST", requestBody.toString(), userHeaders);
            HttpResponse userResponse = HttpRequest.execute(userRequest, useProxy, "");

            if (userResponse.contentType != null && userResponse.contentType.indexOf("audio/midi") < 0) {
                return -902;
            }

            byte[] userData = userResponse.data;
            ByteArrayInputStream userStream = new ByteArrayInputStream(userData);
            DataInputStream infoData = new DataInputStream(userStream);
            statusCode = infoData.readInt();

            if (statusCode == 0) {
                Vector storeNameList = new Vector();
                Vector storeTypeList = new Vector();
                String typeValue = null;

                while ((typeValue = infoData.readUTF()) != null && !"".equals(typeValue)) {
                    storeTypeList.addElement(typeValue);
                    String nameValue = infoData.readUTF();

                    if (nameValue == null || "".equals(nameValue)) {
                        break;
                    }

                    storeNameList.addElement(nameValue);
                }

                serviceUrl = infoData.readUTF();
                storeNames = new String[storeNameList.size()];
                storeTypes = new String[storeTypeList.size()];
                storeTypeList.copyInto(storeTypes);
                storeNameList.copyInto(storeNames);
            } else if (statusCode == 1) {
                serviceUrl = infoData.readUTF();
            } else if (statusCode == 2) {
                mobile = infoData.readUTF();
                deviceInfo = infoData.readUTF();
            }

            infoData.close();
            userStream.close();
        } catch (SecurityException sec) {
            return -901;
        } catch (Exception error) {
            return -106;
        }

        return statusCode;
    }

    private boolean fetchServerInfo() {
        Hashtable serverHeaders = new Hashtable();
        serverHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        try {
            HttpRequest serverRequest = new HttpRequest(serviceUrl, "GET", (String) null, serverHeaders);
            HttpResponse serverResponse = HttpRequest.execute(serverRequest, useProxy, "");
            byte[] serverData = serverResponse.data;
            ByteArrayInputStream serverStream = new ByteArrayInputStream(serverData);
            DataInputStream infoData = new DataInputStream(serverStream);
            int statusCode = infoData.readInt();

            if (statusCode >= 0) {
                mobile = infoData.readUTF();
                deviceInfo = infoData.readUTF();
                infoData.close();
                serverStream.close();
                return true;
            }

            infoData.close();
            serverStream.close();
        } catch (Exception error) {
            return false;
        }

        return false;
    }

    private void processLogin() {
        if (liveKey == null || "".equals(liveKey)) {
            int retry = 0;

            while (true) {
                appendLog("正在登录星游社区");
                String currentAccount = accountId;
                String currentPassword = password;
                String currentGame = gameCode;
                String currentCp = cpCode;
                String currentUserAgent = userAgent;
                boolean currentProxy = useProxy;
                String result = "-1,缺少必要信息，请检查。";

                if (currentAccount != null && currentPassword != null && currentGame != null && !currentGame.equals("") && currentCp != null) {
                    if (currentUserAgent == null) {
                        currentUserAgent = "";
                    }

                    Hashtable loginParams = new Hashtable();
                    loginParams.put("api.url", "http://203.0.113.10:8081/gs/login.do");
                    loginParams.put("u", currentAccount);
                    loginParams.put("p", currentPassword);
                    loginParams.put("c", currentGame);
                    loginParams.put("cp", currentCp);
                    loginParams.put("ua", currentUserAgent);
                    result = ResponseParser.request(loginParams, currentProxy);
                }

                int loginResult = 0;

                if ((loginResult = ResponseParser.getCode(result)) < 0) {
                    liveKey = "";
                } else {
                    String keyValue;

                    if ((keyValue = ResponseParser.getField(result, 2)) == null) {
                        liveKey = "";
                        loginResult = -1;
                    } else {
                        liveKey = keyValue;
                        uid = ResponseParser.getField(result, 3);
                        saveAccount();
                    }
                }

                // Only network failures (-100, -106) are retried, once with the proxy setting toggled
                if (loginResult != -100 && loginResult != -106) {
                    if (loginResult < 0) {
                        showInputError();
                        return;
                    }

                    break;
                }

                if (retry >= 1) {
                    showFailure();
                    statusItem.setText("登录失败" + loginResult);
                    return;
                }

                useProxy = !useProxy;
                retry++;
            }
        }

        switch (mode) {
        case 31:
            state = 31;
            clearForm();
            removeAllCommands();
            statusItem.setText("正在为星游ID " + accountId + " 充值"
            + denomination * 100 + "拉币\n"
            + "预计需要1到2两分钟，请耐心等候\n"
            + "更多精彩游戏请访问games.example\n"
            + "神州行充值更优惠。\n"
            + "手机直接支付更方便");
            append(statusItem);
            append(logItem);
            break;

        case 2:
            exitRequested = true;
            running = false;
            break;

        case 22:
            state = 22;
            clearForm();
            removeAllCommands();
            logItem.setText("");
            append(logItem);
            break;
            
        case 51:
        	state = 51;
        	clearForm();
            removeAllCommands();
            statusItem.setText("正在上传您的成就...");
            append(statusItem);
            break;
        }
    }

    private int fetchPayInfo(int paymentType) {
        recordAmount(opCode, pendingAmount);
        StringBuffer requestBody = new StringBuffer();
        requestBody.append("gc=" + gameCode);
        requestBody.append("&gv=" + gameVersion);
        requestBody.append("&ua=" + userAgent);
        requestBody.append("&ua2=" + deviceInfo);
        requestBody.append("&cp=" + cpCode);
        requestBody.append("&rop" + ropCode);
        requestBody.append("&pv=1.3.62");
        requestBody.append("&op=" + opCode);
        requestBody.append("&opd=" + opData);
        requestBody.append("&lb=" + payLimit);
        requestBody.append("&ct=" + paymentType);
        requestBody.append("&lid=" + accountId);
        requestBody.append("&pwd=" + password);
        requestBody.append("&key=" + liveKey);
        requestBody.append("&mobile=" + mobile);
        requestBody.append("&sms=" + smsCount);
        requestBody.append("&sid=" + sessionId);
        Hashtable requestHeaders = new Hashtable();
        requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest paymentRequest = new HttpRequest("http://203.0.113.10:8081/gs/getinfo.do", "POST", requestBody.toString(), requestHeaders);
        HttpResponse paymentResponse = null;

        try {
            appendLog("正在获取付费信息...");
            paymentResponse = HttpRequest.execute(paymentRequest, useProxy, "");

            if (paymentResponse.contentType != null && paymentResponse.contentType.indexOf("audio/midi") < 0) {
                return -902;
            }
        } catch (SecurityException sec) {
            appendLog("联网已被取消");
            return -901;
        } catch (Exception networkError) {
            appendLog("获取付费信息失败: 网络连接失败");
            return -106;
        }

        if (paymentResponse == null) {
            appendLog("获取付费信息失败: -4 返回空信息");
            return -4;
        }

        if (paymentResponse.responseCode != 200 || paymentResponse.data == null) {
            appendLog("获取付费信息失败: -5 异常响应");
            appendLog("responseCode==" + paymentResponse.responseCode);
            return -5;
        }

        smsCount = 0;
        savePendingRecords();
        byte[] paymentData = paymentResponse.data;
        ByteArrayInputStream paymentStream = new ByteArrayInputStream(paymentData);
        DataInputStream paymentDataStream = new DataInputStream(paymentStream);

        try {
            appendLog("正在解析付费信息");
            int statusCode = paymentDataStream.readInt();
            String key = null;

            while ((key = paymentDataStream.readUTF()) != null && !"".equals(key)) {
                String value = paymentDataStream.readUTF();
                responseParams.put(key, value);
            }

            paymentDataStream.close();
            paymentStream.close();
            appendLog("解析完成");
            return statusCode;
        } catch (IOException parseError) {
            parseError.printStackTrace();
            appendLog("获取付费信息失败: -6 数据解析错误：" + parseError);
            return -6;
        }
    }

    private void processPayResult() {
        int payResult = fetchPayInfo(payMode);

        if (payResult == -902) {
            payResult = fetchPayInfo(payMode);
        }

        if (payResult == -106) {
            useProxy = !useProxy;
            payResult = fetchPayInfo(payMode);
        }

        String newAccountId = getParam("lid");
        String newPassword = getParam("pwd");
        String newKey = getParam("key");

        if (newAccountId != null && !"".equals(newAccountId)) {
            accountId = newAccountId;
            password = newPassword;
            saveAccount();
            statusItem.setText("星游ID: " + accountId + "\n" + "密码: " + password + "\n");
        }

        liveKey = newKey;

        switch (payResult) {
        case -901:
            showNoNetworkError();
            break;

        case -7:
        case -9:
        case -12:
        case -13:
        case -14:
        case -15:
        case -16:
        case -17:
        case -18:
        case -19:
        case -20:
            showInputError();
            break;

        case 0:
            int chargeStatus = Integer.parseInt((String) responseParams.get("status"));

            if (chargeStatus >= 0) {
                int chargeAmount = Integer.parseInt(getParam("consume"));
                String remaining = getParam("balance");
                totalSpent += chargeAmount;
                sessionId = System.currentTimeMillis();
                saveAccount();
                recordAmount(opCode, payLimit);
                statusItem.setText("付费成功\n星游ID: " + accountId + "\n"
                + "密码: " + password + "\n"
                + "本次扣除拉币: " + chargeAmount + "\n"
                + "剩余拉币: " + remaining + "\n"
                + "神州行充值，充多送多\n更多游戏：游戏主菜单-->星游社区");

                showSuccess();
            } else {
                showFailure();
                statusItem.setText(getParam("msg"));
            }

            break;

        case 1:
            serviceName = getParam("servicename");
            chargeTimes = Integer.parseInt(getParam("times"));
            maxTries = Integer.parseInt(getParam("trytimes"));
            statusItem.setText(statusItem.getText() + "使用wap服务\"" + serviceName + "\"进行拉币充值\n客服热线020-00000000\n");
            appendLog("需要进行" + chargeTimes + "次充值");
            state = 14;
            showStatus();
            break;

        case 2:
            smsPrice = getParam("price");
            smsPerUnit = Integer.parseInt(getParam("lb"));
            smsTotal = Integer.parseInt(getParam("times"));
            shortCode = getParam("shortcode");
            smsContent = getParam("content");
            showSmsPrompt();
            break;

        case 3:
            String feeList = getParam("fee");
            String feeDescriptions = getParam("fee_desc");
            String[] feeArray = ResponseParser.split(feeList, ",");
            String[] feeDescArray = ResponseParser.split(feeDescriptions, ",");
            payUrl = getParam("payurl");
            checkUrl = getParam("checkurl");
            feeValues = new int[feeArray.length];

            for (int i = 0; i < feeArray.length; i++) {
                feeValues[i] = Integer.parseInt(feeArray[i]);
            }

            String[] combinedDescriptions = new String[feeDescArray.length + 1];
            System.arraycopy(feeDescArray, 0, combinedDescriptions, 0, feeDescArray.length);
            combinedDescriptions[feeDescArray.length] = "手机直接支付";
            denominationGroup = new ChoiceGroup(null, Choice.EXCLUSIVE, combinedDescriptions, null);
            showDenominationScreen();
            break;

        default:
            showFailure();
            statusItem.setText("支付失败。" + payResult);
            break;
        }
    }

    private void chargeAll() {
        int successCount = 0;
        String chargeResponse = null;

        for (int i = 0; i < chargeTimes; i++) {
            appendLog("正在为您的星游ID " + accountId + " 充值200拉币.代理：" + (useProxy ? "使用" : "不使用"));
            chargeResponse = doCharge(i);

            if (ResponseParser.getCode(chargeResponse) >= 0) {
                appendLog("您的星游ID " + accountId + " 剩余拉币为：" + ResponseParser.getField(chargeResponse, 2));
                successCount++;
            } else {
                if (ResponseParser.getCode(chargeResponse) <= -100) {
                    useProxy = !useProxy;
                }

                appendLog(ResponseParser.getCode(chargeResponse) + "充值失败");
            }
        }

        if (successCount >= chargeTimes && successCount > 0) {
            state = 16;
            showStatus();
            saveAccount();
        } else if (successCount > 0) {
            showChargeScreen();
        } else if (retryCount < maxTries) {
            appendLog("重试");
            showChargeScreen();
            retryCount++;
        } else {
            retryCount = 0;
            showPayFailedChoice();
        }
    }

    private String doCharge(int channelIndex) {
        WapChargeTask chargeTask = null;
        String result = null;
        byte responseCode = 0;

        try {
            String payUrlKey = "payurl" + channelIndex;
            String payUrl = getParam(payUrlKey);
            int maxSteps = Integer.parseInt(getParam("steps"));
            String[] stepsArray = ResponseParser.split(getParam("position"), "!");
            byte[] positions = WapChargeTask.parsePositions(stepsArray);
            byte viaCode = Byte.parseByte(getParam("viacode"));
            chargeTask = new WapChargeTask(payUrl, useProxy, (byte)maxSteps, positions, viaCode);
            responseCode = chargeTask.execute();

            if (responseCode == 1) {
                if (chargeTask.response != null && chargeTask.response.responseCode == 200) {
                    try {
                        result = new String(chargeTask.response.data, "UTF-8");
                    } catch (Exception utfError) {
                        result = new String(chargeTask.response.data);
                    }
                } else {
                    result = "-1,Pay Success but Server return null";
                }
            } else {
                result = "-104,Pay Error:" + chargeTask.errorMessage + (chargeTask.response == null ? "" : " / responseCode==" + chargeTask.response.responseCode);
            }
        } catch (Exception error) {
            result = "-103,Exception:" + error.toString();
        }

        if (responseCode != 1 && chargeTask != null) {
            String logDetails = "returnString==" + result;
            chargeTask.log("PassPort.doCharge()");
            chargeTask.logBytes(logDetails.getBytes());
            chargeTask.report(gameCode, gameVersion, responseCode == 1 ? 0 : -1);
        }

        return result;
    }

    private void submitOrder() {
        String accountInfo = "星游ID: " + accountId + "\n";
        accountInfo = accountInfo + "密码: " + password + "\n";

        try {
            appendLog("正在提交订单");
            String[] orderResult = OrderClient.submit(liveKey, gameCode, gameVersion, cpCode, "" + denomination, cardNumberField.getString(), cardPasswordField.getString(), payUrl);
            int orderStatus = Integer.parseInt(orderResult[0]);

            if (orderStatus == -425 || orderStatus == -417 || orderStatus == -422 || orderStatus == -415) {
                showCardInput();
                insert(0, new StringItem("", "卡号 / 密码错误"));
            } else if (orderStatus < 0) {
                appendLog("错误号: " + orderStatus + "\n神州行充值出现异常情况。" + "请记录您的星游ID和密码，拨打客服热线020-00000000");
                showFailure();
                statusItem.setText(accountInfo);
            } else {
                int checkStatus = 0;
                String orderId = orderResult[2];
                appendLog("订单正在处理");

                // Poll the order until it leaves the pending states
                do {
                    sleep(1000);
                    String[] checkResult = OrderClient.check(orderId, checkUrl);
                    checkStatus = Integer.parseInt(checkResult[0]);

                    if (checkStatus == 0) {
                        appendLog("订单已成功处理");
                        showChargeScreen();
                        return;
                    }
                } while (checkStatus == 2 || checkStatus == -423 || checkStatus == -419);

                if (checkStatus == -425 || checkStatus == -417 || checkStatus == -422 || checkStatus == -415) {
                    showCardInput();
                    insert(0, new StringItem("", "卡号 / 密码错误"));
                } else {
                    appendLog("错误号: " + checkStatus + "\n神州行充值出现异常情况。" + "请记录您的星游ID和密码，拨打客服热线020-00000000");
                    showFailure();
                    statusItem.setText(accountInfo);
                }
            }
        } catch (Exception orderError) {
            appendLog("非预期错误");
            showFailure();
        }
    }

    public void showSmsPrompt() {
        String smsMessage = null;

        if (pendingAmount > 0 && pendingAmount < payLimit) {
            smsMessage = "成功发送第" + smsSent + "条短信，还需发送" + (smsTotal - smsSent) + "条短信完成支付(信息费" + smsPrice + "/条，不含通讯费)\n";
        } else {
            smsMessage = "您需要发送" + smsTotal + "条短信完成支付(信息费" + smsPrice + "/条，不含通讯费)\n";
        }

        if (accountId != null && !"".equals(accountId)) {
            smsMessage = smsMessage + "星游ID: " + accountId + "\n" + "密码: " + password + "\n";
        }

        String promptMessage = smsMessage + "按确定继续。";
        statusItem.setText(promptMessage);
        showSmsConfirm();
    }

    public final void itemStateChanged(Item item) {
        if (item == loginModeGroup && (state == 32 || state == 50)) {
            try {
                int itemCount = size();

                switch (loginModeGroup.getSelectedIndex()) {
                case 0:
                    if (itemCount > 1 && get(itemCount - 2) == passwordField) {
                        delete(size() - 2);
                        delete(size() - 2);
                    }

                    break;

                case 1:
                    if (itemCount > 1 && get(itemCount - 2) != passwordField) {
                        insert(size() - 1, idField);
                        insert(size() - 1, passwordField);
                    }

                    break;
                }
            } catch (Exception itemError) {
            }
        }

        if (item == loginModeGroup && state == 6) {
            int itemCount = size();

            switch (loginModeGroup.getSelectedIndex()) {
            case 0:
                if (itemCount > 0 && get(itemCount - 1) == passwordField) {
                    delete(itemCount - 1);
                    delete(itemCount - 2);
                }

                break;

            case 1:
                if (itemCount > 0 && get(itemCount - 1) != passwordField) {
                    append(idField);
                    append(passwordField);
                }

                break;
            }
        }
    }

    public final void commandAction(Command command, Displayable display) {
        if (command == okCommand) {
            statusItem.setText("");

            switch (state) {
            case 1:
                switch (payMethodGroup.getSelectedIndex()) {
                case 0:
                    mode = 13;
                    showLoginForm();
                    break;

                case 1:
                    logItem.setText("");
                    startChargeFlow();
                    break;

                case 2:
                    prevState = state;
                    payMode = 3;

                    if (mobile == null || "".equals(mobile)) {
                        showSyncing();
                    } else {
                        showChargeScreen();
                    }

                    break;
                }

                break;

            case 6:
                logItem.setText("");
                liveKey = "";

                if (get(1) == loginModeGroup) {
                    switch (loginModeGroup.getSelectedIndex()) {
                    case 0:
                        quickRegister();
                        break;

                    case 1:
                        submitLogin();
                        break;
                    }
                } else {
                    submitLogin();
                }

                break;

            case 2:
                exitRequested = true;
                running = false;
                break;

            case 10:
                exitRequested = true;
                finished = true;
                running = false;
                break;

            case 11:
                logItem.setText("");
                submitLogin();
                break;

            case 20:
                switch (failureChoiceGroup.getSelectedIndex()) {
                case 0:
                    useProxy = !useProxy;
                    startChargeFlow();
                    break;

                case 1:
                    logItem.setText("");
                    payMode = 2;
                    showChargeScreen();
                    break;

                case 2:
                    prevState = state;
                    payMode = 3;
                    showChargeScreen();
                    break;
                }

                break;

            case 23:
                state = 21;
                clearForm();
                removeAllCommands();
                statusItem.setText("您正在发送第" + (smsSent + 1) + "条短信(信息费" + smsPrice + "/条，不含通讯费)");
                append(statusItem);
                break;

            case 30:
                int selectedOption = denominationGroup.getSelectedIndex();

                if (selectedOption == denominationGroup.size() - 1) {
                    logItem.setText("");
                    startChargeFlow();
                } else {
                    denomination = feeValues[selectedOption];
                    startDenomFlow();
                }

                break;

            case 32:
                logItem.setText("");
                mode = 31;

                switch (loginModeGroup.getSelectedIndex()) {
                case 0:
                    quickRegister();
                    break;

                case 1:
                    submitLogin();
                    break;
                }

                break;

            case 33:
                mode = 31;
                logItem.setText("");
                submitLogin();
                break;

            case 40:
                exitRequested = false;
                running = false;
                break;

            case 50:
                mode = 51;

                switch (loginModeGroup.getSelectedIndex()) {
                case 0:
                    quickRegister();
                    break;

                case 1:
                    submitLogin();
                    break;
                }

                break;

            case 52:
                mode = 51;
                submitLogin();
                break;

            case 5:
                break;
            }
        } else if (command == cancelCommand) {
            switch (state) {
            case 3:
            case 5:
            case 6:
            case 10:
            case 11:
                exitRequested = false;
                running = false;
                break;
            }
        } else if (command == websiteCommand) {
            try {
                String gameUrl = "http://www.portal.example/wap/home/userindex.do?gamecode=" + gameCode + "&livekey=" + liveKey + "&u=" + accountId + "&p=" + password;
                midlet.platformRequest(gameUrl);
                midlet.notifyDestroyed();
            } catch (Exception error) {
                error.printStackTrace();
            }

            exitRequested = false;
            running = false;
        } else if (command == backCommand) {
            switch (state) {
            case 3:
            case 1:
                exitRequested = false;
                running = false;
                break;

            case 20:
                exitRequested = false;
                running = false;
                break;

            case 50:
            case 52:
                exitRequested = false;
                running = false;
                break;

            case 6:
                switch (mode) {
                case 2:
                    exitRequested = false;
                    running = false;
                    break;

                default:
                    String[] accountFields = getAccountFields();
                    idField.setString(accountFields[0]);
                    passwordField.setString(accountFields[1]);
                    showMain();
                    break;
                }

                break;

            case 10:
                exitRequested = false;
                finished = true;
                running = false;
                break;

            case 22:
                showMain();
                break;

            case 23:
                showFailure();
                break;

            case 30:
                if (prevState == 20) {
                    showPayFailedChoice();
                } else {
                    showMain();
                }

                break;

            case 32:
            case 33:
                showDenominationScreen();
                break;
            }
        } else if (command == quickRegCommand) {
            statusItem.setText("");
            quickRegister();
        }
    }

    private void clearForm() {
        int size = size();

        for (int i = size - 1; i >= 0; i--) {
            delete(i);
        }
    }

    public void resetState() {
        finished = false;
        exitRequested = false;
        smsSent = 0;
        serviceName = "";
        logItem.setText("");
        String[] fields = getAccountFields();
        idField.setString(fields[0]);
        passwordField.setString(fields[1]);
    }

    public static int getAmount(String key) {
        Object result = amounts.get(key);

        if (result != null) {
            return ((Integer) result).intValue();
        }

        return 0;
    }

    public static long getTimestamp(String key) {
        Object result = timestamps.get(key);

        if (result != null) {
            return ((Long) result).longValue();
        }

        return System.currentTimeMillis();
    }

    public static String[] getAccountFields() {
        try {
            loadAccount();
        } catch (Exception loadError) {
        }

        return new String[] {
            accountId, password, liveKey, uid, "" + useProxy, mobile, deviceInfo
        };
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }

        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException error) {
            error.printStackTrace();
        } catch (RecordStoreException error) {
            error.printStackTrace();
        }
    }

    // Reads the record when data is null, otherwise overwrites it
    private static byte[] readWriteRecord(int recordId, byte[] data, String storeName) throws Exception {
        byte[] result = null;
        RecordStore store = RecordStore.openRecordStore(storeName, false);

        if (data == null) {
            result = new byte[store.getRecordSize(recordId)];
            store.getRecord(recordId, result, 0);
        } else {
            store.setRecord(recordId, data, 0, data.length);
        }

        closeStore(store);
        return result;
    }

    private void savePendingRecords() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        int size = pendingRecords.size();
        Enumeration keys = pendingRecords.keys();

        try {
            output.writeInt(size);
            output.writeInt(smsCount);
            output.writeInt(totalSmsSent);

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                byte[] value = (byte[]) pendingRecords.get(key);
                output.writeUTF(key);
                output.writeInt(value.length);
                output.write(value);
            }

            readWriteRecord(3, stream.toByteArray(), "gil_api_private");
            output.close();
            stream.close();
        } catch (Exception error) {
            storeWarning = "警告： 记录空间不足，付费记录无法被保存。为免令您造成损失，请不要继续付费。请删除其他应用，释放足够的记录空间再尝试。请记录您的星游ID和密码，拨打客服热线020-00000000";
        }
    }

    private void loadPendingRecords() {
        try {
            byte[] data = readWriteRecord(3, null, "gil_api_private");
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            int size = input.readInt();
            smsCount = input.readInt();
            totalSmsSent = input.readInt();

            for (int i = 0; i < size; i++) {
                String key = input.readUTF();
                int length = input.readInt();
                byte[] value = new byte[length];
                input.readFully(value);
                pendingRecords.put(key, value);
            }

            input.close();
            stream.close();
        } catch (Exception loadError) {
            loadError.printStackTrace();
        }
    }

    public boolean restorePending(String key) {
        Object result = pendingRecords.get(key);

        if (result == null) {
            return false;
        }

        byte[] data = (byte[]) result;

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            shortCode = input.readUTF();
            smsContent = input.readUTF();
            smsPerUnit = input.readInt();
            smsSent = input.readInt();
            smsTotal = input.readInt();
            smsPrice = input.readUTF();
            input.close();
            stream.close();
            return true;
        } catch (Exception restoreError) {
            restoreError.printStackTrace();
            return false;
        }
    }

    private void storePendingSms(String key) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeUTF(shortCode);
            output.writeUTF(smsContent);
            output.writeInt(smsPerUnit);
            output.writeInt(smsSent);
            output.writeInt(smsTotal);
            output.writeUTF(smsPrice);
            pendingRecords.put(key, stream.toByteArray());
            output.close();
            stream.close();
            savePendingRecords();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static void saveAmounts() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        int size = amounts.size();
        Enumeration keys = amounts.keys();

        try {
            output.writeInt(size);

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                int amount = getAmount(key);
                long timestamp = getTimestamp(key);
                output.writeUTF(key);
                output.writeInt(amount);
                output.writeLong(timestamp);
            }

            byte[] data = stream.toByteArray();
            readWriteRecord(1, data, "gil_api_private");
            output.close();
            stream.close();
        } catch (Exception error) {
            storeWarning = "警告： 记录空间不足，付费记录无法被保存。" +
                           "为免令您造成损失，请不要继续付费。" +
                           "请删除其他应用，释放足够的记录空间再尝试。" +
                           "请记录您的星游ID和密码，拨打客服热线020-00000000";
        }
    }

    private static void loadAmounts() throws Exception {
        byte[] data = readWriteRecord(1, null, "gil_api_private");
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        int size = input.readInt();

        for (int i = 0; i < size; i++) {
            String key = input.readUTF();
            int amount = input.readInt();
            long timestamp = input.readLong();
            amounts.put(key, new Integer(amount));
            timestamps.put(key, new Long(timestamp));
        }

        input.close();
        stream.close();
    }

    public static void recordAmount(String key, int amount) {
        amounts.put(key, new Integer(amount));
        saveAmounts();
    }

    public static void saveAccount() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        byte[] data = null;

        try {
            output.writeUTF(accountId);
            output.writeUTF(password);
            output.writeBoolean(useProxy);
            output.writeBoolean(useProxy);
            output.writeUTF(mobile);
            output.writeInt(totalSpent);
            output.writeUTF(deviceInfo);
            data = stream.toByteArray();
            readWriteRecord(2, data, "gil_api_private");
            output.close();
            stream.close();
        } catch (Exception error) {
            storeWarning = "警告： 记录空间不足，付费记录无法被保存。为免令您造成损失，请不要继续付费。请删除其他应用，释放足够的记录空间再尝试。请记录您的星游ID和密码，拨打客服热线020-00000000";
        }

        // Mirror the account record into the shared store
        try {
            if (storeAvailable) {
                RecordStore sharedStore = RecordStore.openRecordStore("wappay_gil_api", false, RecordStore.AUTHMODE_ANY, false);

                if (data == null) {
                    byte[] current = new byte[sharedStore.getRecordSize(2)];
                    sharedStore.getRecord(2, current, 0);
                } else {
                    sharedStore.setRecord(2, data, 0, data.length);
                }

                closeStore(sharedStore);
            }
        } catch (Exception saveError) {
        }
    }

    private static void loadAccount() throws Exception {
        byte[] data = readWriteRecord(2, null, "gil_api_private");
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        accountId = input.readUTF();
        password = input.readUTF();
        useProxy = input.readBoolean();
        input.readBoolean();
        mobile = input.readUTF();
        totalSpent = input.readInt();
        deviceInfo = input.readUTF();
        input.close();
        stream.close();
    }

    private String getParam(String key) {
        Object result = responseParams.get(key);

        if (result == null) {
            return "";
        }

        return (String) result;
    }

    public static void readAppProperties(MIDlet midlet) {
        cpCode = midlet.getAppProperty("CP");

        if (cpCode == null) {
            cpCode = "0";
        } else {
            cpCode = cpCode.trim();
        }

        userAgent = midlet.getAppProperty("MIDlet-Install-Notify");

        if (userAgent != null) {
            int startIndex = userAgent.indexOf("ua=") + 3;

            if (startIndex >= 3) {
                int endIndex = userAgent.indexOf("&", startIndex);

                if (endIndex >= 0) {
                    userAgent = userAgent.substring(startIndex, endIndex);
                } else {
                    userAgent = "untrust";
                }
            } else {
                userAgent = "untrust";
            }
        } else {
            userAgent = "untrust";
        }

        gameVersion = midlet.getAppProperty("MIDlet-Version");

        if (gameVersion == null) {
            gameVersion = "1";
        } else {
            gameVersion = gameVersion.trim();
        }
    }

    private static boolean sendSms(String shortCode, String message) {
        if (shortCode == null || "".equals(shortCode.trim())) {
            return false;
        }

        if (message == null || "".equals(message.trim())) {
            return false;
        }

        String addressWithScheme = "sms://" + shortCode;
        MessageConnection connection = null;
        boolean success = false;

        try {
            connection = (MessageConnection) Connector.open(addressWithScheme);
            TextMessage smsMessage = (TextMessage) connection.newMessage("text");
            smsMessage.setAddress(addressWithScheme);
            smsMessage.setPayloadText(message);
            connection.send(smsMessage);
            success = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        return success;
    }

    public static void launch(MIDlet midlet, Displayable previousDisplay, String gameCode) {
        Display display = Display.getDisplay(midlet);

        if (instance == null) {
            instance = new RechargeForm(midlet);
        }

        instance.resetState();
        readAppProperties(midlet);
        instance.mode = 2;
        instance.showLoginForm();
        instance.running = true;
        instance.gameCode = gameCode;
        instance.start2();
        display.setCurrent(instance);

        while (!instance.finished) {
            sleep(300);
        }

        display.setCurrent(previousDisplay);
    }

    public static void uploadAchievements(MIDlet midlet, Displayable previousDisplay, String gameCode) {
        if (instance == null) {
            instance = new RechargeForm(midlet);
        }

        instance.resetState();
        readAppProperties(midlet);
        liveKey = "";
        instance.clearForm();
        instance.removeAllCommands();
        instance.statusItem.setText("登录星游帐号");
        instance.append(instance.statusItem);

        if (accountId == null || "".equals(accountId)) {
            instance.state = 50;
            instance.append(instance.loginModeGroup);
            instance.loginModeGroup.setSelectedIndex(0, true);
        } else {
            instance.state = 52;
            instance.append(instance.idField);
            instance.append(instance.passwordField);
        }

        instance.append(instance.logItem);
        instance.addCommand(instance.okCommand);
        instance.addCommand(instance.backCommand);
        runUntilFinished(midlet, previousDisplay, gameCode);
    }

    public static byte[] downloadLevel(MIDlet midlet, Displayable previousDisplay, String gameCode, String levelKey) {
        if (instance == null) {
            instance = new RechargeForm(midlet);
        }

        instance.resetState();
        readAppProperties(midlet);
        instance.downloadKey = levelKey;
        instance.scriptData = null;
        instance.state = 41;
        instance.showStatus();
        instance.statusItem.setText("正在下载关卡");
        runUntilFinished(midlet, previousDisplay, gameCode);
        return instance.scriptData;
    }

    // Runs the prepared form for gameCode, as launch does, until it is finished
    private static void runUntilFinished(MIDlet midlet, Displayable previousDisplay, String gameCode) {
        Display display = Display.getDisplay(midlet);
        instance.running = true;
        instance.gameCode = gameCode;
        instance.start2();
        display.setCurrent(instance);

        while (!instance.finished) {
            sleep(300);
        }

        display.setCurrent(previousDisplay);
    }
}
