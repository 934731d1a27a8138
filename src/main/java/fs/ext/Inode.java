package fs.ext;

import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.RunList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * One ext inode: file type and permissions, size, flags, modification time and its block map.
 * {@code blockData} is first the 60-byte i_block (the root of the extent tree, or the direct and
 * indirect block numbers); ExtFileSystem.readBlockMap replaces it with the RunList it reads from it.
 */
public final class Inode {
    public final int id;
    public final int mode;
    public final long size;
    public final int flags;
    public final int mtime;
    public Object blockData;

    /**
     * @param buffer holds the on-disk inode from its position
     */
    public Inode(int id, ByteBuffer buffer) {
        int base = buffer.position();
        this.id = id;
        this.mode = buffer.getShort(base);
        this.size = buffer.getInt(base + 4) & 0xffffffffL | (long) buffer.getInt(base + 108) << 32;
        this.mtime = buffer.getInt(base + 16);
        this.flags = buffer.getInt(base + 32);
        ByteBuffer blocks = ExtFileSystem.allocateLittleEndian(60);
        for (int i = 0; i < 60; i++) {
            blocks.put(buffer.get(base + 40 + i));
        }
        blocks.clear();
        this.blockData = blocks;
    }

    /**
     * Adds the runs of an extent tree node (the i_block root or a tree block) to map, going down
     * through index nodes, until map holds the given number of blocks.
     */
    public static void readExtents(RunList map, ByteBuffer node, int blocks, ExtFileSystem fs) {
        int base = node.position();
        if ((node.getShort(base) & 0xffff) != 0xF30A) {
            throw sneakyThrow(new IOException("Invalid ExtX extent header: 0x" + Integer.toHexString(node.getShort(base) & 0xffff)));
        }
        int entries = node.getShort(base + 2) & 0xffff;
        int depth = node.getShort(base + 6) & 0xffff;
        for (int i = 0; i < entries && RunExtent.sumLengths(map.runs) < blocks; i++) {
            int entry = base + 12 + i * 12;
            if (depth == 0) {
                // lengths above 32768 mark uninitialised extents
                int length = node.getShort(entry + 4) & 0xffff;
                if (length > 32768) {
                    length -= 32768;
                }
                long start = (node.getShort(entry + 6) & 0xffffL) << 32 | node.getInt(entry + 8) & 0xffffffffL;
                map.addRun(length, start);
            } else {
                long leaf = (node.getShort(entry + 8) & 0xffffL) << 32 | node.getInt(entry + 4) & 0xffffffffL;
                ByteBuffer child = fs.readFully(ExtFileSystem.allocateLittleEndian(fs.bytesPerCluster), leaf);
                readExtents(map, child, blocks, fs);
            }
        }
    }

    /**
     * Follows this symbolic link (and the links it leads to) from the directory holding file.
     *
     * @return the inode reached, or null when the target does not exist
     */
    public Inode resolveLink(InodeFile file, ExtFileSystem fs) {
        Inode inode = this;
        FileNode directory = file.parent;
        for (int hops = 0; inode != null && (inode.mode & 0xF000) == 0xA000; hops++) {
            if (hops == 40) {
                throw sneakyThrow(new IOException("Too many levels of symbolic links: " + file.getName()));
            }
            String target = inode.readLink(fs);
            FileNode node = target.startsWith("/") || directory == null ? (FileNode) fs.getRootDirectory() : directory;
            inode = ((InodeFile) node).inode;
            for (String name : target.split("/")) {
                if (name.isEmpty() || name.equals(".")) {
                    continue;
                }
                if (name.equals("..")) {
                    node = node.parent == null ? node : node.parent;
                    inode = ((InodeFile) node).inode;
                    continue;
                }
                FileNode child = null;
                for (FileNode candidate : node.listChildren()) {
                    if (candidate.getName().equals(name)) {
                        child = candidate;
                        break;
                    }
                }
                if (child == null) {
                    return null;
                }
                directory = node;
                node = child;
                inode = ((InodeFile) child).inode;
            }
        }
        return inode;
    }

    /**
     * The target of a symbolic link: held in i_block when shorter than 60 bytes, else in its data.
     */
    public String readLink(ExtFileSystem fs) {
        byte[] bytes = new byte[(int) size];
        if (size < 60 && blockData instanceof ByteBuffer && (flags & 0x80000) == 0) {
            ByteBuffer link = ((ByteBuffer) blockData).duplicate();
            link.clear();
            link.get(bytes);
        } else {
            try (FileChannel channel = fs.readBlockMap(this)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) {
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        return new String(bytes, ExtFileSystem.UTF8_CHARSET);
    }

    @Override
    public String toString() {
        return id + " " + Integer.toOctalString(mode & 0xffff) + " " + size;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
