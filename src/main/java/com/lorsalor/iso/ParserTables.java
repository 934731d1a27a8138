/*
 * Holds the Parser for a movie-style file: a table from box tags to readers rooted at ftyp and
 * moov, where moov holds mvhd and trak, and trak descends through mdia, minf and stbl to the
 * sample tables stsd, stsz, stz2, stco and co64. Besides four-character tags, the root and moov
 * tables map 16-byte uuid keys in bufferMap to their own tables, one holding metadata records and
 * one a preview image header.
 */
package com.lorsalor.iso;

import boxes.ArrayReader;
import boxes.FixedReader;
import boxes.IndexedRuns;
import boxes.ListRuns;
import boxes.MarkerReader;
import boxes.RawReader;
import boxes.RootRuns;
import boxes.Runs;
import boxes.SizedReader;
import boxes.TrackHeaderReader;
import boxes.TypeReader;
import boxes.WrappedReader;

import app.iso.ImageHeaderReader;
import app.iso.IsoExtensionReader;

import parser.Parser;

import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class ParserTables {
    /**
     * Used below as a bufferMap key for a uuid box read by a SizedReader wrapped in a
     * WrappedReader.
     */
    public static final byte[] EMPTY_BYTES = new byte[]{(byte) 0xbe, 0x7a, (byte) 0xcf, (byte) 0xcb, (byte) 0x97, (byte) 0xa9, 0x42, (byte) 0xe8, (byte) 0x9c, 0x71, (byte) 0x99, (byte) 0x94, (byte) 0x91, (byte) 0xe3, (byte) 0xaf, (byte) 0xac}; // XMP uuid

    public static final Parser PARSER;

    static {
        final RootRuns entryRuns = new RootRuns();
        // One FixedReader instance is shared by mvhd and tkhd, and the other by both hdlr and the
        // stsd list runs.
        final FixedReader LENGTH_8 = new FixedReader(7);
        final FixedReader LENGTH_3 = new FixedReader(2);
        entryRuns.register(0x66747970, new TypeReader(1)); //ftyp
        final Runs moovRuns = new Runs();
        moovRuns.register(0x6d766864, LENGTH_8); //mvhd
        final Runs trakRuns = new Runs();
        // The tkhd reader receives the root table and the shared mvhd reader.
        trakRuns.register(0x746b6864, new TrackHeaderReader(entryRuns, LENGTH_8)); //tkhd
        final Runs mdiaRuns = new Runs();
        mdiaRuns.register(0x6d646864, new FixedReader(6)); //mdhd
        mdiaRuns.register(0x68646c72, LENGTH_3); //hdlr
        final Runs minfRuns = new Runs();
        final Runs stblRuns = new Runs();
        // stsd entries go through ListRuns, which receives the root table and the hdlr reader;
        // CRAW entries get an IsoExtensionReader.
        final Runs staticRuns = new ListRuns(entryRuns, LENGTH_3);
        staticRuns.register(0x43524157, new IsoExtensionReader(1)); //CRAW
        staticRuns.register(0, new IndexedRuns(0));
        stblRuns.register(0x73747364, staticRuns); //stsd
        stblRuns.register(0x7374737a, new FixedReader(8)); //stsz
        stblRuns.register(0x73747a32, new FixedReader(0)); //stz2
        stblRuns.register(0x7374636f, new RawReader()); //stco
        stblRuns.register(0x636f3634, new ArrayReader(1)); //co64
        minfRuns.register(0x7374626c, stblRuns); //stbl
        mdiaRuns.register(0x6d696e66, minfRuns); //minf
        trakRuns.register(0x6d646961, mdiaRuns); //mdia
        moovRuns.register(0x7472616b, trakRuns); //trak
        final Runs typeRuns = new Runs();
        typeRuns.register(0x434d5431, new MarkerReader(1)); //CMT1
        typeRuns.register(0x434d5432, new MarkerReader(1)); //CMT2
        typeRuns.register(0x434d5433, new MarkerReader(1)); //CMT3
        typeRuns.register(0x434d5434, new MarkerReader(1)); //CMT4
        typeRuns.register(0x54484d42, new ImageHeaderReader(1)); //THMB
        // Keys are ByteBuffers wrapping 16-byte arrays, and ByteBuffer equality and hashing
        // compare the remaining bytes, so a lookup key must be positioned to cover exactly its 16
        // bytes.
        moovRuns.bufferMap.put(ByteBuffer.wrap(new byte[]{(byte) 0x85, (byte) 0xc0, (byte) 0xb6, (byte) 0x87, (byte) 0x82, 0x0f, 0x11, (byte) 0xe0, (byte) 0x81, 0x11, (byte) 0xf4, (byte) 0xce, 0x46, 0x2b, 0x6a, 0x48}), typeRuns); // Canon metadata uuid
        entryRuns.register(0x6d6f6f76, moovRuns); //moov
        final Runs previewRuns = new IndexedRuns(1);
        previewRuns.register(0x50525657, new ImageHeaderReader(0)); //PRVW
        final ByteBuffer previewKey = ByteBuffer.wrap(new byte[]{(byte) 0xea, (byte) 0xf4, 0x2b, 0x5e, 0x1c, (byte) 0x98, 0x4b, (byte) 0x88, (byte) 0xb9, (byte) 0xfb, (byte) 0xb7, (byte) 0xdc, 0x40, 0x6e, 0x4d, 0x16}); // Canon preview uuid
        // The raw HashMap type accepts both the Runs value and the WrappedReader value put below.
        final HashMap entryMap = entryRuns.bufferMap;
        entryMap.put(previewKey, previewRuns);
        final SizedReader sizedReader = new SizedReader(0, false);
        final WrappedReader wrappedReader = new WrappedReader(sizedReader, 1);
        entryMap.put(ByteBuffer.wrap(EMPTY_BYTES), wrappedReader);
        PARSER = new Parser(entryRuns);
    }
}
