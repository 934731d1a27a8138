package app.prefs;

import androidx.preference.Preference;

/**
 * A change listener of the settings screen's preferences; the kind says which one. Kind 3 is
 * "enableWrite": writing needs both it and the recorded write terms ("enableWriteTerms", see
 * StorageCallable.isWriteConsentMissing), so turning it on records the terms and turning it off
 * withdraws them; the checkbox follows the terms (SettingsChangeListener).
 */
public final class PreferenceListener implements Preference.OnPreferenceChangeListener {
    public final Object owner;
    public final int kind;
    public final Object target;

    public PreferenceListener(Object owner, int kind, Object target) {
        this.owner = owner;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 3:
                preference.getSharedPreferences().edit()
                        .putBoolean("enableWriteTerms", (Boolean) newValue).apply();
                return true;
            default:
                return true;
        }
    }
}
