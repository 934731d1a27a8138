/*
 * Builds, once at class load, the box tree that drives a shared Parser over ISO media files. Each
 * put keys a child node by its four-character box type, and the nesting runs from ftyp and moov
 * down through trak and udta. Some node instances are reused across the tree. headerNode sits
 * under mvhd and is paired with root under tkhd. handlerNode sits under the track's hdlr and is
 * given to the ConditionalNode for stsd.
 */
package app.media2;

import isobox.AttributeWriter;
import isobox.BaseFragment;
import isobox.BoxNode;
import isobox.ByteNode;
import isobox.ConditionalNode;
import isobox.CountNode;
import isobox.IntNode;
import isobox.OffsetNode;
import isobox.PairNode;
import isobox.ShortNode;

import parser.Parser;

public abstract class BoxTreeSpec {

    public static final Parser BOX_TREE;

    static {
        // Box type keys are the four ASCII bytes read as a big-endian int: 'moov' is 0x6D6F6F76,
        // which is 1836019574. Types that start with byte 0xA9 come out negative; for example,
        // 0xA978797A is -1451722374.
        AttributeWriter root = new AttributeWriter();
        IntNode headerNode = new IntNode(7);
        IntNode handlerNode = new IntNode(2);

        // Created before the tree so the same node can later be placed under 'trkn' in the item
        // list.
        BoxNode trackNumberBox = new BoxNode();
            // 'data'
            trackNumberBox.put(1684108385, new ByteNode(127));

        // 'ftyp'
        root.put(1718909296, new ShortNode(1));

        BoxNode moovBox = new BoxNode();
            // 'mvhd'
            moovBox.put(1836476516, headerNode);

            BoxNode trakBox = new BoxNode();
                // 'tkhd'
                trakBox.put(1953196132, new PairNode(root, headerNode));

                BoxNode mdiaBox = new BoxNode();
                    // 'mdhd'
                    mdiaBox.put(1835296868, new IntNode(6));
                    // 'hdlr'
                    mdiaBox.put(1751411826, handlerNode);

                    BoxNode minfBox = new BoxNode();
                        BoxNode stblBox = new BoxNode();
                            // Unlike the other containers, this node is built from root and
                            // handlerNode, the same node read under the track's 'hdlr'.
                            BoxNode stsdBox = new ConditionalNode(root, handlerNode);
                                // 'vide'
                                stsdBox.put(1986618469, new CountNode(1));
                                BoxNode sounBox = new CountNode(0);
                                    // 'esds'
                                    sounBox.put(1702061171, new IntNode(1));
                                // 'soun'
                                stsdBox.put(1936684398, sounBox);
                            // 'stsd'
                            stblBox.put(1937011556, stsdBox);
                        // 'stbl'
                        minfBox.put(1937007212, stblBox);
                    // 'minf'
                    mdiaBox.put(1835626086, minfBox);
                // 'mdia'
                trakBox.put(1835297121, mdiaBox);
            // 'trak'
            moovBox.put(1953653099, trakBox);

            BoxNode udtaBox = new BoxNode();
                // The 'meta' container is an OffsetNode rather than a plain BoxNode. Its 'hdlr'
                // child gets its own IntNode(2), separate from handlerNode.
                BoxNode metaBox = new OffsetNode(2);
                    // 'hdlr'
                    metaBox.put(1751411826, new IntNode(2));

                    BoxNode ilstBox = new BoxNode();
                        BoxNode locationBox = new BoxNode();
                            // 'data'
                            locationBox.put(1684108385, new BaseFragment(2));
                        // '\u00A9xyz'
                        ilstBox.put(-1451722374, locationBox);
                        // 'trkn'
                        ilstBox.put(1953655662, trackNumberBox);

                        BoxNode nameBox = new BoxNode();
                            // 'data'
                            nameBox.put(1684108385, new ByteNode(0));
                        // '\u00A9nam'
                        ilstBox.put(-1452383891, nameBox);

                        BoxNode albumBox = new BoxNode();
                            // 'data'
                            albumBox.put(1684108385, new ByteNode(0));
                        // '\u00A9alb'
                        ilstBox.put(-1453233054, albumBox);

                        BoxNode artistBox = new BoxNode();
                            // 'data'
                            artistBox.put(1684108385, new ByteNode(0));
                        // '\u00A9ART'
                        ilstBox.put(-1455336876, artistBox);

                        BoxNode coverBox = new BoxNode();
                            // 'data'
                            coverBox.put(1684108385, new ByteNode(0));
                        // 'covr'
                        ilstBox.put(1668249202, coverBox);
                    // 'ilst'
                    metaBox.put(1768715124, ilstBox);
                // 'meta'
                udtaBox.put(1835365473, metaBox);
                // '\u00A9xyz'
                udtaBox.put(-1451722374, new BaseFragment(2));
            // 'udta'
            moovBox.put(1969517665, udtaBox);

        // 'moov'
        root.put(1836019574, moovBox);

        // The finished tree is held in a single static Parser that all callers share.
        BOX_TREE = new Parser(root);
    }
}
