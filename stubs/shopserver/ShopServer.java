// Stand-in for the shop's backend: the REST API that the app reaches through R.string.base_url
// (Volley) and app.shop.ApiClient (Retrofit uploads). The real server can't be had, so this one
// serves the same paths on 127.0.0.1 and works from its own state, loaded fresh from
// stubs/shopserver/seed.json at each start. The SMS service that would carry codes and the bank
// gateway behind the pay link are not rebuilt: codes are kept and printed to the log, and the
// gateway page always answers unpaid; an order's status changes only through setOrderStatus.
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String SEED = "stubs/shopserver/seed.json";

    // ---- state (public fields, so tests can read what they assert on) ----
    public static class Setting { public String key, title, value; }
    public static class ProductType { public String productTypeId, name, picUrl, parentId; }
    public static class Brand { public String brandId, name; }
    public static class Product {
        public String productId, name, description, picUrl, productTypeId, brandId, amountType, productCode;
        public long price;
        public Long priceWithOffer;
        public double amount;
        public int availableCount;
        public boolean isSuggest;
    }
    public static class Subject { public String subjectId, title, parentId; }
    public static class State { public String stateId, name; }
    public static class City { public String cityId, name, stateId; }
    public static class User {
        public String userId, phoneNumber, password, token, firstName, lastName, picUrl = "", description, email,
                activityId, stateId, cityId, activationCode, recoveryCode;
        public boolean isActive, isAdmin, directMessage;
        public List<String> favorites = new ArrayList<>(), favoriteProductTypes = new ArrayList<>();
    }
    public static class Message { public String messageId, senderId, text, sendDate; }
    public static class Conversation {
        public String conversationId, userId, title, picUrl = "", subjectId, startDate;
        public int priority;
        public List<Message> messages = new ArrayList<>();
    }
    public static class Comment { public String commentId, senderId, text, sendDate, responseToId; }
    public static class Post {
        public String postId, title, description, picUrl, postDate;
        public Set<String> likes = new LinkedHashSet<>(), favorites = new LinkedHashSet<>();
        public List<Comment> comments = new ArrayList<>();
    }
    public static class Line { public String productId; public int count; public long price; }
    public static class Order {
        public String purchaseId, purchaseCode, userId, purchaseDate, address, receiverPhone, postalCode;
        public int status;
        public long sumPrice;
        public List<Line> lines = new ArrayList<>();
    }
    public static class Upload { public String path, directory, fileName; public byte[] data; }
    public static class Data {
        public List<Setting> settings = new ArrayList<>();
        public List<ProductType> productTypes = new ArrayList<>();
        public List<Brand> brands = new ArrayList<>();
        public List<Product> products = new ArrayList<>();
        public List<Subject> subjects = new ArrayList<>();
        public List<State> states = new ArrayList<>();
        public List<City> cities = new ArrayList<>();
        public List<User> users = new ArrayList<>();
        public List<Conversation> conversations = new ArrayList<>();
        public List<Post> posts = new ArrayList<>();
        public List<Order> orders = new ArrayList<>();
        public List<Upload> uploads = new ArrayList<>();
    }

    public final Data data;
    private final Map<String, String> lastCodes = new HashMap<>();
    private final HttpServer http;
    private final int port;
    private final Random random = new Random();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Raw> answers = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    // ---- public API for tests and for running it alone ----
    public static ShopServer start() throws IOException { return start(DEFAULT_PORT); }

    public static ShopServer start(int port) throws IOException { return new ShopServer(port); }

    public static void main(String[] args) throws IOException {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("[shop] stand-in backend on http://127.0.0.1:" + s.port + "/api/");
    }

    public void stop() { http.stop(0); }

    public int port() { return port; }

    /** The last activation or recovery code "sent" to this phone, or null. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    /** The bank gateway's stand-in never pays: only a test moves an order on (0 unpaid .. 5). */
    public synchronized void setOrderStatus(String purchaseId, int status) { order(purchaseId).status = status; }

    public synchronized User user(String phone) { return find(data.users, u -> phone.equals(u.phoneNumber)); }
    public synchronized Order order(String id) { return find(data.orders, o -> o.purchaseId.equals(id)); }
    public synchronized Conversation conversation(String id) { return find(data.conversations, c -> c.conversationId.equals(id)); }
    public synchronized Post post(String id) { return find(data.posts, p -> p.postId.equals(id)); }
    public synchronized Product product(String id) { return find(data.products, p -> p.productId.equals(id)); }

    /** From now on a path under /api/ answers this status and JSON body, as a faulty backend would. */
    public synchronized void answer(String path, int status, String body) {
        // The key is the whole path without its query string. It is checked before every route,
        // the pay page included, and for any HTTP method. A later call for the same path replaces
        // the earlier answer, and nothing here removes one.
        answers.put("/api/" + path, new Raw(status, "application/json; charset=utf-8", body));
    }

    private ShopServer(int port) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(SEED), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(r, Data.class);
        }
        // Port 0 asks the system for a free port, so the port actually bound is read back from the
        // address instead of being kept from the argument.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        routes();
        http.start();
    }

    // ---- HTTP plumbing ----
    interface Handler { Object run(Req q, String[] a) throws Exception; }
    record Route(String method, String[] parts, Handler h) {}
    record Raw(int status, String type, String body) {}
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    class Req {
        final HttpExchange ex;
        final byte[] body;
        final Map<String, String> query = new HashMap<>();
        final User me;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            body = ex.getRequestBody().readAllBytes();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String key = ex.getRequestHeaders().getFirst("apiKey");
            me = key == null || key.isEmpty() ? null : find(data.users, u -> key.equals(u.token));
        }

        User user() {
            if (me == null) throw new Fail(401, "ابتدا وارد حساب کاربری خود شوید");
            return me;
        }

        JsonObject json() {
            JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e == null || !e.isJsonObject()) throw new Fail(400, "درخواست نامعتبر است");
            return e.getAsJsonObject();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8", out;
        try {
            Object result;
            // Every request is dispatched while holding the server's lock, the same lock the
            // synchronized accessors use. Handlers therefore change data one request at a time,
            // and a test reading state never sees a request half done.
            synchronized (this) { result = dispatch(new Req(ex), ex.getRequestMethod(), ex.getRequestURI().getPath()); }
            if (result instanceof Raw r) { status = r.status(); type = r.type(); out = r.body(); }
            else out = GSON.toJson(result);
        } catch (Fail f) {
            status = f.status; type = "text/plain; charset=utf-8"; out = f.getMessage();
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException | com.google.gson.JsonParseException e) {
            status = 400; type = "text/plain; charset=utf-8"; out = "درخواست نامعتبر است";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500; type = "text/plain; charset=utf-8"; out = String.valueOf(e);
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // A fresh server per test must not meet a client's pooled connection to the last one.
        ex.getResponseHeaders().set("Connection", "close");
        // In HttpServer, -1 means the response has no body, while 0 would mean a chunked body of
        // unknown length. An empty message therefore has to map to -1.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Object dispatch(Req q, String method, String path) throws Exception {
        if (answers.containsKey(path)) return answers.get(path);
        if (path.startsWith("/pay/")) return payPage(path.substring(5));
        if (!path.startsWith("/api/")) throw new Fail(404, "not found");
        String[] seg = path.substring(5).split("/");
        for (Route r : routes) {
            if (!r.method.equals(method) || r.parts.length != seg.length) continue;
            List<String> args = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < seg.length && match; i++) {
                if (r.parts[i].equals("*")) args.add(seg[i]);
                else match = r.parts[i].equalsIgnoreCase(seg[i]);
            }
            if (match) return r.h.run(q, args.toArray(new String[0]));
        }
        throw new Fail(404, "not found");
    }

    private void on(String method, String pattern, Handler h) { routes.add(new Route(method, pattern.split("/"), h)); }

    // ---- endpoints: exactly the calls that the app makes ----
    private void routes() {
        // users
        on("POST", "User/SignUp", (q, a) -> signUp(q.json()));
        on("GET", "User/SendActivatePass/*", (q, a) -> {
            User u = userByPhone(a[0]);
            u.activationCode = sendCode(u.phoneNumber, "activation");
            return obj("message", "کد جدید ارسال شد");
        });
        on("POST", "User/CompleteRegister", (q, a) -> {
            JsonObject b = q.json();
            User u = userByPhone(str(b, "phone"));
            String code = str(b, "code");
            if (u.activationCode == null || code == null || !u.activationCode.equals(code.trim()))
                throw new Fail(400, "کد وارد شده صحیح نیست");
            u.isActive = true;
            u.activationCode = null;
            return obj("userId", u.userId, "isActive", true);
        });
        on("POST", "User/loginNew", (q, a) -> login(q.json()));
        on("POST", "User/forget", (q, a) -> {
            User u = userByPhone(str(q.json(), "phoneNumber"));
            u.recoveryCode = sendCode(u.phoneNumber, "recovery");
            return obj("message", "کد بازیابی ارسال شد");
        });
        on("POST", "User/changepass", (q, a) -> {
            JsonObject b = q.json();
            User u = userByPhone(str(b, "phoneNumber"));
            String code = str(b, "recoveryCode"), pass = str(b, "password");
            if (u.recoveryCode == null || code == null || !u.recoveryCode.equals(code.trim()))
                throw new Fail(400, "کد وارد شده صحیح نیست");
            if (pass == null || pass.isEmpty()) throw new Fail(400, "رمز عبور را وارد کنید");
            u.password = pass;
            u.recoveryCode = null;
            return obj("message", "رمز عبور تغییر یافت");
        });
        on("GET", "User/GetMyProfile", (q, a) -> profile(q.user()));
        on("POST", "User/EditUser", (q, a) -> editUser(q.user(), q.json()));
        on("GET", "State", (q, a) -> list(data.states, s -> obj("stateId", s.stateId, "name", s.name)));
        on("GET", "City/allByState/*", (q, a) -> {
            List<Object> out = new ArrayList<>();
            for (City c : data.cities)
                if (c.stateId.equals(a[0])) out.add(obj("cityId", c.cityId, "name", c.name, "stateId", c.stateId));
            return out;
        });

        // catalogue
        on("GET", "ProductType/GetAllParents", (q, a) -> types(null));
        on("GET", "ProductType/GetByParentId/*", (q, a) -> types(a[0]));
        on("GET", "Product/GetSuggestedList/*/*", (q, a) -> {
            List<Product> list = new ArrayList<>();
            for (Product p : data.products) if (p.isSuggest) list.add(p);
            return productPage(page(list, num(a[0]), num(a[1])), q.me);
        });
        on("GET", "Product/ById/*", (q, a) -> productJson(productById(a[0]), q.me));
        on("GET", "Product/AddFavorite/*", (q, a) -> {
            User u = q.user();
            String id = productById(a[0]).productId;
            boolean now = !u.favorites.remove(id);
            if (now) u.favorites.add(id);
            return obj("result", now);
        });
        on("GET", "Product/GetUserFavoriteProduct", (q, a) -> {
            User u = q.user();
            List<Object> out = new ArrayList<>();
            for (String id : u.favorites) {
                Product p = product(id);
                if (p != null) out.add(productJson(p, u));
            }
            return out;
        });
        on("POST", "Product/GetProductsByIds", (q, a) -> {
            List<Product> list = new ArrayList<>();
            JsonElement ids = q.json().get("productIds");
            if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) {
                Product p = e.isJsonPrimitive() ? product(e.getAsString()) : null;
                if (p != null) list.add(p);
            }
            return productPage(list, q.me);
        });
        on("GET", "Product/*/*", (q, a) -> {
            int n = num(a[1]);
            String typeId = q.query.get("typeId"), text = q.query.get("text");
            boolean suggest = "true".equalsIgnoreCase(q.query.get("isSuggest"));
            List<Product> list = new ArrayList<>();
            for (Product p : data.products)
                if ((typeId == null || typeId.isEmpty() || inType(p.productTypeId, typeId)) && (!suggest || p.isSuggest)
                        && (text == null || text.isBlank() || matches(p, text.trim()))) list.add(p);
            // The first path number is a page index and the second a page size, whereas the
            // suggested list and other paged routes take skip and count. For example, Product/2/10
            // returns items 20 to 29 of the filtered list.
            return productPage(page(list, num(a[0]) * n, n), q.me);
        });

        // orders
        on("POST", "Purchase", (q, a) -> purchase(q.user(), q.json()));
        on("GET", "Purchase/ById/*", (q, a) -> orderJson(myOrder(q.user(), a[0])));
        on("GET", "Purchase/GetNewPayLink/*", (q, a) -> {
            Order o = myOrder(q.user(), a[0]);
            if (o.status != 0 && o.status != 1) return obj("success", false, "message", "این سفارش قبلا پرداخت شده است", "link", "");
            return obj("success", true, "message", "انتقال به درگاه پرداخت", "link", payLink(o));
        });
        on("GET", "Purchase/getMyPurchases/*/*", (q, a) -> {
            User u = q.user();
            List<Order> mine = new ArrayList<>();
            for (Order o : data.orders) if (o.userId.equals(u.userId)) mine.add(0, o);
            return dataOf(list(page(mine, num(a[0]), num(a[1])), o -> obj("purchaseId", o.purchaseId, "purchaseCode", o.purchaseCode,
                    "sumPrice", o.sumPrice, "status", o.status, "purchaseDate", o.purchaseDate)));
        });

        // support
        on("GET", "Subject/*/*", (q, a) -> subjects(page(data.subjects, num(a[0]), num(a[1]))));
        on("GET", "Subject/children/*/*/*", (q, a) -> {
            List<Subject> kids = new ArrayList<>();
            for (Subject s : data.subjects) if (a[0].equals(s.parentId)) kids.add(s);
            return subjects(page(kids, num(a[1]), num(a[2])));
        });
        on("POST", "Conversation", (q, a) -> {
            User u = q.user();
            JsonObject b = q.json();
            Conversation c = new Conversation();
            c.conversationId = UUID.randomUUID().toString();
            c.userId = u.userId;
            c.title = str(b, "title");
            if (c.title == null || c.title.isBlank()) throw new Fail(400, "متن سوال را وارد کنید");
            c.picUrl = str(b, "picUrl") == null ? "" : str(b, "picUrl");
            c.subjectId = str(b, "subjectId");
            c.priority = b.has("priority") && !b.get("priority").isJsonNull() ? b.get("priority").getAsInt() : 1;
            c.startDate = now();
            data.conversations.add(c);
            return obj("conversationId", c.conversationId);
        });
        on("GET", "Conversation/myConversations/*/*", (q, a) -> {
            User u = q.user();
            List<Conversation> mine = new ArrayList<>();
            for (Conversation c : data.conversations) if (c.userId.equals(u.userId)) mine.add(0, c);
            return dataOf(list(page(mine, num(a[0]), num(a[1])), c -> obj("conversationId", c.conversationId, "title", c.title,
                    "picUrl", c.picUrl, "startDate", c.startDate, "subjectId", c.subjectId, "priority", c.priority)));
        });
        on("GET", "Conversation/ById/*", (q, a) -> {
            Conversation c = conversation(a[0]);
            if (c == null) throw new Fail(404, "گفتگو یافت نشد");
            List<Object> messages = new ArrayList<>();
            for (Message m : c.messages)   // newest first: the chat list is laid out reversed
                messages.add(0, obj("messageId", m.messageId, "text", m.text, "sendDate", m.sendDate, "sender", sender(m.senderId)));
            return obj("conversationId", c.conversationId, "title", c.title, "picUrl", c.picUrl, "startDate", c.startDate,
                    "subjectId", c.subjectId, "priority", c.priority, "messages", messages);
        });
        on("POST", "Message", (q, a) -> {
            User u = q.user();
            JsonObject b = q.json();
            Conversation c = conversation(str(b, "conversationId"));
            if (c == null || !(c.userId.equals(u.userId) || u.isAdmin)) throw new Fail(404, "گفتگو یافت نشد");
            String text = str(b, "text");
            if (text == null || text.isBlank()) throw new Fail(400, "متن پیام را وارد کنید");
            Message m = new Message();
            m.messageId = UUID.randomUUID().toString();
            m.senderId = u.userId;
            m.text = text;
            m.sendDate = now();
            c.messages.add(m);
            return obj("messageId", m.messageId, "sendDate", m.sendDate);
        });

        // posts
        on("GET", "Post/ById/*", (q, a) -> postJson(postById(a[0]), q.me));
        on("POST", "Post/AddLike/*", (q, a) -> {
            Post p = postById(a[0]);
            setFlag(p.likes, q.user().userId, bool(q.json(), "isLike"));
            // q.me is non-null here because q.user() has already thrown 401 for a request with no
            // known token.
            return obj("result", p.likes.contains(q.me.userId), "likeCount", p.likes.size());
        });
        on("POST", "Post/AddFavorite/*", (q, a) -> {
            Post p = postById(a[0]);
            setFlag(p.favorites, q.user().userId, bool(q.json(), "isFavorite"));
            return obj("result", p.favorites.contains(q.me.userId), "favoriteCount", p.favorites.size());
        });
        on("POST", "Post/AddComment/*", (q, a) -> {
            User u = q.user();
            Post p = postById(a[0]);
            JsonObject b = q.json();
            String text = str(b, "text"), replyTo = str(b, "responseToId"), to = null;
            if (text == null || text.isBlank()) throw new Fail(400, "متن نظر را وارد کنید");
            if (replyTo != null && !replyTo.isEmpty()) {   // a reply to a reply joins its top-level comment
                Comment parent = find(p.comments, c -> c.commentId.equals(replyTo));
                if (parent == null) throw new Fail(400, "نظر یافت نشد");
                // Replies are kept only one level deep. If B replies to A and C replies to B, C is
                // stored with A as its responseToId.
                to = parent.responseToId != null ? parent.responseToId : parent.commentId;
            }
            Comment c = new Comment();
            c.commentId = UUID.randomUUID().toString();
            c.senderId = u.userId;
            c.text = text;
            c.sendDate = now();
            c.responseToId = to;
            p.comments.add(c);
            return obj("commentId", c.commentId);
        });
        on("DELETE", "Post/DeleteComment/*", (q, a) -> {
            User u = q.user();
            for (Post p : data.posts) {
                Comment c = find(p.comments, x -> x.commentId.equals(a[0]));
                if (c == null) continue;
                if (!c.senderId.equals(u.userId) && !u.isAdmin) throw new Fail(403, "اجازه حذف این نظر را ندارید");
                // Because replies point at their top-level comment, deleting a top-level comment
                // also drops its whole thread. Deleting a reply drops only that reply.
                p.comments.removeIf(x -> x == c || c.commentId.equals(x.responseToId));
                return obj("result", true);
            }
            throw new Fail(404, "نظر یافت نشد");
        });

        // files and settings
        on("POST", "File/upload", (q, a) -> upload(q));
        on("GET", "Setting/byKey/*", (q, a) -> {
            Setting s = find(data.settings, x -> x.key.equalsIgnoreCase(a[0]));
            if (s == null) throw new Fail(404, "تنظیم یافت نشد");
            return s;
        });
        on("GET", "Setting/byKeyList/*", (q, a) -> {
            List<Setting> out = new ArrayList<>();
            for (Setting s : data.settings) if (s.key.equalsIgnoreCase(a[0])) out.add(s);
            return out;
        });
    }

    // ---- users ----
    private Object signUp(JsonObject b) {
        String phone = str(b, "phoneNumber"), pass = str(b, "password");
        if (phone == null || phone.isBlank() || pass == null || pass.isEmpty()) throw new Fail(400, "شماره موبایل و رمز عبور را وارد کنید");
        if (user(phone) != null) throw new Fail(400, "این شماره موبایل قبلا ثبت شده است");
        User u = new User();
        u.userId = UUID.randomUUID().toString();
        u.phoneNumber = phone;
        u.password = pass;
        u.activationCode = sendCode(phone, "activation");
        data.users.add(u);
        return obj("userId", u.userId);
    }

    private Object login(JsonObject b) {
        User u = userByPhone(str(b, "phone"));
        if (!u.password.equals(str(b, "password"))) throw new Fail(400, "نام کاربری یا رمز عبور اشتباه است");
        if (!u.isActive) throw new Fail(401, "حساب کاربری شما فعال نشده است");
        if (u.token == null) u.token = UUID.randomUUID().toString();
        return obj("isActive", true, "token", u.token, "userId", u.userId, "firstName", u.firstName,
                "lastName", u.lastName, "phoneNumber", u.phoneNumber, "picUrl", u.picUrl);
    }

    private Object profile(User u) {
        return obj("userId", u.userId, "phoneNumber", u.phoneNumber, "picUrl", u.picUrl, "firstName", u.firstName,
                "lastName", u.lastName, "description", u.description, "activityId", u.activityId, "email", u.email,
                "directMessage", u.directMessage, "stateId", u.stateId, "cityId", u.cityId, "token", u.token,
                "isActive", u.isActive, "isAdmin", u.isAdmin, "favoriteProductTypes", u.favoriteProductTypes);
    }

    private Object editUser(User u, JsonObject b) {
        String phone = str(b, "phoneNumber");
        if (phone != null && !phone.equals(u.phoneNumber)) {
            if (phone.isBlank() || user(phone) != null) throw new Fail(400, "این شماره موبایل قبلا ثبت شده است");
            u.phoneNumber = phone;
        }
        if (b.has("firstName")) u.firstName = str(b, "firstName");
        if (b.has("lastName")) u.lastName = str(b, "lastName");
        if (b.has("picUrl")) u.picUrl = str(b, "picUrl");
        if (b.has("description")) u.description = str(b, "description");
        if (b.has("email")) u.email = str(b, "email");
        if (b.has("activityId")) u.activityId = str(b, "activityId");
        if (b.has("stateId")) u.stateId = str(b, "stateId");
        if (b.has("cityId")) u.cityId = str(b, "cityId");
        if (b.has("directMessage")) u.directMessage = bool(b, "directMessage");
        String pass = str(b, "password");
        if (pass != null && !pass.isEmpty()) u.password = pass;
        if (b.has("favoriteProductTypes") && b.get("favoriteProductTypes").isJsonArray()) {
            u.favoriteProductTypes = new ArrayList<>();
            for (JsonElement e : b.getAsJsonArray("favoriteProductTypes")) u.favoriteProductTypes.add(e.getAsString());
        }
        return profile(u);
    }

    private User userByPhone(String phone) {
        User u = phone == null ? null : user(phone);
        if (u == null) throw new Fail(400, "کاربری با این شماره یافت نشد");
        return u;
    }

    /** Stands in for the SMS: keeps the code for tests and prints it to the log. */
    private String sendCode(String phone, String kind) {
        // Codes are random five-digit numbers from 10000 to 99999. A new code for the same phone
        // replaces the one lastCode reports.
        String code = String.valueOf(10000 + random.nextInt(90000));
        lastCodes.put(phone, code);
        System.out.println("[shop] SMS to " + phone + ": " + kind + " code " + code);
        return code;
    }

    // ---- catalogue ----
    private Object types(String parentId) {
        List<Object> out = new ArrayList<>();
        for (ProductType t : data.productTypes)
            if (parentId == null ? t.parentId == null : parentId.equals(t.parentId))
                out.add(obj("productTypeId", t.productTypeId, "name", t.name, "picUrl", t.picUrl, "parentId", t.parentId));
        return dataOf(out);
    }

    /** A type filter takes in the type's descendants too, so a parent lists its children's products. */
    private boolean inType(String typeId, String wanted) {
        for (String t = typeId; t != null; ) {
            if (t.equals(wanted)) return true;
            String cur = t;
            ProductType pt = find(data.productTypes, x -> x.productTypeId.equals(cur));
            t = pt == null ? null : pt.parentId;
        }
        return false;
    }

    private static boolean matches(Product p, String text) {
        String t = text.toLowerCase();
        return (p.name + " " + p.description + " " + p.productCode).toLowerCase().contains(t);
    }

    private Product productById(String id) {
        Product p = product(id);
        if (p == null) throw new Fail(404, "محصول یافت نشد");
        return p;
    }

    private Object productPage(List<Product> list, User me) {
        return dataOf(list(list, p -> productJson(p, me)));
    }

    private Map<String, Object> productJson(Product p, User me) {
        Brand b = find(data.brands, x -> x.brandId.equals(p.brandId));
        int sold = 0;
        // Only orders with status 2 or higher count as sold. No endpoint raises the status, so
        // this stays 0 unless a test calls setOrderStatus.
        for (Order o : data.orders) if (o.status >= 2) for (Line l : o.lines) if (l.productId.equals(p.productId)) sold += l.count;
        return obj("productId", p.productId, "name", p.name, "description", p.description, "picUrl", p.picUrl,
                "productTypeId", p.productTypeId, "brand", obj("brandId", p.brandId, "name", b == null ? null : b.name),
                "price", p.price, "priceWithOffer", p.priceWithOffer, "amount", p.amount, "amountType", p.amountType,
                "availableCount", p.availableCount, "productCode", p.productCode,
                "myFavorite", me != null && me.favorites.contains(p.productId), "purchasedProducts", sold);
    }

    // ---- orders ----
    private Object purchase(User u, JsonObject b) {
        Order o = new Order();
        JsonElement lines = b.get("purchasedProducts");
        if (lines != null && lines.isJsonArray()) for (JsonElement e : lines.getAsJsonArray()) {
            JsonObject l = e.getAsJsonObject();
            Product p = product(str(l, "productId"));
            int count = l.has("count") ? l.get("count").getAsInt() : 0;
            if (p == null) return obj("success", false, "message", "محصول یافت نشد", "link", "");
            if (count < 1 || count > p.availableCount)
                return obj("success", false, "message", "موجودی " + p.name + " کافی نیست", "link", "");
            Line line = new Line();
            line.productId = p.productId;
            line.count = count;
            // A positive priceWithOffer wins over price. For example, with price 500, an offer of
            // 450 and count 3, the line costs 450 and sumPrice grows by 1350.
            line.price = p.priceWithOffer != null && p.priceWithOffer > 0 ? p.priceWithOffer : p.price;
            o.lines.add(line);
            o.sumPrice += line.price * count;
        }
        if (o.lines.isEmpty()) return obj("success", false, "message", "سبد خرید شما خالی است", "link", "");
        o.purchaseId = UUID.randomUUID().toString();
        // The code comes from the number of orders already held. With no orders in the seed, the
        // first order gets 1001 and the next 1002.
        o.purchaseCode = String.valueOf(1001 + data.orders.size());
        o.userId = u.userId;
        o.purchaseDate = now();
        o.status = 0;
        o.receiverPhone = str(b, "receiverPhone");
        o.address = str(b, "address");
        o.postalCode = str(b, "postalCode");
        data.orders.add(o);
        return obj("success", true, "message", "سفارش شما ثبت شد", "link", payLink(o));
    }

    private Order myOrder(User u, String id) {
        Order o = order(id);
        if (o == null || !(o.userId.equals(u.userId) || u.isAdmin)) throw new Fail(404, "سفارش یافت نشد");
        return o;
    }

    private Object orderJson(Order o) {
        List<Object> lines = new ArrayList<>();
        for (Line l : o.lines) lines.add(obj("productId", l.productId, "count", l.count, "price", l.price, "product", productJson(product(l.productId), null)));
        // Here offerCodeId is always null and reduceValue always 0. paidValue equals sumPrice once
        // status reaches 2 and is 0 before that.
        return obj("purchaseId", o.purchaseId, "purchaseCode", o.purchaseCode, "purchaseDate", o.purchaseDate,
                "status", o.status, "offerCodeId", null, "paidValue", o.status >= 2 ? o.sumPrice : 0, "reduceValue", 0,
                "sumPrice", o.sumPrice, "address", o.address, "receiverPhone", o.receiverPhone, "postalCode", o.postalCode,
                "purchasedProducts", lines);
    }

    private String payLink(Order o) { return "http://127.0.0.1:" + port + "/pay/" + o.purchaseId; }

    /** The bank gateway's stand-in: a plain page that always answers unpaid. */
    private Object payPage(String id) {
        Order o = order(id);
        if (o == null) throw new Fail(404, "not found");
        return new Raw(200, "text/html; charset=utf-8", "<html><body><p>سفارش " + o.purchaseCode + ": پرداخت نشده</p>"
                + "<a href=\"storeapp://" + o.purchaseId + "#unpaid\">بازگشت به فروشگاه</a></body></html>");
    }

    // ---- support and posts ----
    private Object subjects(List<Subject> list) {
        return dataOf(list(list, s -> obj("subjectId", s.subjectId, "title", s.title, "parentId", s.parentId)));
    }

    private Object sender(String userId) {
        User u = find(data.users, x -> x.userId.equals(userId));
        return u == null ? obj("userId", userId, "firstName", null, "lastName", null, "picUrl", "")
                : obj("userId", u.userId, "firstName", u.firstName, "lastName", u.lastName, "picUrl", u.picUrl);
    }

    private Post postById(String id) {
        Post p = post(id);
        if (p == null) throw new Fail(404, "مطلب یافت نشد");
        return p;
    }

    private Object postJson(Post p, User me) {
        List<Object> comments = new ArrayList<>();
        for (Comment c : p.comments) {
            if (c.responseToId != null) continue;
            List<Object> responses = new ArrayList<>();
            for (Comment r : p.comments) if (c.commentId.equals(r.responseToId)) responses.add(commentJson(r));
            Map<String, Object> j = commentJson(c);
            j.put("responses", responses);
            comments.add(j);
        }
        return obj("postId", p.postId, "title", p.title, "description", p.description, "picUrl", p.picUrl,
                "postDate", p.postDate, "likeCount", p.likes.size(), "commentCount", p.comments.size(),
                "favoriteCount", p.favorites.size(), "myLike", me != null && p.likes.contains(me.userId),
                "myFavorite", me != null && p.favorites.contains(me.userId), "comments", comments);
    }

    private Map<String, Object> commentJson(Comment c) {
        return obj("commentId", c.commentId, "text", c.text, "sendDate", c.sendDate, "senderId", c.senderId,
                "responseToId", c.responseToId, "sender", sender(c.senderId));
    }

    private static void setFlag(Set<String> set, String userId, boolean on) {
        if (on) set.add(userId); else set.remove(userId);
    }

    // ---- files ----
    private Object upload(Req q) {
        String type = q.ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm == null || !bm.find()) throw new Fail(400, "multipart body expected");
        // ISO-8859-1 maps each byte to exactly one char and back, so splitting on the boundary and
        // calling getBytes restores the file's bytes unchanged.
        String body = new String(q.body, StandardCharsets.ISO_8859_1), dir = "uploads";
        Upload up = null;
        for (String part : body.split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(1).equals("UploadDirectory")) dir = new String(bytes, StandardCharsets.UTF_8).trim();
            else if (name.group(1).equals("image")) {
                up = new Upload();
                up.fileName = file.find() ? file.group(1) : "image";
                up.data = bytes;
            }
        }
        if (up == null || up.data.length == 0) throw new Fail(400, "فایلی ارسال نشده است");
        int dot = up.fileName.lastIndexOf('.');
        up.directory = dir;
        up.path = dir + "/" + UUID.randomUUID() + (dot >= 0 ? up.fileName.substring(dot) : ".jpg");
        data.uploads.add(up);
        return obj("path", up.path);
    }

    // ---- helpers ----
    interface Fn<T, R> { R apply(T t); }

    private static <T> T find(List<T> list, Fn<T, Boolean> test) {
        for (T t : list) if (test.apply(t)) return t;
        return null;
    }

    private static <T> List<Object> list(List<T> in, Fn<T, Object> f) {
        List<Object> out = new ArrayList<>();
        for (T t : in) out.add(f.apply(t));
        return out;
    }

    private static <T> List<T> page(List<T> list, int skip, int n) {
        // Skip and count are clamped to the list. For example, a skip of -5 acts as 0, and a skip
        // past the end gives an empty page. The copy keeps the page from changing when data
        // changes later.
        return new ArrayList<>(list.subList(Math.min(Math.max(skip, 0), list.size()), Math.min(Math.max(skip, 0) + Math.max(n, 0), list.size())));
    }

    /** The list shape the app reads: {data: [...], count: items in this answer}. */
    private static Object dataOf(List<Object> items) { return obj("data", items, "count", items.size()); }

    private static int num(String s) { return Integer.parseInt(s); }

    private static String now() { return LocalDateTime.now().format(DATE); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
