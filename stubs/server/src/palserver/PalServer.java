// PalServer: a small working stand-in for the app's back-end web service (the ASMX service under
// http://<host>/WebService/ on port 80), which cannot be had. It keeps all its data in memory and
// forgets it when it stops. JDK only. Run it in the foreground from the project root with
//   java stubs/server/src/palserver/PalServer.java
// (clients reach it through the host names in stubs/server/hosts: -Djdk.net.hosts.file=stubs/server/hosts).
// Its folder (config.properties, images/1.jpg) comes from -Dpalserver.dir, default stubs/server.
package palserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PalServer {
    private PalServer() {
    }

    private static final String ROOT = "/WebService/";
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final BigDecimal FEE = new BigDecimal(15);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class User {
        String password, nick, askloc = "CLOSE", token = "";
        BigDecimal balance = BigDecimal.ZERO;
    }

    private static final class Message {
        String id, from, to, text, type, nick, time;
        boolean handled;
    }

    private static final class Trip {
        String id, owner, from, to, interval, token, start, stop = "";
    }

    private static final class Point {
        String la, lo, sdt, address, r, user, routine, intime;
        long millis;
    }

    private static final class Ask {
        String id, from, to;
        long millis;
    }

    private static final class Recharge {
        String to, from, amount, payway, tradeno, code, time;
    }

    /** Form parameters; a missing one reads as "". */
    private static final class Form extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;

        @Override
        public String get(Object key) {
            String v = super.get(key);
            return v == null ? "" : v;
        }
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, byte[]> pictures = new HashMap<>();
    private static final List<String[]> relations = new ArrayList<>(); // {watcher, watched}
    private static final Map<String, Message> messages = new LinkedHashMap<>();
    private static final Map<String, Trip> trips = new LinkedHashMap<>();
    private static final List<Point> points = new ArrayList<>();
    private static final Map<String, Ask> asks = new HashMap<>();
    private static final List<Recharge> recharges = new ArrayList<>();
    private static final List<String[]> referrals = new ArrayList<>(); // {userid, code}
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, List<String>> sms = new HashMap<>();
    private static final Map<String, String> xmlFiles = new HashMap<>();
    private static int lastId;
    private static Path dir;
    private static String baseInfo;
    private static HttpServer server;

    /** Starts listening on 127.0.0.1:80 (or -Dpalserver.host) once; a port already bound means the server already runs. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("palserver.host", "127.0.0.1")), 80), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dir = Paths.get(System.getProperty("palserver.dir", "stubs/server"));
        Properties c = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("config.properties"), UTF_8)) {
            c.load(r);
        } catch (IOException e) {
            System.err.println("PalServer: no " + dir.resolve("config.properties") + ", using defaults");
        }
        KeyPair alipay;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            alipay = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        baseInfo = String.join(";", c.getProperty("cover", "yes"), c.getProperty("bestpay.key", ""),
                c.getProperty("bestpay.merchantid", ""), c.getProperty("bestpay.merchantpwd", ""),
                c.getProperty("alipay.partner", ""),
                Base64.getEncoder().encodeToString(alipay.getPrivate().getEncoded()),
                Base64.getEncoder().encodeToString(alipay.getPublic().getEncoded()),
                c.getProperty("alipay.seller", ""), c.getProperty("version", "1.0"));
        s.createContext("/", PalServer::handle);
        s.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "palserver");
            t.setDaemon(true);
            return t;
        }));
        // started from a daemon thread so that its dispatcher thread is a daemon too: a test JVM can end
        Thread starter = new Thread(s::start, "palserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) {
            System.err.println("PalServer: 127.0.0.1:80 is already in use");
            System.exit(1);
        }
        System.out.println("PalServer: listening on http://127.0.0.1:80" + ROOT + " (data in memory; Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    /** Texts of the SMS sent to that phone, oldest first. */
    public static synchronized List<String> smsTo(String phone) {
        return new ArrayList<>(sms.getOrDefault(phone, List.of()));
    }

    /** The last SMS sent to that phone, or null. */
    public static synchronized String lastSmsTo(String phone) {
        List<String> l = sms.get(phone);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Method paths (e.g. "pal_login.asmx/login") answered 500, as the service does when it fails. */
    public static final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Method paths whose connection is closed with no answer, as on a network error. */
    public static final Set<String> dropping = ConcurrentHashMap.newKeySet();

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out = null;
            String type = "text/xml; charset=utf-8";
            if (path.startsWith(ROOT)) {
                String p = path.substring(ROOT.length());
                if (dropping.contains(p)) {
                    return;
                }
                if (failing.contains(p)) {
                    throw new IllegalStateException("failing " + p);
                }
                if (method.equals("GET") && p.startsWith("images/") && p.endsWith(".jpg")) {
                    out = image(p.substring(7, p.length() - 4));
                    type = "image/jpeg";
                } else if (method.equals("GET") && p.startsWith("xmls/") && p.endsWith(".xml")) {
                    String x = xmlFile(p.substring(5, p.length() - 4));
                    out = x == null ? null : x.getBytes(UTF_8);
                } else if (method.equals("POST")) {
                    String v = call(p, form(new String(in, UTF_8)));
                    out = v == null ? null : (HEAD + esc(v) + "</string>").getBytes(UTF_8);
                }
            }
            if (out == null) {
                send(ex, 404, "text/plain; charset=utf-8", "404 Not Found".getBytes(UTF_8));
            } else {
                send(ex, 200, type, out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("500 " + e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Form form(String body) {
        Form f = new Form();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
                f.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return f;
    }

    private static byte[] image(String name) throws IOException {
        if (name.equals("1")) {
            Path cover = dir.resolve("images/1.jpg");
            return Files.isRegularFile(cover) ? Files.readAllBytes(cover) : null;
        }
        synchronized (PalServer.class) {
            return pictures.get(name);
        }
    }

    private static synchronized String xmlFile(String name) {
        return xmlFiles.get(name);
    }

    // ---------------------------------------------------------------- endpoints

    /** The VALUE for one POST, or null for an unknown path. */
    private static synchronized String call(String path, Form q) {
        switch (path) {
            case "pal_get_sysbaseinfo.asmx/get_sysbaseinfo":
                return baseInfo;
            case "pal_login.asmx/login": {
                User u = users.get(q.get("userid"));
                if (u == null) {
                    return "0";
                }
                if (!u.password.equals(q.get("password"))) {
                    return "1";
                }
                byte[] t = new byte[16];
                RANDOM.nextBytes(t);
                u.token = HexFormat.of().formatHex(t);
                return String.join(";", u.token, u.nick, money(u.balance), u.askloc, state(u));
            }
            case "Ifhasroutine.asmx/ifhasroutine": {
                Trip found = null;
                for (Trip t : trips.values()) {
                    if (t.owner.equals(q.get("suserid")) && t.stop.isEmpty()) {
                        found = t;
                    }
                }
                return found == null ? "0" : found.id;
            }
            case "pal_phonenumber_ifhas.asmx/phonenumber_ifhas":
                return users.containsKey(q.get("userid")) ? "1" : "0";
            case "YzmSms.asmx/ReceiveSmsReq":
                smsCodes.put(q.get("sphonenumber"), q.get("sverycode"));
                sms(q.get("sphonenumber"), "【平安鹿】您的验证码是" + q.get("sverycode"));
                return "0";
            case "YzmSubmit.asmx/YzmSubmit_f": {
                String code = smsCodes.get(q.get("sphonenumber"));
                return code != null && !code.isEmpty() && code.equals(q.get("sverycode")) ? "0" : "1";
            }
            case "WriteUserinfo.asmx/writeuserinfo": {
                String phone = q.get("sphonenumber");
                if (phone.isEmpty() || users.containsKey(phone)) {
                    return "1";
                }
                User u = new User();
                u.nick = q.get("snicheng");
                u.password = q.get("spassword");
                users.put(phone, u);
                byte[] pic = q.get("spic").equals("no") ? null : decode(q.get("spic"));
                if (pic != null) {
                    pictures.put(phone, pic);
                }
                return "0";
            }
            case "pal_xiugaimima.asmx/XiugaiMima": {
                User u = users.get(q.get("userid"));
                if (u == null) {
                    return "1";
                }
                u.password = q.get("password");
                return "0";
            }
            case "pal_xiugai_nicheng.asmx/xiugai_nicheng": {
                User u = users.get(q.get("userid"));
                if (u == null) {
                    return "1";
                }
                u.nick = q.get("nicheng");
                return "0";
            }
            case "pal_get_nicheng.asmx/get_nicheng":
                return nick(q.get("suserid"));
            case "FindNewMes.asmx/findnewmes": {
                User u = users.get(q.get("userid"));
                long unhandled = messages.values().stream()
                        .filter(m -> !m.handled && m.to.equals(q.get("userid"))).count();
                return unhandled + ";" + (u == null ? "0;2" : money(u.balance) + ";" + state(u));
            }
            case "pal_get_token.asmx/get_token": {
                User u = users.get(q.get("userid"));
                return u != null && !u.token.isEmpty() && u.token.equals(q.get("token")) ? "0" : "3333";
            }
            case "Receivepics.asmx/receivepics": {
                byte[] pic = decode(q.get("image"));
                if (q.get("ImagefileName").isEmpty() || pic == null) {
                    return "1";
                }
                pictures.put(q.get("ImagefileName"), pic);
                return "0";
            }
            case "pal_insert_tuijianinfo.asmx/insert_tuijianinfo":
                referrals.add(new String[] {q.get("userid"), q.get("tuijianma")});
                return "0";
            case "Set_Routine.asmx/set_routine": {
                User u = users.get(q.get("userid"));
                if (u == null || u.token.isEmpty() || !u.token.equals(q.get("token"))) {
                    return "3333";
                }
                if (trips.containsKey(q.get("sroutineid"))) {
                    return "9";
                }
                Trip t = new Trip();
                t.id = q.get("sroutineid");
                t.owner = q.get("userid");
                t.from = q.get("fromlocation");
                t.to = q.get("tolocation");
                t.interval = q.get("sjiange");
                t.token = q.get("token");
                t.start = now();
                trips.put(t.id, t);
                return "0";
            }
            case "updatestop.asmx/UpdateStop": {
                Trip t = trips.get(q.get("sroutineid"));
                if (t != null && t.stop.isEmpty()) {
                    t.stop = now();
                }
                return "0";
            }
            case "writedata.asmx/WriteLocation": {
                Point p = new Point();
                p.la = q.get("sla");
                p.lo = q.get("slo");
                p.sdt = q.get("sdt");
                p.address = q.get("slocation");
                p.user = q.get("suserid");
                p.routine = q.get("sroutineid");
                p.r = q.get("sr");
                p.millis = System.currentTimeMillis();
                p.intime = time(p.millis);
                points.add(p);
                return "0";
            }
            case "GetD.asmx/GetLocation": {
                Point p = null;
                if (!q.get("routineid").isEmpty()) {
                    Trip t = trips.get(q.get("routineid"));
                    if (t != null && t.stop.isEmpty()) {
                        p = latest(x -> x.routine.equals(t.id));
                    }
                } else if (!q.get("stargetuserid").isEmpty()) {
                    p = latest(x -> x.user.equals(q.get("stargetuserid")));
                }
                return p == null ? "end" : p.la + "@" + p.lo + "$" + p.sdt + "#" + p.address + "!" + p.r + "*" + p.user;
            }
            case "pal_get_users.asmx/get_users":
                return userFile(watched(q.get("suserid"), false));
            case "pal_get_jianhuwo.asmx/get_jianhuwo":
                return userFile(watchers(q.get("suserid")));
            case "pal_get_routine.asmx/get_routine": {
                StringBuilder b = new StringBuilder();
                if (watches(q.get("suserid"), q.get("s_target_userid"))) {
                    List<Trip> l = new ArrayList<>(trips.values());
                    for (int i = l.size() - 1; i >= 0; i--) {
                        Trip t = l.get(i);
                        if (t.owner.equals(q.get("s_target_userid"))) {
                            b.append("<routine>");
                            el(b, "fromlocation", t.from);
                            el(b, "tolocation", t.to);
                            el(b, "creattime", t.start);
                            el(b, "routineid", t.id);
                            el(b, "stoptime", t.stop);
                            b.append("</routine>");
                        }
                    }
                }
                return file(b);
            }
            case "pal_get_location.asmx/get_location": {
                StringBuilder b = new StringBuilder();
                String id = q.get("sroutineid");
                for (Point p : points) {
                    if (!id.isEmpty() && p.routine.equals(id)) {
                        b.append("<location>");
                        el(b, "sla", p.la);
                        el(b, "slo", p.lo);
                        el(b, "slocation", p.address);
                        el(b, "sdt", p.sdt);
                        el(b, "intime", p.intime);
                        el(b, "routineid", p.routine);
                        el(b, "r", p.r);
                        b.append("</location>");
                    }
                }
                return file(b);
            }
            case "pal_get_ifhaswjk.asmx/get_ifhaswjk":
                return !users.containsKey(q.get("sid")) ? "NULL" : watches(q.get("suserid"), q.get("sid")) ? "1" : "0";
            case "pal_get_ifhasjianhuwo.asmx/get_ifhasjianhuwo":
                return !users.containsKey(q.get("sid")) ? "NULL" : watches(q.get("sid"), q.get("suserid")) ? "1" : "0";
            case "WriteMessage.asmx/writemessage": {
                Message m = new Message();
                m.id = String.valueOf(++lastId);
                m.from = q.get("userid_from");
                m.to = q.get("userid_to");
                m.text = q.get("message");
                m.type = q.get("messagetype");
                m.nick = q.get("nicheng");
                m.time = now();
                messages.put(m.id, m);
                return "0";
            }
            case "pal_get_messageusers.asmx/get_messageusers": {
                StringBuilder b = new StringBuilder();
                for (Message m : messages.values()) {
                    if (!m.handled && m.to.equals(q.get("suserid"))) {
                        b.append("<t_message>");
                        el(b, "userid_from", m.from);
                        el(b, "message", m.text);
                        el(b, "creattime", m.time);
                        el(b, "id", m.id);
                        b.append("</t_message>");
                    }
                }
                return file(b);
            }
            case "pal_update_message.asmx/update_message": {
                Message m = messages.get(q.get("sid"));
                if (m == null) {
                    return "1";
                }
                m.handled = true;
                if (q.get("sreback").equals("ok") && m.type.equals("wjk")) {
                    relate(m.from, m.to);
                } else if (q.get("sreback").equals("ok") && m.type.equals("jkw")) {
                    relate(m.to, m.from);
                }
                return "0";
            }
            case "pal_update_askloc.asmx/update_askloc": {
                User u = users.get(q.get("userid"));
                if (u != null) {
                    u.askloc = q.get("sopenorclose").equals("OPEN") ? "OPEN" : "CLOSE";
                }
                return "0";
            }
            case "pal_get_askloc.asmx/get_askloc": {
                User u = users.get(q.get("userid"));
                return u == null ? "CLOSE" : u.askloc;
            }
            case "pal_get_askloc_users.asmx/get_askloc_users":
                return userFile(watched(q.get("suserid"), true));
            case "pal_insert_askloc.asmx/insert_askloc": {
                User to = users.get(q.get("askto"));
                if (to == null || !to.askloc.equals("OPEN") || !watches(q.get("askfrom"), q.get("askto"))) {
                    return "";
                }
                Ask a = new Ask();
                a.id = String.valueOf(++lastId);
                a.from = q.get("askfrom");
                a.to = q.get("askto");
                a.millis = System.currentTimeMillis();
                asks.put(a.id, a);
                return a.id;
            }
            case "pal_getre_askloc.asmx/getre_askloc": {
                Ask a = asks.get(q.get("askid"));
                Point p = a == null ? null : latest(x -> x.user.equals(a.to) && x.millis >= a.millis - 60_000);
                return p == null ? "1" : p.la + ";" + p.lo + ";" + p.r;
            }
            case "pal_get_jkw.asmx/get_jkw":
                return String.join(";", watchers(q.get("suserid")));
            case "pal_insert_chongzhi.asmx/insert_chongzhi": {
                User u = users.get(q.get("tophonenumber"));
                BigDecimal amount;
                try {
                    amount = new BigDecimal(q.get("jine").trim());
                } catch (NumberFormatException e) {
                    return "1";
                }
                if (u == null || amount.signum() <= 0
                        || recharges.stream().anyMatch(r -> r.tradeno.equals(q.get("tradeno")))) {
                    return "1";
                }
                u.balance = u.balance.add(amount);
                Recharge r = new Recharge();
                r.to = q.get("tophonenumber");
                r.from = q.get("fromphonenumber");
                r.amount = money(amount);
                r.payway = q.get("payway");
                r.tradeno = q.get("tradeno");
                r.code = q.get("jilima");
                r.time = now();
                recharges.add(r);
                return "0";
            }
            case "pal_insert_sendsms.asmx/insert_sendsms":
                sms(q.get("sphonenumber"), q.get("ssmsneirong"));
                return "0";
            case "pal_get_chongzhi.asmx/get_chongzhi": {
                StringBuilder b = new StringBuilder();
                for (int i = recharges.size() - 1; i >= 0; i--) {
                    Recharge r = recharges.get(i);
                    if (r.to.equals(q.get("suserid")) || r.from.equals(q.get("suserid"))) {
                        b.append("<t_wjk>");
                        el(b, "userid", r.to);
                        el(b, "chongzhitime", r.time);
                        el(b, "chongzhijine", r.amount);
                        el(b, "chongzhiren", r.from);
                        el(b, "payway", r.payway);
                        b.append("</t_wjk>");
                    }
                }
                return file(b);
            }
            case "pal_delete_xmlfile.asmx/delete_xmlfile":
                return xmlFiles.remove(q.get("xmlfilename")) != null ? "0" : "1";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- helpers (called holding the lock)

    private static String state(User u) {
        return u.balance.compareTo(FEE) >= 0 ? "0" : "2";
    }

    private static String money(BigDecimal b) {
        return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
    }

    private static String nick(String phone) {
        User u = users.get(phone);
        return u == null ? "" : u.nick;
    }

    private static boolean watches(String watcher, String watched) {
        return relations.stream().anyMatch(r -> r[0].equals(watcher) && r[1].equals(watched));
    }

    private static void relate(String watcher, String watched) {
        if (!watches(watcher, watched)) {
            relations.add(new String[] {watcher, watched});
        }
    }

    /** The users the watcher watches (only those sharing their location when openOnly). */
    private static List<String> watched(String watcher, boolean openOnly) {
        List<String> l = new ArrayList<>();
        for (String[] r : relations) {
            User u = users.get(r[1]);
            if (r[0].equals(watcher) && (!openOnly || u != null && u.askloc.equals("OPEN"))) {
                l.add(r[1]);
            }
        }
        return l;
    }

    private static List<String> watchers(String watched) {
        List<String> l = new ArrayList<>();
        for (String[] r : relations) {
            if (r[1].equals(watched)) {
                l.add(r[0]);
            }
        }
        return l;
    }

    private static Point latest(Predicate<Point> test) {
        for (int i = points.size() - 1; i >= 0; i--) {
            if (test.test(points.get(i))) {
                return points.get(i);
            }
        }
        return null;
    }

    private static void sms(String phone, String text) {
        sms.computeIfAbsent(phone, k -> new ArrayList<>()).add(text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    /** Base64 (line breaks allowed) to bytes; null when empty or not Base64. */
    private static byte[] decode(String s) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(s);
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String userFile(List<String> phones) {
        StringBuilder b = new StringBuilder();
        for (String phone : phones) {
            b.append("<t_wjk>");
            el(b, "wjkid", phone);
            el(b, "nicheng", nick(phone));
            b.append("</t_wjk>");
        }
        return file(b);
    }

    /** Stores a new list file holding the records and returns its name. */
    private static String file(StringBuilder records) {
        String name = "list" + (++lastId) + "_" + LocalDateTime.now().format(STAMP);
        xmlFiles.put(name, "<?xml version=\"1.0\" encoding=\"utf-8\"?><NewDataSet>" + records + "</NewDataSet>");
        return name;
    }

    private static void el(StringBuilder b, String name, String value) {
        b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c == '\r') {
                b.append("&#13;");
            } else if ((c >= 0x20 && c != 0xFFFE && c != 0xFFFF) || c == '\t' || c == '\n') {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String now() {
        return time(System.currentTimeMillis());
    }

    private static String time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME);
    }
}
