/*
 * Sets the 1904 epoch used for ISO media times and builds the Parser for a movie's track and
 * metadata boxes. The table covers moov with mvhd, trak down to the sample tables in stbl, and the
 * udta, meta and ilst tags, whose data children get TimeReader or MarkerReader instances with
 * differing arguments. stsd entries are split by vide and soun into FlagReader tables, one for
 * codec configuration boxes and one for esds.
 */
package com.lorsalor.iso;

import boxes.ArrayReader;
import boxes.FixedReader;
import boxes.FlagReader;
import boxes.IndexedRuns;
import boxes.ListRuns;
import boxes.MarkerReader;
import boxes.RawReader;
import boxes.RootRuns;
import boxes.Runs;
import boxes.TimeReader;
import boxes.TrackHeaderReader;
import boxes.TypeReader;

import parser.Parser;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class TimeTables {
    public static final int CREATE_VERSION;

    /**
     * Epoch in Java milliseconds, negative because 1904 precedes 1970; a media time of s seconds
     * corresponds to MAC_EPOCH_MILLIS + s * 1000.
     */
    public static final long MAC_EPOCH_MILLIS;

    public static final Parser PARSER;

    static {
        CREATE_VERSION = 0;
        // ISO media times count UTC seconds from 1904.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, milliseconds included, so the epoch is exact midnight UTC
        // rather than the current time of day.
        calendar.clear();
        calendar.set(Calendar.YEAR, 1904);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        MAC_EPOCH_MILLIS = calendar.getTimeInMillis();
    }

    static {
        final RootRuns entryRuns = new RootRuns();
        final FixedReader LENGTH_8 = new FixedReader(7);
        final FixedReader LENGTH_3 = new FixedReader(2);
        // One table is shared by trkn and disk, so their data children are read by the same
        // TimeReader.
        final Runs versionRuns = new Runs();
        versionRuns.register(0x64617461, new TimeReader(127)); //data
        entryRuns.register(0x66747970, new TypeReader(1)); //ftyp
        final Runs moovRuns = new Runs();
        moovRuns.register(0x6d766864, LENGTH_8); //mvhd
        final Runs trakRuns = new Runs();
        trakRuns.register(0x746b6864, new TrackHeaderReader(entryRuns, LENGTH_8)); //tkhd
        final Runs mdiaRuns = new Runs();
        mdiaRuns.register(0x6d646864, new FixedReader(6)); //mdhd
        mdiaRuns.register(0x68646c72, LENGTH_3); //hdlr
        final Runs minfRuns = new Runs();
        final Runs staticRuns = new Runs();
        staticRuns.register(0x7374737a, new FixedReader(8)); //stsz
        staticRuns.register(0x73747a32, new FixedReader(0)); //stz2
        staticRuns.register(0x7374636f, new RawReader()); //stco
        staticRuns.register(0x636f3634, new ArrayReader(1)); //co64
        // stsd is registered inside the stbl table (staticRuns) once its vide and soun tables are
        // filled in.
        final Runs stsdRuns = new ListRuns(entryRuns, LENGTH_3);
        // FlagReader serves here as a Runs table, giving each stsd entry type its own map of child
        // tags.
        final Runs typeRuns = new FlagReader(1);
        typeRuns.register(0x68766343, new TypeReader(2)); //hvcC
        typeRuns.register(0x61763143, new TypeReader(0)); //av1C
        typeRuns.register(0x70617370, new TypeReader(3)); //pasp
        typeRuns.register(0x61766343, new MarkerReader(0)); //avcC
        stsdRuns.register(0x76696465, typeRuns); //vide
        final Runs soundRuns = new FlagReader(0);
        soundRuns.register(0x65736473, new FixedReader(1)); //esds
        stsdRuns.register(0x736f756e, soundRuns); //soun
        staticRuns.register(0x73747364, stsdRuns); //stsd
        minfRuns.register(0x7374626c, staticRuns); //stbl
        mdiaRuns.register(0x6d696e66, minfRuns); //minf
        trakRuns.register(0x6d646961, mdiaRuns); //mdia
        moovRuns.register(0x7472616b, trakRuns); //trak
        final Runs udtaRuns = new Runs();
        final Runs metaRuns = new IndexedRuns(2);
        metaRuns.register(0x68646c72, new FixedReader(2)); //hdlr
        final Runs ilstRuns = new Runs();
        final Runs genreRuns = new Runs();
        genreRuns.register(0x64617461, new TimeReader(22)); //data
        ilstRuns.register(0x676e7265, genreRuns); //gnre
        ilstRuns.register(0x74726b6e, versionRuns); //trkn
        ilstRuns.register(0x6469736b, versionRuns); //disk
        final Runs markerRuns = new Runs();
        markerRuns.register(0x64617461, new MarkerReader(2)); //data
        // This tag gets MarkerReader(2) twice: through a data child under ilst here, and directly
        // under udta below.
        ilstRuns.register(0xa978797a, markerRuns);
        final Runs defaultRuns = new Runs();
        defaultRuns.register(0x64617461, new TimeReader(0)); //data
        ilstRuns.register(0, defaultRuns);
        metaRuns.register(0x696c7374, ilstRuns); //ilst
        udtaRuns.register(0x6d657461, metaRuns); //meta
        udtaRuns.register(0xa978797a, new MarkerReader(2));
        moovRuns.register(0x75647461, udtaRuns); //udta
        entryRuns.register(0x6d6f6f76, moovRuns); //moov
        PARSER = new Parser(entryRuns);
    }
}
