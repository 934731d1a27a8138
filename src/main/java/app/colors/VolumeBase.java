/*
 * Adds a label and a numeric volume id to BaseVolume. getVolumeId prefers an id taken from the
 * path segment after /storage/ or /mnt/media_rw/ and parsed by parseVolumeId. Failing that, it
 * calls android.os.FileUtils.getFatVolumeId by reflection, and failing that it uses the hash of
 * the path.
 */
package app.colors;

import app.storage.StorageInfo;
import app.volumes.BaseVolume;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public abstract class VolumeBase extends BaseVolume implements StorageInfo {
    /**
     * volumeIdPattern accepts two groups of 4 hex digits joined by a dash, and uuidPattern exactly
     * 16 hex digits. Both are anchored, so a remainder with extra path segments never matches.
     */
    public static final Pattern volumeIdPattern = Pattern.compile("^[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}$");
    public static final Pattern uuidPattern = Pattern.compile("^[A-Fa-f0-9]{16}$");
    public String cachedVolumeId;
    public String label;

    public final String getLabel() {
        return this.label;
    }

    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof VolumeBase);
    }

    @Override
    public final String getName() {
        String name = this.label;
        if (name != null) {
            return name;
        }
        return getRoot().getName();
    }

    @Override
    public final String getPath() {
        return this.path;
    }

    @Override
    public final String getState() {
        return null;
    }

    public final long getVolumeId() {
        Long volumeId;
        // The id string is cached only once it matches, so a path that doesn't match is scanned
        // again on every call. "/storage/1A2B-3C4D" yields "1A2B-3C4D", while
        // "/storage/1A2B-3C4D/Android" leaves a remainder with a slash that matches neither
        // pattern.
        if (cachedVolumeId == null) {
            String prefix;
            String candidate = "/storage/";
            if (this.path.startsWith("/storage/")) {
                prefix = candidate;
            } else {
                candidate = "/mnt/media_rw/";
                prefix = this.path.startsWith(candidate) ? candidate : null;
            }
            if (prefix != null) {
                String substring = this.path.substring(prefix.length());
                if (volumeIdPattern.matcher(substring).matches() || uuidPattern.matcher(substring).matches()) {
                    this.cachedVolumeId = substring;
                }
            }
        }
        String cached = this.cachedVolumeId;
        if (cached != null) {
            volumeId = parseVolumeId(cached);
        } else {
            volumeId = null;
        }
        if (volumeId == null) {
            try {
                Method method = Class.forName("android.os.FileUtils").getMethod("getFatVolumeId", String.class);
                method.setAccessible(true);
                // The int result is widened with its sign, so a negative int stays negative as a
                // long. Any failure to find or call the method falls back to the path's hashCode.
                volumeId = Long.valueOf((long) ((Integer) method.invoke(null, this.path)).intValue());
            } catch (Exception ex) {
                volumeId = Long.valueOf(this.path.hashCode());
            }
        }

        return volumeId.longValue();
    }

    /**
     * Returns null for strings neither pattern matches. "1A2B-3C4D" becomes 0x1A2B << 16 | 0x3C4D
     * = 0x1A2B3C4D. A 16-digit string splits into two 8-digit halves, and the first is shifted
     * left 32.
     */
    public static Long parseVolumeId(String str) {
        try {
            Long result = null;
            long parsed;
            if (volumeIdPattern.matcher(str).matches()) {
                String[] parts = str.split("-");
                parsed = (Long.parseLong(parts[0], 16) << 16) | Long.parseLong(parts[1], 16);
            } else if (uuidPattern.matcher(str).matches()) {
                if (str.length() == 16) {
                    parsed = (Long.parseLong(str.substring(0, 8), 16) << 32) | Long.parseLong(str.substring(8, 16), 16);
                } else {
                    parsed = Long.parseLong(str, 16);
                }
            } else {
                return null;
            }

            result = Long.valueOf(parsed);
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public VolumeBase(BaseVolume volume) {
        super(volume);
    }
}
