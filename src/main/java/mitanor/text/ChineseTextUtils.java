package mitanor.text;

import java.util.regex.Pattern;

/** Character-level rules for the Chinese source text. */
public abstract class ChineseTextUtils {
    private static final Pattern DIGITS = Pattern.compile("[0-9\\uFF10-\\uFF19]+");
    private static final Pattern SPACE_BETWEEN_HAN =
            Pattern.compile("(?<=[\\u3400-\\u9FFF])\\s+(?=[\\u3400-\\u9FFF])");

    static boolean isHan(char c) {
        return (c >= '\u3400' && c <= '\u4DBF') || (c >= '\u4E00' && c <= '\u9FFF');
    }

    /** True when the text holds at least one Chinese character. */
    public static boolean isSimplifiedChinese(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            if (isHan(text.charAt(i))) return true;
        }
        return false;
    }

    /** A translatable segment: one that holds Chinese, not only digits or '%'. */
    public static boolean isTranslatable(String segment) {
        return isSimplifiedChinese(segment);
    }

    /** OCR line check: Chinese characters, and at least as many of them as Latin letters. */
    public static boolean isChineseSentence(String text) {
        if (text == null) return false;
        int han = 0;
        int latin = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isHan(c)) han++;
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) latin++;
        }
        return han > 0 && han >= latin;
    }

    /** Full-width ASCII forms (U+FF01..U+FF5E) and the ideographic space become plain ASCII. */
    public static String normalizeFullWidth(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\uFF01' && c <= '\uFF5E') sb.append((char) (c - 0xFEE0));
            else if (c == '\u3000') sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Every digit run (full-width ones too) becomes "{num}", the key form of patch entries. */
    public static String replaceNumbers(String text) {
        if (text == null) return "";
        return DIGITS.matcher(text).replaceAll("{num}");
    }

    /** The reported form of a term: trimmed, numbers as "{num}". */
    public static String normalize(String text) {
        return replaceNumbers(text == null ? "" : text.trim());
    }

    /** OCR splits Chinese with spaces; spaces between two Chinese characters are dropped. */
    public static String removeSpacesBetweenChinese(String text) {
        if (text == null) return "";
        return SPACE_BETWEEN_HAN.matcher(text).replaceAll("");
    }
}
