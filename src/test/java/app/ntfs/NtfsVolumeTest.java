/*
 * Builds NTFS images with the host's ntfs-3g tools through sh, so those tools must be installed.
 * The images are opened through UsbImages.open, whose boolean turns writing on or off. makeImage
 * fills the volume with filler files and empties every other one before copying the source tree,
 * which leaves big.bin split across the freed gaps. compare walks the source folder and the
 * mounted tree together. writeLogFile replaces the start of $LogFile with hand-built restart and
 * record pages, so the log's clean flag decides whether the mount is write-protected.
 */
package app.ntfs;

import static archive.UsbImages.names;
import static archive.UsbImages.open;
import static archive.UsbImages.random;
import static archive.UsbImages.read;
import static archive.UsbImages.sh;
import static archive.UsbImages.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.device.UsbDrives;
import app.io.AbstractSectorFileSystem;
import app.storage.FileSystemType;
import app.storage.VirtualFile;
import app.usb.command.ImageStorage;

import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;
import com.lanmebex.nexususb.viewer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * An NTFS drive made by mkntfs and filled by ntfscp (ntfs-3g makes its folders), mounted as the app
 * mounts a USB drive: label, free space, names, sizes, dates and contents; files written with the
 * write switches on read back with ntfscat and leave the volume sound for ntfsfix; a drive whose boot
 * sector is damaged is refused with the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class NtfsVolumeTest {
    // more than 127 UTF-16 units: its length byte reads negative when signed
    private static final String LONG_NAME = "Ünïcödé ñame " + "with a long tail, ".repeat(7) + "end.txt";

    // Holds the source trees, images, mount point, filler and ntfscat outputs. JUnit deletes it
    // after each test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mountListReadWrite() throws Exception {
        File src = tmp.newFolder("src");
        File deep = new File(src, "Docs/Sub Folder/Ünïcödé Ordner");
        deep.mkdirs();
        // 1200000 bytes need 293 clusters of 4096, more than one emptied filler frees (500000
        // bytes need 123), so big.bin has to span several gaps.
        byte[] big = random(1200000, 1);
        Files.write(new File(src, "Docs/big.bin").toPath(), big);
        Files.write(new File(src, "Docs/Sub Folder/" + LONG_NAME).toPath(), random(3000, 2));
        Files.write(new File(deep, "deep.txt").toPath(), "deep down\n".getBytes());
        Files.write(new File(src, "small.txt").toPath(), "small and resident\n".getBytes());
        new File(src, "small.txt").setLastModified(1614834368000L);
        File image = makeImage(src);
        String info = sh("ntfscluster", "-i", image.getPath());
        // Greedy, dot-all matching replaces the whole ntfscluster report with the number after
        // "bytes of free space :".
        long free = Long.parseLong(info.replaceAll("(?s).*bytes of free space\\s*:\\s*(\\d+).*", "$1"));
        String runs = sh("ntfscluster", "-F", "/Docs/big.bin", image.getPath());
        // Counts the lines from the Length heading onward. More than two lines means the file has
        // more than one run.
        assertTrue("big.bin is not fragmented", runs.substring(runs.indexOf("Length")).trim().split("\n").length > 2);

        // true turns the write switches on. Writing after the reopen below must fail.
        AbstractSectorFileSystem fs = open(image, true);
        assertEquals(FileSystemType.NTFS, fs.getType());
        assertEquals("Mein Stick", fs.getLabel());
        VirtualFile root = fs.getRootDirectory();
        assertEquals(free, root.getFreeSpace());
        // Compared as text, so the value parsed from the report needs no conversion.
        assertEquals(info.replaceAll("(?s).*bytes per volume\\s*:\\s*(\\d+).*", "$1"), Long.toString(root.getTotalSpace()));
        compare(src, root);
        VirtualFile small = root.resolveChild("small.txt");
        assertEquals(1614834368000L, small.getModified());
        assertEquals(1614834368000L, small.getTimestamp());

        VirtualFile folder = root.resolveChild("Docs").resolveChild("Sub Folder");
        byte[] resident = "written by the app\n".getBytes();
        byte[] large = random(300000, 3);
        // A 19-byte file and a 300000-byte file, both created through resolveChild on names that
        // do not exist yet.
        write(folder.resolveChild("Neu geschrieben.txt"), resident);
        write(folder.resolveChild("Große Datei.bin"), large);
        // closeAll returns null when everything was flushed. It must finish before the outside
        // tools read the image.
        assertEquals(null, fs.closeAll());
        // -n makes ntfsfix only check the volume and change nothing.
        assertTrue(sh("ntfsfix", "-n", image.getPath()).contains("processed successfully"));
        assertArrayEquals(resident, cat(image, "/Docs/Sub Folder/Neu geschrieben.txt"));
        assertArrayEquals(large, cat(image, "/Docs/Sub Folder/Große Datei.bin"));

        // Reopened with writes off, so the listing and reads below come from what was written to
        // the image, and writing must be refused.
        fs = open(image, false);
        folder = fs.getRootDirectory().resolveChild("Docs").resolveChild("Sub Folder");
        List<String> wanted = new ArrayList<>(Arrays.asList("Große Datei.bin", "Neu geschrieben.txt", LONG_NAME, "Ünïcödé Ordner"));
        // names(folder) is expected in the same natural String order.
        wanted.sort(null);
        assertEquals(wanted, names(folder));
        assertArrayEquals(large, read(folder.resolveChild("Große Datei.bin")));
        assertEquals(resident.length, folder.resolveChild("Neu geschrieben.txt").getSize());
        try {
            write(folder.resolveChild("refused.txt"), resident);
            fail("written with the write switches off");
        } catch (IOException expected) {
        }
        fs.closeAll();
    }

    @Test
    public void damagedBootSectorIsRefused() throws Exception {
        File image = new File(tmp.getRoot(), "ntfs.img");
        // An 8 MiB image formatted fresh by mkntfs, then damaged in one byte.
        sh("truncate", "-s", "8M", image.getPath());
        sh("mkntfs", "-F", "-f", "-q", image.getPath());
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // sectors per cluster: not a power of two
            file.seek(13);
            file.write(3);
        }
        // from the start: the drive is tapped, then its NTFS partition; the app says why it can't open it
        Context app = RuntimeEnvironment.getApplication();
        // Stored before the drive is attached and the activity starts, so the scan runs with this
        // driver setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usbDriver", "sync").commit();
        // Registers the image as an attached drive. The write flag is false, so the image is
        // opened without writes.
        ImageStorage.preOpen(app, UsbDrives.attach(app, image, false));
        ActivityController<NexusUsbViewerActivity> controller = Launch.start();
        try {
            Activity activity = controller.get();
            Launch.tap(activity, "Disk image " + image.getName());
            // The tap returns false until the NTFS entry appears. Each failed try idles once, for
            // up to 20 tries.
            for (int i = 0; i < 20 && !Launch.tap(activity, activity.getString(R.string.fs_ntfs)); i++) {
                Launch.idle();
            }
            String error = "Create FileSystem Failed. Invalid NTFS boot sector geometry";
            // The refusal text appears asynchronously. The assertion that follows prints every
            // text on screen if it never shows up.
            for (int i = 0; i < 20 && !Launch.texts(activity).contains(error); i++) {
                Launch.idle();
            }
            assertTrue(Launch.texts(activity).toString(), Launch.texts(activity).contains(error));
        } finally {
            controller.pause().stop().destroy(); // ends the scan
            // Removes the attached drive after the test.
            UsbDrives.detachAll(app);
        }
    }

    @Test
    public void writesOnlyWhenLogFileIsClean() throws Exception {
        // Flags 0 (unclean) and 2 (clean) each get a fresh image.
        for (int flags : new int[]{0, 2}) {
            File image = new File(tmp.getRoot(), "log" + flags + ".img");
            sh("truncate", "-s", "8M", image.getPath());
            // 4096-byte clusters, so a cluster number times 4096 gives a byte offset.
            sh("mkntfs", "-F", "-f", "-q", "-c", "4096", image.getPath());
            // The token before the last on the report's last line is taken as the cluster where
            // $LogFile starts.
            String[] run = sh("ntfscluster", "-F", "$LogFile", image.getPath()).trim().split("\\s+");
            writeLogFile(image, Long.parseLong(run[run.length - 2]) * 4096, flags);
            AbstractSectorFileSystem fs = open(image, true);
            // Windows keeps its client in the log; flag 2 of the restart area says it is clean
            assertEquals(flags != 2, fs.isWriteProtected());
            fs.closeAll();
        }
    }

    /**
     * Two restart pages whose client restarts at the log page at 0x4000, and that page.
     */
    private static void writeLogFile(File image, long start, int flags) throws IOException {
        // 5L << 19 is 2621440 and 0x4000 >> 3 is 2048, so lsn is 2623488. Its low part is the page
        // offset 0x4000 divided by 8.
        long lsn = 5L << 19 | 0x4000 >> 3;
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // Identical restart pages at start and start + 4096, differing only in the value
            // written at 0x58.
            for (int copy = 0; copy < 2; copy++) {
                ByteBuffer page = logPage("RSTR", 0x1e);
                page.putInt(0x10, 4096).putInt(0x14, 4096).putShort(0x18, (short) 0x30).putShort(0x1c, (short) 1);
                page.putLong(0x30, lsn).putShort(0x38, (short) 1).putShort(0x3a, (short) -1).putShort(0x3c, (short) 0);
                page.putShort(0x3e, (short) flags).putInt(0x40, 45).putShort(0x46, (short) 0x40).putInt(0x58, copy);
                page.putLong(0x78, lsn);
                // The fixups go in last. They replace the final bytes of each 512-byte sector, so
                // any field written afterwards would be covered by them or overwritten.
                NtfsVolume.insertFixups(page);
                // clear() sets the position to 0 and the limit to 4096 without erasing, so the
                // whole page is written. The cast keeps the ByteBuffer type.
                file.getChannel().write((ByteBuffer) page.clear(), start + copy * 4096);
            }
            ByteBuffer records = logPage("RCRD", 0x28);
            records.putLong(8, lsn).putShort(0x18, (short) 0x58);
            NtfsVolume.insertFixups(records);
            // The record page lies 0x4000 bytes into the log, the place lsn points at.
            file.getChannel().write((ByteBuffer) records.clear(), start + 0x4000);
        }
    }

    private static ByteBuffer logPage(String tag, int fixups) {
        // Little-endian, as NTFS stores its fields.
        ByteBuffer page = ByteBuffer.allocate(4096).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // After the four-byte tag comes the fixup array's offset and its count. 9 is one check
        // value plus one per 512-byte sector of the 4096-byte page.
        page.put(tag.getBytes()).putShort((short) fixups).putShort((short) 9);
        return page;
    }

    /**
     * mkntfs, the folders through ntfs-3g, then every file by ntfscp. Fillers take the free space
     * first and every other one (in disk order) is emptied again, so that big.bin is fragmented.
     */
    private File makeImage(File src) throws Exception {
        File image = new File(tmp.getRoot(), "ntfs.img");
        String path = image.getPath();
        sh("truncate", "-s", "16M", path);
        // 512-byte sectors, 4096-byte clusters and the volume label that the mount test expects.
        sh("mkntfs", "-F", "-f", "-q", "-s", "512", "-c", "4096", "-L", "Mein Stick", path);
        File mount = tmp.newFolder("mnt");
        sh("ntfs-3g", path, mount.getPath());
        try {
            sh("mkdir", "-p", new File(mount, "Docs/Sub Folder/Ünïcödé Ordner").getPath());
        } finally {
            // Unmounts in finally so the image is not left mounted when mkdir fails, and before
            // the ntfs tools below write to it.
            sh("umount", mount.getPath());
        }
        File filler = tmp.newFile("filler");
        byte[] fill = new byte[500000];
        Arrays.fill(fill, (byte) 'f');
        Files.write(filler.toPath(), fill);
        int count = 0;
        // Copies fillers until ntfscp fails on a full volume. The cap of 40 × 500000 bytes, 20 MB,
        // is more than the 16 MB image holds. Its output is discarded, so the failure message is
        // never read.
        while (count < 40 && new ProcessBuilder("ntfscp", "-q", path, filler.getPath(), "/f" + count)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0) {
            count++;
        }
        // Keyed by each filler's starting cluster, so iteration follows disk order.
        TreeMap<Long, String> byCluster = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            String[] last = sh("ntfscluster", "-F", "/f" + i, path).trim().split("\\s+");
            byCluster.put(Long.parseLong(last[last.length - 2]), "/f" + i);
        }
        int n = 0;
        for (String name : byCluster.values()) {
            // The 2nd, 4th, 6th and later fillers in disk order are emptied, leaving free gaps
            // between the kept ones.
            if (n++ % 2 == 1) {
                // The regex keeps the inode number from ntfsinfo's "Dumping Inode N" line.
                String inode = sh("ntfsinfo", "-F", name, path).replaceAll("(?s).*?Dumping Inode (\\d+).*", "$1");
                sh("ntfstruncate", "-q", path, inode, "0");
            }
        }
        List<File> files = new ArrayList<>();
        collect(src, files);
        for (File file : files) {
            // The path below src, with its leading separator, e.g. "/Docs/big.bin".
            String target = file.getPath().substring(src.getPath().length());
            sh("ntfscp", "-q", "-t", path, file.getPath(), target);
        }
        return image;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        // Sorted so the copy order, and with it where each file lands, is the same on every run.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /** Same names (the fillers aside), sizes, dates and bytes as the source folder. */
    private static void compare(File expected, VirtualFile folder) throws IOException {
        List<String> names = new ArrayList<>(names(folder));
        // The f0, f1 … fillers exist only on the image, not in the source folder.
        names.removeIf(name -> name.matches("f\\d+"));
        List<String> wanted = new ArrayList<>(Arrays.asList(expected.list()));
        wanted.sort(null);
        assertEquals(wanted, names);
        for (String name : names) {
            File file = new File(expected, name);
            VirtualFile node = folder.resolveChild(name);
            assertEquals(name, file.isDirectory(), node.isDirectory());
            if (file.isDirectory()) {
                compare(file, node);
            } else {
                assertEquals(name, file.length(), node.getSize());
                // Only whole seconds are compared, since the source times may carry milliseconds.
                assertEquals(name, file.lastModified() / 1000, node.getModified() / 1000);
                assertArrayEquals(name, Files.readAllBytes(file.toPath()), read(node));
            }
        }
    }

    private byte[] cat(File image, String name) throws Exception {
        File out = tmp.newFile();
        // The paths go in as $0, $1 and $2, so names with spaces or umlauts stay whole. The
        // redirect writes ntfscat's raw bytes to the file.
        sh("sh", "-c", "ntfscat \"$0\" \"$1\" > \"$2\"", image.getPath(), name, out.getPath());
        return Files.readAllBytes(out.toPath());
    }
}
