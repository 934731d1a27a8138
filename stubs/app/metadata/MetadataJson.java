package app.metadata;

import org.json.JSONObject;

/**
 * Stand-in for Crashlytics' user-data JSON object.
 */
public class MetadataJson extends JSONObject {
}
