/*
 * Robolectric tests of SafFileSystem over a document tree. pickTree makes a temporary folder into
 * an SD card holding two files, registers it with StorageManager and creates
 * ExternalStorageProvider. It then obtains a tree URI from DocumentPicker, takes a persistable
 * grant and mounts a SafFileSystem over it. The tests read, write and resolve paths, then close
 * the volume by revoking the grant or by sending an unmount broadcast.
 */
package app.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import app.bits.FileNode;
import app.bits.FileSystem;
import app.storage.VirtualFile;

import com.android.documentsui.DocumentPicker;
import com.android.externalstorage.ExternalStorageProvider;
import com.lorsalor.android.fs.LorsalorStorageVolume;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A document tree of an SD card, picked through the document picker stand-in and read through the
 * documents provider stand-in, as StorageFragment opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafFileSystemTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private Uri tree;
    private SafFileSystem fileSystem;

    @Before
    public void pickTree() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A device always has the primary external directory (Environment asks it for
        // isExternalStorageManager); Robolectric starts with none.
        ShadowEnvironment.addExternalDir("emulated");
        // No all-files access: the tree is read through the documents provider.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The folder's name is the volume's uuid, so the card's files live here on disk.
        File card = tmp.newFolder("1234-ABCD");
        write(new File(card, "notes.txt"), "hello tree");
        File music = new File(card, "Music");
        assertTrue(music.mkdir());
        write(new File(music, "song.mp3"), "ID3 not really");
        StorageVolume sdCard = new StorageVolume("public:8,1", card, card, "SD card", false, true, false,
                false, false, 0L, UserHandle.of(0), null, "1234-ABCD", Environment.MEDIA_MOUNTED);
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(sdCard);
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        // Creating the provider with this authority lets the content resolver route tree URIs to
        // it.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);

        // The volume asks the picker for its tree; the app keeps the grant and finds the volume.
        Intent answer = DocumentPicker.answer(new LorsalorStorageVolume(sdCard).getIntent());
        tree = answer.getData();
        // & 3 keeps only FLAG_GRANT_READ_URI_PERMISSION (1) and FLAG_GRANT_WRITE_URI_PERMISSION
        // (2), the flags a persistable grant takes.
        context.getContentResolver().takePersistableUriPermission(tree, answer.getFlags() & 3);
        // Maps the tree back to the SD card volume; null would mean no registered volume matches.
        LorsalorStorageVolume volume = LorsalorStorageVolume.findByUri(tree, context);
        assertNotNull(volume);
        // The last argument is true here; writesFilesThroughTheProvider passes false and then
        // expects write access.
        fileSystem = new SafFileSystem(context, tree, volume, true);
        fileSystem.mount();
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    private static HashMap<String, VirtualFile> byName(VirtualFile[] files) {
        // Keyed by name; a later file with the same name replaces an earlier one.
        HashMap<String, VirtualFile> map = new HashMap<>();
        for (VirtualFile file : files) {
            map.put(file.getName(), file);
        }
        return map;
    }

    /** The listing itself is shown from the start in SafTreeFromStartTest. */
    @Test
    public void readsAFileAndResolvesPaths() throws Exception {
        assertEquals("SD card", fileSystem.getLabel());
        // The uuid 1234-ABCD read as a hexadecimal number.
        assertEquals(0x1234ABCDL, fileSystem.getVolumeId());
        VirtualFile root = fileSystem.getRootDirectory();
        assertTrue(root instanceof DocumentRootNode);
        assertEquals(fileSystem.baseFile.getTotalSpace(), root.getTotalSpace());
        HashMap<String, VirtualFile> top = byName(root.listChildren());
        VirtualFile notes = top.get("notes.txt");
        // Paths are relative to the tree's root, not to the folder on disk.
        assertEquals("/notes.txt", notes.getCanonicalPath());
        try (FileChannel channel = notes.openChannel()) {
            ByteBuffer text = ByteBuffer.allocate(32);
            // One read of up to 32 bytes takes the whole 10-byte file, and position gives the
            // count read.
            channel.read(text);
            assertEquals("hello tree", new String(text.array(), 0, text.position()));
        }
        VirtualFile song = byName(top.get("Music").listChildren()).get("song.mp3");
        // Resolving the path step by step must yield a node equal to the listed one.
        assertEquals(song, root.resolveChild("Music").resolveChild("song.mp3"));
    }

    @Test
    public void writesFilesThroughTheProvider() throws Exception {
        SafFileSystem writable = new SafFileSystem(context, tree, LorsalorStorageVolume.findByUri(tree, context), false);
        writable.mount();
        assertFalse(writable.isWriteProtected());
        // Resolving a missing name still returns a node, which reports that it doesn't exist until
        // written.
        FileNode created = (FileNode) writable.getRootDirectory().resolveChild("new.txt");
        assertFalse(created.exists());
        try (FileChannel channel = created.openWriteChannel()) {
            channel.write(ByteBuffer.wrap("written".getBytes()));
        }
        // baseFile is the card's folder, so the bytes written through the provider must appear
        // there.
        assertEquals("written", new String(Files.readAllBytes(new File(writable.baseFile, "new.txt").toPath())));
        assertTrue(created.exists());
        assertEquals(created, byName(writable.getRootDirectory().listChildren()).get("new.txt"));
    }

    @Test
    public void aTreeWhosePermissionIsGoneIsReportedAndClosed() throws Exception {
        VirtualFile root = fileSystem.getRootDirectory();
        HashMap<String, VirtualFile> top = byName(root.listChildren());
        List<FileSystem> closed = new ArrayList<>();
        fileSystem.addListener(closed::add);

        // Releases both read and write grants (1 | 2), so calls through the tree now fail.
        context.getContentResolver().releasePersistableUriPermission(tree, 3);
        try {
            top.get("Music").listChildren();
            fail("listed a tree without permission");
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        }

        // The provider tells of the change; the tree can't be reached, so the volume closes.
        context.getContentResolver().notifyChange(tree, null);
        // The change is handled on the main looper, so it must be drained before the volume counts
        // as closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed.size());
        try {
            top.get("notes.txt").openChannel();
            fail("opened a file of a closed tree");
        } catch (Exception e) {
            // Once closed, even a node listed before opens nothing.
            assertTrue(e instanceof FileNotFoundException);
        }
    }

    @Test
    public void unmountingTheCardClosesTheVolume() {
        List<FileSystem> closed = new ArrayList<>();
        fileSystem.addListener(closed::add);
        // An unmount of an unrelated path must leave the volume open; only baseFile's path closes
        // it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File(tmp.getRoot(), "other"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(fileSystem.baseFile)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed.size());
    }
}
