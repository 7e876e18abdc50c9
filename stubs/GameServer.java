/*
 * Stand-in for the 星游 game server, its billing (WAP charge pages, 神州行 card orders) and the
 * community server, on 127.0.0.1. The code's URLs reach it through the JVM's http.proxyHost and
 * http.proxyPort. It answers from what it is sent and what it holds: accounts, passwords, live keys,
 * 拉币 balances, payments, scores, achievements. Accounts start with 0 拉币, and its billing answers
 * unpaid (the last WAP page and the card check fail) unless a test's own call to allowBilling(true)
 * says otherwise. Run: java -cp target/classes GameServer PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

public class GameServer implements HttpHandler {
    static class Account {
        String id;
        String password;
        String uid;
        String liveKey;
        String mobile = "";
        int balance;
        List<String[]> payments = new ArrayList<String[]>();
        List<String> games = new ArrayList<String>();
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Object[]> orders = new HashMap<String, Object[]>();
    /** what passport/achieve.do stored, by uid */
    public final Map<String, List<String>> achievements = new HashMap<String, List<String>>();
    private final Random random = new Random();
    private HttpServer server;
    private boolean billingAllowed = false;
    private boolean picturesSent = true;
    private int counter = 0;

    public static GameServer start(int port) throws IOException {
        GameServer handler = new GameServer();
        handler.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        handler.server.createContext("/", handler);
        handler.server.start();
        return handler;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port);
        System.out.println("Stand-in game server on 127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the WAP charge pages and card orders then pay. */
    public synchronized void allowBilling(boolean allow) {
        billingAllowed = allow;
    }

    /** A test's own call: the community server's game entries then come without a picture (size 0). */
    public synchronized void sendPictures(boolean send) {
        picturesSent = send;
    }

    /** A test's own call: the 拉币 an account holds. */
    public synchronized void setBalance(String id, int lb) {
        accounts.get(id).balance = lb;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = readForm(exchange);
            String path = exchange.getRequestURI().getPath();
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");

            if (path.equals("/gs/reg.do")) {
                Account account = newAccount(form.get("m"));
                text(exchange, "0," + account.id + "," + account.password);
            } else if (path.equals("/gs/login.do")) {
                Account account = find(form.get("u"), form.get("p"));

                if (account == null) {
                    text(exchange, "-7,星游ID或密码错误");
                } else {
                    if (!account.games.contains(form.get("c"))) {
                        account.games.add(form.get("c"));
                    }

                    text(exchange, "0," + liveKey(account) + "," + account.uid);
                }
            } else if (path.equals("/gs/getliveinfo.do")) {
                Account account = accounts.get(value(form, "lid"));
                String mobile = account != null && !account.mobile.equals("") ? account.mobile : value(form, "mobile");

                if (mobile.equals("")) {
                    mobile = "1390000" + (1000 + counter++);
                }

                binary(exchange, 2, new String[] {mobile, "ua=" + value(form, "ua")}, false);
            } else if (path.equals("/gs/getinfo.do")) {
                getInfo(exchange, form, host);
            } else if (path.equals("/gs/uselb.do")) {
                Account account = accounts.get(form.get("lid"));
                int lb = Integer.parseInt(form.get("lb"));
                boolean paid = account.balance >= lb;

                if (paid) {
                    pay(account, form.get("gc"), form.get("op"), lb);
                }

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(paid ? 0 : -1);
                out.writeInt(paid ? lb : 0);
                out.writeInt(account.balance);
                send(exchange, "audio/midi", bytes.toByteArray());
            } else if (path.startsWith("/wap/")) {
                wapPage(exchange, path, form);
            } else if (path.equals("/card/order.do")) {
                Account account = where(a -> a.liveKey, value(form, "key"));

                if (account == null) {
                    text(exchange, "-1,请先登录星游ID,");
                } else if (!value(form, "cardno").matches("[0-9]{17}") || !value(form, "cardpwd").matches("[0-9]{18}")) {
                    text(exchange, "-417,卡号或密码错误,");
                } else {
                    String id = "O" + (++counter);
                    orders.put(id, new Object[] {account, Integer.valueOf(form.get("amount")), new int[1]});
                    text(exchange, "0,订单已提交," + id);
                }
            } else if (path.equals("/card/check.do")) {
                Object[] order = orders.get(form.get("id"));

                if (order == null) {
                    text(exchange, "-1,无此订单");
                } else if (((int[]) order[2])[0]++ == 0) {
                    text(exchange, "2,订单处理中");
                } else if (billingAllowed) {
                    orders.remove(form.get("id"));
                    ((Account) order[0]).balance += ((Integer) order[1]).intValue() * 100;
                    text(exchange, "0,充值成功");
                } else {
                    text(exchange, "-1,充值卡支付失败");
                }
            } else if (path.equals("/gs/chargelog.do")) {
                System.out.println("charge log: " + form);
                text(exchange, "0");
            } else if (path.equals("/gs/down.do")) {
                String level = value(form, "r");

                if (level.matches("[1-3]")) {
                    byte[] payload = ("LEVEL " + level + " OF " + form.get("c") + "\n" + "#####\n#...#\n#####\n").getBytes("UTF-8");
                    byte[] data = new byte[payload.length + 4];
                    System.arraycopy(payload, 0, data, 4, payload.length);
                    send(exchange, "audio/midi", data);
                } else {
                    text(exchange, "-1,no such level");
                }
            } else if (path.equals("/passport/achieve.do")) {
                String uid = value(form, "uid");

                if (where(a -> a.uid, uid) == null) {
                    text(exchange, "{\"code\":\"-2\"}");
                } else {
                    if (!achievements.containsKey(uid)) {
                        achievements.put(uid, new ArrayList<String>());
                    }

                    achievements.get(uid).add(form.get("c") + " event=" + form.get("event") + " score=" + form.get("score"));
                    text(exchange, "{\"code\":\"1\"}");
                }
            } else if (path.equals("/livecms/sns.do")) {
                community(exchange, form);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } catch (Exception error) {
            error.printStackTrace();
            send(exchange, 500, "text/plain", error.toString().getBytes("UTF-8"));
        }
    }

    private void getInfo(HttpExchange exchange, Map<String, String> form, String host) throws IOException {
        String lid = value(form, "lid");
        Account account;
        List<String> pairs = new ArrayList<String>();

        if (!lid.equals("")) {
            account = find(lid, form.get("pwd"));

            if (account == null) {
                binary(exchange, -7, new String[0], true);
                return;
            }
        } else if ((account = where(a -> a.liveKey, value(form, "key"))) == null) {
            account = where(a -> a.mobile, value(form, "mobile"));

            if (account == null) {
                account = newAccount(value(form, "mobile"));
            }

            add(pairs, "lid", account.id, "pwd", account.password, "key", liveKey(account));
        }

        int lb = Integer.parseInt(form.get("lb"));
        int ct = Integer.parseInt(value(form, "ct"));
        int status = ct;
        String game = form.get("gc") + "&op=" + form.get("op");

        if (account.balance >= lb) {
            pay(account, form.get("gc"), form.get("op"), lb);
            status = 0;
            add(pairs, "status", "0", "consume", "" + lb, "balance", "" + account.balance);
        } else if (ct == 1) {
            int times = (lb - account.balance + 199) / 200;
            add(pairs, "servicename", "星游WAP充值", "times", "" + times, "trytimes", "1", "steps", "3", "position", "1!0", "viacode", "0");

            for (int i = 0; i < times; i++) {
                add(pairs, "payurl" + i, host + "/wap/pay.do?lid=" + account.id + "&n=" + i);
            }

            add(pairs, "uselburl", host + "/gs/uselb.do?lid=" + account.id + "&lb=" + lb + "&gc=" + game);
        } else if (ct == 2) {
            add(pairs, "price", "1元", "lb", "100", "times", "" + (lb + 99) / 100, "shortcode", "10661234", "content", "XY" + form.get("gc") + "#" + form.get("op") + "#");
        } else if (ct == 3) {
            add(pairs, "fee", "30,50,100", "fee_desc", "充30元给3000拉币,充50元给5000拉币,充100元给10000拉币",
                    "payurl", host + "/card/order.do", "checkurl", host + "/card/check.do", "msg", "请选择与您的神州行充值卡面额相同的金额");
        } else {
            status = -3;
        }

        binary(exchange, status, pairs.toArray(new String[0]), true);
    }

    private void wapPage(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String query = "lid=" + form.get("lid") + "&amp;n=" + form.get("n");

        if (path.equals("/wap/pay.do")) {
            html(exchange, "<p>星游WAP充值 200拉币 (2元)</p><a href=\"/wap/cancel.do\">取消</a> <a href=\"/wap/confirm.do?" + query + "\">确认</a>");
        } else if (path.equals("/wap/confirm.do")) {
            html(exchange, "<p>确认支付2元?</p><a href=\"/wap/done.do?" + query + "\">确认支付</a>");
        } else if (path.equals("/wap/done.do") && billingAllowed) {
            Account account = accounts.get(form.get("lid"));
            account.balance += 200;
            text(exchange, "0," + account.balance);
        } else {
            text(exchange, "-1,支付未完成");
        }
    }

    /** livecms/sns.do: an lcms index of the keys asked, one UTF body each, then a game's picture. */
    private void community(HttpExchange exchange, Map<String, String> form) throws IOException {
        Account account = form.containsKey("key") ? where(a -> a.liveKey, form.get("key")) : find(form.get("u"), form.get("p"));
        String game = value(form, "gameCode");
        StringBuilder index = new StringBuilder("<lcms>");
        List<String> bodies = new ArrayList<String>();
        byte[] picture = null;

        for (String key : value(form, "keytext").split(":")) {
            String body = "null";
            String error = null;

            if (account == null && (key.equals("userinfo") || key.equals("doscore") || key.equals("playedgame") || key.equals("plog"))) {
                error = key.equals("userinfo") ? "星游ID或密码错误" : "请先登录星游ID";
            } else if (key.equals("userinfo")) {
                if (!account.games.contains(game)) {
                    account.games.add(game);
                }

                body = "<lcms>" + node("key", liveKey(account), "uid", account.uid) + "</lcms>";
            } else if (key.equals("loadscore") || key.equals("doscore")) {
                if (key.equals("doscore")) {
                    scores(game).put(account.id, Integer.valueOf(value(form, "score")));
                }

                if (!scores(game).isEmpty()) {
                    int sum = 0;

                    for (int score : scores(game).values()) {
                        sum += score;
                    }

                    body = "<lcms>" + node("score", "" + sum * 10 / scores(game).size() / 10.0, "count", "" + scores(game).size()) + "</lcms>";
                }
            } else if (key.equals("gameuser")) {
                StringBuilder names = new StringBuilder();

                for (Account player : accounts.values()) {
                    if (player.games.contains(game)) {
                        names.append(node("name", player.id));
                    }
                }

                body = names.length() == 0 ? "null" : "<lcms>" + names + "</lcms>";
            } else if (key.equals("willplay") || key.equals("playedgame") || key.equals("hotgame")) {
                StringBuilder list = new StringBuilder();

                for (String[] entry : CATALOGUE) {
                    boolean played = account != null && account.games.contains(entry[0]);

                    if (key.equals("hotgame") || played == key.equals("playedgame")) {
                        list.append(node("title", entry[1], "code", entry[0]));
                    }
                }

                body = list.length() == 0 ? "null" : "<lcms>" + list + "</lcms>";
            } else if (key.equals("plog")) {
                StringBuilder list = new StringBuilder();

                for (String[] payment : account.payments) {
                    list.append(node("title", payment[0], "desc", payment[1]));
                }

                body = list.length() == 0 ? "null" : "<lcms>" + list + "</lcms>";
            } else if (key.equals("cre") || key.equals("qgi")) {
                String[] entry = CATALOGUE[0];

                for (String[] candidate : CATALOGUE) {
                    if (candidate[0].equals(game) == key.equals("qgi")) {
                        entry = candidate;
                        break;
                    }
                }

                picture = picturesSent ? picture(entry[1]) : new byte[0];
                body = "<lcms>" + node("title", entry[1], "context", entry[2], "url", entry[3], "size", "" + picture.length) + "</lcms>";
            } else {
                continue;
            }

            index.append(error == null ? node("q", key, "r", "0", "d", "") : node("q", key, "r", "-1", "d", error));
            bodies.add(body);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(index.append("</lcms>").toString());

        for (String body : bodies) {
            out.writeUTF(body);
        }

        if (picture != null) {
            out.write(picture);
        }

        send(exchange, "audio/midi", bytes.toByteArray());
    }

    /** code, title, text, download URL */
    private static final String[][] CATALOGUE = {
        {"G101", "雷霆战机", "经典纵版射击，三大关卡，手机上的空战。", "http://downloads.example/g101.jad"},
        {"G102", "武林群侠", "武侠角色扮演，百余门派武学。", "http://downloads.example/g102.jad"},
        {"G001", "示例游戏", "星游示例游戏。", "http://downloads.example/g001.jad"},
    };

    private final Map<String, Map<String, Integer>> scores = new HashMap<String, Map<String, Integer>>();

    private Map<String, Integer> scores(String game) {
        if (!scores.containsKey(game)) {
            scores.put(game, new HashMap<String, Integer>());
        }

        return scores.get(game);
    }

    /** A small PNG of the game's colour. */
    private static byte[] picture(String title) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new java.awt.Color(title.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String node(String... attributes) {
        StringBuilder node = new StringBuilder("<f");

        for (int i = 0; i < attributes.length; i += 2) {
            String value = attributes[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
            node.append(' ').append(attributes[i]).append("=\"").append(value).append('"');
        }

        return node.append("/>").toString();
    }

    private void pay(Account account, String game, String op, int lb) {
        account.balance -= lb;
        account.payments.add(new String[] {"消费" + lb + "拉币", "游戏" + game + " 道具" + op + " 扣除" + lb + "拉币"});
    }

    private Account newAccount(String mobile) {
        Account account = new Account();
        account.id = "" + (100001 + accounts.size());
        account.password = "" + (100000 + random.nextInt(900000));
        account.uid = "u" + account.id;
        account.mobile = mobile == null ? "" : mobile;
        accounts.put(account.id, account);
        return account;
    }

    private Account find(String id, String password) {
        Account account = id == null ? null : accounts.get(id);
        return account != null && account.password.equals(password) ? account : null;
    }

    private String liveKey(Account account) {
        if (account.liveKey == null) {
            account.liveKey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        }

        return account.liveKey;
    }

    /** The account whose field holds that value; none for an empty value. */
    private Account where(Function<Account, String> field, String value) {
        for (Account account : accounts.values()) {
            if (!value.equals("") && value.equals(field.apply(account))) {
                return account;
            }
        }

        return null;
    }

    private static void add(List<String> pairs, String... values) {
        for (String value : values) {
            pairs.add(value);
        }
    }

    private static String value(Map<String, String> form, String name) {
        String value = form.get(name);
        return value == null || value.equals("null") ? "" : value;
    }

    /** The query string and the form-encoded body together. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int count;

        while ((count = in.read(chunk)) >= 0) {
            body.write(chunk, 0, count);
        }

        String query = exchange.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + body.toString("UTF-8");

        for (String pair : all.split("&")) {
            int equals = pair.indexOf('=');

            if (equals > 0) {
                String value = pair.substring(equals + 1);

                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (IllegalArgumentException notEncoded) {
                }

                form.put(pair.substring(0, equals), value);
            }
        }

        return form;
    }

    /** Binary answer: int status, then UTF values (key/value pairs ended by an empty key where ended). */
    private static void binary(HttpExchange exchange, int status, String[] values, boolean ended) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(status);

        for (String value : values) {
            out.writeUTF(value);
        }

        if (ended) {
            out.writeUTF("");
        }

        send(exchange, "audio/midi", bytes.toByteArray());
    }

    private static void text(HttpExchange exchange, String text) throws IOException {
        send(exchange, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        send(exchange, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        send(exchange, 200, type, data);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
