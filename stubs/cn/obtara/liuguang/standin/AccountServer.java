/*
 * Serves every /api/ request through one handler. It parses the JSON body (an empty body reads as
 * an empty object) and answers under a lock on the whole server. A Refusal becomes its status with
 * an error field, and any other failure becomes 400. Sessions map random bearer tokens to users,
 * and signed-in calls also need the account header to equal the user's id. Sync stores each answer
 * by requestId so that a repeat gets the same answer, and ackSkew is added only to the copy sent
 * out.
 */
package cn.obtara.liuguang.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account-and-sync server: the ten /api/ endpoints that Profiles calls through
 * ProfilesApi, written from the fields they send and read. Users, sessions, captchas, codes and
 * states live in memory; e-mail goes to an outbox that tests read. Errors are JSON with "error".
 */
public final class AccountServer {
    /** A new account's state: schema 1 with the app's default semester, periods and lists. */
    private static final String BLANK = "{\"schema\":1,\"settings\":{\"semesterName\":\"我的学期\",\"semesterStart\":\"\","
        + "\"semesterWeeks\":20,\"theme\":\"system\",\"view\":\"grid\",\"courseReminder\":0,\"courseRing\":false,\"schoolUrl\":\"\","
        + "\"periods\":[[\"08:00\",\"08:45\"],[\"08:55\",\"09:40\"],[\"10:00\",\"10:45\"],[\"10:55\",\"11:40\"],[\"14:00\",\"14:45\"],"
        + "[\"14:55\",\"15:40\"],[\"16:00\",\"16:45\"],[\"16:55\",\"17:40\"],[\"19:00\",\"19:45\"],[\"19:55\",\"20:40\"],"
        + "[\"20:50\",\"21:35\"],[\"21:45\",\"22:30\"]]},\"courses\":[],\"notes\":[],\"tasks\":[],"
        + "\"lists\":[{\"id\":\"study\",\"name\":\"学习\",\"color\":\"lavender\"},{\"id\":\"life\",\"name\":\"生活\",\"color\":\"mint\"}]}";
    /** Rows of 5 bits for the digits 0-9, seven rows each, drawn into the captcha image. */
    private static final String DIGITS = "0E11131519110E" + "040C040404040E" + "0E11010204081F" + "1F02040201110E"
        + "02060A121F0202" + "1F101E0101110E" + "0608101E11110E" + "1F010204080808" + "0E11110E11110E" + "0E11110F01020C";
    private static final class User {
        final String id; String name, email, password; JSONObject state; int revision;
        /** Each accepted sync's answer by its requestId, so a repeated request is answered as before. */
        final Map<String, JSONObject> answers = new HashMap<>();
        User(String id, String name, String email, String password) throws Exception {
            this.id = id; this.name = name; this.email = email; this.password = password; state = new JSONObject(BLANK);
        }
        JSONObject json() throws Exception { return new JSONObject().put("id", id).put("name", name).put("email", email); }
    }
    private static final class Refusal extends Exception {
        final int status; final JSONObject extra;
        Refusal(int status, String message) { this(status, message, new JSONObject()); }
        Refusal(int status, String message, JSONObject extra) { super(message); this.status = status; this.extra = extra; }
    }
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>(), codes = new HashMap<>(), outbox = new HashMap<>();
    private String lastCaptcha = "";
    private int nextId = 1001;
    /** Added to every acknowledged revision sent out, so a test can stand for a server that acknowledges wrongly. */
    public volatile int ackSkew;

    AccountServer(HttpsServer server) {
        server.createContext("/api/", this::handle);
    }

    /** The code of the captcha handed out last, as a user reads it off the image. */
    public synchronized String captcha() { return lastCaptcha; }

    /** The latest code mailed to an address, or null. */
    public synchronized String outbox(String email) { return outbox.get(email); }

    /** An account made before e-mail was required: a name and password and no e-mail, the kind that binds one. */
    public synchronized void account(String name, String password) throws Exception {
        users.add(new User(String.valueOf(nextId++), name, "", password));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply; int status = 200;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (this) { reply = answer(exchange, exchange.getRequestURI().getPath(), body); }
        } catch (Refusal refusal) {
            status = refusal.status; reply = refusal.extra;
            try { reply.put("error", refusal.getMessage()); } catch (Exception ignored) {}
        } catch (Exception e) {
            status = 400; reply = new JSONObject(java.util.Map.of("error", "请求格式不正确"));
        }
        StandIn.json(exchange, status, reply);
    }

    private JSONObject answer(HttpExchange exchange, String path, JSONObject body) throws Exception {
        switch (path) {
            case "/api/auth/captcha": {
                String id = token(), code = String.format("%04d", random.nextInt(10000));
                captchas.put(id, code); lastCaptcha = code;
                return new JSONObject().put("id", id).put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(code)));
            }
            case "/api/auth/send-code": {
                captchaPassed(body);
                String email = body.getString("email"), purpose = body.getString("purpose");
                if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Refusal(400, "邮箱格式不正确");
                User owner = find(email);
                if ("reset".equals(purpose) ? owner == null : owner != null) throw new Refusal(409, owner == null ? "该邮箱尚未注册" : "该邮箱已被使用");
                if ("bind".equals(purpose)) signedIn(exchange);
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(purpose + " " + email, code); outbox.put(email, code);
                return new JSONObject().put("ok", true);
            }
            case "/api/auth/register": {
                String email = body.getString("email"), name = body.optString("name");
                codePassed("register", email, body);
                if (name.isEmpty()) name = email.substring(0, email.indexOf('@'));
                if (find(email) != null || find(name) != null) throw new Refusal(409, "邮箱或用户名已被使用");
                User user = new User(String.valueOf(nextId++), name, email, password(body));
                users.add(user);
                return session(user);
            }
            case "/api/auth/login": {
                captchaPassed(body);
                User user = find(body.getString("name"));
                if (user == null || !user.password.equals(body.getString("password"))) throw new Refusal(403, "账号或密码不正确");
                return session(user);
            }
            case "/api/auth/reset-password": {
                String email = body.getString("email");
                codePassed("reset", email, body);
                User user = find(email);
                user.password = password(body);
                // A new password ends every session of the account.
                sessions.values().removeIf(user::equals);
                return new JSONObject().put("ok", true);
            }
            case "/api/auth/bind-email": {
                User user = signedIn(exchange);
                String email = body.getString("email");
                if (!user.password.equals(body.getString("password"))) throw new Refusal(403, "当前密码不正确");
                codePassed("bind", email, body);
                if (find(email) != null) throw new Refusal(409, "该邮箱已被使用");
                user.email = email;
                return new JSONObject().put("user", user.json());
            }
            case "/api/state": {
                User user = signedIn(exchange);
                return new JSONObject().put("user", user.json()).put("state", user.state).put("revision", user.revision);
            }
            case "/api/sync": {
                User user = signedIn(exchange);
                JSONObject done = user.answers.get(body.getString("requestId"));
                if (done == null) {
                    if (body.getInt("revision") != user.revision)
                        throw new Refusal(409, "云端资料已被其他设备更新", new JSONObject().put("state", user.state).put("revision", user.revision));
                    JSONObject state = body.getJSONObject("state");
                    if (state.optInt("schema") != 1) throw new Refusal(400, "资料格式不正确");
                    user.state = state; user.revision++;
                    done = new JSONObject().put("user", user.json()).put("state", state).put("revision", user.revision).put("ackRevision", user.revision);
                    user.answers.put(body.getString("requestId"), done);
                }
                return new JSONObject(done.toString()).put("ackRevision", done.getInt("ackRevision") + ackSkew);
            }
            case "/api/mail-status": {
                User user = signedIn(exchange);
                if (user.email.isEmpty()) throw new Refusal(400, "尚未绑定邮箱");
                // Reminder mail waits for every open task with an e-mail reminder and a due time.
                JSONArray tasks = user.state.getJSONArray("tasks");
                int pending = 0;
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    if (task.optBoolean("emailReminder") && !task.optBoolean("done") && !task.optString("due").isEmpty()) pending++;
                }
                return new JSONObject().put("email", user.email).put("pending", pending).put("sent", 0).put("limited", 0).put("uncertain", 0);
            }
            case "/api/logout": {
                signedIn(exchange);
                sessions.remove(bearer(exchange));
                return new JSONObject().put("ok", true);
            }
            default: throw new Refusal(404, "没有这个接口");
        }
    }

    private User find(String nameOrEmail) {
        for (User user : users) if (user.name.equals(nameOrEmail) || user.email.equals(nameOrEmail)) return user;
        return null;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer ") ? "" : header.substring(7);
    }

    /** The session's user; the account header must name the same user. */
    private User signedIn(HttpExchange exchange) throws Refusal {
        User user = sessions.get(bearer(exchange));
        if (user == null || !user.id.equals(exchange.getRequestHeaders().getFirst("X-Liuguang-Account"))) throw new Refusal(401, "登录已失效，请重新登录");
        return user;
    }

    private JSONObject session(User user) throws Exception {
        String token = token();
        sessions.put(token, user);
        return new JSONObject().put("user", user.json()).put("token", token).put("state", user.state).put("revision", user.revision);
    }

    /** A captcha is good for one try. */
    private void captchaPassed(JSONObject body) throws Refusal {
        String code = captchas.remove(body.optString("captchaId"));
        if (code == null || !code.equalsIgnoreCase(body.optString("captcha"))) throw new Refusal(400, "图形验证码不正确");
    }

    /** A mailed code is good for one use with the purpose and address it was sent for. */
    private void codePassed(String purpose, String email, JSONObject body) throws Refusal {
        if (!body.optString("code").equals(codes.get(purpose + " " + email))) throw new Refusal(400, "邮箱验证码不正确");
        codes.remove(purpose + " " + email);
    }

    private static String password(JSONObject body) throws Refusal {
        String password = body.optString("password");
        if (password.length() < 8) throw new Refusal(400, "密码至少 8 位");
        return password;
    }

    private String token() {
        byte[] bytes = new byte[24]; random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The code drawn four pixels a dot in black on white, as an 8-bit grey PNG. */
    static byte[] png(String code) throws IOException {
        int scale = 4, width = (code.length() * 6 + 2) * scale, height = 11 * scale;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                int row = y / scale - 2, column = x / scale - 1, glyph = column / 6, dot = column % 6;
                boolean ink = row >= 0 && row < 7 && column >= 0 && glyph < code.length() && dot < 5
                    && (Integer.parseInt(DIGITS.substring((code.charAt(glyph) - '0') * 14 + row * 2, (code.charAt(glyph) - '0') * 14 + row * 2 + 2), 16) >> (4 - dot) & 1) == 1;
                rows.write(ink ? 0 : 255);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(packed)) { rows.writeTo(zip); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 0, 0, 0, 0});
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(data);
        chunk.writeInt(data.length); chunk.writeBytes(type); chunk.write(data); chunk.writeInt((int) crc.getValue());
    }
}
