package com.obtavo.myata.rules;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.db.domain.response.VkRequestParam;
import com.obtavo.myata.util.RUtils;
import com.obtavo.myata.util.VkR;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** RUtils and VkR, under every request of the app: how a request is built, and how it fails. */
public class RUtilsRulesTest extends AppTest {

    /** A VK request whose outcome this test reads as VkR's callbacks get it. */
    private static class VkProbe extends VkR<Object> {
        VkProbe(String method) {
            super(method, "POST", Object.class);
        }

        RequestError send() {
            request();
            return requestError;
        }
    }

    @Test
    public void getRefusesPostParamsAndBodyWhichExcludeEachOther() {
        String url = System.getProperty("myata.backend.url") + "/items";
        RUtils<Map> get = new RUtils<>(url, Map.class);
        assertThrows(RuntimeException.class, () -> get.postParam("a", 1));
        assertThrows(RuntimeException.class, () -> get.body(Collections.emptyMap()));
        RUtils<Map> form = new RUtils<>(url, "POST", Map.class).postParam("a", 1);
        assertThrows(RuntimeException.class, () -> form.body(Collections.emptyMap()));
        RUtils<Map> json = new RUtils<>(url, "POST", Map.class).body(Collections.emptyMap());
        assertThrows(RuntimeException.class, () -> json.postParam("a", 1));
    }

    @Test
    public void vkErrorFormGivesVkErrorWithItsCodeAndTheParamsAsSent() {
        // wall.get needs a token, and nobody is signed in: VK answers 200 with its error form.
        VkProbe probe = new VkProbe("/wall.get");
        probe.queryParam("q", "ром & лёд=1").queryParam("skip", null).postParam("text", "a+b c");
        RequestError error = probe.send();
        assertTrue(String.valueOf(error), error instanceof VkError);
        assertEquals(5, ((VkError) error).error_code);
        Map<String, String> seen = new HashMap<>();
        for (VkRequestParam p : ((VkError) error).request_params) {
            seen.put(p.key, p.value);
        }
        assertEquals("ром & лёд=1", seen.get("q"));
        assertEquals("a+b c", seen.get("text"));
        assertFalse(seen.containsKey("skip"));
    }

    @Test
    public void bodyGoesAsJsonWhileErrorStatusOrUnreadableAnswerReachTheErrorCallback() throws Exception {
        String dump = System.getProperty("myata.server.url") + "api/0.1/device.dumpOldSettings";
        Object answer = outcome(new RUtils<>(dump, "POST", Map.class)
                .queryParam("deviceIdToken", "rules-" + System.nanoTime())
                .body(Collections.singletonMap("chosen_groups", "3,7")));
        assertEquals(Collections.singletonList("chosen_groups"), ((Map<?, ?>) answer).get("settings"));

        // Without a device id the server answers 400 (with a JSON body, which must not pass as a result).
        Object status = outcome(new RUtils<>(dump, "POST", Map.class).body(Collections.emptyMap()));
        assertTrue(String.valueOf(status), status instanceof RequestError);
        // A placeholder image is no JSON.
        Object unreadable = outcome(new RUtils<>(System.getProperty("myata.server.url") + "img/mint-10x10.png", Map.class));
        assertTrue(String.valueOf(unreadable), unreadable instanceof RequestError);
    }

    private static Object outcome(RUtils<Map> request) throws InterruptedException {
        Object[] got = {"nothing"};
        request.build(result -> got[0] = result, error -> got[0] = error).execute();
        StartApp.settle();
        return got[0];
    }
}
