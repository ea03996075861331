/*
 * Turns one buffered run into at most one sink call, returning a count that callers add to a
 * running total.
 */
package mitanor.capture;

public abstract class TextRunFlusher {
    /** 清空缓冲区；去空白后含至少两个 CJK 汉字时交给 sink 并返回 1，否则返回 0。 */
    public static int flush(StringBuilder run, TextSink sink) {
        if (run.length() == 0) return 0;
        String text = run.toString().trim();
        run.setLength(0);
        int cjk = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // Extension A, Unified Ideographs and Compatibility Ideographs; ideographs beyond the
            // BMP are not counted.
            if ((cp >= 0x3400 && cp <= 0x4DBF) || (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0xF900 && cp <= 0xFAFF)) {
                cjk++;
            }
        }
        if (cjk < 2) return 0;
        sink.accept(text);
        return 1;
    }
}
