/*
 * Checks that preferences written through one IoTPlatform.facPreferenceUtil instance are read back
 * by a fresh instance of the same name, so values have to reach storage instead of staying in one
 * object. Before each test the data directory property points at a new JUnit temporary directory,
 * and it is cleared afterwards so later tests do not inherit it. The cases cover typed values,
 * defaults for missing keys, null values, removal, clearing and resetAppData.
 */
package rogo.iot.module.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTPreferenceUtilTest {
    private static final String NAME = "test.pref";

    @TempDir
    Path dataDir;

    @BeforeEach
    void setDataDir() {
        // Each test gets its own empty directory, so keys written by an earlier test cannot show
        // up in this one.
        System.setProperty("rogo.iot.data.dir", dataDir.toString());
    }

    @AfterEach
    void clearDataDir() {
        System.clearProperty("rogo.iot.data.dir");
    }

    @Test
    void valuesSurviveANewInstance() {
        IoTPreferenceUtil pref = IoTPlatform.facPreferenceUtil(NAME);
        pref.setString("app_key", "k1");
        pref.setInt("appid_by_time", 42);
        pref.setLong("last_announce_im_online", 1234567890123L);
        pref.setBoolean("service_start", true);

        IoTPreferenceUtil reloaded = IoTPlatform.facPreferenceUtil(NAME);
        assertEquals("k1", reloaded.getString("app_key"));
        assertEquals(42, reloaded.getInt("appid_by_time", 0));
        assertEquals(1234567890123L, reloaded.getLong("last_announce_im_online", 0));
        assertTrue(reloaded.getBoolean("service_start", false));
        // This key is never written, so the caller's default "RG" comes back.
        assertEquals("RG", reloaded.getString("app_partner_id", "RG"));
    }

    @Test
    void nullValueRemoveAndClearAreKeptToo() {
        IoTPreferenceUtil pref = IoTPlatform.facPreferenceUtil(NAME);
        pref.setString("app_location_id", "loc");
        pref.setString("a", "1");
        pref.setString("b", "2");
        // Setting null is expected to act like removal: a fresh instance then reads null for the
        // key.
        pref.setString("app_location_id", null);
        pref.remove("a");
        assertNull(IoTPlatform.facPreferenceUtil(NAME).getString("app_location_id"));
        assertNull(IoTPlatform.facPreferenceUtil(NAME).getString("a"));
        assertEquals("2", IoTPlatform.facPreferenceUtil(NAME).getString("b"));

        // clearPref drops every key, including b, which survived the single removal above.
        pref.clearPref();
        assertNull(IoTPlatform.facPreferenceUtil(NAME).getString("b"));
    }

    @Test
    void resetAppDataDropsThePreferences() {
        IoTPlatform.facPreferenceUtil(NAME).setString("auth_user_id", "u1");
        // After the reset, a new instance must not find the value, so the reset reaches the stored
        // data and not just this instance.
        IoTPlatform.resetAppData();
        assertNull(IoTPlatform.facPreferenceUtil(NAME).getString("auth_user_id"));
    }
}
