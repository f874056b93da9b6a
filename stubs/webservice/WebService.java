/*
 * An in-memory HTTP server: start() fills the maps from seed.json, binds to the loopback address
 * and passes every request to handle(). handle() builds an HttpRequest and answers 503 for paths
 * under downPath; otherwise it runs dispatch() while holding the instance lock, so the route
 * actions share the users, sessions, questions, answers, messages, votes, blocks, devices and
 * images without further locking. dispatch() tries the routes in the order routes() added them: a
 * path that matches only with another method gives 405, and no match gives 404. An action's map,
 * list, string or number is sent as JSON, and a Raw result is sent as it is. An ApiError thrown
 * while handling becomes its status and error map, and any other runtime exception becomes 500
 * server_error.
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ir.obrelin.doqa.Utility.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement of the app's question-and-answer web service, which can't be had here: a small HTTP
 * server that does the work of every endpoint of API/RestServices.java in memory, for runs and
 * tests. It keeps nothing on disk; it starts from the seed data in seed.json beside it
 * (categories, tags, blog posts, help and terms texts, admin and profession users, a few
 * questions). Codes that the real service would send by SMS or email are printed to stdout and
 * kept for {@link #lastCode(String)}. Tokens issued at login expire after {@link #tokenSeconds};
 * any other token reads as a guest's.
 */
public class WebService implements HttpHandler {

    /** Rows per page of every paged list. */
    static final int PAGE_SIZE = 10;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");

    /** Lifetime of a login token in seconds; read from webservice.tokenSeconds at start. */
    public volatile long tokenSeconds = Long.getLong("webservice.tokenSeconds", 3600L);
    /**
     * While set, requests whose path starts with it answer 503: with a page that is not JSON, as a
     * server that is down does, or with the error server_error while downJson is set.
     */
    public volatile String downPath;
    public volatile boolean downJson;
    /** How many requests downPath has answered. */
    public final AtomicInteger downHits = new AtomicInteger();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    private final Map<Integer, UserRow> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Named> categories = new LinkedHashMap<>();
    private final Map<Integer, Named> tags = new LinkedHashMap<>();
    private final Map<Integer, QuestionRow> questions = new LinkedHashMap<>();
    private final Map<Integer, AnswerRow> answers = new LinkedHashMap<>();
    private final Map<Integer, MessageRow> messages = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Integer>> votes = new HashMap<>();
    private final Set<String> blocks = new HashSet<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Map<String, String>> posts = new ArrayList<>();
    private final Map<String, String> texts = new HashMap<>();
    private int nextId = 1;

    /** A member account. */
    static class UserRow {
        int id;
        String username;
        String phone;
        String email = "";
        String password;
        String first_name = "";
        String last_name = "";
        String education = "";
        String about = "";
        int email_is_visible;
        int rate;
        String type = "user";
        String avatar = "default.png";
        boolean active;
        String activationCode;
        String resetCode;
        String lastCode;
    }

    /** A category or a tag. */
    static class Named {
        int id;
        String title;
    }

    static class QuestionRow {
        int id;
        int userId;
        String title;
        String description;
        int categoryId;
        List<Integer> tagIds = new ArrayList<>();
        String image = "";
        LocalDateTime created;
        int views;
        int bestAnswer;
    }

    static class AnswerRow {
        int id;
        int questionId;
        int userId;
        String description;
        int replyTo;
        LocalDateTime created;
    }

    static class MessageRow {
        int id;
        int fromId;
        int toId;
        String title;
        String description;
        LocalDateTime created;
        int visited;
        boolean deleted;
    }

    static class Session {
        int userId;
        long expiresAt;
    }

    static class Device {
        int userId;
        String registerId;
        boolean enabled = true;
    }

    /** An error answer: a non-2xx status with {"error": code} and any extra keys. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body = new LinkedHashMap<>();

        ApiError(int status, String code) {
            super(code);
            this.status = status;
            body.put("error", code);
        }

        ApiError with(String key, Object value) {
            body.put(key, value);
            return this;
        }
    }

    /** A body that is sent as it is, not as JSON (texts the client reads raw). */
    static class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    interface Action {
        Object run(HttpRequest request, Matcher path);
    }

    static class Route {
        final String method;
        final Pattern pattern;
        final Action action;

        Route(String method, String pattern, Action action) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.action = action;
        }
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port), seeded and running. */
    public static WebService start(int port) throws IOException {
        WebService service = new WebService();
        service.loadSeed();
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext("/", service);
        service.server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebService service = start(port);
        System.out.println("Web service replacement running at " + service.baseUrl() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The last code (activation or password reset) made for the account with this username,
     * phone (with or without the leading 0) or email; null if none.
     */
    public synchronized String lastCode(String usernameOrPhone) {
        UserRow user = findAccount(usernameOrPhone);
        return user == null ? null : user.lastCode;
    }

    /** How many push devices of the account with this username are enabled: those a push reaches. */
    public synchronized int enabledDevices(String username) {
        UserRow user = findAccount(username);
        int count = 0;
        for (Device device : devices.values()) {
            if (device.enabled && device.userId == user.id) {
                count++;
            }
        }
        return count;
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    WebService() {
        routes();
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            HttpRequest request = new HttpRequest(exchange);
            String down = downPath;
            if (down != null && request.path.startsWith(down)) {
                downHits.incrementAndGet();
                status = 503;
                result = downJson ? error("server_error") : new Raw("text/html", "<html>Service Unavailable</html>".getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (this) {
                    result = dispatch(request);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            result = e.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            result = error("server_error");
        }
        byte[] bytes;
        String type;
        if (result instanceof Raw) {
            bytes = ((Raw) result).bytes;
            type = ((Raw) result).contentType;
        } else {
            bytes = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpRequest request) {
        boolean pathFound = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(request.path);
            if (m.matches()) {
                pathFound = true;
                if (route.method.equals(request.method)) {
                    return route.action.run(request, m);
                }
            }
        }
        throw new ApiError(pathFound ? 405 : 404, pathFound ? "method_not_allowed" : "not_found");
    }

    private void routes() {
        String r = "/api/porsa/resource";
        // accounts
        routes.add(new Route("POST", "/api/auth/login", this::login));
        routes.add(new Route("GET", "/api/auth/logout", this::logout));
        routes.add(new Route("POST", "/api/auth/register", this::register));
        routes.add(new Route("GET", "/api/porsa/activation/([^/]+)/([^/]+)", this::activate));
        routes.add(new Route("GET", "/api/porsa/resend/([^/]+)", this::resend));
        routes.add(new Route("POST", "/auth/password/email", this::forgotPassword));
        routes.add(new Route("POST", "/auth/password/reset", this::resetPassword));
        routes.add(new Route("GET", r + "/user_info/\\d+", this::profile));
        routes.add(new Route("POST", r + "/user_info", this::updateProfile));
        routes.add(new Route("PUT", r + "/user/\\d+", this::changePassword));
        routes.add(new Route("GET", r + "/user", this::userList));
        routes.add(new Route("GET", r + "/user/(\\d+)", this::getUser));
        // questions and answers
        routes.add(new Route("GET", r + "/question", this::questionList));
        routes.add(new Route("POST", r + "/question", this::askQuestion));
        routes.add(new Route("GET", r + "/question/(\\d+)", this::getQuestion));
        routes.add(new Route("DELETE", r + "/question/(\\d+)", this::deleteQuestion));
        routes.add(new Route("GET", r + "/answer", this::answerList));
        routes.add(new Route("POST", r + "/answer", this::storeAnswer));
        routes.add(new Route("PUT", r + "/answer/(\\d+)", this::updateAnswer));
        routes.add(new Route("DELETE", r + "/answer/(\\d+)", this::deleteAnswer));
        routes.add(new Route("POST", "/omniajax", this::vote));
        routes.add(new Route("POST", r + "/report", this::report));
        routes.add(new Route("GET", "/search/related_questions", (q, m) -> search(q, false)));
        routes.add(new Route("GET", "/search", (q, m) -> search(q, true)));
        // reference data and texts
        routes.add(new Route("GET", r + "/category", (q, m) -> namedList(q, categories)));
        routes.add(new Route("GET", r + "/tag", (q, m) -> namedList(q, tags)));
        routes.add(new Route("GET", "/api/blog/resource/post", this::blogPosts));
        routes.add(new Route("GET", r + "/statistics/([^/]+)", this::statistics));
        // messages and blocks
        routes.add(new Route("GET", r + "/message", this::messageList));
        routes.add(new Route("POST", r + "/message", this::storeMessage));
        routes.add(new Route("GET", r + "/message/(\\d+)", this::getMessage));
        routes.add(new Route("DELETE", r + "/message/(\\d+)", this::deleteMessage));
        routes.add(new Route("GET", r + "/blocked_user", this::blockedList));
        routes.add(new Route("POST", r + "/blocked_user", this::block));
        routes.add(new Route("DELETE", r + "/blocked_user/(\\d+)", this::unblock));
        // push devices and notifications
        routes.add(new Route("POST", "/api/porsa/notification/device/add", this::addDevice));
        routes.add(new Route("POST", "/api/porsa/notification/device/update", this::updateDevice));
        routes.add(new Route("POST", "/api/porsa/notification/devices/disable", this::disableDevices));
        routes.add(new Route("POST", "/api/porsa/notification/clear", (q, m) -> {
            member(q);
            // No pushes are sent by this replacement, so there is nothing to clear.
            return raw("Done");
        }));
        routes.add(new Route("GET", "/images/(avatars|questions)/([^/]+)", this::image));
    }

    // ---------------------------------------------------------------- auth

    /**
     * The member behind the request's token; null for a guest (no token, or one never issued
     * here). An issued token past its time fails with token_expired.
     */
    private UserRow viewer(HttpRequest request) {
        if (request.token == null) {
            return null;
        }
        Session session = sessions.get(request.token);
        if (session == null) {
            return null;
        }
        if (System.currentTimeMillis() > session.expiresAt) {
            throw new ApiError(401, "token_expired");
        }
        return users.get(session.userId);
    }

    /**
     * Like viewer, but a guest fails with token_not_provided: no member's token came, and a
     * member token of an earlier run of this server reads as a guest's, so the app logs in again.
     */
    private UserRow member(HttpRequest request) {
        UserRow user = viewer(request);
        if (user == null) {
            throw new ApiError(401, "token_not_provided");
        }
        return user;
    }

    private Object login(HttpRequest request, Matcher m) {
        UserRow user = findAccount(request.field("username"));
        if (user == null || !user.password.equals(request.field("password"))) {
            throw new ApiError(401, "invalid_credentials");
        }
        if (!user.active) {
            throw new ApiError(403, "not_activated");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", newSession(user));
        String registerId = request.field("register_id");
        if (!isEmpty(registerId)) {
            result.put("alias", newDevice(user, registerId));
        }
        return result;
    }

    String newSession(UserRow user) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        Session session = new Session();
        session.userId = user.id;
        session.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000L;
        sessions.put(token, session);
        return token;
    }

    private Object logout(HttpRequest request, Matcher m) {
        member(request);
        Device device = devices.get(request.query("alias"));
        if (device != null) {
            device.enabled = false;
        }
        sessions.remove(request.token);
        return raw("Done");
    }

    private Object register(HttpRequest request, Matcher m) {
        String username = trim(request.field("username_r"));
        String phone = normalPhone(request.field("phone_r"));
        String password = request.field("password_r");
        ApiError error = new ApiError(422, "validation_failed");
        if (username.isEmpty()) {
            error.with("username_r", list("نام کاربری را وارد کنید"));
        } else if (findAccount(username) != null) {
            error.with("username_r", list("این نام کاربری قبلا ثبت شده است"));
        }
        if (!phone.matches("9\\d{9}")) {
            error.with("phone_r", list("شماره موبایل معتبر نیست"));
        } else if (findAccount(phone) != null) {
            error.with("phone_r", list("این شماره موبایل قبلا ثبت شده است"));
        }
        if (password == null || password.length() < 6) {
            error.with("password_r", list("رمز عبور باید حداقل 6 کاراکتر باشد"));
        } else if (!password.equals(request.field("password_r_confirmation"))) {
            error.with("password_r", list("تکرار رمز عبور درست نیست"));
        }
        if (error.body.size() > 1) {
            throw error;
        }
        UserRow user = new UserRow();
        user.id = nextId++;
        user.username = username;
        user.phone = phone;
        user.password = password;
        users.put(user.id, user);
        user.activationCode = newCode(user, "activation");
        return raw("Done");
    }

    private Object activate(HttpRequest request, Matcher m) {
        UserRow user = account(m.group(1));
        if (!user.active) {
            if (user.activationCode == null || !user.activationCode.equals(m.group(2))) {
                throw new ApiError(422, "invalid_code");
            }
            user.active = true;
            user.activationCode = null;
        }
        return raw("Done");
    }

    private Object resend(HttpRequest request, Matcher m) {
        UserRow user = account(m.group(1));
        if (user.active) {
            throw new ApiError(422, "already_active");
        }
        user.activationCode = newCode(user, "activation");
        return raw("Done");
    }

    private Object forgotPassword(HttpRequest request, Matcher m) {
        String phone = request.field("phone");
        if (phone != null) {
            UserRow user = byPhone(phone);
            if (user == null) {
                throw new ApiError(422, "phone_not_found").with("phone", list("شماره تلفن ثبت نشده است"));
            }
            user.resetCode = newCode(user, "password reset");
            return "کد بازیابی ارسال شد";
        }
        String email = trim(request.field("email"));
        for (UserRow user : users.values()) {
            if (!email.isEmpty() && user.email.equalsIgnoreCase(email)) {
                user.resetCode = newCode(user, "password reset", "email to " + user.email);
                return "کد بازیابی ارسال شد";
            }
        }
        return "ایمیل وارد شده ثبت نشده است";
    }

    private Object resetPassword(HttpRequest request, Matcher m) {
        String password = request.field("password");
        if (password == null || password.length() < 6) {
            throw new ApiError(422, "password_too_short");
        }
        if (!password.equals(request.field("password_confirmation"))) {
            throw new ApiError(422, "password_confirmation_mismatch");
        }
        UserRow user = byPhone(request.field("phone"));
        if (user == null || user.resetCode == null || !user.resetCode.equals(trim(request.field("token")))) {
            return raw("Invalid token");
        }
        user.password = password;
        user.resetCode = null;
        return raw("Password changed");
    }

    /** Makes a code and prints it where the real service would send an SMS. */
    private String newCode(UserRow user, String purpose) {
        return newCode(user, purpose, "SMS to 0" + user.phone);
    }

    /** Makes a code and prints it, with where the real service would have sent it. */
    private String newCode(UserRow user, String purpose, String sentTo) {
        String code = String.valueOf(10000 + random.nextInt(90000));
        user.lastCode = code;
        System.out.println("[webservice] " + sentTo + " (" + user.username + "): " + purpose + " code " + code);
        return code;
    }

    // ---------------------------------------------------------------- users

    private Object profile(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        return userJson(me, me);
    }

    private Object updateProfile(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        if (request.multipart) {
            HttpRequest.FilePart file = request.files.get("avatar");
            if (file == null) {
                throw new ApiError(422, "avatar_missing");
            }
            // One file a user: the app reloads the same address after an upload.
            me.avatar = "avatar_" + me.id + ".jpg";
            images.put("avatars/" + me.avatar, file.bytes);
            return raw("changed");
        }
        if (isEmpty(request.field("first_name"))) {
            throw new ApiError(422, "first_name_required");
        }
        me.first_name = trim(request.field("first_name"));
        me.last_name = trim(request.field("last_name"));
        me.education = trim(request.field("education"));
        me.email = trim(request.field("email"));
        me.about = trim(request.field("about"));
        return raw("changed");
    }

    private Object changePassword(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        String password = request.field("new_password");
        if (!me.password.equals(request.field("old_password"))) {
            throw new ApiError(422, "wrong_password");
        }
        if (password == null || password.length() < 6) {
            throw new ApiError(422, "password_too_short");
        }
        if (!password.equals(request.field("new_password_confirmation"))) {
            throw new ApiError(422, "password_confirmation_mismatch");
        }
        me.password = password;
        return raw("Done");
    }

    private Object userList(HttpRequest request, Matcher m) {
        UserRow viewer = viewer(request);
        String type = request.query("type");
        List<Object> rows = new ArrayList<>();
        for (UserRow user : users.values()) {
            if (user.active && (type == null || user.type.equals(type))) {
                rows.add(userJson(user, viewer));
            }
        }
        return data(page(rows, request));
    }

    private Object getUser(HttpRequest request, Matcher m) {
        UserRow viewer = viewer(request);
        return userJson(user(Integer.parseInt(m.group(1))), viewer);
    }

    // ---------------------------------------------------------------- questions

    private Object questionList(HttpRequest request, Matcher m) {
        UserRow viewer = viewer(request);
        String sort = request.query("sort");
        int id = request.queryInt("id", 0);
        List<QuestionRow> rows = new ArrayList<>();
        LocalDateTime weekAgo = LocalDateTime.now().minusDays(7);
        for (QuestionRow q : questions.values()) {
            boolean take;
            if (sort == null || sort.equals("latest")) {
                take = true;
            } else if (sort.equals("best_of_the_week")) {
                take = q.created.isAfter(weekAgo);
            } else if (sort.equals("category")) {
                take = q.categoryId == id;
            } else if (sort.equals("tag")) {
                take = q.tagIds.contains(id);
            } else if (sort.equals("user")) {
                take = q.userId == id;
            } else {
                throw new ApiError(422, "invalid_sort");
            }
            if (take) {
                rows.add(q);
            }
        }
        Comparator<QuestionRow> newest = (a, b) -> !a.created.equals(b.created) ? b.created.compareTo(a.created) : b.id - a.id;
        if ("best_of_the_week".equals(sort)) {
            Comparator<QuestionRow> best = (a, b) -> likes("q", b.id) - likes("q", a.id);
            rows.sort(best.thenComparing((a, b) -> answerCount(b.id) - answerCount(a.id)).thenComparing(newest));
        } else {
            rows.sort(newest);
        }
        List<Object> result = new ArrayList<>();
        for (QuestionRow q : page(rows, request)) {
            result.add(questionJson(q, viewer));
        }
        return data(result);
    }

    private Object getQuestion(HttpRequest request, Matcher m) {
        UserRow viewer = viewer(request);
        QuestionRow q = question(Integer.parseInt(m.group(1)));
        q.views++;
        return questionJson(q, viewer);
    }

    private Object askQuestion(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        String title = trim(request.field("question_title"));
        if (title.isEmpty()) {
            throw new ApiError(422, "title_required");
        }
        int categoryId = request.fieldInt("question_category", 0);
        if (!categories.containsKey(categoryId)) {
            throw new ApiError(422, "invalid_category");
        }
        QuestionRow q = new QuestionRow();
        q.id = nextId++;
        q.userId = me.id;
        q.title = title;
        q.description = trim(request.field("question_description"));
        q.categoryId = categoryId;
        q.created = LocalDateTime.now();
        for (String tag : tagTitles(request.field("tags_str"))) {
            int tagId = tagId(tag);
            if (!q.tagIds.contains(tagId)) {
                q.tagIds.add(tagId);
            }
        }
        HttpRequest.FilePart image = request.files.get("image");
        if (image != null && image.bytes.length > 0) {
            String file = "question_" + q.id + ".jpg";
            images.put("questions/" + file, image.bytes);
            q.image = baseUrl() + "/images/questions/" + file;
        }
        questions.put(q.id, q);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("question_id", q.id);
        return result;
    }

    private Object deleteQuestion(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        QuestionRow q = question(Integer.parseInt(m.group(1)));
        if (q.userId != me.id) {
            throw new ApiError(403, "forbidden");
        }
        questions.remove(q.id);
        answers.values().removeIf(a -> a.questionId == q.id);
        return "Done";
    }

    private List<String> tagTitles(String value) {
        List<String> titles = new ArrayList<>();
        if (isEmpty(value)) {
            return titles;
        }
        if (value.trim().startsWith("[")) {
            List<String> parsed = gson.fromJson(value, new TypeToken<List<String>>() { }.getType());
            titles.addAll(parsed);
        } else {
            Collections.addAll(titles, value.split(","));
        }
        List<String> result = new ArrayList<>();
        for (String title : titles) {
            if (title != null && !title.trim().isEmpty()) {
                result.add(title.trim());
            }
        }
        return result;
    }

    /** The id of the tag with this title (any case), made if it doesn't exist yet. */
    private int tagId(String title) {
        for (Named tag : tags.values()) {
            if (tag.title.equalsIgnoreCase(title)) {
                return tag.id;
            }
        }
        return addNamed(tags, title);
    }

    // ---------------------------------------------------------------- answers

    private Object answerList(HttpRequest request, Matcher m) {
        UserRow viewer = viewer(request);
        if (request.query("user_id") != null) {
            int userId = request.queryInt("user_id", 0);
            List<AnswerRow> rows = new ArrayList<>();
            for (AnswerRow a : answers.values()) {
                if (a.userId == userId) {
                    rows.add(a);
                }
            }
            rows.sort((a, b) -> b.id - a.id);
            List<Object> data = new ArrayList<>();
            for (AnswerRow a : page(rows, request)) {
                data.add(userAnswerJson(a));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("answers", data(data));
            return result;
        }
        QuestionRow q = question(request.queryInt("question_id", 0));
        List<AnswerRow> rows = answersOf(q.id);
        List<Object> data = new ArrayList<>();
        for (AnswerRow a : page(rows, request)) {
            data.add(answerJson(a, viewer));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("is_question_owner", viewer != null && viewer.id == q.userId);
        result.put("tableContent", data);
        return result;
    }

    private Object storeAnswer(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        QuestionRow q = question(request.fieldInt("question_id", 0));
        String text = trim(request.field("description"));
        if (text.isEmpty()) {
            throw new ApiError(422, "description_required");
        }
        int replyTo = request.fieldInt("reply_to", 0);
        if (replyTo != 0) {
            AnswerRow target = answers.get(replyTo);
            if (target == null || target.questionId != q.id) {
                throw new ApiError(422, "invalid_reply_to");
            }
        }
        AnswerRow a = new AnswerRow();
        a.id = nextId++;
        a.questionId = q.id;
        a.userId = me.id;
        a.description = text;
        a.replyTo = replyTo;
        a.created = LocalDateTime.now();
        answers.put(a.id, a);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("answer_id", a.id);
        result.put("question_id", q.id);
        return result;
    }

    private Object updateAnswer(HttpRequest request, Matcher m) {
        AnswerRow a = ownAnswer(request, m);
        String text = trim(request.field("description"));
        if (text.isEmpty()) {
            throw new ApiError(422, "description_required");
        }
        a.description = text;
        return "Done";
    }

    private Object deleteAnswer(HttpRequest request, Matcher m) {
        AnswerRow a = ownAnswer(request, m);
        answers.remove(a.id);
        QuestionRow q = questions.get(a.questionId);
        if (q != null && q.bestAnswer == a.id) {
            q.bestAnswer = 0;
        }
        return "Deleted Successfully";
    }

    private AnswerRow ownAnswer(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        AnswerRow a = answers.get(Integer.parseInt(m.group(1)));
        if (a == null) {
            throw new ApiError(404, "not_found");
        }
        if (a.userId != me.id) {
            throw new ApiError(403, "forbidden");
        }
        return a;
    }

    private List<AnswerRow> answersOf(int questionId) {
        List<AnswerRow> rows = new ArrayList<>();
        for (AnswerRow a : answers.values()) {
            if (a.questionId == questionId) {
                rows.add(a);
            }
        }
        return rows;
    }

    private int answerCount(int questionId) {
        return answersOf(questionId).size();
    }

    /**
     * action=like with type qp/qn (question) or ap/an (answer) moves the caller's vote one step up
     * or down; action=makeBest sets or clears the best answer (question owner only).
     */
    private Object vote(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        String action = request.field("action");
        String type = request.field("type");
        int id = request.fieldInt("id", 0);
        if ("makeBest".equals(action)) {
            AnswerRow a = answers.get(id);
            if (a == null) {
                throw new ApiError(404, "not_found");
            }
            QuestionRow q = questions.get(a.questionId);
            if (q.userId != me.id) {
                throw new ApiError(403, "forbidden");
            }
            q.bestAnswer = q.bestAnswer == a.id ? 0 : a.id;
            return "Done";
        }
        if (!"like".equals(action) || type == null || !type.matches("[qa][pn]")) {
            throw new ApiError(422, "invalid_vote");
        }
        String kind = type.substring(0, 1);
        if (kind.equals("q") ? !questions.containsKey(id) : !answers.containsKey(id)) {
            throw new ApiError(404, "not_found");
        }
        Map<Integer, Integer> byUser = votes.get(kind + id);
        if (byUser == null) {
            byUser = new HashMap<>();
            votes.put(kind + id, byUser);
        }
        int now = byUser.containsKey(me.id) ? byUser.get(me.id) : 0;
        int next = now + (type.endsWith("p") ? 1 : -1);
        if (next < -1 || next > 1) {
            throw new ApiError(422, "already_voted");
        }
        byUser.put(me.id, next);
        return String.valueOf(likes(kind, id));
    }

    private int likes(String kind, int id) {
        int sum = 0;
        Map<Integer, Integer> byUser = votes.get(kind + id);
        if (byUser != null) {
            for (int v : byUser.values()) {
                sum += v;
            }
        }
        return sum;
    }

    private int liked(String kind, int id, UserRow viewer) {
        Map<Integer, Integer> byUser = votes.get(kind + id);
        if (viewer == null || byUser == null || !byUser.containsKey(viewer.id)) {
            return 0;
        }
        return byUser.get(viewer.id);
    }

    private Object report(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        String type = request.field("type");
        if (!"question".equals(type) && !"answer".equals(type) && !"message".equals(type)) {
            throw new ApiError(422, "invalid_type");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("user_id", me.id);
        row.put("type", type);
        row.put("id", request.fieldInt("id", 0));
        row.put("description", trim(request.field("description")));
        reports.add(row);
        return "Done";
    }

    /** Questions whose title (and, for search, description) holds the most of the keywords. */
    private Object search(HttpRequest request, boolean inDescription) {
        viewer(request);
        List<String> words = new ArrayList<>();
        for (String word : trim(request.query("keywords")).toLowerCase().split("\\s+")) {
            if (word.length() > 1) {
                words.add(word);
            }
        }
        Map<QuestionRow, Integer> scores = new HashMap<>();
        for (QuestionRow q : questions.values()) {
            String text = (q.title + (inDescription ? " " + q.description : "")).toLowerCase();
            int score = 0;
            for (String word : words) {
                if (text.contains(word)) {
                    score++;
                }
            }
            if (score > 0) {
                scores.put(q, score);
            }
        }
        List<QuestionRow> rows = new ArrayList<>(scores.keySet());
        rows.sort((a, b) -> scores.get(b) - scores.get(a) != 0 ? scores.get(b) - scores.get(a) : b.id - a.id);
        List<Object> result = new ArrayList<>();
        for (QuestionRow q : rows.subList(0, Math.min(rows.size(), inDescription ? 20 : 10))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", q.id);
            row.put("title", q.title);
            result.add(row);
        }
        return result;
    }

    // ---------------------------------------------------------------- reference data and texts

    private Object namedList(HttpRequest request, Map<Integer, Named> items) {
        viewer(request);
        List<Named> rows = new ArrayList<>(items.values());
        if ("alphabet".equals(request.query("sort_type"))) {
            rows.sort((a, b) -> a.title.compareTo(b.title));
        }
        List<Object> result = new ArrayList<>();
        for (Named item : rows) {
            result.add(namedJson(item));
        }
        return result;
    }

    private Object blogPosts(HttpRequest request, Matcher m) {
        viewer(request);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tableContent", page(posts, request));
        return result;
    }

    private Object statistics(HttpRequest request, Matcher m) {
        String slug = m.group(1);
        if (slug.equals("new-messages")) {
            UserRow me = member(request);
            int count = 0;
            for (MessageRow message : messages.values()) {
                if (message.toId == me.id && !message.deleted && message.visited == 0) {
                    count++;
                }
            }
            return count;
        }
        viewer(request);
        String text = texts.get(slug);
        if (text == null) {
            throw new ApiError(404, "not_found");
        }
        return text;
    }

    // ---------------------------------------------------------------- messages and blocks

    /** user_id=0: the caller's inbox; otherwise the messages the caller sent to that user. */
    private Object messageList(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        int other = request.queryInt("user_id", 0);
        List<MessageRow> rows = new ArrayList<>();
        for (MessageRow message : messages.values()) {
            if (other == 0 ? message.toId == me.id && !message.deleted
                    : message.fromId == me.id && message.toId == other) {
                rows.add(message);
            }
        }
        rows.sort((a, b) -> b.id - a.id);
        List<Object> result = new ArrayList<>();
        for (MessageRow message : page(rows, request)) {
            UserRow shown = users.get(other == 0 ? message.fromId : message.toId);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", message.id);
            row.put("title", message.title);
            row.put("description", message.description);
            row.put("avatar", shown.avatar);
            row.put("first_name", shown.first_name);
            row.put("last_name", shown.last_name);
            row.put("created_at", DATE_TIME.format(message.created));
            row.put("visited", message.visited);
            result.add(row);
        }
        return data(result);
    }

    private Object getMessage(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        MessageRow message = messages.get(Integer.parseInt(m.group(1)));
        if (message == null || (message.toId != me.id && message.fromId != me.id)
                || (message.toId == me.id && message.deleted)) {
            throw new ApiError(404, "not_found");
        }
        if (message.toId == me.id) {
            message.visited = 1;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", message.id);
        result.put("title", message.title);
        result.put("description", message.description);
        result.put("visited", message.visited);
        result.put("created_at", DATE_TIME.format(message.created));
        result.put("from", summary(users.get(message.fromId)));
        result.put("to", summary(users.get(message.toId)));
        result.put("time", time(message.created));
        return result;
    }

    private Object storeMessage(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        UserRow to = user(request.fieldInt("user_id", 0));
        String title = trim(request.field("title"));
        String text = trim(request.field("message"));
        if (title.isEmpty() || text.isEmpty()) {
            throw new ApiError(422, "title_and_message_required");
        }
        if (blocks.contains(to.id + ":" + me.id)) {
            return "You are blocked. Sorry.";
        }
        MessageRow message = new MessageRow();
        message.id = nextId++;
        message.fromId = me.id;
        message.toId = to.id;
        message.title = title;
        message.description = text;
        message.created = LocalDateTime.now();
        messages.put(message.id, message);
        return "Done";
    }

    private Object deleteMessage(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        MessageRow message = messages.get(Integer.parseInt(m.group(1)));
        if (message == null || message.toId != me.id || message.deleted) {
            throw new ApiError(404, "not_found");
        }
        message.deleted = true;
        return "Done";
    }

    private Object blockedList(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        List<Object> rows = new ArrayList<>();
        for (UserRow user : users.values()) {
            if (blocks.contains(me.id + ":" + user.id)) {
                rows.add(userJson(user, me));
            }
        }
        return data(page(rows, request));
    }

    private Object block(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        UserRow user = user(request.fieldInt("user_id", 0));
        if (user.id == me.id) {
            throw new ApiError(422, "cannot_block_self");
        }
        blocks.add(me.id + ":" + user.id);
        return raw("Done");
    }

    private Object unblock(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        blocks.remove(me.id + ":" + Integer.parseInt(m.group(1)));
        return raw("Done");
    }

    // ---------------------------------------------------------------- push devices

    private Object addDevice(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        String registerId = request.field("register_id");
        if (isEmpty(registerId)) {
            throw new ApiError(422, "register_id_required");
        }
        return newDevice(me, registerId);
    }

    private Object updateDevice(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        String registerId = request.field("register_id");
        if (isEmpty(registerId)) {
            throw new ApiError(422, "register_id_required");
        }
        String alias = request.field("alias");
        Device device = devices.get(alias);
        if (device == null || device.userId != me.id) {
            return newDevice(me, registerId);
        }
        device.registerId = registerId;
        device.enabled = true;
        return alias;
    }

    private Object disableDevices(HttpRequest request, Matcher m) {
        UserRow me = member(request);
        List<String> aliases = new ArrayList<>(request.fieldValues("alias[]"));
        aliases.addAll(request.fieldValues("alias"));
        for (String alias : aliases) {
            Device device = devices.get(alias);
            if (device != null && device.userId == me.id) {
                device.enabled = false;
            }
        }
        return raw("Done");
    }

    private String newDevice(UserRow user, String registerId) {
        Device device = new Device();
        device.userId = user.id;
        device.registerId = registerId;
        String alias = "device" + UUID.randomUUID().toString().replace("-", "");
        devices.put(alias, device);
        return alias;
    }

    private Object image(HttpRequest request, Matcher m) {
        byte[] bytes = images.get(m.group(1) + "/" + m.group(2));
        if (bytes == null) {
            throw new ApiError(404, "not_found");
        }
        return new Raw("image/jpeg", bytes);
    }

    // ---------------------------------------------------------------- JSON shapes

    private Map<String, Object> userJson(UserRow user, UserRow viewer) {
        boolean self = viewer != null && viewer.id == user.id;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.username);
        json.put("name", name(user));
        json.put("first_name", user.first_name);
        json.put("last_name", user.last_name);
        json.put("avatar", user.avatar);
        json.put("education", user.education);
        json.put("about", user.about);
        json.put("email", self || user.email_is_visible == 1 ? user.email : "");
        json.put("email_is_visible", user.email_is_visible);
        json.put("rate", user.rate);
        int questionCount = 0;
        for (QuestionRow q : questions.values()) {
            if (q.userId == user.id) {
                questionCount++;
            }
        }
        int answerCount = 0;
        for (AnswerRow a : answers.values()) {
            if (a.userId == user.id) {
                answerCount++;
            }
        }
        json.put("questions_count", questionCount);
        json.put("answers_count", answerCount);
        json.put("type", user.type);
        json.put("blockAction", viewer != null && blocks.contains(viewer.id + ":" + user.id) ? "unblock" : "block");
        return json;
    }

    /** The user object inside questions, answers and messages: the avatar is a full URL. */
    private Map<String, Object> summary(UserRow user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.username);
        json.put("name", name(user));
        json.put("first_name", user.first_name);
        json.put("last_name", user.last_name);
        json.put("avatar", baseUrl() + "/images/avatars/" + user.avatar);
        json.put("type", user.type);
        return json;
    }

    private Map<String, Object> questionJson(QuestionRow q, UserRow viewer) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", q.id);
        json.put("title", q.title);
        json.put("description", q.description);
        json.put("views_count", q.views);
        json.put("likes_count", likes("q", q.id));
        json.put("answers_count", answerCount(q.id));
        json.put("created_at", DATE_TIME.format(q.created));
        json.put("time", time(q.created));
        json.put("best_answer", q.bestAnswer);
        json.put("answered", q.bestAnswer != 0);
        json.put("liked", liked("q", q.id, viewer));
        json.put("confirmed", 1);
        json.put("image", q.image);
        json.put("user", summary(users.get(q.userId)));
        json.put("category", namedJson(categories.get(q.categoryId)));
        json.put("tags", tagsJson(q));
        return json;
    }

    private Map<String, Object> answerJson(AnswerRow a, UserRow viewer) {
        AnswerRow target = answers.get(a.replyTo);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", a.id);
        json.put("question_id", a.questionId);
        json.put("description", a.description);
        json.put("likesCount", likes("a", a.id));
        json.put("liked", liked("a", a.id, viewer));
        json.put("best", questions.get(a.questionId).bestAnswer == a.id);
        json.put("reply_to", a.replyTo);
        json.put("reply_to_text", target == null ? "" : target.description);
        json.put("reply_to_user", target == null ? "" : name(users.get(target.userId)));
        json.put("time", shortTime(a.created));
        json.put("user", summary(users.get(a.userId)));
        return json;
    }

    private Map<String, Object> userAnswerJson(AnswerRow a) {
        QuestionRow q = questions.get(a.questionId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", a.id);
        json.put("question_id", q.id);
        json.put("title", q.title);
        json.put("description", a.description);
        json.put("best", q.bestAnswer == a.id);
        json.put("createdAt", shortTime(a.created));
        json.put("relatedUser", userJson(users.get(a.userId), null));
        json.put("relatedCategory", namedJson(categories.get(q.categoryId)));
        json.put("relatedTags", tagsJson(q));
        return json;
    }

    private List<Object> tagsJson(QuestionRow q) {
        List<Object> result = new ArrayList<>();
        for (int tagId : q.tagIds) {
            result.add(namedJson(tags.get(tagId)));
        }
        return result;
    }

    private static Map<String, Object> namedJson(Named item) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", item.id);
        json.put("title", item.title);
        return json;
    }

    /** The Carbon-like time object: {"date":"2016-05-01 14:30:00.000000"}. */
    private static Map<String, Object> time(LocalDateTime at) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("date", DATE_TIME.format(at) + ".000000");
        return json;
    }

    /** "(14:30 - 1395/02/11)": time, then the Jalali date, as answers show them. */
    static String shortTime(LocalDateTime at) {
        return "(" + HOUR_MINUTE.format(at) + " - " + StringUtils.formatDate(DATE_TIME.format(at)) + ")";
    }

    private static Map<String, Object> data(List<?> rows) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("data", rows);
        return json;
    }

    /** The 1-based page of the request's page parameter; empty past the end. */
    private static <T> List<T> page(List<T> rows, HttpRequest request) {
        int page = Math.max(1, request.queryInt("page", 1));
        int from = (page - 1) * PAGE_SIZE;
        if (from >= rows.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> error(String code) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error", code);
        return json;
    }

    private static Raw raw(String text) {
        return new Raw("text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> list(String message) {
        List<String> result = new ArrayList<>();
        result.add(message);
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /** A phone number without spaces and without its leading 0. */
    private static String normalPhone(String phone) {
        String digits = trim(phone).replace(" ", "");
        return digits.startsWith("0") ? digits.substring(1) : digits;
    }

    private static String name(UserRow user) {
        String name = (user.first_name + " " + user.last_name).trim();
        return name.isEmpty() ? user.username : name;
    }

    /** The account with this username, phone or email; null if none. */
    private UserRow findAccount(String key) {
        if (isEmpty(key)) {
            return null;
        }
        String value = key.trim();
        String phone = normalPhone(value);
        for (UserRow user : users.values()) {
            if (user.username.equalsIgnoreCase(value) || user.phone.equals(phone)
                    || (!user.email.isEmpty() && user.email.equalsIgnoreCase(value))) {
                return user;
            }
        }
        return null;
    }

    private UserRow byPhone(String phone) {
        String number = normalPhone(phone);
        for (UserRow user : users.values()) {
            if (!number.isEmpty() && user.phone.equals(number)) {
                return user;
            }
        }
        return null;
    }

    private UserRow account(String username) {
        UserRow user = findAccount(username);
        if (user == null) {
            throw new ApiError(404, "user_not_found");
        }
        return user;
    }

    private UserRow user(int id) {
        UserRow user = users.get(id);
        if (user == null || !user.active) {
            throw new ApiError(404, "user_not_found");
        }
        return user;
    }

    private QuestionRow question(int id) {
        QuestionRow q = questions.get(id);
        if (q == null) {
            throw new ApiError(404, "not_found");
        }
        return q;
    }

    private int addNamed(Map<Integer, Named> into, String title) {
        Named item = new Named();
        item.id = nextId++;
        item.title = title;
        into.put(item.id, item);
        return item.id;
    }

    // ---------------------------------------------------------------- seed

    /** The shape of seed.json. */
    static class Seed {
        List<String> categories;
        List<String> tags;
        List<SeedUser> users;
        List<SeedQuestion> questions;
        List<Map<String, String>> blog;
        Map<String, String> texts;
    }

    static class SeedUser {
        String username;
        String password;
        String phone;
        String email;
        String first_name;
        String last_name;
        String education;
        String about;
        int email_is_visible;
        int rate;
        String type;
    }

    static class SeedQuestion {
        String user;
        String title;
        String description;
        String category;
        List<String> tags;
        int hoursAgo;
        int views;
        List<SeedAnswer> answers;
    }

    static class SeedAnswer {
        String user;
        String description;
        int hoursAgo;
        boolean best;
    }

    /** Reads /webservice/seed.json from the classpath, or else stubs/webservice/seed.json. */
    private void loadSeed() throws IOException {
        InputStream in = WebService.class.getResourceAsStream("/webservice/seed.json");
        if (in == null) {
            in = new FileInputStream("stubs/webservice/seed.json");
        }
        Seed seed;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = gson.fromJson(reader, Seed.class);
        }
        // default.png, the avatar of a user who uploaded none: a plain grey square.
        BufferedImage avatar = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = avatar.getGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, 96, 96);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(avatar, "png", png);
        images.put("avatars/default.png", png.toByteArray());
        for (String title : seed.categories) {
            addNamed(categories, title);
        }
        for (String title : seed.tags) {
            addNamed(tags, title);
        }
        for (SeedUser s : seed.users) {
            UserRow user = new UserRow();
            user.id = nextId++;
            user.username = s.username;
            user.password = s.password;
            user.phone = normalPhone(s.phone);
            user.email = trim(s.email);
            user.first_name = trim(s.first_name);
            user.last_name = trim(s.last_name);
            user.education = trim(s.education);
            user.about = trim(s.about);
            user.email_is_visible = s.email_is_visible;
            user.rate = s.rate;
            user.type = s.type == null ? "user" : s.type;
            user.active = true;
            users.put(user.id, user);
        }
        LocalDateTime now = LocalDateTime.now();
        for (SeedQuestion s : seed.questions) {
            QuestionRow q = new QuestionRow();
            q.id = nextId++;
            q.userId = findAccount(s.user).id;
            q.title = s.title;
            q.description = trim(s.description);
            for (Named category : categories.values()) {
                if (category.title.equals(s.category)) {
                    q.categoryId = category.id;
                }
            }
            if (s.tags != null) {
                for (String tag : s.tags) {
                    q.tagIds.add(tagId(tag));
                }
            }
            q.created = now.minusHours(s.hoursAgo);
            q.views = s.views;
            questions.put(q.id, q);
            if (s.answers != null) {
                for (SeedAnswer sa : s.answers) {
                    AnswerRow a = new AnswerRow();
                    a.id = nextId++;
                    a.questionId = q.id;
                    a.userId = findAccount(sa.user).id;
                    a.description = sa.description;
                    a.created = now.minusHours(sa.hoursAgo);
                    answers.put(a.id, a);
                    if (sa.best) {
                        q.bestAnswer = a.id;
                    }
                }
            }
        }
        posts.addAll(seed.blog);
        texts.putAll(seed.texts);
    }
}
