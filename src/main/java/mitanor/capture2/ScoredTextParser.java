/*
 * Reads two ints, a marker and an entry count that must equal expectedCount. Each entry is then a
 * float score, an int byte length and that many UTF-8 bytes. Any failure, including leftover
 * bytes, rejects the whole batch.
 */
package mitanor.capture2;

import java.nio.charset.StandardCharsets;

/**
 * Parses a binary batch of scored texts. Any malformed or inconsistent input
 * yields null; an entry with an empty text is kept as a null element.
 */
public abstract class ScoredTextParser {

    private static final int MAGIC = 0x47544F42;

    public static java.util.ArrayList<ScoredText> parseScoredTexts(byte[] data, int expectedCount) {
        if (data == null || expectedCount < 0) return null;
        if (data.length < 8) return null;

        // Every field is read in the platform's native byte order.
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.nativeOrder());
        if (buffer.getInt() != MAGIC) return null;
        int count = buffer.getInt();
        if (count != expectedCount) return null;

        java.util.ArrayList<ScoredText> texts = new java.util.ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            if (buffer.remaining() < 8) return null;
            float score = buffer.getFloat();
            int byteLength = buffer.getInt();
            // Each text is capped at 64 KiB and must fit in the bytes that remain.
            if (byteLength < 0 || byteLength > 64 * 1024 || byteLength > buffer.remaining()) return null;
            // A zero-length entry is stored as null without its score being checked.
            if (byteLength == 0) {
                texts.add(null);
                continue;
            }
            if (!Float.isFinite(score)) return null;
            byte[] textBytes = new byte[byteLength];
            buffer.get(textBytes);
            String text = new String(textBytes, StandardCharsets.UTF_8).trim();
            // Text that trims to nothing rejects the batch, unlike a zero-length entry.
            if (text.isEmpty()) return null;
            // Scores are clamped to 0..1, so 1.3 is stored as 1.
            texts.add(new ScoredText(text, Math.max(0f, Math.min(1f, score))));
        }
        if (buffer.hasRemaining()) return null;
        return texts;
    }
}
