package mitanor.capture;

/**
 * A UnityFS block placed in the file: where its stored bytes start, their size, the decompressed
 * size and the compression method.
 */
public final class BlockEntry {
    public final int offset;
    public final int compressedSize;
    public final int uncompressedSize;
    public final int compression;

    public BlockEntry(int offset, int compressedSize, int uncompressedSize, int compression) {
        this.offset = offset;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
        this.compression = compression;
    }
}
