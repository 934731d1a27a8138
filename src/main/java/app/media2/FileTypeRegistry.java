/*
 * Holds two static lookup tables keyed by a file extension without its dot: one maps it to a media
 * type code, the other to a ParserFactory. The static block fills both when the class loads, and
 * typeCodeOf and createMetaFile only read them, so callers pass a bare extension such as "mp3".
 */
package app.media2;

import android.app.Application;
import android.os.Build;

import app.storage.VirtualFile;

import java.util.HashMap;

public abstract class FileTypeRegistry {
    public static final HashMap<String, Byte> extensionTypes = new HashMap<>();
    public static final HashMap<String, ParserFactory> decoders = new HashMap<>();

    // Type codes: 1 image, 2 video, 4 audio, 8 document
    static {
        extensionTypes.clear();
        addTypes("gif.png.bmp.webp", (byte) 1);
        // On API 28 and up the suffix adds heic and avif. split drops the trailing empty piece, so
        // the final dot adds no empty key.
        String arr = Build.VERSION.SDK_INT >= 28 ? ".heic.avif." : "";
        addTypes("cr2.nef.nrw.arw.sr2.rw2.rwl.srw.orf.raf.dng.pef.cr3".concat(arr), (byte) 1);
        addTypes("jpg.jpeg", (byte) 1);
        addTypes("mp3.m4a.wma.wav.oga.ogg.flac", (byte) 4);
        addTypes("html.htm.txt.pdf.doc.xls.epub.mobi.docx.xlsx.cbr.cbz.csv.odt.ods.odb", (byte) 8);
        addTypes("avi.wmv.mov.m2ts.m2t.mts.ogv.asf.f4v.flv.rmvb.vob.mpg.wtv.dvr-ms.vdr.divx.rec.mod.mp4.m4v.webm.3gp.3gpp.mkv.ts", (byte) 2);

        addDecoders("jpg.jpeg", new ContainerFactory(0));
        addDecoders("gif.png.bmp.webp", new ContainerFactory(1));
        // The concat yields "...wma.wav", so wav gets a decoder too. aac gets a decoder here but
        // has no type code, so typeCodeOf("aac") returns 0.
        addDecoders("mp3.m4a.aac.flac.ogg.wma".concat(".wav"), new ContainerFactory(2));
        addDecoders("avi.wmv.mov.m2ts.m2t.mts.ogv.asf.f4v.flv.rmvb.vob.mpg.wtv.dvr-ms.vdr.divx.rec.mod.mp4.m4v.webm.3gp.3gpp.mkv.ts", new ContainerFactory(3));

        addDecoders("nef.nrw", new CodecFactory(5));
        addDecoders("cr2", new CodecFactory(6));
        addDecoders("cr3", new CodecFactory(7));
        addDecoders("rw2.rwl", new CodecFactory(8));
        addDecoders("orf", new CodecFactory(9));
        addDecoders("raf", new CodecFactory(0));
        addDecoders("arw.sr2", new CodecFactory(1));
        addDecoders("srw", new CodecFactory(2));
        addDecoders("dng", new CodecFactory(3));
        addDecoders("pef", new CodecFactory(4));

        if (Build.VERSION.SDK_INT >= 28) {
            addDecoders("heic.avif.", new ImageFactory(0));
        }
        // These puts run after the ContainerFactory(1) entries and replace them, so gif and webp
        // map to ImageFactory while png and bmp keep ContainerFactory(1).
        decoders.put("gif", new ImageFactory(1));
        decoders.put("webp", new ImageFactory(2));
    }

    public static byte typeCodeOf(String name) {
        Byte type = extensionTypes.get(name);
        // An unknown extension gives type 0.
        return (type == null) ? 0 : type;
    }

    // May throw
    public static BaseMediaFile createMetaFile(String name, VirtualFile file, Application app) {
        // Returns null for an extension with no factory. Any exception from the factory is
        // rethrown unchecked, with the cause kept.
        ParserFactory factory = decoders.get(name);
        if (factory == null) {
            return null;
        }
        try {
            return factory.create(file);
        } catch (Exception err) {
            throw new RuntimeException("Failed to create MetaFile", err);
        }
    }

    public static void addTypes(String str, byte type) {
        // The dot is escaped because split takes a regex. A later call for the same key overwrites
        // the earlier value.
        for (String item : str.split("\\.")) {
            extensionTypes.put(item, type);
        }
    }

    public static void addDecoders(String str, ParserFactory codecFactory) {
        for (String item : str.split("\\.")) {
            decoders.put(item, codecFactory);
        }
    }
}
