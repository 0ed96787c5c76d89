/*
 * Loads the file once in the constructor, then serves reads from memory. Each write changes memory
 * and then rewrites the whole file. The typed getters parse the stored string and fall back to def
 * when it is missing or cannot be parsed; the typed setters store String.valueOf. Two instances on
 * one file keep separate maps, so each save writes only its own.
 */
package rogo.iot.module.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * A named key/value store kept in one properties file of the data folder. Every write saves the
 * file, so a new instance of the same name reads back what was set.
 */
public class IoTPreferenceUtil {
    private static final String TAG = "IoTPreferenceUtil";

    private final File file;
    private final Properties values = new Properties();

    IoTPreferenceUtil(File file) {
        this.file = file;
        // A missing file leaves the store empty; a read error is logged and keeps whatever was
        // loaded.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                ILogR.E(TAG, "load", file, e);
            }
        }
    }

    public synchronized String getString(String key) {
        return values.getProperty(key);
    }

    public synchronized String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    public int getInt(String key, int def) {
        String value = getString(key);
        try {
            // "12" gives 12; "abc", or "3000000000" (beyond int), gives def.
            return value != null ? Integer.parseInt(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        String value = getString(key);
        try {
            return value != null ? Long.parseLong(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getString(key);
        // Any stored value but "true" (any case) gives false, not def.
        return value != null ? Boolean.parseBoolean(value) : def;
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        // Saves while still holding the lock, so two saves never share the temp file.
        save();
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public void remove(String key) {
        setString(key, null);
    }

    public synchronized void clearPref() {
        values.clear();
        save();
    }

    /**
     * Writes a temporary file beside the target and moves it over, so a crash mid-write leaves the
     * previous content.
     */
    private void save() {
        File dir = file.getAbsoluteFile().getParentFile();
        // E.g. session.properties is written first as session.properties.tmp.
        File tmp = new File(dir, file.getName() + ".tmp");
        try {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                values.store(out, null);
            }
            // If writing or moving fails, the error is logged: memory keeps the change and the
            // file keeps its old content.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ILogR.E(TAG, "save", file, e);
        }
    }
}
