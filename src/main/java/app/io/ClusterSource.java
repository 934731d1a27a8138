package app.io;

public interface ClusterSource {
    // Get a PositionalReader to read from the source
    PositionalReader getReader();

    // Offset and length use bytes.
    int setPosition2(long position);

    int getBytesPerCluster();

    long getPosition();

    long getLength();
}
