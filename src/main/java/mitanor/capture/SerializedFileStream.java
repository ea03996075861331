/*
 * Parses an in-memory SerializedFile of version 21 or 22 and serves selected object payloads as
 * one byte stream. readAll drains a UnityFsStream into an array under a size limit. The
 * constructor checks the header, walks the metadata's type table and object table, and records a
 * (start, length) pair into data for each non-empty payload of objects whose type id is 49. read
 * then copies those ranges in order and puts one zero byte between neighbours, using segmentIndex,
 * segmentOffset and pendingZero as its cursor.
 */
package mitanor.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Streams the scripts of the TextAsset objects found in a SerializedFile, with a single zero byte
 * between consecutive scripts.
 */
public final class SerializedFileStream extends InputStream {

    public final byte[] data;

    /**
     * Start offset in data and byte length of each non-empty script, in object-table order.
     */
    public final ArrayList<IntPair> segments;

    /**
     * Read cursor: the segment being copied, and how many of its bytes have already been returned.
     */
    public int segmentIndex, segmentOffset;

    /**
     * True when a separator zero must be written before the next segment; it is only set when
     * another segment follows the one just finished.
     */
    public boolean pendingZero;

    /**
     * Reads source until it reports end of stream. limit must be from 1 to Integer.MAX_VALUE, and
     * the total bytes read may not exceed it.
     */
    public static SerializedFileStream readAll(UnityFsStream source, long limit) throws IOException {
        if (limit <= 0 || limit > Integer.MAX_VALUE) {
            throw new IOException("invalid SerializedFile limit");
        }
        int max = (int) limit;
        // The initial capacity is capped at 64 KiB, and the buffer grows as data arrives.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(max, 65536));
        byte[] buffer = new byte[32768];
        int total = 0;
        while (true) {
            int read = source.read(buffer);
            if (read < 0) break;
            if (read == 0) continue;
            // Written as a subtraction so that total + read cannot overflow. For example, max 100,
            // total 90 and read 20 fails.
            if (read > max - total) {
                throw new IOException("SerializedFile exceeds limit");
            }
            output.write(buffer, 0, read);
            total += read;
        }
        return new SerializedFileStream(output.toByteArray());
    }

    public SerializedFileStream(byte[] data) throws IOException {
        this.data = data;
        if (data.length < 20) throw new IOException("truncated SerializedFile header");
        // Header integers are read big-endian. The flag byte at offset 16 only sets the byte order
        // for the metadata.
        int version = toIntSize(readUInt32(data, 8), "SerializedFile version");
        if (version != 21 && version != 22) {
            throw new IOException("unsupported SerializedFile version " + version);
        }
        boolean littleEndian = data[16] == 0;
        int headerSize = 20;
        int metadataSize;
        long dataFileSize;
        int dataOffset;
        // Version 22 has a 48-byte header with the metadata size at 20 and the 64-bit file size
        // and data offset at 24 and 32. Version 21 uses 32-bit fields at 0, 4 and 12.
        if (version >= 22) {
            headerSize = 48;
            if (data.length < headerSize) {
                throw new IOException("truncated SerializedFile v22 header");
            }
            metadataSize = toIntSize(readUInt32(data, 20), "metadata size");
            dataFileSize = readUInt64(data, 24);
            dataOffset = toIntSize(readUInt64(data, 32), "data offset");
        } else {
            metadataSize = toIntSize(readUInt32(data, 0), "metadata size");
            dataFileSize = readUInt32(data, 4);
            dataOffset = toIntSize(readUInt32(data, 12), "data offset");
        }
        // The metadata must fit between the header and the data offset. For example, header 20 and
        // data offset 4096 allow at most 4076 bytes.
        if (dataFileSize <= 0 || dataFileSize > data.length
                || metadataSize <= 0 || metadataSize > dataOffset - headerSize) {
            throw new IOException("invalid SerializedFile ranges");
        }
        int fileSize = toIntSize(dataFileSize, "file size");

        // This reader is bounded to the metadata block and uses the byte order from the flag byte.
        EndianReader r = new EndianReader(data, headerSize, headerSize + metadataSize, littleEndian);
        // A string and an int at the start of the metadata are skipped without being used.
        r.skipCString(); r.readInt();
        boolean hasTypeTree = r.readByte() != 0;
        // Type ids are kept so that each object's type index can be mapped back to its id.
        int typeCount = checkedOffset("type count", r.readInt(), 4096);
        int[] typeId = new int[typeCount];
        for (int i = 0; i < typeCount; i++) {
            typeId[i] = r.readInt();
            r.skip(1);
            int scriptIndex = r.readShort();
            // Entries with id 114 carry 16 extra bytes before the 16 bytes that every entry has.
            if (typeId[i] == 114) r.skip(16);
            r.skip(16);
            if (hasTypeTree) readTypeTree(r, version);
            r.skipArray("type dependencies", checkedOffset("type dependency count", r.readInt(), 100000), 4);
            // Checked only after the entry has been consumed. The value -1 is accepted.
            if (scriptIndex < -1) throw new IOException("invalid script type index");
        }

        int objectCount = checkedOffset("object count", r.readInt(), 100000);
        segments = new ArrayList<>();
        for (int i = 0; i < objectCount; i++) {
            r.alignTo4();
            r.readLong();
            // The object offset is 64-bit in version 22 and 32-bit in version 21.
            long objectOffset = version >= 22 ? r.readLong() : r.readUInt32();
            long objectSize = r.readUInt32();
            int type = r.readInt();
            if (objectOffset < 0 || objectSize < 0 || type < 0 || type >= typeCount) {
                throw new IOException("invalid SerializedFile object entry");
            }
            // Offsets are relative to dataOffset. For example, dataOffset 4096, offset 100 and
            // size 50 cover 4196 to 4246, which is accepted only when fileSize is at least 4246.
            long absolute = (long) dataOffset + objectOffset;
            if (absolute < dataOffset || absolute > fileSize || objectSize > fileSize - absolute) {
                throw new IOException("invalid SerializedFile object range");
            }
            if (typeId[type] == 49) {
                IntPair script = readTextAsset(toIntSize(absolute, "object start"),
                        toIntSize(objectSize, "object size"), littleEndian);
                // Empty scripts are dropped, so read never meets a zero-length segment and each
                // loop pass makes progress.
                if (script.second > 0) segments.add(script);
            }
        }
    }

    /**
     * Reads a single byte through the bulk read and returns it unsigned, or -1 at the end.
     */
    @Override public int read() {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        return read < 0 ? -1 : one[0] & 0xFF;
    }

    @Override public int read(byte[] buffer, int offset, int length) {
        if (buffer == null) throw new NullPointerException("buffer");
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) return 0;
        int produced = 0;
        // Example with segments of 3 and 2 bytes and length 4: copy 3 bytes, set pendingZero,
        // write the zero and stop at 4. The next call returns 2, and the call after that returns
        // -1.
        while (produced < length && segmentIndex < segments.size()) {
            if (pendingZero) {
                buffer[offset + produced++] = 0;
                pendingZero = false;
                if (produced == length) break;
            }
            IntPair seg = segments.get(segmentIndex);
            int n = Math.min(length - produced, seg.second - segmentOffset);
            System.arraycopy(data, seg.first + segmentOffset, buffer, offset + produced, n);
            segmentOffset += n;
            produced += n;
            if (segmentOffset == seg.second) {
                segmentIndex++;
                segmentOffset = 0;
                // No zero is queued after the last segment, so the stream ends on script bytes.
                pendingZero = segmentIndex < segments.size();
            }
        }
        // -1 appears only once all segments are exhausted, because length is positive here.
        return produced == 0 ? -1 : produced;
    }

    /**
     * Within offset to offset+length, reads a 32-bit name length, the name and padding to 4 bytes,
     * then a 32-bit script length. Returns the script's start position and its length.
     */
    public IntPair readTextAsset(int offset, int length, boolean littleEndian) throws IOException {
        int end = offset + length;
        EndianReader r = new EndianReader(data, offset, end, littleEndian);
        // Lengths of 2^31 or more turn negative after the cast and are rejected.
        int nameLength = (int) r.readUInt32();
        if (nameLength < 0) throw new IOException("invalid TextAsset name length");
        r.skip(nameLength);
        r.alignTo4();
        int scriptLength = (int) r.readUInt32();
        if (scriptLength < 0 || scriptLength > end - r.position) {
            throw new IOException("invalid TextAsset script length");
        }
        return new IntPair(r.position, scriptLength);
    }

    /**
     * Skips one type tree: a node count of at most 100000, a string buffer of at most 8 MiB, and
     * nodes of 32 bytes from version 19 on or 24 bytes before that.
     */
    public static void readTypeTree(EndianReader r, int version) throws IOException {
        int nodes = checkedOffset("type tree node count", (int) r.readUInt32(), 100000);
        int strings = checkedOffset("type tree strings", (int) r.readUInt32(), 8 << 20);
        r.skipArray("type tree nodes", nodes, version >= 19 ? 32 : 24);
        r.skip(strings);
    }

    /**
     * Bounds a count read from the file to 0..maximum before it is used.
     */
    public static int checkedOffset(String label, int value, int maximum) throws IOException {
        if (value < 0 || value > maximum) throw new IOException("invalid " + label);
        return value;
    }

    /**
     * Narrows a long to int and rejects anything outside 0..Integer.MAX_VALUE.
     */
    public static int toIntSize(long value, String label) throws IOException {
        if (value < 0 || value > Integer.MAX_VALUE) throw new IOException("invalid " + label);
        return (int) value;
    }

    public static long readUInt32(byte[] bytes, int offset) throws IOException {
        if (offset < 0 || offset > bytes.length - 4) throw new IOException("header EOF");
        // Big-endian, so the bytes 00 00 01 02 give 258.
        return ((long) (bytes[offset] & 255) << 24) | ((long) (bytes[offset + 1] & 255) << 16)
                | ((long) (bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255);
    }

    public static long readUInt64(byte[] bytes, int offset) throws IOException {
        long high = readUInt32(bytes, offset);
        long low = readUInt32(bytes, offset + 4);
        // The high word must keep its top bit clear so the combined value stays a non-negative
        // long.
        if ((high & 0x80000000L) != 0) throw new IOException("header uint64 overflow");
        return (high << 32) | low;
    }
}
