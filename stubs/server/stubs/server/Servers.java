// Replacement of the outside servers for this machine: starts the small working replacements of the
// app's backend (BackendServer) and of the VK API (VkServer) on 127.0.0.1, and holds what both share:
// the data of stubs/data, the state kept while they run, JSON, and the placeholder images.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * start() sets the settings the app reads its base URLs from to the replacements: myata.backend.url,
 * myata.backend.new_url, myata.server.url, myata.api.url, myata.vk.api_url and myata.vk.oauth_url.
 */
public class Servers {
    static final ObjectMapper JSON = new ObjectMapper();
    static {
        JSON.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    }
    /** Post ages in the data count back from this moment, in seconds. */
    static final long START = System.currentTimeMillis() / 1000;

    static final Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
    static final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> posts = new LinkedHashMap<>();
    static List<Map<String, Object>> categories;

    // State kept while the servers run. All access holds the Servers.class lock.
    static final Map<String, Set<Long>> likes = new HashMap<>();
    static final Map<String, Set<Long>> reposts = new HashMap<>();
    static final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    static final Map<Long, Set<Long>> joined = new HashMap<>();
    static long lastCommentId;

    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static final Map<String, Integer> COLOURS = new HashMap<>();
    static {
        String[] c = {"mint", "3eb489", "lime", "a4c639", "berry", "8e3a59", "orange", "f28c28", "lemon", "f4e04d",
                "coffee", "6f4e37", "sky", "5dade2", "cherry", "c0392b", "grey", "95a5a6", "ice", "d6eaf8",
                "plum", "6c3483", "peach", "f5b7b1"};
        for (int i = 0; i < c.length; i += 2) COLOURS.put(c[i], Integer.parseInt(c[i + 1], 16));
    }

    private static HttpServer backend, vk;

    public static synchronized void start() {
        try {
            if (backend == null) {
                load();
                backend = serve(BackendServer::handle);
                vk = serve(VkServer::handle);
            }
            // Set on every call: under Robolectric each sandbox has its own copy of this class.
            String b = "http://127.0.0.1:" + backend.getAddress().getPort();
            String v = "http://127.0.0.1:" + vk.getAddress().getPort();
            System.setProperty("myata.backend.url", b + "/api");
            System.setProperty("myata.backend.new_url", b + "/new/api");
            System.setProperty("myata.server.url", b + "/");
            System.setProperty("myata.api.url", b + "/");
            System.setProperty("myata.vk.api_url", v + "/method");
            System.setProperty("myata.vk.oauth_url", v + "/authorize");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        start();
        for (String p : new String[]{"myata.backend.url", "myata.backend.new_url", "myata.server.url",
                "myata.api.url", "myata.vk.api_url", "myata.vk.oauth_url"}) {
            System.out.println("-D" + p + "=" + System.getProperty(p));
        }
        for (Map<String, Object> u : users.values()) {
            System.out.println("user " + u.get("id") + " " + u.get("first_name") + " " + u.get("last_name") + ": token " + u.get("token"));
        }
    }

    interface Handler {
        void handle(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception;
    }

    private static HttpServer serve(Handler h) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (ex.getRequestURI().getPath().startsWith("/img/")) {
                    image(ex);
                } else {
                    Map<String, String> params = new HashMap<>();
                    form(ex.getRequestURI().getRawQuery(), params);
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    if (!text.startsWith("{") && !text.startsWith("[")) form(text, params);
                    synchronized (Servers.class) {
                        h.handle(ex, params, body);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    // ---- data ----

    @SuppressWarnings("unchecked")
    private static void load() throws IOException {
        for (Object g : (List<Object>) data("groups.json")) {
            groups.put(num(((Map<String, Object>) g).get("id")), (Map<String, Object>) g);
        }
        for (Object o : (List<Object>) data("users.json")) {
            Map<String, Object> u = (Map<String, Object>) o;
            users.put(num(u.get("id")), u);
            joined.put(num(u.get("id")), new LinkedHashSet<>(longs(u.get("groups"))));
        }
        for (Object o : (List<Object>) data("posts.json")) {
            Map<String, Object> p = (Map<String, Object>) o;
            String key = -num(p.get("g")) + "_" + num(p.get("id"));
            posts.put(key, p);
            List<Map<String, Object>> list = new ArrayList<>();
            long date = date(p);
            if (p.get("comments") != null) {
                for (Object c : (List<Object>) p.get("comments")) {
                    Map<String, Object> m = (Map<String, Object>) c;
                    date += 600;
                    list.add(map("id", ++lastCommentId, "from_id", num(m.get("from")), "date", date, "text", m.get("text")));
                }
            }
            comments.put(key, list);
        }
        categories = (List<Map<String, Object>>) data("categories.json");
    }

    /** Reads a file of stubs/data: from the class path (stubdata/) or else from the project folder. */
    static Object data(String name) throws IOException {
        return JSON.readValue(bytes(name), Object.class);
    }

    static byte[] bytes(String name) throws IOException {
        InputStream in = Servers.class.getResourceAsStream("/stubdata/" + name);
        try (InputStream i = in != null ? in : new FileInputStream(new File("stubs/data", name))) {
            return i.readAllBytes();
        }
    }

    static long date(Map<String, Object> post) {
        return START - num(post.get("h")) * 3600;
    }

    /** Keys of the posts of these groups, newest first. */
    static List<String> postsOf(Collection<Long> groupIds) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : posts.entrySet()) {
            if (groupIds.contains(num(e.getValue().get("g")))) keys.add(e.getKey());
        }
        keys.sort(Comparator.comparingLong((String k) -> -date(posts.get(k))).thenComparing(k -> k));
        return keys;
    }

    static <T> List<T> page(List<T> list, int offset, int count) {
        return list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(Math.max(offset, 0) + count, list.size()));
    }

    static Set<Long> set(Map<String, Set<Long>> state, String key) {
        return state.computeIfAbsent(key, k -> new HashSet<>());
    }

    static int likeCount(String key) {
        return (int) num(posts.get(key).get("likes")) + set(likes, key).size();
    }

    /** For tests: the likes of a post (e.g. "-1001_2"), and whether a user reposted it. */
    public static synchronized int likes(String key) {
        return likeCount(key);
    }

    public static synchronized boolean reposted(String key, long user) {
        return set(reposts, key).contains(user);
    }

    /**
     * A post as VK gives it: a feed item (source_id, post_id) or, for wall, a wall post (id, to_id),
     * with counts and user flags for viewer (null: nobody signed in).
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> post(String key, Long viewer, String base, boolean wall) {
        Map<String, Object> p = posts.get(key);
        long owner = -num(p.get("g"));
        long id = num(p.get("id"));
        Map<String, Object> m = wall
                ? map("id", id, "from_id", owner, "owner_id", owner, "to_id", owner)
                : map("source_id", owner, "post_id", id, "type", "post");
        m.put("date", date(p));
        m.put("text", p.get("text"));
        // likes.user_likes, can_like and can_publish go out as JSON booleans here, with can_like
        // and can_publish true for every post and viewer; VK's API gives each of these flags as
        // the number 1 or 0.
        m.put("likes", map("count", likeCount(key), "user_likes", set(likes, key).contains(viewer),
                "can_like", true, "can_publish", true));
        // reposts.user_reposted is a JSON boolean here, where VK gives 1 or 0.
        m.put("reposts", map("count", num(p.get("reposts")) + set(reposts, key).size(),
                "user_reposted", set(reposts, key).contains(viewer)));
        // comments.can_post is true for every post and viewer here, where VK gives it as 1 or 0
        // according to the viewer's rights.
        m.put("comments", map("count", comments.get(key).size(), "can_post", true));
        List<Object> attachments = new ArrayList<>();
        if (p.get("photos") != null) {
            int n = 0;
            for (Object s : (List<Object>) p.get("photos")) {
                String[] parts = ((String) s).split("[ x]");
                int w = Integer.parseInt(parts[1]), h = Integer.parseInt(parts[2]);
                Map<String, Object> photo = map("id", id * 100 + ++n, "owner_id", owner, "width", w, "height", h, "text", "");
                for (int size : new int[]{75, 130, 604, 807}) {
                    photo.put("photo_" + size, img(base, parts[0], Math.min(size, w), Math.min(size, w) * h / w));
                }
                attachments.add(map("type", "photo", "photo", photo));
            }
        }
        if (p.get("link") != null) {
            Map<String, Object> l = (Map<String, Object>) p.get("link");
            attachments.add(map("type", "link", "link", map("url", l.get("url"), "title", l.get("title"),
                    "description", l.get("description"))));
        }
        if (p.get("video") != null) {
            attachments.add(map("type", "video", "video", video(key, base, false)));
        }
        if (!attachments.isEmpty()) m.put("attachments", attachments);
        return m;
    }

    /** The video of a post, as the app's VkVideo reads it; player only where VK's video.get gives it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> video(String key, String base, boolean player) {
        Map<String, Object> p = posts.get(key);
        Map<String, Object> v = (Map<String, Object>) p.get("video");
        long owner = -num(p.get("g"));
        String c = (String) v.get("color");
        Map<String, Object> m = map("vid", num(v.get("vid")), "owner_id", owner, "title", v.get("title"),
                "duration", num(v.get("duration")), "date", date(p), "imageSmall", img(base, c, 130, 98),
                "image", img(base, c, 320, 240), "imageBig", img(base, c, 640, 480), "access_key", v.get("access_key"));
        if (player) m.put("player", base + "/video_ext.php?oid=" + owner + "&id=" + v.get("vid") + "&hash=" + v.get("access_key"));
        return m;
    }

    static Map<String, Object> group(long id, String base) {
        Map<String, Object> g = groups.get(id);
        String c = (String) g.get("color");
        long members = num(g.get("members"));
        for (Set<Long> s : joined.values()) if (s.contains(id)) members++;
        // Every group is given type "page" and is_closed false here, whereas VK also gives the
        // types "group" and "event" and gives is_closed as a number (0 for an open community).
        return map("id", id, "name", g.get("name"), "screen_name", g.get("screen_name"), "type", "page",
                "is_closed", false, "members_count", members, "photo_50", img(base, c, 50, 50),
                "photo_100", img(base, c, 100, 100), "photo_200", img(base, c, 200, 200));
    }

    static List<Object> groupsOfPosts(List<String> keys, String base) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String k : keys) ids.add(num(posts.get(k).get("g")));
        List<Object> result = new ArrayList<>();
        for (long id : ids) result.add(group(id, base));
        return result;
    }

    // ---- HTTP and JSON ----

    /** This server's own address as the client reached it, e.g. http://127.0.0.1:40123. */
    static String base(HttpExchange ex) {
        return "http://127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    static String img(String base, String colour, int w, int h) {
        return base + "/img/" + colour + "-" + w + "x" + h + ".png";
    }

    static String img(String base, String colour, int w, int h, String text) {
        return img(base, colour, w, h) + "?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
    }

    static List<Long> longs(Object list) {
        List<Long> result = new ArrayList<>();
        if (list instanceof Collection) for (Object o : (Collection<?>) list) result.add(num(o));
        return result;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- placeholder images: /img/<colour>-<w>x<h>.png, one solid colour, ?text= a word on it ----

    private static void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(5);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([a-z]+)-(\\d+)x(\\d+)\\.png").matcher(name);
        if (!m.matches() || !COLOURS.containsKey(m.group(1))
                || Integer.parseInt(m.group(2)) > 1280 || Integer.parseInt(m.group(3)) > 1280) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), query);
        send(ex, 200, "image/png", images.computeIfAbsent(name + "?" + query.get("text"), k -> png(m.group(1),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), query.get("text"))));
    }

    /** One solid colour with the text, if any, centred on it in black or white, whichever reads better. */
    static byte[] png(String colour, int w, int h, String text) {
        int rgb = COLOURS.get(colour);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int luma = (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
            g.setColor(luma > 150 ? Color.BLACK : Color.WHITE);
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, h / 2);
            int width = g.getFontMetrics(font).stringWidth(text);
            g.setFont(width > w * 0.9 ? font.deriveFont(font.getSize2D() * w * 0.9f / width) : font);
            FontMetrics metrics = g.getFontMetrics();
            g.drawString(text, (w - metrics.stringWidth(text)) / 2, (h - metrics.getHeight()) / 2 + metrics.getAscent());
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
