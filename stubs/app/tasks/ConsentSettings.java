/*
 * Stand-in for play-services-measurement (not served by Maven): the consent settings.
 * Only what StorageCallable's measurement kinds (0-2) call.
 */
package app.tasks;

import java.util.EnumMap;
import java.util.Map;

/**
 * The consents given: parsed from a consent string "G1" followed by one character per consent
 * type ('1' granted, '0' denied, anything else unset). Unset counts as granted.
 */
public final class ConsentSettings {
    public final int priority;
    public final Map<ConsentType, Boolean> values = new EnumMap<>(ConsentType.class);

    public ConsentSettings(int priority) {
        this.priority = priority;
    }

    public static ConsentSettings forLevel(int priority, String consent) {
        ConsentSettings settings = new ConsentSettings(priority);
        if (consent != null && consent.startsWith("G1")) {
            ConsentType[] types = ConsentType.values();
            for (int i = 0; i < types.length && 2 + i < consent.length(); i++) {
                char c = consent.charAt(2 + i);
                if (c == '1') {
                    settings.values.put(types[i], Boolean.TRUE);
                } else if (c == '0') {
                    settings.values.put(types[i], Boolean.FALSE);
                }
            }
        }
        return settings;
    }

    public boolean isConsentGranted(ConsentType type) {
        return values.get(type) != Boolean.FALSE;
    }
}
