package mitanor.capture;

/**
 * One entry of a UnityFS block table: its decompressed and stored sizes and compression method.
 */
public final class BlockSpec {
    public final int uncompressedSize;
    public final int compressedSize;
    public final int compression;

    public BlockSpec(int uncompressedSize, int compressedSize, int compression) {
        this.uncompressedSize = uncompressedSize;
        this.compressedSize = compressedSize;
        this.compression = compression;
    }
}
