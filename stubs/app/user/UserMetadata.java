package app.user;

import app.metadata.MetaDataStore;

import java.util.concurrent.atomic.AtomicMarkableReference;

/**
 * Stand-in for Crashlytics' user metadata: the store it persists to and the current user id.
 */
public class UserMetadata {
    public final MetaDataStore metaDataStore;
    public final AtomicMarkableReference<String> userIdReference =
            new AtomicMarkableReference<>(null, false);

    public UserMetadata(MetaDataStore metaDataStore) {
        this.metaDataStore = metaDataStore;
    }
}
