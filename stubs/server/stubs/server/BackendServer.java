// Replacement of the outside server for this machine: a small working stand-in for the app's backend
// (CUtils under /api and /new/api, ServerApi at the root), answering from stubs/data and its state.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.Servers.*;

/**
 * The device and the signed-in VK user come from the User-Agent the app sends ("did..." and
 * "sid..."). /device_bookmarks_get restores the signed-in user's bookmarks of users.json, with the
 * posts' present counts; the settings uploads are kept per device (deviceIdToken).
 */
public class BackendServer {
    private static final int PAGE = 20;
    private static final Map<String, Map<String, Object>> settings = new HashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Map<String, Integer> shows = new HashMap<>();
    private static final Map<String, Integer> clicks = new HashMap<>();
    private static final Map<String, Set<String>> adsDone = new HashMap<>();

    private static String[] version;

    /** For tests: versions.json also lists this android version with this actuality (null: the file alone). */
    public static void answerVersion(String name, String actuality) {
        synchronized (Servers.class) {
            version = name == null ? null : new String[]{name, actuality};
        }
    }

    /** For tests: the reports of an ad clicked and shown, and the settings a device uploaded last. */
    public static int clicks(String ad) {
        synchronized (Servers.class) {
            return clicks.getOrDefault(ad, 0);
        }
    }

    public static int shows(String ad) {
        synchronized (Servers.class) {
            return shows.getOrDefault(ad, 0);
        }
    }

    public static Map<String, Object> settings(String device) {
        synchronized (Servers.class) {
            return settings.get(device);
        }
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        String base = base(ex);
        String ua = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
        Matcher did = Pattern.compile(" did(\\S+)").matcher(ua);
        Matcher sid = Pattern.compile(" sid(\\d+)").matcher(ua);
        String device = did.find() ? did.group(1) : null;
        Long user = sid.find() ? Long.valueOf(sid.group(1)) : null;
        Object json = body.length > 0 && (body[0] == '{' || body[0] == '[') ? JSON.readValue(body, Object.class) : null;
        Map<String, Object> in = json instanceof Map ? (Map<String, Object>) json : new HashMap<>();

        if (path.equals("/client/versions.json")) {
            Map<String, Object> versions = (Map<String, Object>) data("versions.json");
            if (version != null) {
                Map<String, Object> config = (Map<String, Object>) ((List<Object>) versions.get("configs")).get(0);
                ((List<Object>) config.get("versions")).add(map("os", "android", "ver", List.of(version[0]), "actuality", version[1]));
            }
            json(ex, versions);
            return;
        }
        if (path.equals("/api/0.1/device.dumpOldSettings")) {
            String id = params.get("deviceIdToken");
            if (id == null || id.isEmpty()) {
                send(ex, 400, "application/json", "{\"error\":\"deviceIdToken is missing\"}".getBytes());
                return;
            }
            boolean known = settings.put(id, in) != null;
            json(ex, map("result", "ok", "device", id, "updated", known, "settings", in.keySet()));
            return;
        }
        String call = path.startsWith("/new/api/") ? path.substring(8) : path.startsWith("/api/") ? path.substring(4) : null;
        if ("/items".equals(call)) {
            Set<Long> ids = new LinkedHashSet<>(longs(in.get("groups")));
            if (in.get("subcategories") instanceof Collection) {
                for (Object s : (Collection<Object>) in.get("subcategories")) {
                    try {
                        ids.add(Long.parseLong(String.valueOf(s).replace("sub_", ""))); // a subcategory is a group
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            int offset = in.get("offset") == null ? 0 : (int) num(in.get("offset"));
            List<String> all = postsOf(ids);
            List<String> keys = page(all, offset, PAGE);
            json(ex, map("result", feed(keys, user, base, offset + keys.size(), offset + keys.size() < all.size())));
        } else if ("/device_bookmarks_get".equals(call)) {
            Map<String, Long> dates = new LinkedHashMap<>();
            if (user != null && users.containsKey(user)) {
                for (Object k : (List<Object>) users.get(user).get("bookmarks")) {
                    dates.put((String) k, (date(posts.get(k)) + 3600) * 1000);
                }
            }
            Map<String, Object> result = feed(new ArrayList<>(dates.keySet()), user, base, null, false);
            for (Object item : (List<Object>) result.get("items")) {
                Map<String, Object> m = (Map<String, Object>) item;
                m.put("favourite_date", dates.get(m.get("source_id") + "_" + m.get("post_id")));
            }
            json(ex, map("result", result));
        } else if ("/categories".equals(call)) {
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> c : categories) {
                List<Object> subs = new ArrayList<>();
                Set<Long> all = new LinkedHashSet<>();
                for (Object s : (List<Object>) c.get("subcategories")) {
                    Map<String, Object> sub = category((Map<String, Object>) s, base);
                    all.addAll((List<Long>) sub.get("group_ids"));
                    subs.add(sub);
                }
                Map<String, Object> m = category(c, base);
                m.put("group_ids", new ArrayList<>(all));
                m.put("subcategories", subs);
                result.add(m);
            }
            json(ex, map("result", result));
        } else if ("/groups_likes_stats".equals(call)) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (long g : groups.keySet()) {
                List<String> keys = postsOf(Set.of(g));
                float sum = 0;
                for (String k : keys) sum += likeCount(k);
                if (!keys.isEmpty()) result.put(String.valueOf(g), sum / keys.size());
            }
            result.putAll((Map<String, Object>) data("likes_stats.json"));
            json(ex, result);
        } else if ("/ads".equals(call)) {
            Map<String, Object> config = (Map<String, Object>) data("ads.json");
            Set<Long> existing = new LinkedHashSet<>(longs(in.get("existingGroups")));
            List<Object> items = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            for (Object o : (List<Object>) config.get("ads")) {
                Map<String, Object> ad = (Map<String, Object>) o;
                String id = (String) ad.get("id");
                String key = (String) ad.get("post");
                List<Map<String, Object>> states = (List<Map<String, Object>>) ad.get("states");
                long group = num(posts.get(key).get("g"));
                boolean joins = String.valueOf(states.get(0).get("action")).startsWith("subscribe");
                if (Boolean.FALSE.equals(in.get("adIsOn")) || shows.getOrDefault(id, 0) >= num(ad.get("maxShows"))
                        || joins && (existing.contains(group) || adsDone.getOrDefault(device, Set.of()).contains(id))) {
                    continue;
                }
                List<Object> itemStates = new ArrayList<>();
                for (Map<String, Object> s : states) {
                    itemStates.add(map("actionUrl", s.get("action"), "buttonTitle", s.get("title"),
                            "buttonImage", img(base, (String) s.get("color"), 240, 60, (String) s.get("title"))));
                }
                Map<String, Object> item = post(key, user, base, false);
                item.put("adItem", map("itemId", id, "groupId", group, "adItemStates", itemStates));
                items.add(item);
                keys.add(key);
            }
            json(ex, map("items", items, "groups", groupsOfPosts(keys, base),
                    "frequency", config.get("frequency"), "startOffset", config.get("startOffset")));
        } else if (call != null && call.startsWith("/click_ad/")) {
            String id = call.substring(10);
            clicks.merge(id, 1, Integer::sum);
            if ("true".equals(String.valueOf(in.get("actionFinished")))) {
                adsDone.computeIfAbsent(device, k -> new LinkedHashSet<>()).add(id);
            }
            json(ex, map("result", "ok", "clicks", clicks.get(id)));
        } else if ("/show_ad".equals(call)) {
            for (Object id : in.values()) shows.merge(String.valueOf(id), 1, Integer::sum);
            json(ex, map("result", "ok", "shows", shows));
        } else if ("/messages/add_token".equals(call)) {
            if (in.get("token") == null) {
                send(ex, 400, "application/json", "{\"error\":\"token is missing\"}".getBytes());
                return;
            }
            pushTokens.put(device, String.valueOf(in.get("token")));
            json(ex, map("result", "ok"));
        } else {
            send(ex, 404, "application/json", ("{\"error\":\"no such method " + path + "\"}").getBytes());
        }
    }

    private static Map<String, Object> feed(List<String> keys, Long user, String base, Integer next, boolean more) {
        List<Object> items = new ArrayList<>();
        for (String k : keys) items.add(post(k, user, base, false));
        return map("items", items, "groups", groupsOfPosts(keys, base), "profiles", new ArrayList<>(),
                "new_offset", next, "hasMoreItems", more);
    }

    private static Map<String, Object> category(Map<String, Object> c, String base) {
        String colour = (String) c.get("color");
        Map<String, Object> m = map("id", c.get("id"), "title", map("ru", c.get("title")),
                "image", map("small", img(base, colour, 100, 100), "large", img(base, colour, 400, 300)),
                "group_ids", longs(c.get("group_ids")));
        if (c.get("isBest") != null) m.put("isBest", c.get("isBest"));
        return m;
    }
}
