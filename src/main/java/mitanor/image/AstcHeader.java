/*
 * Reads the 16-byte ASTC file header: it checks the four magic bytes, maps the 2D block size to an
 * OpenGL ASTC format constant and reads the 24-bit width and height, returning null when any of
 * these is unusable.
 */
package mitanor.image;

public final class AstcHeader {
    private static final int MAGIC0 = 0x13;
    private static final int MAGIC1 = 0xAB;
    private static final int MAGIC2 = 0xA1;
    private static final int MAGIC3 = 0x5C;
    public final int width;
    public final int height;
    public final int format;

    public AstcHeader(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public static AstcHeader parseHeader(byte[] bytes) {
        // Requires at least one byte past the 16-byte header, so a buffer of exactly 16 bytes is
        // rejected.
        if (bytes.length <= 16 || (bytes[0] & 0xFF) != MAGIC0 || (bytes[1] & 0xFF) != MAGIC1
                || (bytes[2] & 0xFF) != MAGIC2 || (bytes[3] & 0xFF) != MAGIC3) {
            return null;
        }
        int blockW = bytes[4] & 0xFF;
        int blockH = bytes[5] & 0xFF;
        int format = 0;
        // Block 6x6 is at index 4, giving format 0x93B4; a block size not in the table leaves
        // format 0, and the header is rejected.
        int[][] table = {{4, 4}, {5, 4}, {5, 5}, {6, 5}, {6, 6}, {8, 5}, {8, 6}, {8, 8},
                {10, 5}, {10, 6}, {10, 8}, {10, 10}, {12, 10}, {12, 12}};
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == blockW && table[i][1] == blockH) {
                // GL_COMPRESSED_RGBA_ASTC_4x4 plus the block size index
                format = 0x93B0 + i;
                break;
            }
        }
        // Little-endian 24-bit value: bytes 0x00, 0x04, 0x00 give 1024. Byte 6 is not read.
        int width = (bytes[7] & 0xFF) | ((bytes[8] & 0xFF) << 8) | ((bytes[9] & 0xFF) << 16);
        int height = (bytes[10] & 0xFF) | ((bytes[11] & 0xFF) << 8) | ((bytes[12] & 0xFF) << 16);
        if (format == 0 || width < 1 || height < 1) {
            return null;
        }
        return new AstcHeader(width, height, format);
    }
}
