/*
 * Plays the vendor's customer-service backend in memory: its maps and lists of companies, agents,
 * visitors, chats, leave messages, SMS codes, uploads and CRM records are read and changed only
 * through methods that lock this instance, which the HTTP, main-channel and ACC-channel handlers
 * call into. The seed is loaded before the HTTP port and the two TCP ports are opened. An agent
 * logs in over HTTP (LGN), which hands out fresh tokens and the TCP ports, and then binds its
 * Netty channel with a main-channel LGN. Pushes to an agent without a live channel wait in its
 * pending list until that login or an RQST. Visitor calls create visitors, give each new talk to
 * the eligible online agent with the fewest open talks, and announce arrivals and departures on
 * the ACC channel.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;

/**
 * Stand-in for the customer-service server the app talks to, which can't be had: the login module,
 * status, upload, chat-history, phrase, SaaS and CRM HTTP calls, the main TCP channel (Netty side of
 * the app) and the visitors' ACC channel (MINA side). It works on its own state (companies, agents,
 * verification codes, web visitors, chats, leave messages, uploads, CRM records), seeded from
 * stubs/server/seed.json. A control interface under /visitor/ plays web visitors and one under
 * /control/ plays the service side (SMS inbox, forced offline, suspension). GET or POST, JSON replies:
 * <pre>
 * /visitor/arrive [company, khid, page, referrer, keyword, name, ip, area]   a visitor comes (or moves on)
 * /visitor/say khid, text [, type]            talks (the first words start a talk with an online agent)
 * /visitor/leave-message text [, khid | company, name, phone, email]
 * /visitor/end khid   closes the talk     /visitor/leave khid   goes away
 * /visitor/messages khid [, since]   what the visitor sees     /visitor/list [company]
 * /control/sms account | phone       /control/push account, cmd=LOT|NCO|ICOL|CCOL|QUIT
 * /control/suspend account [, on=0]
 * </pre>
 * Start: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StandInServer}
 * (system properties stubserver.http.port=80, stubserver.tcp.port=9001, stubserver.acc.port=9002,
 * stubserver.seed=stubs/server/seed.json), or {@link #start(int, int, int, String)} in a test.
 */
public class StandInServer {

    // The app's constants carry these values; stubs/hosts maps every host name to this machine.
    public static final String URL_LOGIN = "http://login.api.vendor.example/mobile/login.php"; // Http53PostClient.URLlogin
    public static final String URL_SAAS = "http://saas.api.vendor.example/saas/api.php"; // Http53PostClient.SaasUrlLGI
    public static final String URL_BIND_PHONE = "http://saas.api.vendor.example/saas/bind_phone.php"; // Http53PostClient.BindPhone_URL
    public static final String URL_CRM = "http://crm.api.vendor.example/crm/api.php?"; // Http53PostClient.CrmUrl
    public static final String URL_CRM_OPEN = "http://crm.api.vendor.example/crm/open.php?temp_token="; // Http53PostClient.CRM_OPEN_ADDRESS
    public static final String URL_CRM_INTRO = "http://crm.api.vendor.example/crm/intro.html"; // Http53PostClient.CRM_INTR_ADDRESS
    public static final String URL_STATUS = "http://state.api.vendor.example:"; // Constants.ZHUANGTAIBIANGENG (+ cloud_host_http_port)
    public static final String URL_IMAGES = "http://images.example"; // Constants.Url_httpImage: uploads are served here
    public static final String HOST_RES = "upload.api.vendor.example"; // Constants.Url_uphttpRes (port 8080: dead code, not served)
    public static final String URL_IP_INFO = "http://ip.api.vendor.example/getIpInfo"; // AddressUtils: ?ip= gives {region, city}
    public static final String HOST_TCP = "tcp.api.vendor.example"; // LGN reply TCP_ServiceAdress
    public static final String HOST_ACC = "acc.api.vendor.example"; // LGN reply TCP_Ips
    public static final String ALIAS_PERSONAL = "my.kf.vendor.example"; // alias of users registered by phone

    // Placeholder secrets the app signs with; the stand-in checks them the same way.
    static final String APP_KEY = "YOUR_APP_KEY";
    static final String SIGN_SALT = "YOUR_SIGN_SALT";
    static final String CHECK_ID_SALT = "YOUR_CHECK_ID_SALT";
    static final String CRM_KEY_SALT = "YOUR_CRM_KEY_SALT";
    static final String PERSONAL_COMPANY = "0";
    static final int HISTORY_PAGE_SIZE = 10;

    static class Company {
        String id, name, note = "", alias, managerName = "", managerCall = "";
        boolean crmOn;
        JSONArray robots = new JSONArray(), phraseGroups = new JSONArray();
        final Set<String> blacklist = new HashSet<>();
    }

    static class Agent {
        String id6d, companyId, account, phone = "", hash, salt, workerId = "", nickname = "", headimg = "",
                note = "", sex = "", email = "", area = "", role = "kefu", group = "", boundDevice = "",
                phoneToken, saasToken = "", serviceToken = "", deviceId;
        JSONObject permissions = new JSONObject(), questions;
        int state = 1;
        boolean suspended, tokenOn;
        final Set<String> signDays = new TreeSet<>(), companyContacts = new LinkedHashSet<>();
        Channel channel;
        final List<JSONObject> pending = new ArrayList<>();

        boolean connected() {
            return channel != null && channel.isActive();
        }
    }

    static class Visitor {
        String khid, companyId, name = "", ip = "", area = "", from = "", keyword = "", page = "";
        int traces = 1, status;
        long arrived;
        Chat chat;
    }

    static class Chat {
        String thid, companyId, khid, guestName, agentId, from, keyword, page, ip;
        long start, end;
        final List<JSONObject> msgs = new ArrayList<>();
    }

    static class LeaveMessage {
        String id, companyId, khid, name, phone, email, content;
        long time;
        boolean read;
        final JSONArray replies = new JSONArray();
    }

    static class Sms {
        String code, purpose;
        long expires;
        boolean verified;
    }

    static class StoredFile {
        byte[] data;
        String type;
    }

    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<String, Agent> agents = new LinkedHashMap<>();
    final Map<String, Visitor> visitors = new LinkedHashMap<>();
    final List<Chat> chats = new ArrayList<>();
    final List<LeaveMessage> leaveMessages = new ArrayList<>();
    final Map<String, JSONObject> crm = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final Set<String> uploadTokens = new HashSet<>();
    final Map<String, String> tempTokens = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    private long serial = 1000;

    private HttpApi http;
    private MainChannel main;
    private AccChannel acc;

    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        log("stand-in server up: HTTP " + s.httpPort() + ", main TCP " + s.tcpPort() + ", ACC TCP " + s.accPort());
        Thread.currentThread().join();
    }

    /** Starts with the stubserver.* system properties (defaults: 80, 9001, 9002, stubs/server/seed.json). */
    public static StandInServer start() throws IOException {
        return start(Integer.getInteger("stubserver.http.port", 80), Integer.getInteger("stubserver.tcp.port", 9001),
                Integer.getInteger("stubserver.acc.port", 9002),
                System.getProperty("stubserver.seed", "stubs/server/seed.json"));
    }

    /** Ports of 0 pick free ones; the login reply hands the real TCP ports to the app. */
    public static StandInServer start(int httpPort, int tcpPort, int accPort, String seedPath) throws IOException {
        StandInServer s = new StandInServer();
        s.loadSeed(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        s.http = new HttpApi(s, httpPort); // first: when port 80 is taken, no channel is left open
        s.main = new MainChannel(s, tcpPort);
        s.acc = new AccChannel(s, accPort);
        return s;
    }

    public void stop() {
        http.stop();
        main.stop();
        acc.stop();
    }

    public int httpPort() {
        return http.port();
    }

    public int tcpPort() {
        return main.port();
    }

    public int accPort() {
        return acc.port();
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    // ------------------------------------------------------------------ seed and helpers

    private void loadSeed(String text) {
        Company personal = new Company();
        personal.id = PERSONAL_COMPANY;
        personal.name = "个人用户";
        personal.alias = ALIAS_PERSONAL;
        companies.put(personal.id, personal);
        for (Object o : JSON.parseObject(text).getJSONArray("companies")) {
            JSONObject j = (JSONObject) o;
            Company c = new Company();
            c.id = j.getString("id");
            c.name = j.getString("name");
            c.note = str(j.getString("note"));
            c.alias = j.getString("alias");
            c.managerName = str(j.getString("manager_name"));
            c.managerCall = str(j.getString("manager_call"));
            c.crmOn = j.getBooleanValue("crm_on");
            if (j.containsKey("robots")) c.robots = j.getJSONArray("robots");
            if (j.containsKey("phrase_groups")) c.phraseGroups = j.getJSONArray("phrase_groups");
            companies.put(c.id, c);
            for (Object ao : j.getJSONArray("agents")) {
                JSONObject aj = (JSONObject) ao;
                Agent a = new Agent();
                a.id6d = aj.getString("id6d");
                a.companyId = c.id;
                a.account = aj.getString("account");
                a.phone = str(aj.getString("phone"));
                a.workerId = str(aj.getString("worker_id"));
                a.nickname = str(aj.getString("nickname"));
                a.group = str(aj.getString("group"));
                a.role = aj.getString("role") == null ? "kefu" : aj.getString("role");
                a.sex = str(aj.getString("sex"));
                a.email = str(aj.getString("email"));
                a.area = str(aj.getString("area"));
                a.note = str(aj.getString("note"));
                a.permissions = aj.getJSONObject("permissions");
                setPassword(a, aj.getString("password"));
                a.phoneToken = randomHex(8);
                agents.put(a.id6d, a);
            }
        }
    }

    static String str(String s) {
        return s == null ? "" : s;
    }

    static JSONObject obj(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's MD5 helper may give upper- or lower-case hex; both count. */
    static boolean md5Matches(String key, String signed) {
        return key != null && key.equalsIgnoreCase(md5(signed));
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    synchronized String nextId() {
        return String.valueOf(++serial);
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(str(s), "UTF-8");
        } catch (Exception e) {
            return str(s);
        }
    }

    void setPassword(Agent a, String plain) {
        a.salt = randomHex(2);
        a.hash = md5(md5(plain) + a.salt);
    }

    static boolean passwordMatches(Agent a, String plain) {
        if (plain == null) return false;
        String inner = md5(plain);
        return md5Matches(a.hash, inner + a.salt) || md5Matches(a.hash, inner.toUpperCase() + a.salt);
    }

    /** An account is found by its account name or its phone number. */
    Agent findAgent(String account) {
        if (account == null || account.isEmpty()) return null;
        for (Agent a : agents.values()) {
            if (account.equals(a.account) || account.equals(a.phone)) return a;
        }
        return null;
    }

    Company companyOf(String idOrAlias) {
        if (idOrAlias == null) return null;
        for (Company c : companies.values()) {
            if (idOrAlias.equals(c.id) || idOrAlias.equalsIgnoreCase(c.alias)) return c;
        }
        return null;
    }

    Company firstCompany() {
        for (Company c : companies.values()) if (!PERSONAL_COMPANY.equals(c.id)) return c;
        return null;
    }

    JSONObject userJson(Agent a) {
        return obj("userid", a.id6d, "account", a.account, "nickname", a.nickname, "bname", a.nickname,
                "headimg", a.headimg, "image", a.headimg, "note", a.note, "sex", a.sex, "area", a.area,
                "mobile", a.phone, "email", a.email, "role", a.role, "companyid", a.companyId,
                "company_name", companies.get(a.companyId).name);
    }

    JSONObject visitorJson(Visitor v) {
        return obj("khid", v.khid, "time", String.valueOf(v.arrived / 1000), "khname", v.name, "from", v.from,
                "keyword", v.keyword, "tracesize", String.valueOf(v.traces), "area", v.area, "last_url", v.page,
                "ip", v.ip, "status", String.valueOf(v.status));
    }

    static JSONObject chatMsg(String sender, String id6d, String text, String type) {
        return obj("msg", text, "msgtime", System.currentTimeMillis(), "sender", sender, "type", type, "id6d", id6d);
    }

    // ------------------------------------------------------------------ pushes

    static JSONObject frame(JSONObject... items) {
        JSONArray datas = new JSONArray();
        for (JSONObject i : items) datas.add(i);
        return obj("p_type", "1", "id", UUID.randomUUID().toString(), "datas", datas);
    }

    /** To a connected agent at once; to one that is away when it next logs in on the main channel. */
    void push(Agent a, JSONObject... items) {
        if (a.connected()) {
            main.send(a.channel, frame(items));
        } else {
            for (JSONObject i : items) a.pending.add(i);
            log("queued for " + a.id6d + ": " + items[0].getString("cmd"));
        }
    }

    void pushLive(Agent a, JSONObject item) {
        if (a.connected()) main.send(a.channel, frame(item));
    }

    /** Visitor status (0 browsing, 2 talking, 4 ended) goes to every connected agent of the company. */
    void setStatus(Visitor v, int status) {
        v.status = status;
        for (Agent a : agents.values()) {
            if (a.companyId.equals(v.companyId)) {
                pushLive(a, obj("cmd", "IIOK", "guest_id", v.khid, "status", String.valueOf(status)));
            }
        }
    }

    // ------------------------------------------------------------------ HTTP: login module

    synchronized JSONObject loginModule(Map<String, String> p, String remoteHost) {
        String cmd = str(p.get("cmd"));
        String account = str(p.get("account")).trim();
        Agent a = findAgent(account);
        switch (cmd) {
            case "LGN": {
                if (a == null || !passwordMatches(a, p.get("password"))) {
                    return reply(cmd, "401", "账号或密码错误");
                }
                a.state = 1;
                a.saasToken = randomHex(16);
                a.serviceToken = randomHex(16);
                Company c = companies.get(a.companyId);
                JSONObject data = obj("UserId", a.id6d, "CompanyId", a.companyId, "Account", a.account,
                        "worker_id", a.workerId, "alias", c.alias, "role", a.role,
                        "TCP_ServiceAdress", HOST_TCP, "TCP_port", main.port(), "TCP_Ips", HOST_ACC,
                        "TCP_Acc_Port", acc.port(), "TCP_localAdress", remoteHost,
                        "TCP_serviceToken", a.serviceToken, "cloud_host_http_port", String.valueOf(http.port()),
                        "ManagerName", c.managerName, "ManagerCall", c.managerCall, "Saas_Token", a.saasToken,
                        // the app and the stand-in share this machine's clock
                        "phone_token", a.phoneToken, "time_dif", 0L, "crm_on", c.crmOn, "operate_token", a.tokenOn);
                data.putAll(a.permissions);
                log("login " + a.account + " (" + a.id6d + ")");
                return reply(cmd, "200", "登录成功").fluentPut("data", data);
            }
            case "APY":
            case "REA":
                if (!account.matches("1\\d{10}")) return reply(cmd, "400", "请输入正确的手机号码");
                if (a != null) return reply(cmd, "409", "该手机号已注册");
                sendSms(account, account, "reg");
                return reply(cmd, "200", "验证码已发送");
            case "FGT":
            case "REF":
                if (a == null) return reply(cmd, "404", "账号不存在");
                sendSms(account, a.phone, "reset");
                return reply(cmd, "200", "验证码已发送");
            case "VEF": {
                Sms s = sms.get(account);
                if (s == null || s.expires < System.currentTimeMillis() || !s.code.equals(p.get("vefCode"))) {
                    return reply(cmd, "400", "验证码错误或已过期");
                }
                s.verified = true;
                return reply(cmd, "200", "验证成功").fluentPut("purpose", s.purpose);
            }
            case "PWD": {
                Sms s = sms.get(account);
                String password = p.get("password");
                if (s == null || !s.verified || s.expires < System.currentTimeMillis()) {
                    return reply(cmd, "403", "请先验证手机号");
                }
                if (password == null || password.isEmpty()) return reply(cmd, "400", "密码不能为空");
                if ("reg".equals(s.purpose)) {
                    a = registerPersonal(account);
                } else if (a == null) {
                    return reply(cmd, "404", "账号不存在");
                }
                setPassword(a, password);
                sms.remove(account);
                return reply(cmd, "200", "密码设置成功");
            }
            default:
                return reply(cmd, "400", "未知命令");
        }
    }

    static JSONObject reply(String cmd, String code, String msg) {
        return obj("cmd", cmd, "code", code, "status", "200".equals(code) ? "ok" : "error", "msg", msg);
    }

    void sendSms(String key, String phone, String purpose) {
        Sms s = new Sms();
        s.code = String.format("%06d", random.nextInt(1000000));
        s.purpose = purpose;
        s.expires = System.currentTimeMillis() + 10 * 60 * 1000;
        sms.put(key, s);
        log("SMS to " + phone + ": 验证码 " + s.code + " (" + purpose + ", account " + key + ")");
    }

    /** Someone registered by phone is a personal user ("putong") of no company. */
    Agent registerPersonal(String phone) {
        long max = 10000;
        for (String id : agents.keySet()) max = Math.max(max, Long.parseLong(id));
        Agent a = new Agent();
        a.id6d = String.valueOf(max + 1);
        a.companyId = PERSONAL_COMPANY;
        a.account = phone;
        a.phone = phone;
        a.nickname = phone;
        a.workerId = a.id6d;
        a.role = "putong";
        a.phoneToken = randomHex(8);
        for (String k : new String[]{"dhzj_permission", "fkdq_permission", "fkly_permission", "fkzz_permission",
                "qzdh_permission", "yqdh_permission", "webvistorcheck_permission", "permission", "ly_permission"}) {
            a.permissions.put(k, "0");
        }
        a.permissions.put("jd_permission", "2");
        agents.put(a.id6d, a);
        log("registered " + phone + " as " + a.id6d);
        return a;
    }

    // ------------------------------------------------------------------ HTTP: status, history, phrases

    synchronized JSONObject status(Map<String, String> p) {
        Agent a = agents.get(p.get("id6d"));
        if (a == null || !a.companyId.equals(p.get("companyId"))) return obj("success", "FAIL", "msg", "未知客服");
        if ("STE".equals(p.get("cmd"))) {
            a.state = "1".equals(p.get("state")) ? 1 : 0;
            log(a.id6d + " is " + (a.state == 1 ? "online" : "offline"));
            return obj("success", "OK", "state", String.valueOf(a.state));
        }
        if ("GCCOL".equals(p.get("cmd"))) {
            Company c = companies.get(a.companyId);
            return obj("success", "OK", "company_id", c.id, "company_name", c.name, "crm_on", c.crmOn);
        }
        return obj("success", "FAIL", "msg", "未知命令");
    }

    synchronized JSONObject history(String host, Map<String, String> p) {
        Company c = companyOf(host);
        if (c == null) c = companyOf(p.get("companyId"));
        if (c == null) return obj("count", "0", "list", new JSONArray());
        Agent asker = agents.get(p.get("id6d"));
        List<Chat> hits = new ArrayList<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat t = chats.get(i);
            if (t.companyId.equals(c.id) && historyMatches(t, p, asker)) hits.add(t);
        }
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(str(p.get("page"))));
        } catch (NumberFormatException ignored) {
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * HISTORY_PAGE_SIZE; i < Math.min(hits.size(), page * HISTORY_PAGE_SIZE); i++) {
            Chat t = hits.get(i);
            long secs = ((t.end == 0 ? System.currentTimeMillis() : t.end) - t.start) / 1000;
            list.add(obj("guest_name", t.guestName, "guest_id", t.khid,
                    "talk_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t.start)),
                    "se", hostOf(t.from), "chat_time", (secs / 60) + "分" + (secs % 60) + "秒", "thid", t.thid,
                    "id6d", t.agentId, "keyword", t.keyword));
        }
        return obj("count", String.valueOf(hits.size()), "list", list);
    }

    /** The search fields of the history screen (empty ones match all); agents who aren't admins see their own talks. */
    private boolean historyMatches(Chat t, Map<String, String> p, Agent asker) {
        if (asker != null && !"admin".equals(asker.permissions.getString("jd_permission"))
                && !asker.id6d.equals(t.agentId)) return false;
        Agent owner = agents.get(t.agentId);
        StringBuilder text = new StringBuilder();
        for (JSONObject m : t.msgs) text.append(m.getString("msg")).append('\n');
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(t.start));
        return contains(t.guestName, p.get("guestname")) && contains(t.khid, p.get("guestno"))
                && contains(text.toString(), p.get("guestcon")) && contains(t.from, p.get("guestref1"))
                && contains(t.ip, p.get("guestip")) && contains(t.keyword, p.get("keyword"))
                && (empty(p.get("wkid6d")) || owner != null
                && (p.get("wkid6d").equals(owner.id6d) || p.get("wkid6d").equals(owner.workerId)))
                && (empty(p.get("depart")) || owner != null && owner.group.equals(p.get("depart")))
                && (empty(p.get("starttime")) || day.compareTo(p.get("starttime")) >= 0)
                && (empty(p.get("endtime")) || day.compareTo(p.get("endtime")) <= 0);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static boolean contains(String value, String wanted) {
        return empty(wanted) || value != null && value.contains(wanted.trim());
    }

    static String hostOf(String url) {
        try {
            String h = new java.net.URI(str(url).trim()).getHost();
            return h == null ? "" : h;
        } catch (Exception e) {
            return "";
        }
    }

    synchronized JSONObject phrases(String host, Map<String, String> p) {
        Company c = companyOf(host);
        if (c == null) c = companyOf(p.get("company_id"));
        if (c == null || !md5Matches(p.get("check_id"), CHECK_ID_SALT)) {
            return obj("data", new JSONArray(), "msg", "check failed");
        }
        return obj("data", c.phraseGroups);
    }

    /** Where an IP is: the area a visitor with that IP gave on arrival ("region#city" or "region city"). */
    synchronized JSONObject ipInfo(String ip) {
        for (Visitor v : visitors.values()) {
            if (v.ip.equals(ip) && !v.area.isEmpty()) {
                String[] parts = v.area.split("[#\\s]+", 2);
                return obj("ip", ip, "region", parts[0], "city", parts.length > 1 ? parts[1] : "");
            }
        }
        return obj("ip", str(ip), "region", "", "city", "");
    }

    // ------------------------------------------------------------------ HTTP: uploads

    synchronized JSONObject uploadToken() {
        String t = randomHex(16);
        uploadTokens.add(t);
        return obj("token", t);
    }

    synchronized JSONObject upload(String kind, Map<String, HttpApi.Part> parts) {
        HttpApi.Part params = parts.get("params"), file = parts.get("file");
        String token = params == null ? null : JSON.parseObject(new String(params.data, StandardCharsets.UTF_8)).getString("token");
        if (token == null || !uploadTokens.remove(token)) return obj("error", "invalid token");
        if (file == null || file.data.length == 0) return obj("error", "no file");
        String name = str(file.filename);
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        if (!ext.matches("\\.[A-Za-z0-9]{1,8}")) ext = "";
        String path = "/kf/" + kind + "/" + now("yyyyMMdd") + "/" + randomHex(8) + ext.toLowerCase();
        StoredFile f = new StoredFile();
        f.data = file.data;
        f.type = HttpApi.contentType(path);
        files.put(path, f);
        String url = URL_IMAGES + path;
        log("stored upload " + url + " (" + f.data.length + " bytes)");
        return obj("files", obj("file", obj("url", url, "name", name, "size", f.data.length)), "fileName", url);
    }

    synchronized StoredFile file(String path) {
        return files.get(path);
    }

    // ------------------------------------------------------------------ HTTP: SaaS, bind phone, CRM

    synchronized Object saas(Map<String, String> p) {
        String action = str(p.get("action"));
        boolean keyOk = APP_KEY.equals(p.get("app_key"));
        switch (action) {
            case "account": { // password change; the plain reply is the status code
                Agent a = findAgent(p.get("account"));
                if (!keyOk) return "403";
                if (a == null) return "404";
                if (!passwordMatches(a, p.get("oldpassword")) || empty(p.get("password")) || empty(p.get("salt"))) {
                    return "401";
                }
                a.salt = p.get("salt");
                a.hash = p.get("password");
                return "201";
            }
            case "DynamicToken": {
                Agent a = agents.get(p.get("id6d"));
                if (!keyOk || a == null || !a.companyId.equals(p.get("companyId"))) return "fail";
                a.tokenOn = "open".equals(p.get("operate"));
                pushLive(a, obj("cmd", "CCDT", "operate", a.tokenOn ? "change" : "close")); // the token notice
                return "ok";
            }
            case "getTempToken": {
                for (Agent a : agents.values()) {
                    if (keyOk && !a.saasToken.isEmpty() && a.saasToken.equals(p.get("token"))) {
                        String t = randomHex(12);
                        tempTokens.put(t, a.companyId);
                        return saasReply("201", obj("temp_token", t));
                    }
                }
                return saasReply("401", obj("temp_token", ""));
            }
            case "BindPhone": {
                Agent a = findAgent(p.get("account"));
                if (!keyOk || a == null) return saasReply("403", obj("code", "0", "status", "n", "msg", "账号或应用错误"));
                String cmd = str(p.get("cmd"));
                if ("get".equals(cmd)) return saasReply("200", obj("status", a.boundDevice.isEmpty() ? "n" : "y"));
                if ("bind".equals(cmd)) {
                    if (empty(p.get("device_id"))) return saasReply("400", obj("code", "0", "msg", "缺少设备号"));
                    a.boundDevice = p.get("device_id");
                    return saasReply("200", obj("code", "1", "msg", "绑定成功"));
                }
                if ("unbind".equals(cmd)) {
                    a.boundDevice = "";
                    return saasReply("200", obj("code", "1", "msg", "解绑成功"));
                }
                return saasReply("400", obj("code", "0", "msg", "未知操作"));
            }
            default:
                return saasReply("400", obj("code", "0", "msg", "未知操作"));
        }
    }

    static JSONObject saasReply(String code, JSONObject details) {
        return obj("server_response", obj("status_code", code, "details", details));
    }

    /**
     * getGuestInfo and editGuest. The chat popup signs salt+fields and reads {code, msg:[...]}; CrmActivity
     * signs salt+JSON data and reads {status, code, msg, data}. The key tells which caller asked.
     */
    synchronized JSONObject crm(Map<String, String> p) {
        String action = str(p.get("action")), key = p.get("key"), id6d = str(p.get("id6d")),
                cid = str(p.get("company_id")), data = p.get("data"), guest = str(p.get("guest_id"));
        Agent asker = agents.get(id6d);
        Company c = companies.get(cid);
        boolean popup = false, ok;
        JSONObject fields = null;
        if (data != null) {
            fields = JSON.parseObject(data);
            guest = str(fields.getString("guest_id"));
            ok = md5Matches(key, SIGN_SALT + data + id6d + cid) || md5Matches(key, CRM_KEY_SALT + data + id6d + cid);
        } else if ("getGuestInfo".equals(action)) {
            popup = md5Matches(key, SIGN_SALT + guest + id6d + cid);
            ok = popup || md5Matches(key, SIGN_SALT + "{\"guest_id\":\"" + guest + "\"}" + id6d + cid);
        } else {
            StringBuilder signed = new StringBuilder(SIGN_SALT);
            for (String k : new String[]{"guest_id", "name", "mobile", "email", "province", "city", "remark"}) {
                signed.append(str(p.get(k)));
            }
            ok = md5Matches(key, signed + id6d + cid);
            fields = obj("name", p.get("name"), "mobile", p.get("mobile"), "email", p.get("email"),
                    "at_province", p.get("province"), "at_city", p.get("city"), "remark", p.get("remark"));
        }
        if (!ok || asker == null || c == null || !asker.companyId.equals(cid)) {
            return obj("status", "error", "code", 0, "msg", "验证失败", "data", "");
        }
        if (!c.crmOn) return obj("status", "error", "code", 1, "msg", "CRM未开通", "data", "");
        String recordKey = cid + "/" + guest;
        JSONObject rec = crm.get(recordKey);
        if ("getGuestInfo".equals(action)) {
            if (popup) {
                JSONArray msg = new JSONArray();
                if (rec != null) {
                    msg.add(obj("name", rec.get("name"), "mobile", rec.get("mobile"), "email", rec.get("email"),
                            "province_zh", rec.get("province"), "city_zh", rec.get("city"), "remark", rec.get("remark")));
                }
                return obj("code", "200", "msg", msg);
            }
            return obj("status", "200", "code", 0, "msg", rec == null ? "not found" : "ok", "data", rec == null ? "" : rec);
        }
        if (!"editGuest".equals(action)) return obj("status", "error", "code", 2, "msg", "未知操作", "data", "");
        if (empty(fields.getString("name"))) return obj("status", "error", "code", 3, "msg", "姓名不能为空", "data", "");
        rec = obj("guest_id", guest, "name", fields.getString("name"), "mobile", str(fields.getString("mobile")),
                "email", str(fields.getString("email")), "province", str(fields.getString("at_province")),
                "city", str(fields.getString("at_city")), "address", "", "zipcode", "",
                "remark", str(fields.getString("remark")));
        crm.put(recordKey, rec);
        Visitor v = visitors.get(guest);
        if (v != null && v.companyId.equals(cid)) v.name = rec.getString("name");
        log("CRM record " + recordKey + " saved");
        return obj("status", "200", "code", "200", "msg", "ok");
    }

    synchronized String crmOpen(String token) {
        String cid = tempTokens.remove(str(token));
        if (cid == null) return null;
        companies.get(cid).crmOn = true;
        log("CRM opened for company " + cid);
        return companies.get(cid).name;
    }

    // ------------------------------------------------------------------ main channel

    synchronized void onMainMessage(Channel ch, JSONObject m) {
        String cmd = str(m.getString("cmd"));
        if ("GET".equals(cmd)) return;
        if ("LGN".equals(cmd)) {
            tcpLogin(ch, m);
            return;
        }
        Agent a = null;
        for (Agent x : agents.values()) if (x.channel == ch) a = x;
        if (a == null) {
            main.send(ch, frame(obj("cmd", "NCO")));
            return;
        }
        switch (cmd) {
            case "TQST":
                agentSays(a, m);
                break;
            case "RLM":
                replyLeaveMessage(a, m);
                break;
            case "IULN":
            case "IBLK": {
                Visitor v = visitors.get(m.getString("guest_id"));
                if (v != null && v.chat != null && v.chat.end == 0) endChat(v, "IBLK".equals(cmd) ? "agent-blacklist" : "agent");
                main.send(ch, frame(obj("cmd", "IULN", "id6d", a.id6d, "guest_id", m.getString("guest_id"))));
                if ("IBLK".equals(cmd) && v != null) {
                    Company c = companies.get(v.companyId);
                    c.blacklist.add(v.ip);
                    c.blacklist.add(v.khid);
                    removeVisitor(v);
                }
                break;
            }
            case "IVOT": {
                Visitor v = visitors.get(m.getString("guest_id"));
                if (v != null && v.chat != null) v.chat.msgs.add(chatMsg("s", a.id6d, "请您对本次服务进行评价", "vote"));
                break;
            }
            case "CLM":
                for (String id : str(m.getString("talk_id")).split(",")) {
                    for (LeaveMessage l : leaveMessages) if (l.id.equals(id.trim())) l.read = true;
                }
                break;
            case "RQST":
                if (!a.pending.isEmpty()) flushPending(a);
                break;
            case "EUSER":
                editUser(a, m);
                break;
            case "ILST":
                main.send(ch, frame(transferList(a)));
                break;
            case "ISWH":
            case "ISRT":
                transfer(a, m, "ISRT".equals(cmd));
                break;
            case "QUIT":
                if ("2".equals(m.getString("p_type"))) {
                    log(a.id6d + " answered QUIT");
                } else {
                    logout(a);
                    main.send(ch, frame(obj("cmd", "LOT")));
                }
                break;
            case "SIGN":
                a.signDays.add(now("yyyy-MM-dd"));
                main.send(ch, frame(obj("cmd", "SIGN", "account", a.account, "total", String.valueOf(a.signDays.size()))));
                break;
            case "STQ": {
                JSONObject q = obj("question1", urlDecode(m.getString("question1")), "answer1", urlDecode(m.getString("answer1")),
                        "question2", urlDecode(m.getString("question2")), "answer2", urlDecode(m.getString("answer2")));
                boolean filled = true;
                for (Object v : q.values()) filled &= !empty((String) v);
                if (filled) a.questions = q;
                main.send(ch, frame(obj("cmd", "STQ", "code", filled ? "200" : "400")));
                break;
            }
            case "QUSR": {
                String q = str(m.getString("query_filed")).trim();
                Agent hit = findAgent(q);
                if (hit == null) hit = agents.get(q);
                if (hit == null) for (Agent x : agents.values()) if (!q.isEmpty() && q.equals(x.nickname)) hit = x;
                JSONObject r = hit == null ? obj("query_filed", q) : userJson(hit);
                main.send(ch, frame(r.fluentPut("cmd", "QUSR").fluentPut("status", hit == null ? "0" : "1")));
                break;
            }
            case "QCOM": {
                String q = str(m.getString("company_name")).trim();
                JSONArray detail = new JSONArray();
                for (Company c : companies.values()) {
                    if (!PERSONAL_COMPANY.equals(c.id) && !q.isEmpty() && (c.name.contains(q) || c.id.equals(q))) {
                        detail.add(obj("company_id", c.id, "company_name", c.name, "note", c.note));
                    }
                }
                main.send(ch, frame(obj("cmd", "QCOM", "status_code", detail.isEmpty() ? "404" : "200", "detail", detail)));
                break;
            }
            case "ACOM": {
                String cid = m.getString("company_id");
                String code = companyOf(cid) == null ? "5103" : a.companyContacts.add(cid) ? "5101" : "5102";
                main.send(ch, frame(obj("cmd", "ACOM", "status_code", code, "company_id", cid)));
                break;
            }
            case "COT": { // the agent's company; the stand-in holds no personal contacts
                Company c = companies.get(a.companyId);
                JSONArray company = new JSONArray();
                company.add(obj("company_id", c.id, "company_name", c.name, "company_note", c.note));
                main.send(ch, frame(obj("cmd", "COT", "personal", new JSONArray(), "company", company)));
                break;
            }
            case "QCD": {
                JSONArray detail = new JSONArray();
                for (Agent x : agents.values()) if (x.companyId.equals(m.getString("companyid"))) detail.add(userJson(x));
                main.send(ch, frame(obj("cmd", "QCD", "companyid", m.getString("companyid"), "detail", detail)));
                break;
            }
            default: // AQST (answer to TOQST), CCOL (answer to ICOL) and the rest need no reply
                log(a.id6d + " sent " + cmd);
        }
    }

    private void tcpLogin(Channel ch, JSONObject m) {
        Agent a = agents.get(m.getString("id6d"));
        if (a == null || !a.companyId.equals(m.getString("dwid"))) {
            main.send(ch, frame(obj("cmd", "NCO")));
            return;
        }
        String device = str(m.getString("device_id"));
        if (a.connected() && a.channel != ch && !device.equals(a.deviceId)) {
            main.send(a.channel, frame(obj("cmd", "ICOL"))); // signed in on another device
        }
        a.channel = ch;
        a.deviceId = device;
        JSONObject item = userJson(a);
        item.put("cmd", "LGN");
        item.put("isLogin", String.valueOf(a.state));
        item.put("status", a.suspended ? "2" : "1");
        main.send(ch, frame(item));
        log("main channel: " + a.id6d + " logged in");
        if (!a.suspended && !a.pending.isEmpty()) flushPending(a);
    }

    private void flushPending(Agent a) {
        JSONObject[] items = a.pending.toArray(new JSONObject[0]);
        a.pending.clear();
        main.send(a.channel, frame(items));
    }

    synchronized void onMainClosed(Channel ch) {
        for (Agent a : agents.values()) {
            if (a.channel == ch) {
                a.channel = null;
                log("main channel: " + a.id6d + " disconnected");
            }
        }
    }

    private void agentSays(Agent a, JSONObject m) {
        Visitor v = visitors.get(m.getString("did"));
        Chat c = v == null ? null : v.chat;
        if (c == null || c.end != 0) { // no ack: the app marks the message failed
            log("TQST from " + a.id6d + " to " + m.getString("did") + " dropped: no open chat");
            return;
        }
        String type = m.getString("type") == null ? "1" : m.getString("type");
        c.msgs.add(chatMsg("p", a.id6d, str(m.getString("msg")), type));
        main.send(a.channel, obj("p_type", "2", "cmd", "TQST", "id", m.getString("id")));
        Agent owner = agents.get(c.agentId);
        if (owner != null && owner != a) { // a colleague joined the talk
            push(owner, obj("cmd", "TOQST", "sid", owner.id6d, "did", v.khid, "s_dwid", a.companyId,
                    "d_dwid", v.companyId, "type", type, "jid6d", a.id6d, "jname", a.nickname,
                    "msg", str(m.getString("msg")), "time", String.valueOf(System.currentTimeMillis())));
        }
    }

    private void replyLeaveMessage(Agent a, JSONObject m) {
        LeaveMessage hit = null;
        for (LeaveMessage l : leaveMessages) {
            if (l.khid.equals(m.getString("guest_id")) && l.companyId.equals(a.companyId)) hit = l;
        }
        if (hit == null) {
            log("RLM from " + a.id6d + " for " + m.getString("guest_id") + " dropped: no leave message");
            return;
        }
        long time = System.currentTimeMillis();
        hit.read = true;
        hit.replies.add(obj("id6d", a.id6d, "msg", str(m.getString("remark")), "msgtime", time));
        main.send(a.channel, frame(obj("cmd", "RLM", "status_code", "200", "markid", m.getString("markid"),
                "details", obj("markid", m.getString("markid"), "time", time))));
    }

    private void editUser(Agent a, JSONObject m) {
        String key = null;
        for (String k : new String[]{"headimg", "nickname", "sex", "mobile", "email", "area", "note"}) {
            if (m.containsKey(k)) {
                key = k;
                break;
            }
        }
        JSONObject changed = new JSONObject(true);
        String image = null;
        if (key != null) {
            String value = str(m.getString(key));
            switch (key) {
                case "headimg":
                    value = value.startsWith("http") || value.isEmpty() ? value : URL_IMAGES + "/" + value;
                    a.headimg = value;
                    image = value;
                    break;
                case "nickname":
                    a.nickname = value;
                    break;
                case "sex":
                    a.sex = value;
                    break;
                case "mobile":
                    a.phone = value;
                    break;
                case "email":
                    a.email = value;
                    break;
                case "area":
                    a.area = value;
                    break;
                default:
                    a.note = value;
            }
            changed.put(key, value);
        }
        main.send(a.channel, frame(obj("cmd", "EUSER", "status_code", key == null ? "400" : "200", "image", image,
                "detail", obj("changed", changed))));
    }

    private JSONObject transferList(Agent a) {
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (Agent x : agents.values()) {
            if (x != a && x.companyId.equals(a.companyId) && !x.suspended) {
                groups.computeIfAbsent(x.group, g -> new JSONArray())
                        .add(obj("bname", x.nickname, "worker_id", x.workerId, "id6d", x.id6d,
                                "online", x.connected() && x.state == 1 ? "1" : "0"));
            }
        }
        JSONArray groupdatas = new JSONArray();
        for (Map.Entry<String, JSONArray> g : groups.entrySet()) {
            groupdatas.add(obj("group_name", g.getKey(), "workerdatas", g.getValue()));
        }
        return obj("cmd", "ILST", "groupdatas", groupdatas, "robotdatas", companies.get(a.companyId).robots);
    }

    /** ISWH to an agent or ISRT to a robot: the talk changes hands and the asker hears ISWO. */
    private void transfer(Agent a, JSONObject m, boolean toRobot) {
        String guest = m.getString("guest_id");
        Visitor v = visitors.get(guest);
        Chat c = v == null ? null : v.chat;
        boolean ok = c != null && c.end == 0 && v.companyId.equals(a.companyId);
        Agent target = null;
        String robotName = null;
        if (ok && toRobot) {
            for (Object r : companies.get(a.companyId).robots) {
                if (((JSONObject) r).getString("robot_id").equals(m.getString("robot_id"))) {
                    robotName = ((JSONObject) r).getString("robot_name");
                }
            }
            ok = robotName != null;
        } else if (ok) {
            target = agents.get(m.getString("did6d"));
            ok = target != null && target != a && target.companyId.equals(a.companyId) && !target.suspended
                    && target.state == 1;
        }
        if (ok) {
            c.agentId = toRobot ? m.getString("robot_id") : target.id6d;
            c.msgs.add(chatMsg("s", a.id6d, "对话已转接给" + (toRobot ? robotName : target.nickname), "1"));
            if (target != null) {
                JSONArray talk = new JSONArray();
                for (JSONObject x : c.msgs) {
                    if (!"s".equals(x.getString("sender"))) {
                        talk.add(obj("msg", x.get("msg"), "msgtime", x.get("msgtime"), "sender", x.get("sender"), "type", x.get("type")));
                    }
                }
                push(target, obj("cmd", "ISWI", "guest_id", guest, "guest_name", c.guestName, "did6d", target.id6d,
                        "talk_msg", talk.toJSONString()));
            }
            log("talk with " + guest + " moved from " + a.id6d + " to " + c.agentId);
        }
        main.send(a.channel, frame(obj("cmd", "ISWO", "ecode", ok ? "0" : "1", "guest_id", guest)));
    }

    /** Logging out ends the agent's talks and takes it offline. */
    private void logout(Agent a) {
        for (Visitor v : new ArrayList<>(visitors.values())) {
            if (v.chat != null && v.chat.end == 0 && a.id6d.equals(v.chat.agentId)) endChat(v, "agent-logout");
        }
        a.state = 0;
        log(a.id6d + " logged out");
    }

    // ------------------------------------------------------------------ visitors and talks

    private Chat startChat(Visitor v, Agent a) {
        Chat c = new Chat();
        c.thid = nextId();
        c.companyId = v.companyId;
        c.khid = v.khid;
        c.guestName = v.name;
        c.agentId = a.id6d;
        c.from = v.from;
        c.keyword = v.keyword;
        c.page = v.page;
        c.ip = v.ip;
        c.start = System.currentTimeMillis();
        chats.add(c);
        v.chat = c;
        push(a, obj("cmd", "ILOK", "guest_id", v.khid, "guest_ip", v.ip, "search", v.from, "talk_page", v.page,
                "keyword", v.keyword));
        setStatus(v, 2);
        log("talk " + c.thid + ": " + v.khid + " with " + a.id6d);
        return c;
    }

    private void endChat(Visitor v, String by) {
        v.chat.end = System.currentTimeMillis();
        Agent owner = agents.get(v.chat.agentId);
        if (owner != null && !by.startsWith("agent")) push(owner, obj("cmd", "IULN", "id6d", owner.id6d, "guest_id", v.khid));
        setStatus(v, 4);
        log("talk " + v.chat.thid + " ended by " + by);
    }

    private void removeVisitor(Visitor v) {
        visitors.remove(v.khid);
        acc.broadcast(v.companyId, obj("cmd", "LEV", "khid", v.khid));
    }

    /** The agent that gets a new talk: online, connected, allowed to receive, with the fewest open talks. */
    private Agent pickAgent(String companyId) {
        Agent best = null;
        int bestLoad = Integer.MAX_VALUE;
        for (Agent a : agents.values()) {
            String jd = a.permissions.getString("jd_permission");
            if (!a.companyId.equals(companyId) || a.suspended || a.state != 1 || !a.connected()
                    || !("admin".equals(jd) || "2".equals(jd))) continue;
            int load = 0;
            for (Visitor v : visitors.values()) if (v.chat != null && v.chat.end == 0 && a.id6d.equals(v.chat.agentId)) load++;
            if (load < bestLoad) {
                best = a;
                bestLoad = load;
            }
        }
        return best;
    }

    synchronized void onAccMessage(IoSession session, JSONObject m) {
        String cmd = str(m.getString("cmd"));
        Agent a = agents.get(m.getString("sid"));
        switch (cmd) {
            case "LGI": {
                boolean ok = a != null && a.companyId.equals(m.getString("dwid"));
                if (ok) acc.register(session, a.companyId);
                acc.send(session, obj("cmd", "LGI", "sid", m.getString("sid"), "result", ok ? "ok" : "fail"));
                log("ACC channel: " + m.getString("sid") + (ok ? " logged in" : " refused"));
                break;
            }
            case "ACL": {
                JSONArray rows = new JSONArray();
                for (Visitor v : visitors.values()) if (v.companyId.equals(m.getString("dwid"))) rows.add(visitorJson(v));
                acc.send(session, obj("cmd", "ACL", "rowdatas", rows));
                break;
            }
            case "IVT": { // invitation or forced talk: the talk starts with the agent's words to the visitor
                Visitor v = visitors.get(m.getString("khid"));
                if (a == null || v == null || !v.companyId.equals(a.companyId) || v.chat != null && v.chat.end == 0) {
                    log("IVT from " + m.getString("sid") + " to " + m.getString("khid") + " ignored");
                    break;
                }
                Chat c = startChat(v, a);
                c.msgs.add(chatMsg("p", a.id6d, str(m.getString("msg")), "2".equals(m.getString("type")) ? "force" : "invite"));
                break;
            }
            default: // TGET heartbeats, LGS
                break;
        }
    }

    public synchronized JSONObject visitorArrive(Map<String, String> p, String remoteHost) {
        Company c = p.containsKey("company") ? companyOf(p.get("company")) : firstCompany();
        if (c == null) return obj("error", "unknown company");
        Visitor v = visitors.get(p.get("khid"));
        String ip = p.containsKey("ip") ? p.get("ip") : remoteHost;
        if (c.blacklist.contains(ip) || c.blacklist.contains(str(p.get("khid")))) return obj("error", "blacklisted");
        boolean fresh = v == null;
        if (fresh) {
            v = new Visitor();
            v.khid = String.valueOf(800000000L + Long.parseLong(nextId()));
            v.companyId = c.id;
            v.arrived = System.currentTimeMillis();
            v.ip = ip;
            v.from = str(p.get("referrer"));
            v.keyword = str(p.get("keyword"));
            v.name = str(p.get("name"));
            v.area = str(p.get("area"));
            visitors.put(v.khid, v);
        } else {
            v.traces++;
        }
        v.page = p.containsKey("page") ? p.get("page") : "http://www.portal.example/";
        acc.broadcast(c.id, visitorJson(v).fluentPut("cmd", "ACC"));
        log("visitor " + v.khid + (fresh ? " arrived on " : " moved to ") + v.page);
        return visitorJson(v);
    }

    public synchronized JSONObject visitorSay(Map<String, String> p) {
        Visitor v = visitors.get(p.get("khid"));
        if (v == null) return obj("error", "unknown visitor");
        String text = str(p.get("text")), type = p.containsKey("type") ? p.get("type") : "1";
        if (text.isEmpty()) return obj("error", "empty text");
        Chat c = v.chat;
        if (c == null || c.end != 0) {
            Agent a = pickAgent(v.companyId);
            if (a == null) return obj("error", "no agent online, leave a message");
            c = startChat(v, a);
        }
        c.msgs.add(chatMsg("g", "", text, type));
        Agent owner = agents.get(c.agentId);
        if (owner != null) {
            push(owner, obj("cmd", "TQST", "sid", v.khid, "did", owner.id6d, "type", type, "s_dwid", "0",
                    "d_dwid", v.companyId, "msg", text, "time", System.currentTimeMillis(), "isread", 0, "isLeave", 0,
                    "guest_ip", v.ip, "guest_name", v.name));
        }
        return obj("khid", v.khid, "thid", c.thid, "agent", c.agentId);
    }

    /** A leave message goes to every agent of the company; those away get it when they log in. */
    public synchronized JSONObject visitorLeaveMessage(Map<String, String> p) {
        Visitor v = visitors.get(p.get("khid"));
        Company c = v != null ? companies.get(v.companyId) : p.containsKey("company") ? companyOf(p.get("company")) : firstCompany();
        String text = str(p.get("text"));
        if (c == null || text.isEmpty()) return obj("error", c == null ? "unknown company" : "empty text");
        LeaveMessage l = new LeaveMessage();
        l.id = nextId();
        l.companyId = c.id;
        l.khid = v != null ? v.khid : String.valueOf(800000000L + Long.parseLong(nextId()));
        l.name = !empty(p.get("name")) ? p.get("name") : v != null && !v.name.isEmpty() ? v.name : "访客" + l.khid;
        l.phone = str(p.get("phone"));
        l.email = str(p.get("email"));
        l.content = text;
        l.time = System.currentTimeMillis();
        leaveMessages.add(l);
        // the app shows "detail/name"; a slash inside the text would split it
        String msg = text.replace("/", "／") + "/" + l.name;
        for (Agent a : agents.values()) {
            if (a.companyId.equals(c.id)) {
                push(a, obj("cmd", "TQST", "sid", l.khid, "did", a.id6d, "type", "4", "s_dwid", "0", "d_dwid", c.id,
                        "msg", msg, "time", l.time, "isread", 0, "isLeave", 0, "guest_ip", v != null ? v.ip : "",
                        "guest_name", l.name));
            }
        }
        log("leave message " + l.id + " from " + l.khid);
        return obj("id", l.id, "khid", l.khid);
    }

    /** end: the visitor closes the talk and stays on the site; leave: the visitor goes away. */
    public synchronized JSONObject visitorGo(Map<String, String> p, boolean leaveSite) {
        Visitor v = visitors.get(p.get("khid"));
        if (v == null) return obj("error", "unknown visitor");
        if (v.chat != null && v.chat.end == 0) endChat(v, "visitor");
        if (leaveSite) removeVisitor(v);
        log("visitor " + v.khid + (leaveSite ? " left" : " closed the talk"));
        return obj("khid", v.khid, "status", leaveSite ? "left" : String.valueOf(v.status));
    }

    public synchronized JSONObject visitorMessages(Map<String, String> p) {
        String khid = str(p.get("khid"));
        JSONArray all = new JSONArray();
        for (Chat c : chats) if (c.khid.equals(khid)) all.addAll(c.msgs);
        for (LeaveMessage l : leaveMessages) if (l.khid.equals(khid)) all.addAll(l.replies);
        int since = 0;
        try {
            since = Integer.parseInt(str(p.get("since")));
        } catch (NumberFormatException ignored) {
        }
        Visitor v = visitors.get(khid);
        return obj("khid", khid, "status", v == null ? "left" : String.valueOf(v.status), "count", all.size(),
                "messages", new JSONArray(all.subList(Math.min(since, all.size()), all.size())));
    }

    public synchronized JSONObject visitorList(Map<String, String> p) {
        Company c = p.containsKey("company") ? companyOf(p.get("company")) : firstCompany();
        JSONArray rows = new JSONArray();
        for (Visitor v : visitors.values()) if (c != null && v.companyId.equals(c.id)) rows.add(visitorJson(v));
        return obj("visitors", rows);
    }

    // ------------------------------------------------------------------ service-side control

    /** The SMS inbox of a phone (the code is also in the log). */
    public synchronized JSONObject controlSms(Map<String, String> p) {
        String key = p.containsKey("account") ? p.get("account") : str(p.get("phone"));
        Sms s = sms.get(key);
        return s == null ? obj("error", "no code sent to " + key) : obj("account", key, "code", s.code, "purpose", s.purpose);
    }

    /** Sends LOT, NCO, ICOL, CCOL or QUIT to a connected agent, as the service does to force it offline. */
    public synchronized JSONObject controlPush(Map<String, String> p) {
        Agent a = findAgent(p.get("account"));
        String cmd = str(p.get("cmd"));
        if (a == null || !cmd.matches("LOT|NCO|ICOL|CCOL|QUIT")) return obj("error", "unknown account or command");
        if (!a.connected()) return obj("error", a.account + " is not connected");
        if (!"CCOL".equals(cmd)) logout(a);
        main.send(a.channel, frame(obj("cmd", cmd)));
        return obj("account", a.account, "sent", cmd);
    }

    /** Suspends an account (its main-channel login then answers status 2) or lifts it. */
    public synchronized JSONObject controlSuspend(Map<String, String> p) {
        Agent a = findAgent(p.get("account"));
        if (a == null) return obj("error", "unknown account");
        a.suspended = !"0".equals(p.get("on"));
        if (a.suspended && a.connected()) {
            logout(a);
            main.send(a.channel, frame(obj("cmd", "LGN", "isLogin", "0", "status", "2")));
        }
        return obj("account", a.account, "suspended", a.suspended);
    }
}
