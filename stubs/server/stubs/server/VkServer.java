// Replacement of the outside server for this machine: a small working stand-in for the VK API
// (/method/<name>, as VkR calls it) and its web sign-in page (/authorize), answering from stubs/data
// and its state. Users and their access tokens are listed at the top of stubs/data/users.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static stubs.server.Servers.*;

/**
 * Errors come in VK's form, {"error": {"error_code", "error_msg", "request_params", ...}}: 5 for a
 * bad token or a missing one where the method needs it, 14 for a captcha. A user flagged "captcha"
 * in users.json gets a captcha for each wall.addComment; the comment is accepted when the request
 * is sent again with that captcha_sid and its captcha_key, which captchaKey(sid) gives to tests.
 */
public class VkServer {
    private static final Set<String> OPEN = Set.of("users.get", "wall.getComments");
    private static final Map<Long, Set<Long>> hidden = new HashMap<>();
    private static final Map<String, String> captchas = new HashMap<>();
    private static final Map<String, Integer> views = new HashMap<>();
    private static final Map<Long, Integer> shares = new HashMap<>();
    private static final Random random = new Random();

    /** The key that answers the captcha with this sid, or null when none is pending. */
    public static String captchaKey(String sid) {
        synchronized (Servers.class) {
            return captchas.get(sid);
        }
    }

    /** For tests: the groups a user has joined, those hidden from the user's feed, the app shares posted. */
    public static Set<Long> joined(long user) {
        synchronized (Servers.class) {
            return new LinkedHashSet<>(Servers.joined.get(user));
        }
    }

    public static Set<Long> hidden(long user) {
        synchronized (Servers.class) {
            return new LinkedHashSet<>(hidden.getOrDefault(user, Set.of()));
        }
    }

    public static int shares(long user) {
        synchronized (Servers.class) {
            return shares.getOrDefault(user, 0);
        }
    }

    static void handle(HttpExchange ex, Map<String, String> p, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        String base = base(ex);
        if (path.equals("/authorize")) {
            authorize(ex, p);
            return;
        }
        if (path.equals("/captcha.php") && captchas.containsKey(p.get("sid"))) {
            send(ex, 200, "image/png", png("ice", 130, 50, captchas.get(p.get("sid"))));
            return;
        }
        if (path.equals("/video_ext.php")) {
            for (String k : posts.keySet()) {
                Map<?, ?> v = (Map<?, ?>) posts.get(k).get("video");
                if (v != null && k.startsWith(p.get("oid") + "_") && String.valueOf(v.get("vid")).equals(p.get("id"))
                        && String.valueOf(v.get("access_key")).equals(p.get("hash"))) {
                    send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + v.get("title") + "</h1><p>"
                            + v.get("duration") + " с</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain", "no such video".getBytes());
            return;
        }
        if (!path.startsWith("/method/")) {
            send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        String method = path.substring(8);
        Long user = null;
        String token = p.get("access_token");
        if (token != null) {
            for (Map<String, Object> u : users.values()) if (token.equals(u.get("token"))) user = num(u.get("id"));
            if (user == null) {
                error(ex, p, method, 5, "User authorization failed: invalid access_token.", null);
                return;
            }
        } else if (!OPEN.contains(method) && !("execute.get_news_feed_new".equals(method) && "YES".equals(p.get("notAuthorized")))) {
            error(ex, p, method, 5, "User authorization failed: no access_token passed.", null);
            return;
        }
        String key = p.get("owner_id") + "_" + (p.containsKey("item_id") ? p.get("item_id") : p.get("post_id"));
        if (method.matches("likes.add|likes.delete|execute.new_repost|wall.getComments|wall.addComment") && !posts.containsKey(key)) {
            error(ex, p, method, 100, "One of the parameters specified was missing or invalid: no post " + key, null);
            return;
        }
        try {
            call(ex, p, method, user, key, base);
        } catch (NumberFormatException e) {
            error(ex, p, method, 100, "One of the parameters specified was missing or invalid: " + e.getMessage(), null);
        }
    }

    private static void call(HttpExchange ex, Map<String, String> p, String method, Long user, String key, String base)
            throws Exception {
        switch (method) {
            case "users.get": {
                List<Object> result = new ArrayList<>();
                String ids = p.get("user_ids");
                for (String id : (ids == null || ids.isEmpty() ? String.valueOf(user) : ids).split(",")) {
                    Map<String, Object> u = id.matches("\\d+") ? users.get(Long.valueOf(id)) : null;
                    if (u == null) continue;
                    String c = (String) u.get("color");
                    result.add(map("id", u.get("id"), "first_name", u.get("first_name"), "last_name", u.get("last_name"),
                            "screen_name", u.get("screen_name"), "bdate", u.get("bdate"), "photo", img(base, c, 50, 50),
                            "photo_medium", img(base, c, 100, 100), "photo_big", img(base, c, 200, 200)));
                }
                if (result.isEmpty()) {
                    error(ex, p, method, 113, "Invalid user id", null);
                    return;
                }
                ok(ex, result);
                return;
            }
            case "getGroupsFull": {
                List<Object> items = new ArrayList<>();
                for (long g : joined.get(user)) items.add(group(g, base));
                ok(ex, map("count", items.size(), "items", items));
                return;
            }
            case "execute.get_news_feed_new": {
                Set<Long> ids = new LinkedHashSet<>();
                if (p.get("group_ids") != null) {
                    for (String g : p.get("group_ids").split(",")) {
                        if (g.matches("g\\d+")) ids.add(Long.parseLong(g.substring(1)));
                    }
                } else if (user != null) {
                    // The user's own news feed: the groups joined, less those hidden by clean_feed.
                    ids.addAll(joined.get(user));
                    ids.removeAll(hidden.getOrDefault(user, Set.of()));
                }
                int offset = p.get("offset") != null ? Integer.parseInt(p.get("offset"))
                        : p.get("from") != null ? Integer.parseInt(p.get("from")) : 0;
                int count = p.get("count") == null ? 30 : Integer.parseInt(p.get("count"));
                List<String> keys = page(postsOf(ids), offset, count);
                List<Object> items = new ArrayList<>();
                for (String k : keys) items.add(post(k, user, base, false));
                ok(ex, map("items", items, "groups", groupsOfPosts(keys, base), "profiles", new ArrayList<>(),
                        "new_offset", offset + keys.size(), "new_from", String.valueOf(offset + keys.size())));
                return;
            }
            case "execute.group_records": {
                // One more record than count, so the app can tell that more follow.
                List<String> all = postsOf(Set.of(Long.parseLong(p.get("gid"))));
                int offset = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset"));
                int count = p.get("count") == null ? 30 : Integer.parseInt(p.get("count"));
                List<String> keys = page(all, offset, count + 1);
                List<Object> items = new ArrayList<>();
                for (String k : keys) items.add(post(k, user, base, true));
                ok(ex, map("count", all.size(), "items", items, "groups", groupsOfPosts(keys, base), "profiles", new ArrayList<>()));
                return;
            }
            case "execute.clean_feed":
                hidden.computeIfAbsent(user, k -> new LinkedHashSet<>()).addAll(groups.keySet());
                ok(ex, hidden.get(user).size());
                return;
            case "execute.restore_feed": {
                Set<Long> was = hidden.remove(user);
                ok(ex, was == null ? 0 : was.size());
                return;
            }
            case "video.get": {
                List<Object> result = new ArrayList<>();
                for (String v : String.valueOf(p.get("videos")).split(",")) {
                    for (String k : posts.keySet()) {
                        Map<?, ?> video = (Map<?, ?>) posts.get(k).get("video");
                        if (video != null && v.equals(k.split("_")[0] + "_" + video.get("vid"))
                                && String.valueOf(video.get("access_key")).equals(p.get("access_key"))) {
                            Map<String, Object> m = video(k, base, true);
                            m.put("views", views.merge(k, 1, Integer::sum));
                            result.add(m);
                        }
                    }
                }
                ok(ex, result);
                return;
            }
            case "likes.add":
            case "likes.delete":
                if (method.equals("likes.add")) set(likes, key).add(user); else set(likes, key).remove(user);
                ok(ex, map("likes", likeCount(key)));
                return;
            case "execute.new_repost":
                set(reposts, key).add(user);
                ok(ex, map("success", 1, "reposts_count", num(posts.get(key).get("reposts")) + set(reposts, key).size(),
                        "likes_count", likeCount(key)));
                return;
            case "groups.join": {
                long g = p.get("group_id") == null ? 0 : num(p.get("group_id"));
                if (!groups.containsKey(g)) {
                    error(ex, p, method, 100, "One of the parameters specified was missing or invalid: group_id", null);
                    return;
                }
                joined.get(user).add(g);
                ok(ex, 1);
                return;
            }
            case "wall.getComments": {
                List<Map<String, Object>> all = new ArrayList<>(comments.get(key));
                if (!"asc".equals(p.get("sort"))) java.util.Collections.reverse(all);
                int offset = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset"));
                // Without count this stub returns 20 comments, where VK's wall.getComments returns
                // 10 by default. The extra countComments item put ahead of the comments is not
                // part of VK's own answer to this method.
                int count = p.get("count") == null ? 20 : Integer.parseInt(p.get("count"));
                // The first item carries the post's number of comments, as the app reads it.
                List<Object> items = new ArrayList<>();
                items.add(map("countComments", all.size()));
                items.addAll(page(all, offset, count));
                ok(ex, map("count", all.size(), "items", items));
                return;
            }
            case "wall.addComment": {
                String text = p.get("text") == null ? "" : p.get("text").trim();
                if (text.isEmpty()) {
                    error(ex, p, method, 100, "One of the parameters specified was missing or invalid: message is empty", null);
                    return;
                }
                if (Boolean.TRUE.equals(users.get(user).get("captcha"))) {
                    String expected = captchas.get(p.get("captcha_sid"));
                    if (expected == null || !expected.equalsIgnoreCase(String.valueOf(p.get("captcha_key")).trim())) {
                        captchas.remove(p.get("captcha_sid"));
                        String sid = String.valueOf(100000 + random.nextInt(900000));
                        captchas.put(sid, Integer.toString(10000 + random.nextInt(90000), 36));
                        System.out.println("VK replacement: captcha " + sid + " has the key " + captchas.get(sid));
                        error(ex, p, method, 14, "Captcha needed", map("captcha_sid", sid,
                                "captcha_img", base + "/captcha.php?sid=" + sid + "&s=1"));
                        return;
                    }
                    captchas.remove(p.get("captcha_sid"));
                }
                Map<String, Object> c = map("id", ++lastCommentId, "from_id", user,
                        "date", System.currentTimeMillis() / 1000, "text", text);
                comments.get(key).add(c);
                ok(ex, map("comment_id", c.get("id")));
                return;
            }
            case "execute.post_app_distribute":
                ok(ex, map("post_id", shares.merge(user, 1, Integer::sum)));
                return;
            default:
                error(ex, p, method, 3, "Unknown method passed", null);
        }
    }

    /**
     * The sign-in page: signs in the user named by the setting myata.vk.user_id (the browser's VK
     * session) and sends the browser to redirect_uri with that user's token, as VkConnector reads
     * it; with no such user the request is denied.
     */
    private static void authorize(HttpExchange ex, Map<String, String> p) throws Exception {
        // Redirects at once with a 302 and ignores client_id, scope and the other sign-in
        // parameters, unlike VK's real page, which shows a sign-in and permission form first. The
        // token here always carries expires_in=0, which VK gives only to tokens requested with the
        // offline scope, and a denial lacks the error_reason=user_denied that VK adds.
        String redirect = p.getOrDefault("redirect_uri", "http://oauth.vk.com/blank.html");
        String id = System.getProperty("myata.vk.user_id", "");
        Map<String, Object> u = id.matches("\\d+") ? users.get(Long.valueOf(id)) : null;
        String to = u == null
                ? redirect + "#error=access_denied&error_description=" + URLEncoder.encode("User denied your request", "UTF-8").replace("+", "%20")
                : redirect + "#access_token=" + u.get("token") + "&expires_in=0&user_id=" + u.get("id");
        ex.getResponseHeaders().set("Location", to);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void ok(HttpExchange ex, Object response) throws Exception {
        json(ex, map("response", response));
    }

    private static void error(HttpExchange ex, Map<String, String> p, String method, int code, String message,
                              Map<String, Object> extra) throws Exception {
        List<Object> params = new ArrayList<>();
        params.add(map("key", "oauth", "value", "1"));
        params.add(map("key", "method", "value", method));
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("access_token")) params.add(map("key", e.getKey(), "value", e.getValue()));
        }
        Map<String, Object> error = map("error_code", code, "error_msg", message, "request_params", params);
        if (extra != null) error.putAll(extra);
        json(ex, map("error", error));
    }
}
