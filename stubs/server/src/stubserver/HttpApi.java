package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server's HTTP side (part of {@link StandInServer}): one listener for every *.example host
 * the app calls, dispatched by path; company pages (/impl/...) pick the company by the Host alias.
 */
class HttpApi {

    static class Part {
        String filename;
        byte[] data;
    }

    private final StandInServer s;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    HttpApi(StandInServer s, int port) throws IOException {
        this.s = s;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String remote = ex.getRemoteAddress().getAddress().getHostAddress();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, Part> parts = new HashMap<>();
            if (type.startsWith("multipart/form-data")) {
                parts = multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (type.contains("json") && body.length > 0) {
                for (Map.Entry<String, Object> e : JSON.parseObject(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                    p.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            StandInServer.log("HTTP " + ex.getRequestMethod() + " " + host + path + " " + p.keySet());
            Object r = route(path, host, remote, p, parts);
            if (r instanceof StandInServer.StoredFile) {
                StandInServer.StoredFile f = (StandInServer.StoredFile) r;
                send(ex, 200, f.type, f.data);
            } else if (r == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String text = r instanceof JSONObject ? ((JSONObject) r).toJSONString() : r.toString();
                String ct = text.startsWith("<") ? "text/html" : text.startsWith("{") ? "application/json" : "text/plain";
                send(ex, 200, ct + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, String host, String remote, Map<String, String> p, Map<String, Part> parts) {
        switch (path) {
            case "/mobile/login.php":
                return s.loginModule(p, remote);
            case "/":
                return p.containsKey("cmd") ? s.status(p) : null;
            case "/token":
                return s.uploadToken();
            case "/upload/image":
                return s.upload("image", parts);
            case "/upload/file":
                return s.upload("file", parts);
            case "/getIpInfo":
                return s.ipInfo(p.get("ip"));
            case "/impl/mobile_chat_msg.php":
                return s.history(host, p);
            case "/impl/rpc_cyy.php":
                return s.phrases(host, p);
            case "/saas/api.php":
            case "/saas/bind_phone.php":
                return s.saas(p);
            case "/crm/api.php":
                return s.crm(p);
            case "/crm/open.php": {
                String company = s.crmOpen(p.get("temp_token"));
                return company == null ? "<html><body><p>链接无效或已使用</p></body></html>"
                        : "<html><body><p>" + company + " 的CRM已开通，重新登录后生效。</p></body></html>";
            }
            case "/crm/intro.html":
                return "<html><body><h3>CRM</h3><p>在对话中记录访客的姓名、电话、邮箱、地区和备注。</p></body></html>";
            case "/visitor/arrive":
                return s.visitorArrive(p, remote);
            case "/visitor/say":
                return s.visitorSay(p);
            case "/visitor/leave-message":
                return s.visitorLeaveMessage(p);
            case "/visitor/end":
                return s.visitorGo(p, false);
            case "/visitor/leave":
                return s.visitorGo(p, true);
            case "/visitor/messages":
                return s.visitorMessages(p);
            case "/visitor/list":
                return s.visitorList(p);
            case "/control/sms":
                return s.controlSms(p);
            case "/control/push":
                return s.controlPush(p);
            case "/control/suspend":
                return s.controlSuspend(p);
            default:
                return s.file(path);
        }
    }

    static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".amr")) return "audio/amr";
        return "application/octet-stream";
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its named parts. */
    static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int headStart = start + delim.length + 2; // CRLF after the boundary, or "--" at the end
            if (headStart > body.length || body[start + delim.length] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) part.filename = head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
            int dataStart = headEnd + 4, dataEnd = next - 2; // CRLF before the next boundary
            part.data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, part.data, 0, part.data.length);
            parts.put(name, part);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
