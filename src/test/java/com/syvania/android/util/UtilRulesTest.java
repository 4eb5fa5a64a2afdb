/*
 * Checks the util rules the other tests rely on, each test standing alone on the Robolectric
 * application context. TripleDes must hash and round-trip text, and Config must persist values and
 * lists across instances. JsonHelper.toMap must turn nested JSON into Java collections.
 * Utility.distance must measure in kilometres, and Area must give each province its own cities.
 */
package com.syvania.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The util rules the jobs rest on: cipher, settings, JSON maps, distance, provinces. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void tripleDesBothWaysAndMd5() throws Exception {
        // md5 returns 32 lowercase hex digits; "abc" is the standard MD5 test input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", TripleDes.md5("abc"));
        // The plain text mixes ASCII and Chinese, so the round trip must keep multi-byte UTF-8
        // intact.
        String plain = "2f9a-member|13800138000 会员";
        String enc = TripleDes.encrypt(plain);
        byte[] raw = Base64.getDecoder().decode(enc);
        // The ciphertext must not carry the phone number in readable form.
        assertFalse(new String(raw, "UTF-8").contains("13800138000"));
        assertEquals(0, raw.length % 8); // DESede blocks
        assertEquals(plain, TripleDes.decrypt(enc));
    }

    @Test
    public void configPersistsAndKeepsLists() throws Exception {
        Config cfg = new Config(app);
        // An unset key reads as the empty string for getEnt and as an empty list for get.
        assertEquals("", cfg.getEnt("nothing"));
        assertTrue(cfg.get("CPI_LOG").isEmpty());
        cfg.setMemberKey("mk+1/=");
        cfg.set("lastLoad", 1700000000123L);
        cfg.add("CPI_LOG", "7|com.a.b");
        // An entry with quotes, a comma and brackets must come back unchanged, so list storage
        // can't split or unescape on those characters.
        cfg.add("CPI_LOG", "say \"hi\", [x]");

        // A second Config must see everything the first wrote, so the values live in the "config"
        // SharedPreferences, where the member key is stored as given under "memberKey".
        Config again = new Config(app);
        assertEquals("mk+1/=", again.getMemberKey());
        assertEquals("mk+1/=", app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("memberKey", null));
        // The long is read back as its decimal string.
        assertEquals(1700000000123L, Long.parseLong(again.getEnt("lastLoad")));
        assertEquals(Arrays.asList("7|com.a.b", "say \"hi\", [x]"), again.get("CPI_LOG"));
        // the shop login URL carries the key encrypted and URL-encoded
        assertEquals("mk+1/=", TripleDes.decrypt(URLDecoder.decode(again.getEncodeMemberKey(), "UTF-8")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void toMapTurnsNestedJsonIntoCollections() throws Exception {
        // JSON numbers stay Integer, a null value keeps its key with a null value, and objects
        // become Maps and arrays Lists, including inside arrays.
        Map<String, Object> m = JsonHelper.toMap(new JSONObject(
                "{\"app_version_code\":3,\"s\":\"x\",\"n\":null,\"o\":{\"k\":\"v\"},\"a\":[1,{\"b\":true},[\"c\"]]}"));
        assertEquals(3, m.get("app_version_code"));
        assertEquals("x", m.get("s"));
        assertTrue(m.containsKey("n"));
        assertNull(m.get("n"));
        assertEquals("v", ((Map<String, Object>) m.get("o")).get("k"));
        List<Object> a = (List<Object>) m.get("a");
        assertEquals(1, a.get(0));
        assertEquals(true, ((Map<String, Object>) a.get(1)).get("b"));
        assertEquals(Arrays.asList("c"), a.get(2));
    }

    @Test
    public void distanceIsInKilometres() {
        // The third argument is the tolerance: about 1067 km within 10 km, the same in either
        // direction, and 0 for identical points.
        assertEquals(1067, Utility.distance(39.9042, 116.4074, 31.2304, 121.4737), 10);
        assertEquals(1067, Utility.distance(31.2304, 121.4737, 39.9042, 116.4074), 10);
        assertEquals(0, Utility.distance(23.13, 113.26, 23.13, 113.26), 1e-9);
    }

    @Test
    public void eachProvinceGivesItsOwnCities() {
        Area area = new Area(app);
        List<String> pro = Arrays.asList(area.getProSet());
        // Exactly 34 province entries.
        assertEquals(34, pro.size());
        List<String> gd = Arrays.asList(area.getCitSet(pro.indexOf("广东")));
        assertTrue(gd.contains("广州") && gd.contains("深圳"));
        assertFalse(gd.contains("南京"));
        List<String> js = Arrays.asList(area.getCitSet(pro.indexOf("江苏")));
        assertTrue(js.contains("南京") && !js.contains("广州"));
        // An index one past the last province gives an empty array rather than an exception.
        assertEquals(0, area.getCitSet(pro.size()).length);
    }
}
