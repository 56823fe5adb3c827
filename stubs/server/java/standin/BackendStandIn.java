// Stand-in for the app's JSON backend (POST /appV2/Json.ashx, HTTPS on port 88, with the throwaway
// certificate that WeixinTokenStandIn serves too), which can't be had here.
// It does the backend's work for real, in memory: users (register, login, reset password, QQ and
// WeChat users by open_id), SMS codes (printed to the log, since no SMS can be sent), tokens as
// DataPackage signs them, matches and ranking paged over stubs/server/data.json, follows, daily
// beans, user figures, the exchange url, slides and avatar uploads (kept and served under /upload/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BackendStandIn implements HttpHandler {
    /** The salt that the app's DataPackage signs every token with. */
    private static final String TOKEN_SALT = "YOUR_TOKEN_SALT";
    private static final String UPLOAD_URL = "https://api.example:88/upload/";
    private static BackendStandIn sRunning;

    static class User {
        int id;
        String guid = UUID.randomUUID().toString();
        String mobile = "";
        String nickName;
        String password;
        String avatar = "";
        long gameCoin;
        long goldCoin;
        String beanDay = "";
    }

    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final JSONObject mData;
    private final Map<Integer, User> mUsers = new HashMap<>();
    private final Map<String, User> mByMobile = new HashMap<>();
    private final Map<String, User> mByOpenId = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<Integer, Set<Integer>> mFollowed = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Random mRandom = new Random();
    private int mNextUserId = 1001;
    /** While set, every call is answered 503, as a backend that can't be reached. */
    public volatile boolean down;

    private BackendStandIn(JSONObject data) {
        mData = data;
    }

    /** Starts the stand-in on 127.0.0.1:88 once per JVM and returns it. */
    public static synchronized BackendStandIn start() throws Exception {
        if (sRunning == null) {
            BackendStandIn backend = new BackendStandIn(new JSONObject(
                    new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)));
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 88), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(WeixinTokenStandIn.tls()));
            server.createContext("/appV2/Json.ashx", backend);
            server.createContext("/upload/", backend);
            server.start();
            sRunning = backend;
        }
        return sRunning;
    }

    /** The SMS code last sent to this mobile for this verify_code_type, as an SMS would show it. */
    public synchronized String smsCode(String mobile, int type) {
        return mCodes.get(mobile + "/" + type);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        if (path.startsWith("/upload/")) {
            synchronized (this) {
                reply = mFiles.get(path.substring("/upload/".length()));
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } else {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
            } else {
                params = parseForm(new String(body, StandardCharsets.UTF_8));
            }
            JSONObject answer;
            try {
                synchronized (this) {
                    answer = answer(params, files).put("error_code", 0);
                }
            } catch (Refusal refusal) {
                answer = error(refusal.code, refusal.getMessage());
            } catch (RuntimeException | JSONException e) {
                answer = error(100, "参数错误: " + e);
            }
            System.out.println("[backend stand-in] message " + params.get("message") + " -> error_code "
                    + answer.optInt("error_code") + " " + answer.optString("error"));
            reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject answer(Map<String, String> p, Map<String, byte[]> files) throws Refusal, JSONException {
        int message = Integer.parseInt(p.get("message"));
        switch (message) {
        case 10001: {
            checkToken(p, null);
            User user = userByMobile(p.get("mobile"));
            if (!user.password.equals(p.get("password"))) {
                throw new Refusal(1003, "密码错误");
            }
            return loginReply(user);
        }
        case 10003: {
            checkToken(p, null);
            String mobile = p.get("mobile");
            String type = p.get("verify_code_type");
            if ("2".equals(type) && mByMobile.containsKey(mobile)) {
                throw new Refusal(1002, "该手机号已注册");
            } else if ("4".equals(type)) {
                userByMobile(mobile);
            }
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mCodes.put(mobile + "/" + type, code);
            // No SMS goes out here, unlike the backend, which texts the code; this log line and
            // smsCode are the only ways to read it.
            System.out.println("[backend stand-in] SMS to " + mobile + ": code " + code + " (type " + type + ")");
            return new JSONObject();
        }
        case 10007:
            checkToken(p, null);
            checkCode(p.get("mobile"), p.get("verify_code_type"), p.get("mobile_verify_code"));
            return new JSONObject();
        case 10002: {
            checkToken(p, null);
            String mobile = p.get("mobile");
            if (mByMobile.containsKey(mobile)) {
                throw new Refusal(1002, "该手机号已注册");
            }
            checkCode(mobile, "2", p.get("mobile_verify_code"));
            mCodes.remove(mobile + "/2");
            User user = newUser(p.get("nick_name"));
            user.mobile = mobile;
            user.password = p.get("password");
            mByMobile.put(mobile, user);
            return loginReply(user);
        }
        case 10004: {
            checkToken(p, null);
            User user = userByMobile(p.get("mobile"));
            checkCode(user.mobile, "4", p.get("mobile_verify_code"));
            mCodes.remove(user.mobile + "/4");
            user.password = p.get("new_password");
            return loginReply(user);
        }
        case 10005: {
            checkToken(p, null);
            String key = p.get("source_type") + "/" + p.get("open_id");
            if (p.get("open_id") == null || p.get("open_id").isEmpty()) {
                throw new Refusal(1006, "缺少open_id");
            }
            User user = mByOpenId.get(key);
            if (user == null) {
                String nickName = p.get("nick_name");
                user = newUser(nickName == null || nickName.isEmpty() ? p.get("source_type") + "用户" + mNextUserId : nickName);
                mByOpenId.put(key, user);
            }
            return loginReply(user);
        }
        case 20001:
            checkToken(p, null);
            return new JSONObject().put("match_list", page(mData.getJSONArray("match_list"), p, null));
        case 30001:
            checkToken(p, null);
            return new JSONObject().put("user_list", page(mData.getJSONArray("user_list"), p,
                    mFollowed.get(Integer.parseInt(p.get("cur_user_id")))));
        case 30006: {
            User user = user(p.get("cur_user_id"));
            checkToken(p, user);
            Set<Integer> followed = mFollowed.computeIfAbsent(user.id, id -> new HashSet<>());
            if ("1".equals(p.get("choice"))) {
                followed.add(Integer.parseInt(p.get("user_id")));
            } else {
                followed.remove(Integer.parseInt(p.get("user_id")));
            }
            return new JSONObject();
        }
        case 40001:
            checkToken(p, Integer.parseInt(p.get("user_id")) > 0 ? user(p.get("user_id")) : null);
            return new JSONObject().put("url", mData.getString("exchange_url") + "?user_id=" + p.get("user_id"));
        case 50001: {
            User user = user(p.get("user_id"));
            checkToken(p, user);
            return new JSONObject().put("nick_name", user.nickName).put("mobile", user.mobile)
                    .put("user_avatar", user.avatar).put("level", 1).put("game_coin", user.gameCoin)
                    .put("gold_coin", user.goldCoin).put("unread_sms", 0);
        }
        case 50006: {
            checkToken(p, null);
            User user = user(p.get("user_id"));
            byte[] file = files.get("avatar_file");
            if (file == null || file.length == 0) {
                throw new Refusal(1007, "请选择头像图片");
            }
            String name = user.id + "-" + (mFiles.size() + 1) + ".jpg";
            mFiles.put(name, file);
            user.avatar = UPLOAD_URL + name;
            return new JSONObject().put("user_avatar", user.avatar);
        }
        case 100002:
            checkToken(p, null);
            return new JSONObject().put("slide_list", mData.getJSONArray("slide_list"));
        case 100003: {
            checkToken(p, null);
            User user = user(p.get("user_id"));
            JSONObject beans = mData.getJSONObject("beans");
            return new JSONObject().put("today_get_status", today().equals(user.beanDay) ? 1 : 0)
                    .put("get_amount", beans.getInt("get_amount")).put("game_coin_amount", user.gameCoin)
                    .put("cover_img", beans.getString("cover_img"));
        }
        case 100004: {
            User user = user(p.get("user_id"));
            checkToken(p, user);
            if (today().equals(user.beanDay)) {
                throw new Refusal(1008, "今日彩豆已领取");
            }
            user.beanDay = today();
            user.gameCoin += mData.getJSONObject("beans").getInt("get_amount");
            return new JSONObject();
        }
        default:
            throw new Refusal(1000, "未知的消息: " + message);
        }
    }

    private User newUser(String nickName) {
        User user = new User();
        user.id = mNextUserId++;
        user.nickName = nickName;
        mUsers.put(user.id, user);
        return user;
    }

    private User user(String userId) throws Refusal {
        User user = mUsers.get(Integer.parseInt(userId));
        if (user == null) {
            throw new Refusal(1004, "用户不存在,请先登录");
        }
        return user;
    }

    private User userByMobile(String mobile) throws Refusal {
        User user = mByMobile.get(mobile);
        if (user == null) {
            throw new Refusal(1001, "该手机号未注册");
        }
        return user;
    }

    private void checkCode(String mobile, String type, String code) throws Refusal {
        if (code == null || !code.equals(mCodes.get(mobile + "/" + type))) {
            throw new Refusal(1005, "验证码错误");
        }
    }

    // Salt alone, or salt and the user's guid for the messages that DataPackage signs with it.
    private static void checkToken(Map<String, String> p, User user) throws Refusal {
        if (!md5(TOKEN_SALT + (user == null ? "" : user.guid)).equals(p.get("token"))) {
            throw new Refusal(1009, "token错误");
        }
    }

    private static JSONArray page(JSONArray all, Map<String, String> p, Set<Integer> followed) throws JSONException {
        int size = Integer.parseInt(p.get("page_size"));
        int from = (Integer.parseInt(p.get("page_index")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = Math.max(from, 0); i < Math.min(from + size, all.length()); i++) {
            JSONObject item = new JSONObject(all.getJSONObject(i).toString());
            if (item.has("user_id")) {
                item.put("followed", followed != null && followed.contains(item.getInt("user_id")) ? 1 : 0);
            }
            page.put(item);
        }
        return page;
    }

    private static JSONObject loginReply(User user) throws JSONException {
        return new JSONObject().put("nick_name", user.nickName).put("user_guid", user.guid).put("user_id", user.id);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    // multipart/form-data: text fields into params, file fields (those with a filename) into files
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            byte[] value = part.substring(split + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=\"")) {
                files.put(name, value);
            } else {
                params.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
    }
}
