/*
 * Keeps a B-tree directory index of an NTFS file record and also serves, when built with the
 * no-argument constructor, as a drawable tint table with static Android drawable and colour
 * helpers. In index mode, loadIndex fetches the IndexRoot and, for a large index, the Bitmap and
 * IndexAllocation attributes. findPath then descends from the root and records each node and
 * search result in a TreePath, which insert and removeEntry consume. Nodes read or created are
 * cached in nodeCache under their bitmap position, and the bitmap bits mark live nodes. flush
 * writes the cached nodes back, drops nodes whose bit is clear and truncates the allocation
 * stream. The Object-typed fields hold index attributes in one mode and int id tables in the
 * other, so each instance works in only one of the two modes.
 */
package app.ntfs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import app.bits.AttributeException;
import app.bits.DataRun;
import androidx.appcompat.content.res.AppCompatResources;
import app.io.AbstractSectorFileSystem;
import app.io.ChannelOutput;

import androidx.core.graphics.ColorUtils;

import com.google.android.gms.internal.measurement.H1_2;

import app.util.SparseArray2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;

public final class IndexTreeManager {

    /**
     * In index mode this holds the owning FileRecord, which the index methods cast it to. In tint
     * mode it holds an id table that getTintList scans.
     */
    public final Object volume;
    /**
     * A SparseArray2 of IndexBuffer, keyed by the node's bitmap position, that cacheNode creates
     * lazily. It stays null until the first node is read or created.
     */
    public Cloneable nodeCache;
    /**
     * The IndexRoot attribute. Its header byte at +12 is the step between a node's bitmap position
     * and its VCN, and the byte at +28 set to 1 means the index has an IndexAllocation.
     */
    public Object indexRoot;
    /**
     * The resident Bitmap attribute with one bit per allocated node. It is null until loadIndex
     * finds a large index or insert creates the attribute.
     */
    public Object bitmapStream;
    /**
     * The IndexAllocation attribute. insert compares the long at offset 40 of its buffer with the
     * end of a new node to decide whether the stream must grow.
     */
    public Object allocation;
    /**
     * The BitSet decoded by loadBitmap. writeBitmapBit mutates this same object, so the cached
     * copy stays in step with the attribute.
     */
    public Object bitmapCache;

    // Used as a tint table: the fields hold the drawable ids checked by getTintList
    public IndexTreeManager() {
        // getTintList reads the tables in volume, bitmapCache and allocation through containsId.
        // The ids are resource ids and are not interpreted here.
        this.nodeCache = new int[]{2131230836, 2131230834, 2131230760};
        this.volume = new int[]{2131230784, 2131230819, 2131230791, 2131230786, 2131230787, 2131230790, 2131230789};
        this.indexRoot = new int[]{2131230833, 2131230835, 2131230777, 2131230829, 2131230830, 2131230831, 2131230832};
        this.bitmapStream = new int[]{2131230809, 2131230775, 2131230808};
        this.bitmapCache = new int[]{2131230827, 2131230837};
        this.allocation = new int[]{2131230763, 2131230769, 2131230764, 2131230770};
    }

    /**
     * Calls loadIndex here, so indexRoot is set before any other index method runs.
     */
    public IndexTreeManager(FileRecord record, String attrName, NtfsVolume volume) {
        this.volume = record;
        this.loadIndex(attrName, volume);
    }

    /**
     * Descends from the root by binary search at each node and pushes every visited node with its
     * search result onto the path. The descent stops on an exact match, or when the entry at the
     * insertion point has no child. A child is taken from the cache if present, otherwise it is
     * read from the IndexAllocation stream.
     */
    public TreePath findPath(Comparable targetKey, NtfsVolume volume) throws IOException {

        // Compares entry keys against targetKey using the volume's charMap.
        FieldComparator comparator = new FieldComparator(0, volume.charMap);
        ArrayList pathElements = new ArrayList();

        /// TreePath contains a list of [IndexRoot, ...IndexBuffer]
        TreePath path = new TreePath(pathElements);

        IndexRoot root = (IndexRoot) this.indexRoot;
        TreeNode current = root;
        List items = root.getItems();

        // The channel is opened only when an uncached child must be read, and the finally block
        // closes it.
        FileChannel indexChannel = null;

        try {
        while (true) {

            // A negative result encodes the position where the key would be inserted
            int result = Collections.binarySearch(items, targetKey, comparator);
            // The node is pushed before either break, so both a hit and a miss at a leaf leave the
            // final node as the top of the path.
            path.push(current, result);

            if (result >= 0) {
                break;
            }
            // -result-1 is the insertion point. For example, a result of -3 selects the entry at
            // index 2, the first entry whose key follows targetKey.
            AbstractRecord r = (AbstractRecord) items.get(-result - 1);
            // Flag bit 1 marks an entry with a child pointer. Without it there is no subtree to
            // search, so the path ends here.
            if (!r.hasFlag(1)) {
                break;
            }

            // The trailer of a child-bearing entry holds the child node's VCN.
            long childVcn = r.getTrailer();

            IndexBuffer nextNode;
            if (this.nodeCache != null) {
                IndexRoot currentRoot = (IndexRoot) this.indexRoot;
                short vcn;

                // A VCN of -1 is kept as key -1 rather than divided.
                if (childVcn == -1L) {
                    vcn = -1;
                } else {
                    // The VCN is divided by the step byte to get the cache key. For example, VCN
                    // 24 with a step of 8 gives key 3.
                    vcn = (short) (childVcn / currentRoot.buffer.get(currentRoot.getHeaderSize() + 12));
                }

                nextNode = (IndexBuffer) ((SparseArray2) this.nodeCache).get(vcn);
            } else {
                nextNode = null;
            }

            if (nextNode == null) {
                if (indexChannel == null) {
                    // A child pointer cannot be resolved without an IndexAllocation attribute, so
                    // the search fails rather than opening a channel.
                    if ((FileNameAttribute2) allocation == null) {
                        throw new AttributeException("Child node with no IndexAllocation");
                    }

                    indexChannel = openChannel(volume);
                }

                // readNode also caches the node, so later lookups for this VCN hit nodeCache.
                nextNode = readNode(childVcn, indexChannel, volume);
                current = nextNode;
            } else {
                current = nextNode;
            }

            items = nextNode.getItems();
        }
        } finally {
            if (indexChannel != null) {
                indexChannel.close();
            }
        }

        return path;
    }

    /**
     * Loads the IndexRoot named name, which must exist. The Bitmap and IndexAllocation attributes
     * are loaded only when the root is marked large; otherwise those fields keep their current
     * values.
     */
    public void loadIndex(String name, NtfsVolume volume) {

        FileRecord record = (FileRecord) this.volume;
        this.indexRoot = (IndexRoot) record.getRequiredAttribute(Attribute.typeIndexRoot, name, volume);

        IndexRoot root = (IndexRoot) this.indexRoot;

        // Byte 28 of the root header is set once the index uses an IndexAllocation
        if (root.buffer.get(root.getHeaderSize() + 28) == 1) {
            String indexName = ((IndexRoot) this.indexRoot).getName();

            this.bitmapStream = (ResidentAttribute) record.getRequiredAttribute(Attribute.typeBitmap, indexName, volume);
            this.allocation = (FileNameAttribute2) record.getRequiredAttribute(Attribute.typeIndexAllocation, indexName, volume);
        }
    }

    /**
     * An index's allocation can span several IndexAllocation attributes with the same name. Their
     * runs are combined into one channel, which the caller must close.
     */
    public FileChannel openChannel(NtfsVolume context) {
        ArrayList attributes = ((FileRecord) this.volume).findAllAttributes(Attribute.typeIndexAllocation, ((IndexRoot) this.indexRoot).getName(), context);
        return ((NtfsVolume) context).openRuns(attributes);
    }

    /**
     * Reads one index record of volume.indexRecordSize bytes at bytesPerCluster * childVcn. For
     * example, with 4096-byte clusters, VCN 2 is read at offset 8192. If a node for the same key
     * is already cached, the cached instance is returned and the fresh read is discarded, so
     * unsaved in-memory changes take precedence.
     */
    public IndexBuffer readNode(long childVcn, FileChannel indexChannel, NtfsVolume context) throws IOException {
        int nodeOffset = ((AbstractSectorFileSystem) context).bytesPerCluster;
        // The buffer is direct or heap to match the root's buffer.
        ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer(((NtfsVolume) context).indexRecordSize, ((IndexRoot) this.indexRoot).buffer.isDirect());
        indexChannel.position((long) nodeOffset * childVcn);
        indexChannel.read(buffer);
        // flip makes the bytes just read readable from offset 0 for the parser.
        buffer.flip();
        IndexBuffer parsedNode = new IndexBuffer(((IndexRoot) this.indexRoot).getCollation(), buffer);
        // Cached under the node's bitmap position, the key findPath, insert and flush use.
        IndexRoot root = (IndexRoot) this.indexRoot;
        return this.cacheNode(childVcn / root.buffer.get(root.getHeaderSize() + 12), parsedNode);
    }

    /**
     * Keeps the first node cached under a key, and callers must use the returned instance rather
     * than the argument. The key is narrowed to a short, so positions are distinct only within the
     * short range.
     */
    public IndexBuffer cacheNode(long vcn, IndexBuffer node) {
        if (this.nodeCache == null) {
            this.nodeCache = new SparseArray2(2);
        }

        SparseArray2 self = (SparseArray2) this.nodeCache;

        short key = (short) ((int) vcn);

        IndexBuffer cached = (IndexBuffer) self.get(key);
        if (cached == null) {
            ((SparseArray2) this.nodeCache).put(key, node);
            return node;
        } else {
            return cached;
        }
    }

    /**
     * Decodes the Bitmap attribute's value once and returns the same BitSet afterwards. It returns
     * null when there is neither a cached set nor a bitmap attribute.
     */
    public BitSet loadBitmap() {
        if (this.bitmapCache == null && this.bitmapStream != null) {
            ByteBuffer data = ((ResidentAttribute) this.bitmapStream).getBuffer();
            // clear resets position and limit to the whole buffer, so the set covers every byte
            // after the header, including any padding.
            data.clear();
            data.position(((ResidentAttribute) this.bitmapStream).getHeaderSize());
            this.bitmapCache = BitSet.valueOf(data);
        }

        return (BitSet) this.bitmapCache;
    }


    /**
     * ColorStateList picks the first matching state set, so the disabled colour wins over pressed
     * and checked. The wildcard entry gives topColor for every other state. Pressed and checked
     * both use the theme accent composited over topColor.
     */
    public static ColorStateList createColorStateList(Context context, int topColor) {
        int accentColor = ThemeUtils.getThemeAttrColor(context, 2130968812);
        int[] statesAndColors = new int[]{
                ThemeUtils.getDisabledThemeAttrColor(context, 2130968809),
                ColorUtils.compositeColors(accentColor, topColor),
                ColorUtils.compositeColors(accentColor, topColor),
                topColor};
        int[][] colorStates = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_checked}, android.util.StateSet.WILD_CARD};
        return new ColorStateList(colorStates, statesAndColors);
    }

    /**
     * Adds the unsigned 16-bit length field at offset 8 of each entry. The mask keeps lengths of
     * 32768 and above positive. An empty list gives 0.
     */
    public static int sumEntrySizes(List entries) {
        int total = 0;

        for (AbstractRecord entry : (List<AbstractRecord>) entries) {
            total += entry.buffer.getShort(8) & 0xffff;
        }

        return total;
    }


    /**
     * Builds a three-layer progress drawable from two drawables sized wh by wh pixels. A drawable
     * that is already a bitmap of exactly that size is reused; otherwise it is rasterised onto a
     * new ARGB_8888 bitmap. The background and progress layers share one bitmap.
     */
    public static LayerDrawable createProgressDrawable(ResourceManagerInternal loader, Context context, int dimenId) {
        int wh = context.getResources().getDimensionPixelSize(dimenId);
        Drawable background = loader.getDrawable(context, 2131230823);
        Drawable tile = loader.getDrawable(context, 2131230824);
        BitmapDrawable onDrawable;
        BitmapDrawable offDrawable;
        if (background instanceof BitmapDrawable && ((BitmapDrawable) background).getIntrinsicWidth() == wh && ((BitmapDrawable) background).getIntrinsicHeight() == wh) {
            onDrawable = (BitmapDrawable) background;
            offDrawable = new BitmapDrawable(onDrawable.getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            background.setBounds(0, 0, wh, wh);
            background.draw(canvas);
            onDrawable = new BitmapDrawable(bitmap);
            offDrawable = new BitmapDrawable(bitmap);
        }

        // Only the progress layer repeats horizontally, so the square image tiles across the bar's
        // width instead of stretching.
        offDrawable.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable tileDrawable;
        if (tile instanceof BitmapDrawable && ((BitmapDrawable) tile).getIntrinsicWidth() == wh && ((BitmapDrawable) tile).getIntrinsicHeight() == wh) {
            tileDrawable = (BitmapDrawable) tile;
        } else {
            Bitmap tileBitmap = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
            Canvas tileCanvas = new Canvas(tileBitmap);
            tile.setBounds(0, 0, wh, wh);
            tile.draw(tileCanvas);
            tileDrawable = new BitmapDrawable(tileBitmap);
        }

        // Layer order fixes the ids below: layer 0 is the background, layer 1 the secondary
        // progress and layer 2 the progress.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{onDrawable, tileDrawable, offDrawable});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }

    /**
     * Maps a drawable id to its tint list by checking single ids first, then the three id tables,
     * and returns null when nothing matches. The tables are cast to int[], so this works only on
     * an instance built with the no-argument constructor.
     */
    public ColorStateList getTintList(Context context, int resId) {
        int normalColor;
        if (resId == 2131230780) {
            return AppCompatResources.getColorStateList(context, 2131099669);
        } else if (resId == 2131230826) {
            return AppCompatResources.getColorStateList(context, 2131099672);
        } else {
            // Builds disabled, activated and default colours. The disabled and default colours
            // come from a theme colour state list when it is stateful, and from single theme
            // colours otherwise.
            if (resId == 2131230825) {
                int[][] states = new int[3][];
                int[] colors = new int[3];
                ColorStateList textColors = ThemeUtils.getThemeAttrColorStateList(context, 2130968863);
                // When the list is stateful, its own disabled entry supplies the disabled colour
                // and its default colour is used for all other states.
                if (textColors != null && textColors.isStateful()) {
                    states[0] = new int[]{-android.R.attr.state_enabled};
                    colors[0] = textColors.getColorForState(states[0], 0);
                    states[1] = new int[]{android.R.attr.state_activated};
                    colors[1] = ThemeUtils.getThemeAttrColor(context, 2130968811);
                    states[2] = android.util.StateSet.WILD_CARD;
                    colors[2] = textColors.getDefaultColor();
                } else {
                    states[0] = new int[]{-android.R.attr.state_enabled};
                    colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130968863);
                    states[1] = new int[]{android.R.attr.state_activated};
                    colors[1] = ThemeUtils.getThemeAttrColor(context, 2130968811);
                    states[2] = android.util.StateSet.WILD_CARD;
                    colors[2] = ThemeUtils.getThemeAttrColor(context, 2130968863);
                }

                return new ColorStateList(states, colors);
            } else if (resId == 2131230768) {
                normalColor = ThemeUtils.getThemeAttrColor(context, 2130968809);
                return createColorStateList(context, normalColor);
            } else if (resId == 2131230762) {
                normalColor = 0;
                return createColorStateList(context, normalColor);
            } else if (resId == 2131230767) {
                normalColor = ThemeUtils.getThemeAttrColor(context, 2130968807);
                return createColorStateList(context, normalColor);
            } else if (resId != 2131230821 && resId != 2131230822) {
                if (containsId((int[]) this.volume, resId)) {
                    return ThemeUtils.getThemeAttrColorStateList(context, 2130968813);
                } else if (containsId((int[]) this.bitmapCache, resId)) {
                    return AppCompatResources.getColorStateList(context, 2131099668);
                } else if (containsId((int[]) this.allocation, resId)) {
                    return AppCompatResources.getColorStateList(context, 2131099667);
                } else {
                    return resId == 2131230818 ? AppCompatResources.getColorStateList(context, 2131099670) : null;
                }
            } else {
                return AppCompatResources.getColorStateList(context, 2131099671);
            }
        }
    }

    /**
     * Performs a linear scan and returns false for an empty array.
     */
    public static boolean containsId(int[] array, int value) {
        for (int current : array) {
            if (current == value) {
                return true;
            }
        }

        return false;
    }


    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode mode) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        drawable = drawable.mutate();
        if (mode == null) {
            mode = PorterDuff.Mode.SRC_IN;
        }

        drawable.setColorFilter(ResourceManagerInternal.getPorterDuffColorFilter(color, mode));
    }

    /**
     * Splits the top node of path when current.containsRecord(record) is true. The new node takes
     * the first clear bitmap position. A split root hands all its entries to the new node. A split
     * inner node or leaf moves its upper half to the new node and its middle entry to the parent,
     * then recurses on the parent's path. addItems replaces a node's whole entry list, since every
     * call here passes the complete new list.
     */
    public void insert(TreePath path, NtfsVolume volume) throws IOException {
        TreeNode current = path.topNode();

        FileRecord record = (FileRecord) this.volume;

        if (current.containsRecord(record)) {
            IndexRoot root = (IndexRoot) this.indexRoot;
            int rootBufferOffset = root.getHeaderSize();
            // On the first split of a small index, the root is marked large and gets the
            // IndexAllocation and Bitmap attributes before any node can be allocated.
            if (root.buffer.get(rootBufferOffset + 28) != 1) {
                String indexName = ((IndexRoot) this.indexRoot).getName();

                // Mark the root as large and create its IndexAllocation and Bitmap attributes
                IndexRoot currentRoot = (IndexRoot) this.indexRoot;
                int largeRootFlagOffset = 28 + currentRoot.getHeaderSize();
                currentRoot.buffer.put(largeRootFlagOffset, (byte) 1);

                currentRoot.addFlags((byte) 1);

                FileNameAttribute2 createdAttr = FileNameAttribute2.create(Attribute.typeIndexAllocation, indexName, record.allocateId(), 0L, Collections.singletonList(ByteBuffer.allocate(1)), 1L, 1);
                // Stored in the field before the size check below, which reads this attribute's
                // buffer.
                this.allocation = createdAttr;

                record.addAttribute(createdAttr);

                int attrType = Attribute.typeBitmap;
                int value = 1;
                // The bitmap value is one byte aligned up to eight, so it starts as eight zero
                // bytes with room for 64 nodes before writeBitmapBit has to grow it.
                ByteBuffer tempBuff = AbstractSectorFileSystem.allocateBuffer(NtfsVolume.alignEight(value), false);

                ByteBuffer buffer = ResidentAttribute.buildAttributeBuffer(attrType, indexName, (short) record.allocateId(), tempBuff.remaining());

                // The short at offset 20 of the built attribute header gives where the value
                // begins, and the zeroed value is copied there.
                buffer.position(buffer.getShort(20));
                buffer.put(tempBuff);


                Attribute target;

                if (attrType == Attribute.typeIndexRoot) {
                    target = new IndexRoot(attrType, buffer);
                } else {
                    target = new ResidentAttribute(attrType, buffer);
                }

                target.addFlags((byte) 2);

                // Assigned before loadBitmap runs, so the bitmap is decoded from this new
                // attribute.
                this.bitmapStream = target;

                record.addAttribute((Attribute) this.bitmapStream);
            }

            BitSet bitmap = this.loadBitmap();
            // The lowest free position becomes the new node. For example, with bits 0, 1 and 3
            // set, position 2 is chosen.
            int position = (int) bitmap.nextClearBit(0);

            IndexBuffer indexBuffer;

            IndexRoot currentRoot = (IndexRoot) this.indexRoot;

            long bitPos = position;

            // A node released earlier keeps its cache entry until flush, so a freed position can
            // be reused without building a new buffer.
            if (this.nodeCache != null) {

                int vcn;

                if (bitPos == -1L) {
                    vcn = -1;
                } else {
                    // Nodes are cached under their bitmap position, as cacheNode below stores it.
                    vcn = (int) bitPos;
                }

                indexBuffer = (IndexBuffer) ((SparseArray2) this.nodeCache).get((short) vcn);
            } else {
                indexBuffer = null;
            }

            if (indexBuffer == null) {

                int indexRecordSize = volume.indexRecordSize;
                NtfsRecords collation = ((IndexRoot) this.indexRoot).getCollation();


                // The step byte converts the new node's position into its VCN.
                byte cpb = currentRoot.buffer.get(currentRoot.getHeaderSize() + 12);

                boolean direct = ((IndexRoot) this.indexRoot).buffer.isDirect();
                indexBuffer = new IndexBuffer();
                indexBuffer.codec = collation;

                // Record signature and update sequence offset
                indexBuffer.buffer = AbstractSectorFileSystem.allocateBuffer(indexRecordSize, direct);
                indexBuffer.buffer.putInt(1480871497);
                indexBuffer.buffer.putShort((short) 40);

                int capa = indexBuffer.buffer.capacity();

                // One update sequence entry per 512-byte sector, plus one
                indexBuffer.buffer.putShort(6, (short) (capa / 512 + 1));


                ByteBuffer tempBuff = indexBuffer.buffer;
                // Entries start after the update sequence array, aligned to 8
                short offsetFixupArray2 = (short) NtfsVolume.alignEight(tempBuff.getShort(4) + tempBuff.getShort(6) * 2);


                indexBuffer.buffer.position(16);

                // Writes the node's own VCN at offset 16 as step * position. For example, step 8
                // and position 2 give VCN 16, which readNode would cache under 16 / 8 = 2.
                indexBuffer.buffer.putLong((long) cpb * bitPos);

                // The header offsets that follow are counted from offset 24. With a 4096-byte
                // record there are 9 update sequence entries, so entries start at align8(40 + 18)
                // = 64 and the stored offset is 40.
                int offsetEntryList = offsetFixupArray2 - indexBuffer.buffer.position();
                indexBuffer.buffer.putInt(offsetEntryList);
                // This used-size value is provisional and is overwritten at offset 28 once the end
                // entry has been written.
                indexBuffer.buffer.putInt(offsetEntryList + 16);

                indexBuffer.buffer.putInt((indexRecordSize - 24));

                // Empty list holding only the end entry
                indexBuffer.buffer.position(offsetFixupArray2);
                // Long.MIN_VALUE is the trailer used here, in releaseNode and in rebalance for an
                // entry without a child.
                AbstractRecord.writeHeader(indexBuffer.buffer, Long.MIN_VALUE);
                int entryListSize = indexBuffer.buffer.position();

                indexBuffer.buffer.putInt(28, (entryListSize - 24));

                indexBuffer.flags = 1;

                // Grow the IndexAllocation when the new node lies beyond its allocated size
                if ((position + 1L) * (long) indexRecordSize > (((FileNameAttribute2) this.allocation).buffer.getLong(40))) {
                    String attributeName = ((IndexRoot) this.indexRoot).getName();
                    ArrayList attributes = record.findAllAttributes(Attribute.typeIndexAllocation, attributeName, volume);
                    // All extents of the allocation are merged into one run list, so the write can
                    // land in any of them.
                    DataRun dataRun = MergedRuns.merge(attributes);
                    int attrType = Attribute.typeIndexAllocation;

                    DirectoryIndex directoryIndex = new DirectoryIndex(volume, record, attrType, attributeName, dataRun);
                    ChannelOutput outStream = new ChannelOutput(directoryIndex, 2);

                    try {
                        // The node sits at indexRecordSize * position in the stream. For example,
                        // 4096 * 2 gives 8192.
                        outStream.position(indexRecordSize * position);
                        indexBuffer.write(outStream);
                    } finally {
                        outStream.close();
                    }
                }


                // Caching under position lets flush write the node back later. If an instance is
                // already cached there, that instance is used instead.
                indexBuffer = this.cacheNode((long) position, indexBuffer);

            }

            /// Update bitmap
            writeBitmapBit((ResidentAttribute) this.bitmapStream, bitmap, position, true);

            List newItems;

            int runsNum;

            // This is a reference comparison between the top node and the root object.
            if (current == (IndexRoot) this.indexRoot) {

                // The root's entries move into the new node; the root keeps a single entry pointing to it
                indexBuffer.addItems(current.getItems());

                // getLength() is the value used as a node's VCN here and in releaseNode and
                // rebalance, so the root's only entry points to the new node.
                AbstractRecord newEntry = ((IndexRoot) this.indexRoot).getCollation().createEntry(indexBuffer.getLength());

                ArrayList newEntries = new ArrayList(1);
                newEntries.add(newEntry);
                current.addItems(newEntries);

                // No recursion is needed, because the root now holds a single entry.
                return;

            } else {

                // Split the node: the upper half goes to the new node, the middle entry moves to the parent
                List currentEntries = current.getItems();
                newItems = new ArrayList(currentEntries);
                // runsNum is the middle index. With 7 entries, the entries at 4 through 6
                // (including the end entry) go to the new node, entry 3 moves up, and entries 0
                // through 2 stay.
                runsNum = newItems.size() / 2;
                List upperEntries = newItems.subList(runsNum + 1, newItems.size());

                /// New list
                ArrayList newEntries = new ArrayList(upperEntries);
                // Clearing the subList view removes the upper entries from newItems itself.
                upperEntries.clear();

                // Middle one
                AbstractRecord md = (AbstractRecord) newItems.remove(runsNum);
                indexBuffer.addItems(newEntries);


                ArrayList pathElements = path.path;
                int levelNum = pathElements.size() - 1;
                // Dropping the last level gives a path whose top node is the parent.
                ArrayList parentElements = new ArrayList(pathElements.subList(0, levelNum));
                TreePath parentPath = new TreePath(parentElements);

                TreeNode parent = parentPath.topNode();
                List parentItems = parent.getItems();
                H1_2 keyFactory = volume.charMap;

                FieldComparator comparator = new FieldComparator(0, keyFactory);
                Comparable key;

                // The sort key is computed once and cached on the entry. An entry with flag bit 2
                // yields no key, which makes the split fail below.
                if (md.sortKey == null) {
                    if (md.hasFlag(2)) {
                        key = null;
                    } else {
                        md.sortKey = md.getKey(keyFactory);
                        key = md.sortKey;
                    }
                } else {
                    key = md.sortKey;
                }

                if (key == null) {
                    throw new AttributeException("Null EntryKey: " + md);
                }


                // A miss returns -(ins)-1, so negating it gives ins+1. The middle entry goes in at
                // ins, and the entry then at ins+1, which pointed to current, is re-pointed to the
                // new node. This relies on insertItem changing the same list that getItems
                // returned.
                int insertAt = Collections.binarySearch(parentItems, key, comparator);
                insertAt = -insertAt;

                parent.insertItem(insertAt - 1, md);
                ((AbstractRecord) parentItems.get(insertAt)).setTrailer(indexBuffer.getLength());

                // This new end entry for the lower half inherits the middle entry's former child,
                // so the keys under that child stay reachable.
                AbstractRecord newRootEntry = ((IndexRoot) this.indexRoot).getCollation().createEntry(md.getTrailer());
                newItems.add(newRootEntry);

                // The middle entry now points to the node that keeps the lower keys, which sort
                // before it.
                md.setTrailer(current.getLength());
                current.addItems(newItems);
                parent.addItems(parentItems);
                // Recursion stops once containsRecord is false for the parent, or after a root
                // split.
                insert(parentPath, volume);

                return;

            }

        }

        return;
    }

    /**
     * Sets or clears the bit in bitMaster, then rewrites the whole attribute value from it.
     * toByteArray omits trailing zero bytes, so a shorter result is padded with zeros. A longer
     * result grows the value to a multiple of eight; for example, setting bit 70 gives 9 bytes,
     * which grow the value to 16.
     */
    public static void writeBitmapBit(ResidentAttribute bitmap, BitSet bitMaster, int position, boolean update) {

        if (update) {
            bitMaster.set(position);
        } else {
            bitMaster.clear(position);
        }

        byte[] bitMasterBytes = bitMaster.toByteArray();

        ByteBuffer buffer;

        if (bitMasterBytes.length > bitmap.getValueLength()) {
            buffer = bitmap.ensureCapacity(NtfsVolume.alignEight(bitMasterBytes.length));
        } else {
            buffer = bitmap.getBuffer();
            bitmap.addFlags((byte) 1);
        }

        buffer.position(bitmap.getHeaderSize());
        buffer.put(bitMasterBytes);
        // Zero the rest of the value
        while (buffer.hasRemaining()) {
            buffer.put((byte) 0);
        }

    }

    /**
     * Reads the sibling at vcn through readNode, which caches it, and returns it only if a merge
     * would fit. For example, a 4096-byte record whose int at offset 24 is 40 has room for 4096 -
     * 64 = 4032 bytes of entries. It returns null otherwise, and the sibling stays cached.
     */
    public IndexBuffer loadSiblingIfFits(IndexBuffer node, long vcn, AbstractRecord separator, NtfsVolume volume) throws IOException {
        IndexBuffer sibling;
        try (FileChannel indexChannel = this.openChannel(volume)) {
            sibling = this.readNode(vcn, indexChannel, volume);
        }

        int nodeSize = sumEntrySizes(node.getItems());
        int combinedSize = sumEntrySizes(sibling.getItems()) + nodeSize;
        // The merged node must hold both entry lists plus the separating entry
        if ((separator.buffer.getShort(8) & 0xffff) + combinedSize <= node.buffer.capacity() - (node.buffer.getInt(24) + 24)) {
            return sibling;
        }
        return null;
    }

    /**
     * Frees a node by giving it a single end entry and clearing its bitmap bit. The node stays in
     * nodeCache until flush drops it.
     */
    public void releaseNode(IndexBuffer node) {
        IndexRoot root = (IndexRoot) this.indexRoot;
        long vcn = node.getLength();
        int bitIndex;
        if (vcn == -1L) {
            bitIndex = -1;
        } else {
            // This reverses the VCN computation in insert. For example, VCN 16 with a step of 8
            // gives bit 2.
            bitIndex = (int) (vcn / root.buffer.get(root.getHeaderSize() + 12));
        }

        node.addItems(Collections.singletonList(((IndexRoot) this.indexRoot).getCollation().createEntry(Long.MIN_VALUE)));
        writeBitmapBit((ResidentAttribute) this.bitmapStream, this.loadBitmap(), bitIndex, false);
    }

    /**
     * Restores the top node of path after a removal, working bottom-up. An empty node is released;
     * a node more than half full is left alone. Otherwise the node borrows a childless separator
     * or merges with its left neighbour, and failing that tries the right neighbour. Any change to
     * the parent repeats the check one level up. The root is never rebalanced.
     */
    public void rebalance(TreePath path, NtfsVolume volume) throws IOException {

        ArrayList pathElements = path.path;

        TreeNode current = path.topNode();
        if (current instanceof IndexRoot)
            return;


        IndexBuffer indexBuffer = (IndexBuffer) path.topNode();
        int stepCounter = 0;

        int pathElementsSize = pathElements.size();
        TreeNode parent;
        if (pathElementsSize > 1) {
            PathElement lastElement = (PathElement) pathElements.get(pathElementsSize - 2);
            parent = lastElement.node;
        } else {
            parent = null;
        }

        if (parent == null) {
            throw new AttributeException("Parent Source is null");
        }

        long indexSearchedValue = indexBuffer.getLength();
        List items = parent.getItems();

        IndexBuffer sibling;
        int parentIndex;

        // Finds the parent entry whose child pointer is this node. It is -1 when no entry matches.
        for (parentIndex = 0; parentIndex < items.size(); ++parentIndex) {
            AbstractRecord item = (AbstractRecord) items.get(parentIndex);

            if (item.getTrailer() == indexSearchedValue) {
                break;
            }

        }

        if (parentIndex == items.size()) {
            parentIndex = -1;
        }

        items = indexBuffer.getItems();
        // Only the end entry is left, so the parent entry takes over the end entry's child and the
        // node is freed.
        if (items.size() == 1) {
            if (parentIndex != -1) {
                AbstractRecord parentEntry = (AbstractRecord) parent.getItems().get(parentIndex);
                parentEntry.setTrailer(((AbstractRecord) items.get(0)).getTrailer());
            }

            releaseNode(indexBuffer);
            return;
        }

        if (parentIndex == -1) {
            throw new AttributeException("Could not find parent entry");
        }

        int runsSum = sumEntrySizes(indexBuffer.getItems());

        // This is the offset where the entry list starts, since the int at offset 24 is counted
        // from 24.
        int children = (indexBuffer.buffer.getInt(24) + 24);

        int withNoChildren = indexBuffer.buffer.capacity() - children;

        // Only nodes filled to at most half are merged
        if (runsSum > withNoChildren / 2) {
            return;
        }

        if (parentIndex != 0) {
            int newIndex = parentIndex - 1;
            AbstractRecord p = (AbstractRecord) parent.getItems().get(newIndex);
            // A childless left separator is moved into the front of this node instead of merging.
            if (!p.hasFlag(1)) {
                parent.remove(newIndex);
                indexBuffer.insertItem(0, p);
                stepCounter = 1;
            } else {
                sibling = this.loadSiblingIfFits(indexBuffer, p.getTrailer(), p, volume);
                if (sibling != null) {
                    // Merged order is the left sibling's entries without its end entry, then the
                    // separator carrying that end entry's child, then this node's entries. The
                    // sibling is then released.
                    ArrayList newItems = new ArrayList(sibling.getItems());
                    AbstractRecord e = (AbstractRecord) newItems.remove(newItems.size() - 1);
                    newItems.add(p);
                    p.setTrailer(e.getTrailer());
                    newItems.addAll(indexBuffer.getItems());
                    parent.remove(newIndex);
                    indexBuffer.addItems(newItems);
                    this.releaseNode(sibling);
                    stepCounter = 2;
                } else {
                    stepCounter = 0;
                }
            }
        } else {
            stepCounter = 0;
        }

        if (stepCounter == 0) {
            items = parent.getItems();
            byte newIndex = 1;
            // When parentIndex + 1 equals the size, this node hangs from the parent's last entry
            // and has no right neighbour.
            if (parentIndex + newIndex != items.size()) {
                AbstractRecord p = (AbstractRecord) items.get(parentIndex + newIndex);
                if (!p.hasFlag(1)) {
                    // The next parent entry inherits the pointer to this node. The removed
                    // separator loses its child and goes in just before this node's end entry.
                    AbstractRecord md = parent.remove(parentIndex);

                    p.setTrailer(md.getTrailer());

                    md.setTrailer(Long.MIN_VALUE);

                    indexBuffer.insertItem(indexBuffer.getItems().size() - 1, md);
                    stepCounter = 1;
                } else {
                    AbstractRecord e = (AbstractRecord) items.get(parentIndex);
                    sibling = this.loadSiblingIfFits(indexBuffer, p.getTrailer(), e, volume);
                    if (sibling != null) {
                        // Merged order is this node's entries without its end entry, then the
                        // separator carrying that end entry's child, then the right sibling's
                        // entries. The sibling keeps the result and this node is released.
                        ArrayList newItems = new ArrayList(indexBuffer.getItems());
                        AbstractRecord last = (AbstractRecord) newItems.remove(newItems.size() - 1);
                        parent.remove(parentIndex);
                        newItems.add(e);
                        e.setTrailer(last.getTrailer());
                        newItems.addAll(sibling.getItems());
                        sibling.addItems(newItems);
                        this.releaseNode(indexBuffer);
                        stepCounter = 2;
                    } else {
                        stepCounter = 0;
                    }
                }
            } else {
                stepCounter = 0;
            }
        }

        // stepCounter is 1 after a borrow and 2 after a merge. Both change the parent, so it is
        // checked next.
        if (stepCounter != 0) {

            // Continue with the parent level
            int newLevel = pathElements.size() - 1;

            ArrayList newPath = new ArrayList(path.path.subList(0, newLevel));
            path = new TreePath(newPath);
            rebalance(path, volume);

        }
    }

    /**
     * Removes the entry matching key and returns it, or returns null when findPath reports no
     * match. A removed entry that had a child is replaced by the last real entry of the rightmost
     * leaf below it, which takes over the child pointer. The tree is then rebalanced from that
     * leaf, and the node that received the replacement is split if insert's condition holds.
     */
    public AbstractRecord removeEntry(RecordKey key, NtfsVolume volume) throws IOException {
        FileRecord record = (FileRecord) this.volume;
        TreePath path = this.findPath(key, volume);
        if (!path.hasLevel()) {
            return null;
        } else {
            TreeNode current = path.topNode();

            AbstractRecord removedEntry = current.remove(path.topLevel());
            if (removedEntry.hasFlag(1)) {
                // Replace the removed entry with its predecessor from the child subtree
                long lockedIndexNode = removedEntry.getTrailer();

                // One channel serves the whole descent and is closed by try-with-resources.
                try (FileChannel indexChannel = this.openChannel(volume)) {
                    TreePath newPath = new TreePath(new ArrayList(path.path));

                    long childVcn = lockedIndexNode;
                    AbstractRecord promotedEntry;
                    while (true) {
                        IndexBuffer nextNode = this.readNode(childVcn, indexChannel, volume);
                        List items = nextNode.getItems();
                        int lastIndex = items.size() - 1;
                        AbstractRecord lastItem = (AbstractRecord) items.get(lastIndex);
                        // The last item has no child, so this is the rightmost leaf, and the entry
                        // before its end entry is the predecessor.
                        if (!lastItem.hasFlag(1)) {
                            newPath.push(nextNode, lastIndex - 1);
                            promotedEntry = nextNode.remove(lastIndex - 1);
                            // If the promoted entry has its own child, the code follows first
                            // entries downward until it reaches one without a child. That entry's
                            // trailer is set to the removed entry's child, and the descended path
                            // goes to insert.
                            if (promotedEntry.hasFlag(1)) {
                                TreePath siblingPath = new TreePath(new ArrayList(newPath.path));
                                long vcn = promotedEntry.getTrailer();

                                while (true) {
                                    IndexBuffer sibling = this.readNode(vcn, indexChannel, volume);
                                    AbstractRecord firstEntry = (AbstractRecord) sibling.getItems().get(0);
                                    siblingPath.push(sibling, 0);
                                    if (!firstEntry.hasFlag(1)) {
                                        firstEntry.setTrailer(lockedIndexNode);
                                        current.insertItem(path.topLevel(), promotedEntry);
                                        if (siblingPath.topNode().containsRecord(record)) {
                                            this.insert(siblingPath, volume);
                                        }
                                        break;
                                    }

                                    vcn = firstEntry.getTrailer();
                                }
                            } else {
                                promotedEntry.setTrailer(lockedIndexNode);
                                current.insertItem(path.topLevel(), promotedEntry);
                            }

                            // The path is rebalanced from the leaf that lost an entry.
                            this.rebalance(newPath, volume);
                            if (current.containsRecord(record)) {
                                this.insert(path, volume);
                            }
                            break;
                        }

                        // Otherwise the descent continues through the last entry's child, and the
                        // level is recorded for rebalance.
                        newPath.push(nextNode, lastIndex);
                        childVcn = lastItem.getTrailer();
                    }
                }
            } else {
                this.rebalance(path, volume);
            }

            return removedEntry;
        }
    }

    /**
     * Works only when nodes are cached and the index is large. It writes every cached node at key
     * * indexRecordSize through one output over the merged runs, evicts nodes whose bitmap bit is
     * clear, then truncates the stream.
     */
    public void flush(NtfsVolume volume) throws IOException {
        if (this.nodeCache != null && ((IndexRoot) this.indexRoot).buffer.get(((IndexRoot) this.indexRoot).getHeaderSize() + 28) == 1) {
            int indexBlockSize = volume.indexRecordSize;
            FileRecord record = (FileRecord) this.volume;
            String indexName = ((IndexRoot) this.indexRoot).getName();
            ArrayList attributes = record.findAllAttributes(Attribute.typeIndexAllocation, indexName, volume);
            DataRun dataRun = MergedRuns.merge(attributes);

            DirectoryIndex directoryIndex = new DirectoryIndex(volume, record, Attribute.typeIndexAllocation, indexName, dataRun);
            try (ChannelOutput virtualChannel = new ChannelOutput(directoryIndex, 2)) {

                for (int i = 0; ; ++i) {
                    SparseArray2 cache = (SparseArray2) this.nodeCache;
                    // gc compacts deleted slots before size and keyAt are read, so index i refers
                    // to the same live entry in both lookups.
                    if (cache.garbage) {
                        cache.gc();
                    }
                    if (i >= cache.size) {
                        break;
                    }

                    // The mask turns the int key into a non-negative long before it is multiplied
                    // by the block size.
                    long key = ((SparseArray2) this.nodeCache).keyAt(i) & 0xffffffffL;

                    virtualChannel.position(key * (long) indexBlockSize);

                    SparseArray2 nodes = (SparseArray2) this.nodeCache;
                    if (nodes.garbage) {
                        nodes.gc();
                    }
                    IndexBuffer node = (IndexBuffer) nodes.values[i];
                    node.write(virtualChannel);
                }

                BitSet bitmap = this.loadBitmap();

                // Drop cached nodes whose bitmap bit is clear
                SparseArray2 cache = (SparseArray2) this.nodeCache;
                if (cache.garbage) {
                    cache.gc();
                }
                // Iterating backwards while marking slots DELETED leaves the remaining indices
                // unchanged. Compaction waits until the next access sees the garbage flag.
                for (int i = cache.size - 1; i >= 0; --i) {
                    if (!bitmap.get(((SparseArray2) this.nodeCache).keyAt(i))) {
                        SparseArray2 nodes = (SparseArray2) this.nodeCache;
                        Object[] values = nodes.values;
                        if (values[i] != SparseArray2.DELETED) {
                            values[i] = SparseArray2.DELETED;
                            nodes.garbage = true;
                        }
                    }
                }

                // Round the used length up to whole clusters
                long fileLength = (long) bitmap.length() * (long) indexBlockSize;
                long clusterSize = volume.bytesPerCluster;
                fileLength = (fileLength + clusterSize - 1L) / clusterSize * clusterSize;

                // The stream is only shortened, never extended.
                if (fileLength < virtualChannel.source.getLength()) {
                    virtualChannel.truncate(fileLength);
                }

            }
        }

    }

}
