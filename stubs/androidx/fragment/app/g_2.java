package androidx.fragment.app;

/**
 * Stand-in for the library class R8 renamed androidx.fragment.app.g_2 (not identified), whose
 * broadcast receiver (StorageReceiver kind 3) calls h() when the broadcast arrives. Nothing in
 * this app builds one; h() counts the broadcasts.
 */
public class g_2 {
    public int received;

    public void h() {
        received++;
    }
}
