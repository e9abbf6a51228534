// Backend replacement: stands in for the app's servers (members, sessions, bakings, marks, favours,
// comments, chats, images) and the map cloud's nearby search, in memory, for tests and the start
// command.
package com.miritra.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.miritra.host.Store.Baking;
import com.miritra.host.Store.Comment;
import com.miritra.host.Store.Img;
import com.miritra.host.Store.Material;
import com.miritra.host.Store.Member;
import com.miritra.host.Store.Msg;
import com.miritra.host.Store.Step;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class Backend {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String IMAGE_HOST = "http://img.example/images/";
    private static final String[] IMAGE_DIRS = {"/images/", "/img/", "/BakingImg/"};
    /** Member ranks: Code, Name, Desc, Creditmin, Creditmax (a rank holds [min, max)). */
    private static final Object[][] RANKS = {
        {"lv1", "烘焙新手", "刚刚踏进烘焙的大门", 0, 100},
        {"lv2", "烘焙学徒", "已经掌握了烘焙的基本功", 100, 500},
        {"lv3", "烘焙达人", "做出的烘焙广受好评", 500, 2000},
        {"lv4", "烘焙高手", "烘焙技艺炉火纯青", 2000, 10000},
        {"lv5", "烘焙大师", "烘焙界的一代宗师", 10000, 100000000},
    };
    private static final Map<String, Function<Params, JsonObject>> ROUTES = new HashMap<>();

    static {
        ROUTES.put("/HongBeiServ/Login/Login", Backend::login);
        ROUTES.put("/HongBeiServ/Login/LoginOFF", Backend::logout);
        ROUTES.put("/HongBeiServ/Login/Register", Backend::register);
        ROUTES.put("/Serv/BusiRuleData/GetMemRankRule", Backend::rankRules);
        ROUTES.put("/Serv/Member/GetMemInfo", Backend::getMemInfo);
        ROUTES.put("/Serv/Member/UpdateMemInfo", p -> updateMember(p, false));
        ROUTES.put("/Serv/Seller/UpdateSellerInfo", p -> updateMember(p, true));
        ROUTES.put("/BakeServ/Baking/AddBaking", Backend::addBaking);
        ROUTES.put("/BakeServ/Baking/GetBakingList", Backend::bakingList);
        ROUTES.put("/BakeServ/Baking/GetBakingInfo", Backend::bakingInfo);
        ROUTES.put("/BakeServ/Baking/SearchBaking", Backend::searchBaking);
        ROUTES.put("/BakeServ/Baking/ShareBaking", Backend::shareBaking);
        ROUTES.put("/BakeServ/Comment/GetComment", Backend::getComment);
        ROUTES.put("/BakeServ/Comment/AddComment", Backend::addComment);
        ROUTES.put("/BakeServ/Favor/SetFavor", Backend::setFavor);
        ROUTES.put("/BakeServ/Favor/GetFavor", Backend::getFavor);
        ROUTES.put("/BakeServ/Mark/SetMark", Backend::setMark);
        ROUTES.put("/BakeServ/Chat/GetChat", Backend::getChat);
        ROUTES.put("/BakeServ/Chat/SendChat", Backend::sendChat);
        ROUTES.put("/geosearch/v3/nearby", Backend::nearby);
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store = new Store();

    private Backend() {
    }

    /** Starts serving on 127.0.0.1, port from -Dbackend.port (default 80); a no-op when running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            int port = Integer.getInteger("backend.port", 80);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("backend cannot bind its port", e);
        }
        executor = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", Backend::serve);
        server.start();
    }

    /** Drops all stored data; the rank rules are constant and so stay. */
    public static synchronized void reset() {
        store = new Store();
    }

    public static void stop() {
        HttpServer s;
        ExecutorService e;
        synchronized (Backend.class) {
            s = server;
            e = executor;
            server = null;
            executor = null;
        }
        if (s != null) {
            s.stop(0);
            e.shutdownNow();
        }
    }

    // ---- HTTP ----

    private static void serve(HttpExchange ex) {
        try {
            URI uri = normalise(ex.getRequestURI());
            String path = uri.getPath();
            for (String dir : IMAGE_DIRS) {
                if (path.startsWith(dir)) {
                    serveImage(ex, path.substring(dir.length()));
                    return;
                }
            }
            Function<Params, JsonObject> route = ROUTES.get(path);
            if (route == null) {
                sendJson(ex, 404, fail("2", "未知接口"));
                return;
            }
            JsonObject reply;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Params params = Params.parse(uri.getRawQuery(), body);
                synchronized (Backend.class) {
                    reply = route.apply(params);
                }
            } catch (RuntimeException e) {
                reply = fail("2", "请求格式错误");
            }
            sendJson(ex, 200, reply);
        } catch (IOException | RuntimeException e) {
            // the client went away; nothing left to answer
        } finally {
            ex.close();
        }
    }

    /** Collapses repeated slashes in the path ("/BakeServ//Baking/AddBaking"), not the query. */
    private static URI normalise(URI uri) {
        String raw = uri.toString();
        int query = raw.indexOf('?');
        String path = query < 0 ? raw : raw.substring(0, query);
        return URI.create(path.replaceAll("/{2,}", "/") + raw.substring(path.length()));
    }

    private static void serveImage(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (Backend.class) {
            data = store.images.get(name);
        }
        if (data == null) {
            sendJson(ex, 404, fail("2", "图片不存在"));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            default -> "image/jpeg";
        };
        send(ex, 200, type, data);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject reply) throws IOException {
        send(ex, status, "application/json; charset=UTF-8",
                GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- members and sessions ----

    private static JsonObject login(Params p) {
        int loginType = p.num("LoginType", 0);
        Member m;
        if (loginType == 0) {
            m = store.byMobile(p.str("Mobile"));
            if (m == null) {
                return fail("2", "用户不存在");
            }
            if (!m.password.equals(p.str("Password"))) {
                return fail("1", "密码错误");
            }
        } else {
            String openId = p.str("OpenID");
            if (openId.isEmpty()) {
                return fail("1", "第三方登录信息不完整");
            }
            m = store.byOpenId(loginType, openId);
            if (m == null) {
                String name = p.str("MemName");
                m = store.addMember(0, loginType, name.isBlank() ? "烘焙师" + last4(openId) : name);
                m.openId = openId;
            }
            m.openToken = p.str("OpenToken");
        }
        locate(m, p);
        store.sessions.add(m.id);
        return ok("登录成功", "MemInfo", memInfo(m));
    }

    private static JsonObject logout(Params p) {
        store.sessions.remove(p.num("MemID", 0));
        return ok("退出成功");
    }

    private static JsonObject register(Params p) {
        String mobile = p.str("Mobile").trim();
        String password = p.str("Password");
        if (mobile.isEmpty() || password.isEmpty()) {
            return fail("1", "手机号和密码不能为空");
        }
        if (store.byMobile(mobile) != null) {
            return fail("1", "该手机号已注册");
        }
        Member m = store.addMember(p.num("Type", 0) == 1 ? 1 : 0, 0, "烘焙师" + last4(mobile));
        m.mobile = mobile;
        m.password = password;
        locate(m, p);
        store.sessions.add(m.id);
        return ok("注册成功", "MemInfo", memInfo(m));
    }

    private static JsonObject rankRules(Params p) {
        JsonArray rules = new JsonArray();
        for (Object[] r : RANKS) {
            rules.add(obj("Code", r[0], "Name", r[1], "Desc", r[2], "Creditmin", r[3], "Creditmax", r[4]));
        }
        return ok("获取成功", "MemRankRule", rules);
    }

    private static JsonObject getMemInfo(Params p) {
        Member m = store.members.get(p.num("MemID", 0));
        return m == null ? fail("1", "用户不存在") : ok("获取成功", "MemInfo", memInfo(m));
    }

    private static JsonObject updateMember(Params p, boolean seller) {
        Member m = store.members.get(p.num("MemID", 0));
        if (m == null) {
            return fail("1", "用户不存在");
        }
        Params avatar = p.object("AvatarData");
        byte[] avatarData = avatar == null ? new byte[0] : decodeImage(avatar);
        if (avatarData.length > 0) {
            m.avatar = saveImage("m" + m.id + "_avatar_" + store.nextImage(), avatar, avatarData);
        }
        String name = p.str("MemName").isBlank() ? p.str("Nickname") : p.str("MemName");
        if (!name.isBlank()) {
            m.name = name.trim();
        }
        for (String key : Store.PROFILE) {
            if (p.has(key) && (seller || !key.equals("Address"))) {
                m.profile.put(key, p.str(key));
            }
        }
        locate(m, p);
        if (seller && p.has("ShopImage")) {
            m.shopImg = saveImages(m, "shop", p.list("ShopImage"));
        }
        if (seller && p.has("LicenseImage")) {
            m.liceImg = saveImages(m, "lice", p.list("LicenseImage"));
        }
        return ok("更新成功");
    }

    private static List<Img> saveImages(Member m, String kind, List<Params> items) {
        List<Img> images = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Params item = items.get(i);
            byte[] data = decodeImage(item);
            if (data.length > 0) {
                int seq = store.nextImage();
                String name = saveImage("m" + m.id + "_" + kind + "_" + seq, item, data);
                images.add(new Img(item.num("Order", i), String.valueOf(seq), name));
            }
        }
        images.sort(Comparator.comparingInt(Img::order));
        return images;
    }

    /** Records the reported location when both coordinates are given, in range and not 0,0. */
    private static void locate(Member m, Params p) {
        Double lo = p.dbl("LocationLo");
        Double la = p.dbl("LocationLa");
        if (lo != null && la != null && Math.abs(lo) <= 180 && Math.abs(la) <= 90
                && Math.abs(lo) + Math.abs(la) > 1e-6) {
            m.lo = lo;
            m.la = la;
        }
    }

    private static JsonObject memInfo(Member m) {
        long bakings = store.bakings.values().stream().filter(b -> b.memId == m.id).count();
        JsonObject o = obj("MemID", m.id, "MemType", m.type, "LoginType", m.loginType,
                "OpenID", m.openId, "OpenToken", m.openToken, "Mobile", m.mobile,
                "MemName", m.name, "AvatarUrl", m.avatar, "MemCredit", m.credit,
                "CreditLevel", level(m.credit), "BakingNum", bakings,
                "FavorNum", store.favBakingsOf(m.id).size());
        m.profile.forEach(o::addProperty);
        o.add("ShopImg", images(m.shopImg));
        o.add("LiceImg", images(m.liceImg));
        return o;
    }

    private static JsonArray images(List<Img> images) {
        JsonArray array = new JsonArray();
        images.forEach(i -> array.add(obj("Order", i.order(), "ImgID", i.id(), "ImgUrl", i.url())));
        return array;
    }

    private static JsonObject memberItem(Member m) {
        return obj("MemID", String.valueOf(m.id), "MemName", m.name, "AvatarURL", m.avatar,
                "MemCredit", m.credit, "CreditLevel", level(m.credit), "MemType", m.type);
    }

    private static String level(int credit) {
        for (Object[] r : RANKS) {
            if (credit < (Integer) r[4]) {
                return (String) r[1];
            }
        }
        return (String) RANKS[RANKS.length - 1][1];
    }

    // ---- bakings ----

    private static JsonObject addBaking(Params p) {
        Member author = store.members.get(p.num("MemID", 0));
        if (author == null) {
            return fail("1", "用户不存在");
        }
        String title = p.str("Title").trim();
        if (title.isEmpty()) {
            return fail("1", "请填写烘焙的标题");
        }
        Params cover = p.object("ProductImg");
        byte[] coverData = cover == null ? new byte[0] : decodeImage(cover);
        if (coverData.length == 0) {
            return fail("1", "请上传成品图片");
        }
        int id = Store.nextId(store.bakings);
        Baking b = new Baking(id, author.id, title, p.str("Content"), now());
        b.cover = saveImage("b" + id + "_cover", cover, coverData);
        for (Params item : p.list("Material")) {
            b.materials.add(new Material(item.num("Order", b.materials.size()), item.str("Name"),
                    item.str("Dosage")));
        }
        b.materials.sort(Comparator.comparingInt(Material::order));
        List<Params> steps = p.list("Steps");
        List<Integer> byOrder = IntStream.range(0, steps.size()).boxed()
                .sorted(Comparator.comparingInt(i -> steps.get(i).num("Order", i))).toList();
        for (int i : byOrder) {
            Params step = steps.get(i);
            byte[] data = decodeImage(step);
            String stem = "b" + id + "_step" + b.steps.size();
            String img = data.length == 0 ? "" : saveImage(stem, step, data);
            b.steps.add(new Step(step.num("Order", i), step.str("Desc"), img));
        }
        store.bakings.put(id, b);
        author.credit += 10;
        return ok("发布成功", "UserCredit", author.credit, "BakingID", id);
    }

    private static JsonObject bakingList(Params p) {
        int listType = p.num("ListType", 0);
        int viewer = p.num("SearchMemID", 0);
        int last = minId(p.str("LastBakingID"));
        int num = positive(p.num("Num", 10), 10);
        Stream<Baking> list;
        if (listType == 1) {
            String fine = p.str("FineTime");
            list = store.bakings.values().stream()
                    .filter(b -> !b.fineTime.isEmpty())
                    .filter(b -> fine.isEmpty() || b.fineTime.compareTo(fine) < 0
                            || b.fineTime.equals(fine) && b.id < last)
                    .sorted(Comparator.comparing((Baking b) -> b.fineTime)
                            .thenComparingInt(b -> b.id).reversed());
        } else {
            Predicate<Baking> kind = switch (listType) {
                case 2 -> b -> store.members.get(b.memId).type == 0;
                case -1 -> b -> b.memId == viewer;
                default -> b -> true;
            };
            list = newestFirst(store.bakings, last).filter(kind);
        }
        return ok("获取成功", "Array", array(list.limit(num).map(b -> bakingItem(b, viewer))));
    }

    private static JsonObject bakingInfo(Params p) {
        Baking b = store.bakings.get(p.num("BakingID", 0));
        if (b == null) {
            return fail("1", "烘焙不存在");
        }
        b.readNum++;
        Member author = store.members.get(b.memId);
        JsonArray materials = new JsonArray();
        b.materials.forEach(m -> materials.add(
                obj("Order", m.order(), "Name", m.name(), "Dosage", m.dosage())));
        JsonArray steps = new JsonArray();
        b.steps.forEach(s -> steps.add(obj("StepNum", s.num(), "Desc", s.desc(), "StepImg", s.img())));
        Stream<Comment> comments = newestFirst(store.comments, 0).filter(c -> c.bakingId() == b.id);
        // the request names no member, so no favour can be known here: the app asks GetFavor
        return ok("获取成功", "BakingID", b.id, "Title", b.title, "Content", b.content,
                "ProductImage", b.cover, "AvatarURL", author.avatar, "MemName", author.name,
                "MemID", String.valueOf(author.id), "MemCredit", String.valueOf(author.credit),
                "isFavor", "0", "Marks", marks(b), "CommentCount", b.commentCount,
                "Material", materials, "Steps", steps,
                "CommentInfo", array(comments.limit(3).map(Backend::commentItem)));
    }

    private static JsonObject searchBaking(Params p) {
        String keyword = p.str("Keyword").trim().toLowerCase(Locale.ROOT);
        Stream<Baking> found = newestFirst(store.bakings, minId(p.str("LastBakingID")))
                .filter(b -> b.title.toLowerCase(Locale.ROOT).contains(keyword));
        int num = positive(p.num("Num", 10), 10);
        return ok("搜索成功", "Array", array(found.limit(num).map(b -> bakingItem(b, 0))));
    }

    private static JsonObject shareBaking(Params p) {
        Baking b = store.bakings.get(p.num("BakingID", 0));
        if (b == null) {
            return fail("1", "烘焙不存在");
        }
        b.shareCount++;
        return ok("分享成功");
    }

    private static JsonObject bakingItem(Baking b, int viewer) {
        Member author = store.members.get(b.memId);
        boolean favoured = store.favBakingsOf(viewer).contains(b.id);
        return obj("BakingID", b.id, "MemID", String.valueOf(b.memId), "Title", b.title,
                "ProductImage", b.cover, "ReadNum", b.readNum, "CommentCount", b.commentCount,
                "FavorNum", b.favorNum, "AvatarURL", author.avatar, "MemName", author.name,
                "MemCredit", author.credit, "isFavor", favoured ? "1" : "0",
                "CreatedTime", b.created, "FineTime", b.fineTime, "Marks", marks(b));
    }

    private static String marks(Baking b) {
        return String.format(Locale.ROOT, "%.2f", b.score());
    }

    // ---- marks, favours, comments ----

    private static JsonObject setMark(Params p) {
        Baking b = store.bakings.get(p.num("BakingID", 0));
        if (b == null) {
            return fail("1", "烘焙不存在");
        }
        int memId = p.num("MemID", 0);
        if (b.ratings.containsKey(memId)) {
            return fail("5", "只能评一次分");
        }
        Map<Integer, Integer> byType = new TreeMap<>();
        List<Params> marks = p.list("Marks");
        for (int i = 0; i < marks.size(); i++) {
            int type = marks.get(i).num("Type", i);
            if (type >= 0 && type <= 3) {
                byType.put(type, Math.max(0, Math.min(5, marks.get(i).num("Mark", 0))));
            }
        }
        if (byType.isEmpty()) {
            return fail("1", "评分不能为空");
        }
        b.ratings.put(memId, byType.values().stream().mapToInt(Integer::intValue).average().orElse(0));
        if (b.fineTime.isEmpty() && b.score() >= 4.0 - 1e-9) {
            b.fineTime = now();
        }
        return ok("评分成功");
    }

    private static JsonObject setFavor(Params p) {
        int type = p.num("Type", 0);
        int outId = p.num("OutID", 0);
        Set<Integer> favours;
        if (type == 0) {
            if (!store.bakings.containsKey(outId)) {
                return fail("1", "烘焙不存在");
            }
            favours = store.favBakingsOf(p.num("MemID", 0));
        } else if (type == 1 || type == 2) {
            if (!store.members.containsKey(outId)) {
                return fail("1", "用户不存在");
            }
            favours = store.favMembersOf(p.num("MemID", 0));
        } else {
            return fail("1", "收藏类型错误");
        }
        boolean add = p.num("isFavor", 1) != 0;
        boolean changed = add ? favours.add(outId) : favours.remove(outId);
        if (type == 0 && changed) {
            store.bakings.get(outId).favorNum += add ? 1 : -1;
        }
        return ok(add ? "收藏成功" : "取消收藏成功", "isFavor", add ? "1" : "0");
    }

    private static JsonObject getFavor(Params p) {
        int memId = p.num("MemID", 0);
        int type = p.num("Type", 0);
        if (type == 0) {
            return ok("获取成功", "Array", array(lastNamedFirst(store.favBakingsOf(memId), store.bakings)
                    .map(b -> bakingItem(b, memId))));
        }
        return ok("获取成功", "Array", array(lastNamedFirst(store.favMembersOf(memId), store.members)
                .filter(m -> type != 2 || m.type == 1).map(Backend::memberItem)));
    }

    private static JsonObject getComment(Params p) {
        int bakingId = p.num("BakingID", 0);
        int num = positive(p.num("Num", 6), 6);
        Stream<Comment> page = newestFirst(store.comments, minId(p.str("LastCommentID")))
                .filter(c -> c.bakingId() == bakingId).limit(num);
        return ok("获取成功", "Array", array(page.map(Backend::commentItem)));
    }

    private static JsonObject addComment(Params p) {
        String content = p.str("Content").trim();
        if (content.isEmpty()) {
            return fail("1", "评论内容不能为空");
        }
        Baking b = store.bakings.get(p.num("BakingID", 0));
        if (b == null) {
            return fail("1", "烘焙不存在");
        }
        int memId = p.num("MemID", 0);
        Member m = store.members.get(memId);
        String name = p.str("MemName");
        if (name.isBlank() && m != null) {
            name = m.name;
        }
        int id = Store.nextId(store.comments);
        store.comments.put(id, new Comment(id, b.id, memId, name, content, p.num("AtMemID", 0),
                p.str("AtMemName"), now()));
        b.commentCount++;
        return ok("评论成功");
    }

    private static JsonObject commentItem(Comment c) {
        Member m = store.members.get(c.memId());
        return obj("CommentID", c.id(), "BakingID", c.bakingId(), "MemID", String.valueOf(c.memId()),
                "MemName", c.memName(), "AvatarURL", m == null ? "" : m.avatar,
                "Content", c.content(), "CommentType", 0,
                "AtMemID", c.atMemId() == 0 ? "" : String.valueOf(c.atMemId()),
                "AtMemName", c.atMemName(), "CreatedTime", c.created());
    }

    // ---- chats ----

    private static JsonObject getChat(Params p) {
        int a = p.num("FromMemID", 0);
        int b = p.num("ToMemID", 0);
        int num = positive(p.num("Num", 20), 20);
        Stream<Msg> page = store.msgs.tailMap(p.num("LastMsgID", 0), false).values().stream()
                .filter(m -> m.from() == a && m.to() == b || m.from() == b && m.to() == a)
                .limit(num);
        return ok("获取成功", "MsgArray", array(page.map(m -> obj("MsgID", m.id(),
                "FromMemID", String.valueOf(m.from()), "ToMemID", String.valueOf(m.to()),
                "FromMemName", m.fromName(), "FromMemAvatarUrl", m.fromAvatar(),
                "Content", m.content(), "CreateTime", m.created()))));
    }

    private static JsonObject sendChat(Params p) {
        String content = p.str("MsgContent").trim();
        if (content.isEmpty()) {
            return fail("1", "私信内容不能为空");
        }
        int to = p.num("ToMemID", 0);
        if (!store.members.containsKey(to)) {
            return fail("1", "收信人不存在");
        }
        int from = p.num("FromMemID", 0);
        Member sender = store.members.get(from);
        String name = p.str("FromMemName");
        String avatar = p.str("FromMemAvatarUrl");
        if (sender != null) {
            name = name.isBlank() ? sender.name : name;
            avatar = avatar.isEmpty() ? sender.avatar : avatar;
        }
        int id = Store.nextId(store.msgs);
        store.msgs.put(id, new Msg(id, from, to, name, avatar, content, now()));
        return ok("发送成功");
    }

    // ---- the map cloud's nearby search ----

    private static JsonObject nearby(Params p) {
        // This search reads only location, radius, page_size and page_index, and it searches every
        // member with a stored position. The Baidu LBS cloud nearby search it imitates also takes
        // an ak key and a geotable_id naming the table to search. This stub ignores both, so any
        // key or table gets the same members.
        String[] location = p.str("location").split(",");
        double lng = location.length == 2 ? parse(location[0]) : Double.NaN;
        double lat = location.length == 2 ? parse(location[1]) : Double.NaN;
        if (!(Math.abs(lng) <= 180 && Math.abs(lat) <= 90)) {
            return obj("status", 1, "message", "location参数错误");
        }
        double radius = p.dbl("radius") == null ? 1000 : p.dbl("radius");
        int size = positive(p.num("page_size", 10), 10);
        Map<Member, Double> distances = new HashMap<>();
        store.members.values().stream().filter(m -> m.la != null)
                .forEach(m -> distances.put(m, distance(lat, lng, m.la, m.lo)));
        List<Member> found = distances.keySet().stream()
                .filter(m -> distances.get(m) <= radius)
                .sorted(Comparator.comparingDouble((Member m) -> distances.get(m))
                        .thenComparingInt(m -> m.id))
                .toList();
        JsonArray contents = new JsonArray();
        found.stream().skip((long) Math.max(0, p.num("page_index", 0)) * size).limit(size).forEach(m -> {
            JsonArray at = new JsonArray();
            at.add(m.lo);
            at.add(m.la);
            contents.add(obj("uid", m.id, "title", m.name, "location", at,
                    "distance", (int) Math.round(distances.get(m)),
                    "avatarurl", m.avatar.isEmpty() ? "" : IMAGE_HOST + m.avatar,
                    "credit", m.credit, "userid", m.id));
        });
        return obj("status", 0, "total", found.size(), "size", contents.size(), "contents", contents);
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    // ---- images ----

    /** The image bytes of an upload ({Img: base64, Format}), empty when there are none. */
    private static byte[] decodeImage(Params image) {
        String data = image.str("Img");
        if (data.startsWith("data:")) {
            data = data.substring(data.indexOf(',') + 1);
        }
        return Base64.getMimeDecoder().decode(data);
    }

    /** Stores the bytes under stem plus the upload's format as extension; returns the name. */
    private static String saveImage(String stem, Params image, byte[] data) {
        String format = image.str("Format").toLowerCase(Locale.ROOT);
        String name = stem + "." + (format.matches("[a-z0-9]{1,5}") ? format : "jpg");
        store.images.put(name, data);
        return name;
    }

    // ---- helpers ----

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String last4(String s) {
        return s.substring(Math.max(0, s.length() - 4));
    }

    private static int positive(int n, int fallback) {
        return n > 0 ? n : fallback;
    }

    /** The smallest id of a cursor such as "9" or "9,8"; 0 ("from the start") when there is none. */
    private static int minId(String cursor) {
        int min = Integer.MAX_VALUE;
        for (String part : cursor.split(",")) {
            try {
                min = Math.min(min, Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /** The values with ids below the cursor (all when it is 0 or less), highest id first. */
    private static <T> Stream<T> newestFirst(TreeMap<Integer, T> map, int below) {
        return (below > 0 ? map.headMap(below, false) : map).descendingMap().values().stream();
    }

    /** The entries of map named by ids, the last named first. */
    private static <T> Stream<T> lastNamedFirst(Collection<Integer> ids, Map<Integer, T> map) {
        List<Integer> order = new ArrayList<>(ids);
        Collections.reverse(order);
        return order.stream().map(map::get).filter(x -> x != null);
    }

    private static JsonArray array(Stream<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonObject ok(String desc, Object... fields) {
        JsonObject o = obj("Code", "0", "Desc", desc);
        obj(fields).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static JsonObject fail(String code, String desc) {
        return obj("Code", code, "Desc", desc);
    }

    /** An object from alternating names and values; a null value becomes "". */
    private static JsonObject obj(Object... fields) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            Object v = fields[i + 1];
            o.add((String) fields[i], v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n)
                    : new JsonPrimitive(v == null ? "" : v.toString()));
        }
        return o;
    }
}
