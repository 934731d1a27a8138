/*
 * Builds one of four BaseMediaFile types for a file, chosen by a mode fixed at construction.
 */
package app.media2;

import app.media.StandardReaderFactory;
import app.storage.VirtualFile;

public final class ContainerFactory implements ParserFactory {
  @Override
  public BaseMediaFile create(VirtualFile file) {
    BaseMediaFile reader;
    // 0 gives an ExifReader with a StandardReaderFactory in mode 0, 1 a GifWebpReader, 2 an
    // AudioCoverFile, and any other value a MediaFile.
    switch (kind) {
      case 0:
        ExifReader reader1 = new ExifReader(file, new StandardReaderFactory(0));
        reader = reader1;
        break;
      case 1:
        GifWebpReader reader2 = new GifWebpReader(file);
        reader = reader2;
        break;
      case 2:
        AudioCoverFile reader3 = new AudioCoverFile(file);
        reader = reader3;
        break;
      default: {
        MediaFile reader4 = new MediaFile(file);
        reader = reader4;
        break;
      }
    }
    return reader;
  }

  public final int kind;

  public ContainerFactory(int mode) {
    kind = mode;
  }
}
