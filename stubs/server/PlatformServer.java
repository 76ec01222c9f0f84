// Stand-in for the game's platform server, the install-report host and the tracking collector.

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * Generates a self-signed key store and trust store with the JDK's keytool when they are missing,
 * then serves one handler on ports 18080 and 80 over HTTP and on 443 over HTTPS, unless the
 * stub.tlsOnly system property makes main stop once the stores exist. Each request merges its
 * query string and any form-encoded body into one parameter map and routes on the "act" parameter.
 * File uploads and APK downloads run outside the lock. Every other act runs inside
 * synchronized(this), because it reads or changes the shared in-memory maps of users, SMS codes,
 * orders, published apps and recorded reports, and the uid and order counters. Nothing is kept on
 * disk except the TLS stores and uploaded files. Most replies are JSON objects with retcode,
 * retmsg and an optional data member. Any exception becomes HTTP 500 carrying its message, and the
 * APK body is 64 KiB of random bytes seeded from the appid and version, so a repeated request
 * returns the same bytes.
 */
public class PlatformServer implements HttpHandler {
    static final String PASS = "changeit";
    static final String BASE = "http://localhost:18080/";
    static final int APK_SIZE = 64 * 1024;
    static final long ALLOWANCE = 3 * 3600;

    static class User { String id, uname, token, phone; long firstLogin; }
    static class Order { String id, type, uid, pid; Map<String, String> ext; boolean paid; }
    static class App { String version, notice; boolean force; int updateType; }
    static class Answer {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();
    }

    final File tlsDir;
    final String secret = "stub-server-secret";
    final SecureRandom random = new SecureRandom();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, User> usersByThird = new HashMap<>();
    final Map<String, User> usersById = new HashMap<>();
    final Map<String, Order> orders = new HashMap<>();
    final Map<String, App> apps = new HashMap<>();
    final Map<String, List<Map<String, String>>> records = new HashMap<>();
    int nextUid = 100001;
    int nextOrder = 1000;

    PlatformServer(File tlsDir) { this.tlsDir = tlsDir; }

    public static void main(String[] args) throws Exception {
        File dir = new File("target/stub-tls");
        ensureTls(dir);
        if (Boolean.getBoolean("stub.tlsOnly")) return;
        PlatformServer handler = new PlatformServer(dir);
        HttpServer s1 = HttpServer.create(new InetSocketAddress(18080), 0);
        HttpServer s2 = HttpServer.create(new InetSocketAddress(80), 0);
        HttpsServer s3 = HttpsServer.create(new InetSocketAddress(443), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s3.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {s1, s2, s3}) {
            s.createContext("/", handler);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        log("ready");
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // Makes keystore.p12 (key + self-signed cert) and trust.p12 (the cert, trusted) with keytool when missing.
    static void ensureTls(File dir) throws Exception {
        File ks = new File(dir, "keystore.p12"), trust = new File(dir, "trust.p12"), cer = new File(dir, "collector.cer");
        if (ks.isFile() && trust.isFile()) return;
        dir.mkdirs();
        for (File f : new File[] {ks, trust, cer}) f.delete();
        keytool("-genkeypair", "-alias", "collector", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=collector.example", "-ext", "SAN=dns:collector.example,dns:localhost",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", "collector", "-keystore", ks.getPath(), "-storepass", PASS,
                "-rfc", "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "collector", "-file", cer.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASS);
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        cmd.add(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String act = str(p.get("act"));
            log(act + " " + p);
            if (act.equals("file.upload")) {
                a = upload(ct, body, p);
            } else if (act.equals("app.apk")) {
                a = apk(p, ex.getRequestHeaders().getFirst("Range"));
            } else {
                synchronized (this) {
                    a = dispatch(act, p, ex.getRemoteAddress().getAddress());
                }
            }
        } catch (Throwable t) {
            a = json(500, t.getMessage() != null ? t.getMessage() : t.toString(), null);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", a.type);
            for (Map.Entry<String, String> h : a.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            if (a.body == null) {
                ex.sendResponseHeaders(a.status, -1);
            } else {
                ex.sendResponseHeaders(a.status, a.body.length);
                ex.getResponseBody().write(a.body);
            }
        } catch (IOException e) {
            log("send failed: " + e);
        } finally {
            ex.close();
        }
    }

    Answer dispatch(String act, Map<String, String> p, InetAddress remote) throws Exception {
        switch (act) {
            case "user.mobileCode": {
                String phone = p.get("phone");
                if (empty(phone)) return json(1, "phone number is empty", null);
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                log("SMS to " + phone + ": " + code);
                return json(0, "code sent", null);
            }
            case "user.thirdLogin": {
                String type = p.get("type");
                if (!str(type).matches("facebook|google|sinaweibo")) return json(1, "unknown login type", null);
                Map<String, String> auth = parseObject(p.get("auth"));
                String third = auth.get("uid");
                if (empty(third)) return json(2, "auth has no uid", null);
                User u = usersByThird.get(type + ":" + third);
                if (u == null) {
                    u = new User();
                    u.id = String.valueOf(nextUid++);
                    u.firstLogin = System.currentTimeMillis();
                    usersByThird.put(type + ":" + third, u);
                    usersById.put(u.id, u);
                }
                u.uname = (empty(p.get("name")) ? third : p.get("name")) + "@" + type;
                byte[] tok = new byte[16];
                random.nextBytes(tok);
                u.token = toHex(tok);
                long left = Math.max(0, ALLOWANCE - (System.currentTimeMillis() - u.firstLogin) / 1000);
                return json(0, "ok", map("uid", u.id, "uname", u.uname, "token", u.token,
                        "indulge_time", (int) left, "need_bind_phone", u.phone == null));
            }
            case "user.bindPhone": {
                User u = loggedIn(p);
                if (u == null) return json(3, "not logged in", null);
                String phone = p.get("phone");
                if (empty(phone)) return json(1, "phone number is empty", null);
                String code = codes.get(phone);
                if (code == null || !code.equals(p.get("code"))) return json(2, "wrong verification code", null);
                u.phone = phone;
                codes.remove(phone);
                return json(0, "phone bound", null);
            }
            case "pay.order":
                return order(p);
            case "pay.page": {
                Order o = orders.get(p.get("order_id"));
                if (o == null) return json404(4, "order not found");
                return html("<html><body><h1>Pay order " + esc(o.id) + "</h1><p>Amount: " + esc(str(o.ext.get("amount")))
                        + "</p><p>Product: " + esc(str(o.pid)) + "</p><p>Paid: " + o.paid + "</p></body></html>");
            }
            case "pay.purchase": {
                String id = str(p.get("order_id"));
                int cut = id.indexOf("___");
                if (cut >= 0) id = id.substring(0, cut);
                Order o = orders.get(id);
                if (o == null || !o.type.equals(p.get("channel"))) return json(4, "order not found", null);
                o.paid = true;
                record("purchase", p);
                return json(0, "ok", null);
            }
            case "push.report":
            case "Convert.install":
            case "info.action":
            case "info.report":
                record(act.equals("push.report") ? "push" : act.equals("Convert.install") ? "install" : act.substring(5), p);
                return json(0, "ok", null);
            case "app.publish": {
                if (empty(p.get("appid")) || empty(p.get("version"))) return json(1, "appid and version are required", null);
                App app = new App();
                app.version = p.get("version");
                app.force = "true".equals(p.get("force_update"));
                app.updateType = empty(p.get("update_type")) ? 1 : Integer.parseInt(p.get("update_type"));
                app.notice = str(p.get("update_notice"));
                apps.put(p.get("appid"), app);
                return json(0, "ok", null);
            }
            case "app.update": {
                String appid = p.get("appid");
                App app = appid == null ? null : apps.get(appid);
                if (app == null) return json(1, "unknown app", null);
                String url = app.updateType == 1 ? BASE + "?act=app.apk&appid=" + enc(appid) + "&version=" + enc(app.version)
                        : BASE + "?act=app.page&appid=" + enc(appid);
                return json(0, "ok", map("last_version", app.version, "force_update", app.force,
                        "update_type", app.updateType, "update_url", url, "update_notice", app.notice));
            }
            case "app.page": {
                App app = apps.get(str(p.get("appid")));
                if (app == null) return json404(1, "unknown app");
                return html("<html><body><h1>" + esc(p.get("appid")) + " " + esc(app.version) + "</h1><p>"
                        + esc(app.notice) + "</p></body></html>");
            }
            case "info.ipsearch": {
                boolean local = remote.isLoopbackAddress();
                return json(0, "ok", map("ip", remote.getHostAddress(), "country", local ? "Localhost" : "Unknown",
                        "province", local ? "" : "Unknown", "city", local ? "" : "Unknown"));
            }
            case "stub.records": {
                List<Map<String, String>> r = records.get(str(p.get("kind")));
                return json(0, "ok", map("records", r == null ? new ArrayList<Object>() : new ArrayList<Object>(r)));
            }
            default:
                return json(404, "unknown act", null);
        }
    }

    Answer order(Map<String, String> p) throws Exception {
        String type = p.get("type");
        if (!str(type).matches("hwpay|onestore|umf")) return json(1, "unknown pay type", null);
        User u = loggedIn(p);
        if (u == null) return json(3, "not logged in", null);
        Map<String, String> ext = parseObject(p.get("ext"));
        String amount = str(ext.get("amount"));
        if (type.equals("hwpay") && !amount.matches("\\d+\\.\\d\\d")) return json(1, "bad amount", null);
        if (type.equals("onestore") && empty(ext.get("goodsId"))) return json(1, "goodsId is required", null);
        Order o = new Order();
        int n = nextOrder++;
        o.id = "O" + n;
        o.type = type;
        o.uid = u.id;
        o.pid = p.get("pid");
        o.ext = ext;
        orders.put(o.id, o);
        if (type.equals("hwpay")) return json(0, "ok", map("order_id", o.id, "sign", md5(o.id + amount + secret)));
        if (type.equals("onestore")) return json(0, "ok", map("order_id", o.id));
        if (str(ext.get("paytype")).matches("wx|alipay|upay")) {
            return json(0, "ok", map("order_id", o.id, "trade_no", "T" + n, "sign", md5(o.id + "T" + n + amount + secret)));
        }
        return json(0, "ok", map("url", BASE + "?act=pay.page&order_id=" + o.id));
    }

    Answer apk(Map<String, String> p, String range) {
        String appid = p.get("appid"), version = p.get("version");
        App app;
        synchronized (this) {
            app = appid == null ? null : apps.get(appid);
        }
        if (app == null || !app.version.equals(version)) return json404(404, "no such apk");
        byte[] all = new byte[APK_SIZE];
        new Random((appid + "/" + version).hashCode()).nextBytes(all);
        Answer a = new Answer();
        a.type = "application/vnd.android.package-archive";
        a.headers.put("Accept-Ranges", "bytes");
        long from = 0;
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
            if (from >= APK_SIZE) {
                a.status = 416;
                a.headers.put("Content-Range", "bytes */" + APK_SIZE);
                return a;
            }
            a.status = 206;
            a.headers.put("Content-Range", "bytes " + from + "-" + (APK_SIZE - 1) + "/" + APK_SIZE);
        }
        a.body = Arrays.copyOfRange(all, (int) from, APK_SIZE);
        return a;
    }

    Answer upload(String ct, byte[] body, Map<String, String> p) throws Exception {
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) return json(1, "no file part", null);
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if ("file".equals(name) && !empty(filename)) {
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
                filename = new File(filename).getName();
                File dir = new File(tlsDir.getAbsoluteFile().getParentFile(), "stub-uploads");
                dir.mkdirs();
                Files.write(new File(dir, filename).toPath(), data);
                return json(0, "ok", map("name", filename, "size", data.length));
            }
            pos = next + 2;
        }
        return json(1, "no file part", null);
    }

    // ---- helpers ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    User loggedIn(Map<String, String> p) {
        User u = usersById.get(str(p.get("uid")));
        return u != null && u.token != null && u.token.equals(p.get("token")) ? u : null;
    }

    void record(String kind, Map<String, String> p) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(new LinkedHashMap<>(p));
    }

    static String md5(String s) throws Exception {
        return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static boolean empty(String s) { return s == null || s.isEmpty(); }
    static String str(String s) { return s == null ? "" : s; }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    static String esc(String s) { return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static void parseForm(String s, Map<String, String> into) {
        if (empty(s)) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String headerParam(String head, String key) {
        for (String part : head.split(";|\r\n")) {
            part = part.trim();
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    // Flat JSON object -> map of strings (non-string values kept as their literal text).
    static Map<String, String> parseObject(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (empty(s)) return m;
        if (!s.trim().startsWith("{") || !s.trim().endsWith("}")) throw new IllegalArgumentException("bad JSON object: " + s);
        Matcher mt = PAIR.matcher(s);
        while (mt.find()) m.put(unescape(mt.group(1)), mt.group(2) != null ? unescape(mt.group(2)) : mt.group(3));
        return m;
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
            } else if ((c = s.charAt(++i)) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
        }
        return sb.toString();
    }

    static void writeJson(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                writeJson(String.valueOf(e.getKey()), sb.append(sep));
                writeJson(e.getValue(), sb.append(':'));
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object e : (List<?>) o) {
                writeJson(e, sb.append(sep));
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    static Answer json(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("retcode", code);
        m.put("retmsg", msg);
        if (data != null) m.put("data", data);
        StringBuilder sb = new StringBuilder();
        writeJson(m, sb);
        Answer a = new Answer();
        a.body = sb.toString().getBytes(StandardCharsets.UTF_8);
        return a;
    }

    static Answer json404(int code, String msg) {
        Answer a = json(code, msg, null);
        a.status = 404;
        return a;
    }

    static Answer html(String page) {
        Answer a = new Answer();
        a.type = "text/html; charset=utf-8";
        a.body = page.getBytes(StandardCharsets.UTF_8);
        return a;
    }
}
