/*
 * Writes a session's keys as one JSON object to its FileStore session file, deleting that file if
 * writing fails; toJson wraps rollouts under "rolloutsState".
 */
package app.metadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Crashlytics' metadata store, whose user-metadata writer R8 merged into
 * app.usb.TaskRunnable (its default kind): user id, custom keys and rollout state as JSON files
 * per session.
 */
public class MetaDataStore {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public final FileStore fileStore;

    public MetaDataStore(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    public void writeKeys(String sessionId, Map<String, Object> keys, boolean internal) {
        File file = fileStore.getSessionFile(sessionId, internal ? "internal-keys" : "keys");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), CHARSET)) {
            writer.write(new JSONObject(keys).toString());
        } catch (IOException e) {
            deleteSafely(file);
        }
    }

    public static String toJson(List rollouts) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("rolloutsState", new JSONArray(rollouts));
        return json.toString();
    }

    public static void deleteSafely(File file) {
        if (file.exists()) {
            file.delete();
        }
    }
}
