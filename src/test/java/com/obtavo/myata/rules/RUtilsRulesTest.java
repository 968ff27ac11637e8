/*
 * Exercises how RUtils and VkR build requests and report failures, against endpoints named by
 * system properties and a local HttpServer. VkProbe calls request() and then reads the
 * requestError field it left. outcome starts a request with result and error callbacks, waits with
 * StartApp.settle and returns whatever the callback that fired delivered. The local server answers
 * every path with an empty JSON object and records the paths asked for. This shows which method
 * VkNetworking.getFeed picks and that a reply with no response part fails.
 */
package com.obtavo.myata.rules;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.db.domain.response.VkRequestParam;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.RUtils;
import com.obtavo.myata.util.VkR;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** RUtils and VkR, under every request of the app: how a request is built, and how it fails; VkNetworking's feeds. */
public class RUtilsRulesTest extends AppTest {

    /** A VK request whose outcome this test reads as VkR's callbacks get it. */
    private static class VkProbe extends VkR<Object> {
        VkProbe(String method) {
            // POST lets a probe carry post params as well as query params.
            super(method, "POST", Object.class);
        }

        RequestError send() {
            request();
            return requestError;
        }
    }

    @Test
    public void getRefusesPostParamsAndBodyWhichExcludeEachOther() {
        // Nothing is sent in this test; only the builder calls run.
        String url = System.getProperty("myata.backend.url") + "/items";
        RUtils<Map> get = new RUtils<>(url, Map.class);
        // The two-argument constructor gives a GET request, which refuses both a post param and a
        // body.
        assertThrows(RuntimeException.class, () -> get.postParam("a", 1));
        assertThrows(RuntimeException.class, () -> get.body(Collections.emptyMap()));
        // Once a form param is set a body is refused, and the other way round, since one request
        // carries only one of them.
        RUtils<Map> form = new RUtils<>(url, "POST", Map.class).postParam("a", 1);
        assertThrows(RuntimeException.class, () -> form.body(Collections.emptyMap()));
        RUtils<Map> json = new RUtils<>(url, "POST", Map.class).body(Collections.emptyMap());
        assertThrows(RuntimeException.class, () -> json.postParam("a", 1));
    }

    @Test
    public void vkErrorFormGivesVkErrorWithItsCodeAndTheParamsAsSent() throws Exception {
        // wall.get needs a token, and nobody is signed in: VK answers 200 with its error form.
        VkProbe probe = new VkProbe("/wall.get");
        // The query holds non-ASCII text, a space, & and =, and the post param holds a plus and a
        // space; the echo in request_params shows each arrived intact. A null query param is left
        // out altogether.
        probe.queryParam("q", "ром & лёд=1").queryParam("skip", null).postParam("text", "a+b c");
        RequestError error = probe.send();
        assertTrue(String.valueOf(error), error instanceof VkError);
        assertEquals(5, ((VkError) error).error_code);
        // request_params is a list of key/value pairs; mapping it by key lets the asserts ignore
        // its order.
        Map<String, String> seen = new HashMap<>();
        for (VkRequestParam p : ((VkError) error).request_params) {
            seen.put(p.key, p.value);
        }
        assertEquals("ром & лёд=1", seen.get("q"));
        assertEquals("a+b c", seen.get("text"));
        assertFalse(seen.containsKey("skip"));

        // An error other than a bad token or a captcha goes to the error callback.
        Object other = outcome(new VkR<Map>("/wall.getComments", "POST", Map.class).postParam("owner_id", -1).postParam("post_id", 1));
        // outcome returns the VkError itself because the error callback fired; its code here is
        // 100.
        assertEquals(100, ((VkError) other).error_code);
    }

    @Test
    public void feedRepliesWithoutResponseFailAndSeparatorsLeaveOneGroupReadFromItsWall() throws Exception {
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is then put into the VK API URL property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            // A content length of 2 matches the two bytes of {}, a reply with no response part.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        server.start();
        try {
            Object[] got = at("myata.vk.api_url", "http://127.0.0.1:" + server.getAddress().getPort(), () -> {
                Object[] outcomes = new Object[3];
                // One group id is read from its wall through execute.group_records, while two ids
                // use execute.get_news_feed_new, as the recorded paths show.
                VkNetworking.getFeed("f", new long[]{1001}, null, null, null, false, r -> outcomes[0] = r, e -> outcomes[0] = e);
                VkNetworking.getFeed("f", new long[]{1001, 1002}, null, null, null, false, r -> outcomes[1] = r, e -> outcomes[1] = e);
                // The entries sub_1004 and the separator --- leave a single group, so this request
                // also goes to execute.group_records.
                VkNetworking.getFeed("f", null, new String[]{"sub_1004", "---"}, null, null, false, r -> outcomes[2] = r, e -> outcomes[2] = e);
                // settle waits for the queued requests, so outcomes is filled before it is
                // returned.
                StartApp.settle();
                return outcomes;
            });
            for (Object outcome : got) {
                assertTrue(String.valueOf(outcome), outcome instanceof RequestError);
            }
            // The expected list also fixes the order in which the three requests arrived.
            assertEquals(Arrays.asList("/execute.group_records", "/execute.get_news_feed_new", "/execute.group_records"), asked);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bodyGoesAsJsonWhileErrorStatusOrUnreadableAnswerReachTheErrorCallback() throws Exception {
        // The server URL property must end with a slash, since paths are appended to it directly.
        String dump = System.getProperty("myata.server.url") + "api/0.1/device.dumpOldSettings";
        // A fresh device token on each run keeps settings stored by earlier runs out of the
        // answer; settings lists the keys of the JSON body sent.
        Object answer = outcome(new RUtils<>(dump, "POST", Map.class)
                .queryParam("deviceIdToken", "rules-" + System.nanoTime())
                .body(Collections.singletonMap("chosen_groups", "3,7")));
        assertEquals(Collections.singletonList("chosen_groups"), ((Map<?, ?>) answer).get("settings"));

        // Without a device id the server answers 400 (with a JSON body, which must not pass as a result).
        Object status = outcome(new RUtils<>(dump, "POST", Map.class).body(Collections.emptyMap()));
        // A status failure carries the HTTP status as its message.
        assertEquals("400", ((RequestError) status).getMessage());
        // A placeholder image is no JSON.
        Object unreadable = outcome(new RUtils<>(System.getProperty("myata.server.url") + "img/mint-10x10.png", Map.class));
        // The PNG cannot be parsed as a Map, so the error callback fires.
        assertTrue(String.valueOf(unreadable), unreadable instanceof RequestError);
    }

    private static Object outcome(RUtils<Map> request) throws InterruptedException {
        // The string marker tells a request where no callback ran apart from one whose result was
        // null.
        Object[] got = {"nothing"};
        // build wires the two callbacks and execute starts the request; settle then waits for it
        // to finish.
        request.build(result -> got[0] = result, error -> got[0] = error).execute();
        StartApp.settle();
        return got[0];
    }
}
