// Stands in for the LeanCloud REST server: a stand-in, not LeanCloud. An HTTP server on 127.0.0.1 (a free port)
// that keeps its data in memory and answers the REST calls the storage-core SDK makes for what the app calls.
// Tests seed and read data with put/all, register cloud functions with function and read issued SMS codes with smsCode
// and captcha codes with captchaCode. LeanCloudServer.json beside it holds the server's own data: the column defaults it
// gives a new object and the rows (app_config) it starts with.
package standin.leancloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LeanCloudServer {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>(), codes = new HashMap<>(), captchas = new HashMap<>();
    private String captchaCode;
    private final Map<String, Function<JSONObject, Object>> functions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final JSONObject defaults;

    static class Fail extends RuntimeException {
        final int status, code;
        Fail(int status, int code, String error) { super(error); this.status = status; this.code = code; }
    }

    private LeanCloudServer() throws IOException {
        JSONObject data;
        try (InputStream in = LeanCloudServer.class.getResourceAsStream("LeanCloudServer.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        defaults = data.getJSONObject("defaults");
        JSONObject rows = data.getJSONObject("classes");
        for (String cls : rows.keySet()) for (Object o : rows.getJSONArray(cls)) put(cls, (JSONObject) o);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static LeanCloudServer start() throws IOException { return new LeanCloudServer(); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** What cloud function (or RPC) {@code name} answers for the parameters it is called with. */
    public synchronized void function(String name, Function<JSONObject, Object> answer) { functions.put(name, answer); }

    /** The last SMS code issued to {@code phone}, or null. */
    public synchronized String smsCode(String phone) { return codes.get(phone); }

    /** The code shown in the last captcha image issued since the last call, or null. */
    public synchronized String captchaCode() {
        String c = captchaCode;
        captchaCode = null;
        return c;
    }

    /** Stores {@code o} in {@code className} ("_User" for users), giving it objectId/createdAt/updatedAt when missing. */
    public synchronized JSONObject put(String className, JSONObject o) {
        if (!o.containsKey("objectId")) o.put("objectId", hex(12));
        o.putIfAbsent("createdAt", now());
        o.putIfAbsent("updatedAt", o.get("createdAt"));
        table(className).put(o.getString("objectId"), o);
        return o;
    }

    /** The stored objects of {@code className} in the order they were created. */
    public synchronized List<JSONObject> all(String className) { return new ArrayList<>(table(className).values()); }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/captcha/")) {
            captcha(ex);
            return;
        }
        int status = 200;
        Object reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            synchronized (this) {
                // The app id and key headers are never checked here, while the server refuses a
                // request with a wrong id or key.
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, body.isEmpty() ? new JSONObject() : JSON.parse(body, Feature.DisableSpecialKeyDetect),
                        ex.getRequestHeaders().getFirst("X-LC-Session"), ex.getRequestHeaders().getFirst("X-LC-Id"));
            }
        } catch (Fail f) {
            status = f.status;
            reply = error(f);
        } catch (RuntimeException e) {
            status = 500;
            reply = error(new Fail(500, 1, e.toString()));
        }
        byte[] b = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    // The captcha's digits drawn on a small PNG.
    private void captcha(HttpExchange ex) throws IOException {
        String code;
        synchronized (this) {
            code = captchas.get(ex.getRequestURI().getPath().substring("/captcha/".length()));
        }
        if (code == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(code, 15, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        ex.getResponseBody().write(png.toByteArray());
        ex.close();
    }

    private Object route(String method, String path, Map<String, String> q, Object b, String session, String appId) {
        String[] p = path.replaceFirst("^/1\\.1/", "").split("/");
        JSONObject body = b instanceof JSONObject ? (JSONObject) b : new JSONObject();
        switch (p[0]) {
            case "date":
                return date(now());
            case "requestSmsCode":
                // Codes here are never rate-limited and never expire, while the server refuses
                // requests sent too often and rejects old codes.
                codes.put(body.getString("mobilePhoneNumber"), String.format("%06d", random.nextInt(1000000)));
                return new JSONObject();
            case "requestCaptcha": {
                String token = hex(8);
                captchas.put(token, captchaCode = String.format("%04d", random.nextInt(10000)));
                return obj("captcha_token", token, "captcha_url", url() + "/captcha/" + token);
            }
            case "verifyCaptcha":
                if (!Objects.equals(captchas.remove(body.getString("captcha_token")), body.getString("captcha_code"))) throw new Fail(400, 1, "Invalid captcha code.");
                return obj("validate_token", hex(8));
            case "requestPasswordResetBySmsCode":
                if (find("mobilePhoneNumber", body.getString("mobilePhoneNumber")) == null) throw new Fail(400, 213, "Could not find user with the mobile phone number.");
                codes.put(body.getString("mobilePhoneNumber"), String.format("%06d", random.nextInt(1000000)));
                return new JSONObject();
            case "resetPasswordBySmsCode": {
                String phone = codes.entrySet().stream().filter(c -> c.getValue().equals(p[1])).map(Map.Entry::getKey).findFirst().orElse(null);
                checkCode(phone, p[1]);
                find("mobilePhoneNumber", phone).put("password", body.get("password"));
                return new JSONObject();
            }
            case "verifySmsCode":
                checkCode(body.getString("mobilePhoneNumber"), p[1]);
                return new JSONObject();
            case "usersByMobilePhone": {
                String phone = body.getString("mobilePhoneNumber");
                checkCode(phone, body.getString("smsCode"));
                JSONObject u = find("mobilePhoneNumber", phone);
                return login(u != null ? u : create("_User", obj("username", phone, "mobilePhoneNumber", phone, "mobilePhoneVerified", true)));
            }
            case "login": {
                JSONObject u = find("username", body.getString("username"));
                if (u == null) u = find("mobilePhoneNumber", body.getString("mobilePhoneNumber"));
                if (u == null) u = find("email", body.getString("email"));
                if (u == null) throw new Fail(400, 211, "Could not find user.");
                if (body.containsKey("smsCode")) checkCode(u.getString("mobilePhoneNumber"), body.getString("smsCode"));
                else if (!Objects.equals(u.get("password"), body.get("password"))) throw new Fail(400, 210, "The username and password mismatch.");
                return login(u);
            }
            case "functions":
            case "call": {
                Function<JSONObject, Object> f = functions.get(p[1]);
                if (f == null) throw new Fail(404, 1, "LeanEngine not found function named '" + p[1] + "' for app '" + appId + "' on development.");
                return obj("result", f.apply(body));
            }
            case "batch":
                return batch(p.length > 1, body, session, appId);
            case "users":
                if (p.length > 1 && p[1].equals("me")) {
                    if (!sessions.containsKey(session)) throw new Fail(400, 211, "Could not find user.");
                    JSONObject r = out(get("_User", sessions.get(session)));
                    r.put("sessionToken", session);
                    return r;
                }
                if (p.length == 1 && method.equals("POST")) return signUp(body, "true".equals(q.get("failOnNotExist")));
                return objects(method, "_User", p.length > 1 ? p[1] : null, q, body, session);
            case "classes":
                return objects(method, p[1], p.length > 2 ? p[2] : null, q, body, session);
            default:
                throw new Fail(404, 1, "The stand-in does not serve " + method + " " + path);
        }
    }

    /**
     * Object ACLs are kept here as plain fields and never checked, while the server enforces them
     * on every read and write.
     */
    private Object objects(String method, String cls, String id, Map<String, String> q, JSONObject body, String session) {
        if (id == null && method.equals("GET")) return query(cls, q);
        if (id == null) {
            JSONObject o = create(cls, apply(new JSONObject(), body));
            return "true".equals(q.get("fetchWhenSave")) ? out(o) : obj("objectId", o.get("objectId"), "createdAt", o.get("createdAt"));
        }
        // Deletes here skip both the session check that user updates get and any where condition,
        // while the server applies both to a delete.
        if (method.equals("DELETE")) {
            table(cls).remove(id);
            return new JSONObject();
        }
        JSONObject o = get(cls, id);
        if (method.equals("GET")) return include(out(o), q.get("include"));
        if (cls.equals("_User") && !id.equals(sessions.get(session))) throw new Fail(400, 206, "The user cannot be altered by a client without the session.");
        if (q.containsKey("where") && !match(o, JSON.parseObject(q.get("where")))) throw new Fail(400, 305, "No effect on updating/deleting a document.");
        apply(o, body).put("updatedAt", now());
        return "true".equals(q.get("fetchWhenSave")) ? out(o) : obj("objectId", id, "updatedAt", o.get("updatedAt"));
    }

    private JSONObject query(String cls, Map<String, String> q) {
        JSONObject where = q.containsKey("where") ? JSON.parseObject(q.get("where")) : new JSONObject();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : table(cls).values()) if (match(o, where)) found.add(o);
        if (q.containsKey("order")) {
            Comparator<JSONObject> c = (x, y) -> 0;
            for (String k : q.get("order").split(",")) {
                String f = k.replaceFirst("^-", "");
                Comparator<JSONObject> one = (x, y) -> {
                    Integer r = compare(x.get(f), y.get(f));
                    return r != null ? r : Boolean.compare(x.get(f) != null, y.get(f) != null);
                };
                c = c.thenComparing(k.startsWith("-") ? one.reversed() : one);
            }
            found.sort(c);
        }
        JSONObject r = new JSONObject();
        if ("1".equals(q.get("count"))) r.put("count", found.size());
        // No upper bound on limit here, and a negative limit returns every match, while the server
        // caps a page at 1000 results.
        int skip = Math.min(found.size(), Integer.parseInt(q.getOrDefault("skip", "0"))), limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        JSONArray results = new JSONArray();
        for (JSONObject o : found.subList(skip, limit < 0 ? found.size() : Math.min(found.size(), skip + limit))) {
            JSONObject x = include(out(o), q.get("include"));
            if (q.containsKey("keys")) x.keySet().removeIf(k -> !k.matches("objectId|createdAt|updatedAt") && !Arrays.asList(q.get("keys").replaceAll("\\.[^,]*", "").split(",")).contains(k));
            results.add(x);
        }
        r.put("results", results);
        return r;
    }

    private Object batch(boolean save, JSONObject body, String session, String appId) {
        JSONArray list = new JSONArray();
        JSONObject saved = new JSONObject();
        for (Object x : body.getJSONArray("requests")) {
            JSONObject r = (JSONObject) x;
            try {
                JSONObject o = (JSONObject) route(r.getString("method"), r.getString("path").split("\\?")[0], new HashMap<>(), r.getJSONObject("body"), session, appId);
                list.add(obj("success", o));
                if (o.containsKey("objectId")) saved.put(o.getString("objectId"), o);
            } catch (Fail f) {
                if (save) throw f;
                list.add(obj("error", error(f)));
            }
        }
        return save ? saved : list;
    }

    private JSONObject signUp(JSONObject body, boolean failOnNotExist) {
        JSONObject authData = body.getJSONObject("authData");
        // A sign-up without a username or password is not refused here, while the server rejects
        // either one being missing.
        if (authData == null) {
            if (find("username", body.getString("username")) != null) throw new Fail(400, 202, "Username has already been taken.");
            if (find("mobilePhoneNumber", body.getString("mobilePhoneNumber")) != null) throw new Fail(400, 214, "Mobile phone number has already been taken.");
            return login(create("_User", apply(new JSONObject(), body)));
        }
        for (JSONObject u : table("_User").values()) {
            JSONObject has = u.getJSONObject("authData");
            for (String platform : authData.keySet()) {
                JSONObject a = authData.getJSONObject(platform);
                boolean same = has != null && id(a) != null && has.get(platform) != null && id(a).equals(id(has.getJSONObject(platform)));
                for (Object o : has == null ? Collections.emptyList() : has.values())
                    same |= a.get("unionid") != null && a.get("unionid").equals(((JSONObject) o).get("unionid"));
                if (same) {
                    has.putAll(authData);
                    return login(u);
                }
            }
        }
        if (failOnNotExist) throw new Fail(400, 211, "Could not find user.");
        body.putIfAbsent("username", hex(12));
        return login(create("_User", apply(new JSONObject(), body)));
    }

    // Stores a new object as the server makes it: the data file's defaults for the columns it lacks, a new user's invite_id.
    private JSONObject create(String cls, JSONObject o) {
        JSONObject d = defaults.getJSONObject(cls);
        for (String k : d == null ? Collections.<String>emptySet() : d.keySet()) o.putIfAbsent(k, d.get(k));
        if (cls.equals("_User")) o.putIfAbsent("invite_id", table("_User").values().stream().mapToLong(u -> u.getLongValue("invite_id")).max().orElse(0) + 1);
        return put(cls, o);
    }

    private static String id(JSONObject authData) { return authData.getString(authData.containsKey("uid") ? "uid" : "openid"); }

    private JSONObject login(JSONObject user) {
        String token = hex(13).substring(0, 25);
        sessions.put(token, user.getString("objectId"));
        JSONObject r = out(user);
        r.put("sessionToken", token);
        return r;
    }

    private void checkCode(String phone, String code) {
        if (phone == null || !Objects.equals(codes.get(phone), code)) throw new Fail(400, 603, "Invalid SMS code.");
    }

    private JSONObject find(String key, String value) {
        for (JSONObject u : table("_User").values()) if (value != null && value.equals(u.getString(key))) return u;
        return null;
    }

    private Map<String, JSONObject> table(String cls) { return classes.computeIfAbsent(cls, k -> new LinkedHashMap<>()); }

    private JSONObject get(String cls, String id) {
        JSONObject o = table(cls).get(id);
        if (o == null) throw new Fail(404, 101, "Object not found.");
        return o;
    }

    // Copies an object for a reply: the password stays on the server.
    private static JSONObject out(JSONObject o) {
        JSONObject c = new JSONObject(new LinkedHashMap<>(o));
        c.remove("password");
        return c;
    }

    // Replaces the pointers named by include (e.g. "user,order.item") with the objects they point to.
    private JSONObject include(JSONObject o, String include) {
        for (String path : include == null ? new String[0] : include.split(",")) {
            JSONObject at = o;
            for (String k : path.split("\\.")) {
                if (at == null || !(at.get(k) instanceof JSONObject) || !at.getJSONObject(k).containsKey("className")) break;
                JSONObject ptr = at.getJSONObject(k), target = table(ptr.getString("className")).get(ptr.getString("objectId"));
                if (target == null) break;
                JSONObject full = out(target);
                full.put("__type", "Pointer");
                full.put("className", ptr.getString("className"));
                at.put(k, full);
                at = full;
            }
        }
        return o;
    }

    // Applies a create/update body: plain values are set, {"__op":...} values are operations on the stored value.
    private static JSONObject apply(JSONObject o, JSONObject body) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("__") || k.matches("objectId|createdAt|updatedAt")) continue;
            JSONObject at = o;
            if (k.contains(".")) {
                at = o.getJSONObject(k.substring(0, k.indexOf('.')));
                if (at == null) o.put(k.substring(0, k.indexOf('.')), at = new JSONObject());
                k = k.substring(k.indexOf('.') + 1);
            }
            Object v = e.getValue(), old = at.get(k);
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("__op")) {
                JSONObject op = (JSONObject) v;
                List<Object> list = old instanceof List ? new JSONArray(new ArrayList<>((List<Object>) old)) : new JSONArray();
                switch (op.getString("__op")) {
                    case "Delete":
                        at.remove(k);
                        continue;
                    case "Increment":
                    case "Decrement":
                        BigDecimal n = number(old == null ? 0 : old).add(number(op.getOrDefault("amount", 1)).multiply(BigDecimal.valueOf(op.getString("__op").equals("Increment") ? 1 : -1)));
                        v = n.scale() <= 0 ? (Object) n.longValue() : n;
                        break;
                    case "Add":
                        list.addAll(op.getJSONArray("objects"));
                        v = list;
                        break;
                    case "AddUnique":
                        for (Object x : op.getJSONArray("objects")) if (list.stream().noneMatch(y -> equal(y, x))) list.add(x);
                        v = list;
                        break;
                    case "Remove":
                        list.removeIf(y -> op.getJSONArray("objects").stream().anyMatch(x -> equal(y, x)));
                        v = list;
                        break;
                    default:
                        throw new Fail(400, 1, "The stand-in does not serve the operation " + op.getString("__op"));
                }
            }
            at.put(k, v);
        }
        return o;
    }

    private static boolean match(JSONObject o, JSONObject where) {
        for (Map.Entry<String, Object> e : where.entrySet()) {
            String k = e.getKey();
            Object c = e.getValue(), v = o;
            if (k.equals("$or") || k.equals("$and")) {
                boolean any = false, all = true;
                for (Object sub : (JSONArray) c) {
                    boolean m = match(o, (JSONObject) sub);
                    any |= m;
                    all &= m;
                }
                if (k.equals("$or") ? !any : !all) return false;
                continue;
            }
            for (String part : k.split("\\.")) v = v instanceof JSONObject ? ((JSONObject) v).get(part) : null;
            if (c instanceof JSONObject && ((JSONObject) c).keySet().stream().anyMatch(x -> x.startsWith("$"))) {
                for (Map.Entry<String, Object> t : ((JSONObject) c).entrySet()) if (!test(v, t.getKey(), t.getValue(), (JSONObject) c)) return false;
            } else if (!equal(v, c)) return false;
        }
        return true;
    }

    private static boolean test(Object v, String op, Object a, JSONObject cond) {
        Integer r = compare(v, a);
        switch (op) {
            case "$ne": return !equal(v, a);
            case "$lt": return r != null && r < 0;
            case "$lte": return r != null && r <= 0;
            case "$gt": return r != null && r > 0;
            case "$gte": return r != null && r >= 0;
            case "$in": return ((JSONArray) a).stream().anyMatch(x -> equal(v, x));
            case "$nin": return ((JSONArray) a).stream().noneMatch(x -> equal(v, x));
            case "$exists": return (v != null) == Boolean.TRUE.equals(a);
            case "$options": return true;
            case "$regex":
                String options = cond.getString("$options");
                int flags = options == null ? 0 : (options.contains("i") ? Pattern.CASE_INSENSITIVE : 0) | (options.contains("m") ? Pattern.MULTILINE : 0);
                return v instanceof String && Pattern.compile((String) a, flags).matcher((String) v).find();
            // Operators the server accepts, such as $all or $inQuery, end here with a 400.
            default: throw new Fail(400, 102, "The stand-in does not serve the query operator " + op);
        }
    }

    // Dates compare by their iso text, pointers by objectId, numbers by value; a list equals a value it holds.
    private static boolean equal(Object v, Object c) {
        if (v instanceof List && !(c instanceof List)) return ((List<?>) v).stream().anyMatch(x -> equal(x, c));
        Integer r = compare(v, c);
        return r != null ? r == 0 : Objects.equals(plain(v), plain(c));
    }

    private static Integer compare(Object v, Object c) {
        Object a = plain(v), b = plain(c);
        if (a instanceof Number && b instanceof Number) return number(a).compareTo(number(b));
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return null;
    }

    private static Object plain(Object x) {
        if (x instanceof JSONObject && ((JSONObject) x).containsKey("iso")) return ((JSONObject) x).getString("iso");
        if (x instanceof JSONObject && ((JSONObject) x).containsKey("objectId")) return ((JSONObject) x).getString("objectId");
        return x;
    }

    private static BigDecimal number(Object x) { return new BigDecimal(x.toString()); }

    private static JSONObject error(Fail f) { return obj("code", f.code, "error", f.getMessage()); }

    private static JSONObject date(String iso) { return obj("__type", "Date", "iso", iso); }

    private static String now() { return ISO.format(Instant.now()); }

    private String hex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(String.format("%02x", random.nextInt(256)));
        return s.toString();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
