/*
 * Turns source text into a display string for a target language, translating some runs of it and
 * keeping the rest. splitSegments cuts text into translatable runs (CJK ideographs, digits,
 * percent signs and {name} placeholders) and fixed runs (everything else, including color and
 * angle-bracket markup tags). normalizeText reduces each translatable run to a lookup key, which
 * formatTranslation passes to a Translator. formatTranslation then rebuilds the string; for
 * latin-like languages it also converts full-width punctuation and adjusts spacing around words,
 * punctuation and tags, and it reports whether anything was translated and which keys had no
 * translation. extractTranslatable runs the same split and normalize steps without a translator,
 * and every member is static with no mutable state.
 */
package mitanor.text;

import com.gt.translate.model.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits text into translatable and fixed segments and rebuilds the translated text. */
public abstract class TextFormatter {
    /**
     * Matches a letter, digit or '%' directly followed by one or more opening tags ([RRGGBB],
     * [RRGGBBAA], [color=...] or a non-closing <...>) and then a letter or digit, so a space can
     * be inserted before the tags.
     */
    public static final Pattern colorTagPattern = Pattern.compile(
            "([\\p{L}\\p{N}%])((?:(?:\\[[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?\\])|"
                    + "(?:\\[color=#?[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?\\])|"
                    + "(?:<(?!/)[^>]+>))+)(?=[\\p{L}\\p{N}])",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matches a letter, digit or '%' followed by one or more closing tags ([-], [/color] or
     * </...>) that run straight into a letter or digit, so a space can be inserted after the tags.
     */
    public static final Pattern closingTagPattern = Pattern.compile(
            "([\\p{L}\\p{N}%])((?:(?:\\[-\\])|"
                    + "(?:\\[/color\\])|"
                    + "(?:</[^>]*>))+)(?=[\\p{L}\\p{N}])",
            Pattern.CASE_INSENSITIVE);

    /** Formats a translation for the target output language. */
    public static TextBlock formatTranslation(String original, String lang, Translator translator) {
        // A null original skips line splitting; splitSegments then returns an empty list and the
        // result is an empty, untranslated block.
        if (original != null) {
            int firstLine = original.indexOf('\n');
            if (firstLine < 0) {
                firstLine = original.indexOf('\r');
            }
            // Any line break sends the text through a per-line recursion; each line has no breaks,
            // so the recursive call never comes back here.
            if (firstLine >= 0) {
                // CRLF and lone CR both become LF, so the output always uses LF; limit -1 keeps
                // trailing empty lines, so "a\n" yields two lines and the trailing newline
                // survives the rejoin.
                String[] lines = original.replace("\r\n", "\n")
                        .replace('\r', '\n')
                        .split("\n", -1);
                StringBuilder sb = new StringBuilder(original.length());
                java.util.ArrayList<String> pending = new java.util.ArrayList<>();
                boolean anyTranslation = false;
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        sb.append('\n');
                    }
                    TextBlock lineResult = formatTranslation(lines[i], lang, translator);
                    sb.append(lineResult.text);
                    // The block counts as translated if any one line had a translation.
                    anyTranslation |= lineResult.translated;
                    // Untranslated keys are gathered in line order, with duplicates kept.
                    pending.addAll(lineResult.untranslated);
                }
                return new TextBlock(sb.toString(), anyTranslation, pending);
            }
        }
        List<LangEntry> segments = splitSegments(original);
        if (segments.isEmpty()) {
            String text = original == null ? "" : original;
            return new TextBlock(text, false, Collections.emptyList());
        }

        // texts and isTranslatable are parallel lists: entry i of each describes the same kept
        // segment.
        boolean latin = Lang.isLatinLike(lang);
        java.util.ArrayList<String> segmentsToTranslate = new java.util.ArrayList<>();
        java.util.ArrayList<String> texts = new java.util.ArrayList<>();
        java.util.ArrayList<Boolean> isTranslatable = new java.util.ArrayList<>();
        boolean foundTranslation = false;
        for (LangEntry segment : segments) {
            if (segment.translatable) {
                String normalized = normalizeText(segment.text);
                // A translatable segment that normalizes to nothing is dropped, adding neither
                // output text nor a pending key.
                if (normalized.isEmpty()) {
                    continue;
                }
                String result = translator == null
                        ? null
                        : translator.translate(normalized);
                // An empty translation is treated like a missing one.
                if (result != null && !result.isEmpty()) {
                    texts.add(result);
                    isTranslatable.add(Boolean.TRUE);
                    foundTranslation = true;
                } else {
                    // Without a translation the normalized key is emitted, so full-width digits
                    // show up as ASCII digits, and the key is reported as needing translation.
                    texts.add(normalized);
                    isTranslatable.add(Boolean.TRUE);
                    segmentsToTranslate.add(normalized);
                }
            } else {
                String text = segment.text == null || segment.text.isEmpty()
                        ? ""
                        : segment.text;
                // Fixed text is converted from full-width punctuation to ASCII only for latin-like
                // targets.
                if (latin) {
                    StringBuilder sb = new StringBuilder(text.length());
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        switch (c) {
                            case '（':
                                c = '(';
                                break;
                            case '）':
                                c = ')';
                                break;
                            case '，':
                            case '、':
                                c = ',';
                                break;
                            case '。':
                                c = '.';
                                break;
                            case '！':
                                c = '!';
                                break;
                            case '？':
                                c = '?';
                                break;
                            case '：':
                                c = ':';
                                break;
                            case '；':
                                c = ';';
                                break;
                            // The ellipsis expands to three characters, so it appends "..." itself
                            // and continue skips the single-character append below.
                            case '…':
                                sb.append("...");
                                continue;
                        }
                        sb.append(c);
                    }
                    text = sb.toString();
                }
                texts.add(text);
                isTranslatable.add(Boolean.FALSE);
            }
        }

        String text;
        // Non-latin targets get plain concatenation, with no spacing or tag adjustment.
        if (!latin) {
            StringBuilder sb = new StringBuilder();
            for (String value : texts) {
                sb.append(value);
            }
            text = sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            boolean previousWordLike = false;
            for (int i = 0; i < texts.size(); i++) {
                String value = texts.get(i);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                // Translatable entries, translated or not, always count as words; fixed text
                // counts only if isWordLike accepts it, so a fixed "+" does not.
                boolean needSpace = isTranslatable.get(i) || isWordLike(value);
                if (isPunctuationOnly(value)) {
                    String trimmed = value.trim();
                    if (!trimmed.isEmpty()) {
                        // Any punctuation value containing a comma is emitted as just ", " after
                        // trailing whitespace is removed. Example: ["Attack", "，", "10%"] gives
                        // "Attack" then ", " then "10%", i.e. "Attack, 10%".
                        if (trimmed.indexOf(',') >= 0) {
                            while (sb.length() > 0
                                    && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                                sb.deleteCharAt(sb.length() - 1);
                            }
                            sb.append(", ");
                        } else if (trimmed.indexOf("...") >= 0) {
                            while (sb.length() > 0
                                    && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                                sb.deleteCharAt(sb.length() - 1);
                            }
                            // An ellipsis value is glued to the preceding text with no space after
                            // it.
                            sb.append("...");
                        } else {
                            while (sb.length() > 0
                                    && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                                sb.deleteCharAt(sb.length() - 1);
                            }
                            sb.append(trimmed);
                            // Other punctuation is glued to the preceding text; a space follows
                            // only after sentence-ending marks. Example: ["Attack", "+", "10%"]
                            // gives "Attack+10%".
                            boolean sentenceEnd = trimmed.endsWith(".")
                                    || trimmed.endsWith("!")
                                    || trimmed.endsWith("?")
                                    || trimmed.endsWith(";")
                                    || trimmed.endsWith(":");
                            if (sentenceEnd) {
                                sb.append(' ');
                            }
                        }
                    }
                    // Resetting this stops the next word from adding a space of its own; a needed
                    // space was already appended above.
                    previousWordLike = false;
                } else {
                    // A space is inserted only between two word-like values when the builder does
                    // not already end in whitespace.
                    if (sb.length() > 0
                            && previousWordLike
                            && needSpace
                            && !(sb.length() > 0
                            && Character.isWhitespace(sb.charAt(sb.length() - 1)))) {
                        sb.append(' ');
                    }
                    sb.append(value.trim());
                    previousWordLike = needSpace;
                }
            }
            // Trimming removes the space left after a final sentence-ending mark.
            String joined = sb.toString().trim();
            // Example: "Deal[ff0000]10" becomes "Deal [ff0000]10".
            String withColorSpaces = colorTagPattern
                    .matcher(joined)
                    .replaceAll("$1 $2");
            // Example: "10[-]damage" becomes "10[-] damage".
            text = closingTagPattern
                    .matcher(withColorSpaces)
                    .replaceAll("$1$2 ");
        }
        // segmentsToTranslate may hold duplicates when the same key appears more than once.
        return new TextBlock(text, foundTranslation, segmentsToTranslate);
    }

    /** Splits text into runs of translatable characters and fixed text or tags. */
    public static List<LangEntry> splitSegments(String text) {
        // Example: "攻击力+10%" splits into ("攻击力", translatable), ("+", fixed) and ("10%",
        // translatable).
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        java.util.ArrayList<LangEntry> segments = new java.util.ArrayList<>();
        StringBuilder segment = new StringBuilder();
        // Null only until the first character is consumed; afterwards it holds the kind of the run
        // being built.
        Boolean segmentSupported = null;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Translatable characters are CJK unified ideographs, ASCII and full-width digits, and
            // '%'.
            boolean cjk = (ch >= '\u4E00' && ch <= '\u9FFF')
                    || (ch >= '0' && ch <= '9')
                    || (ch >= '\uFF10' && ch <= '\uFF19')
                    || ch == '%';
            boolean supported = true;

            // A {name} placeholder always joins the translatable side, ending a fixed run if one
            // is open.
            int end = placeholderEnd(text, i);
            if (end >= 0) {
                if (segment.length() > 0 && segmentSupported != null
                        && segmentSupported != supported) {
                    segments.add(new LangEntry(segment.toString(), segmentSupported));
                    segment.setLength(0);
                    segment.append(text, i, end);
                } else {
                    segment.append(text, i, end);
                }
                segmentSupported = supported;
                // Set to end - 1 because the loop increment moves i onto end.
                i = end - 1;
                continue;
            }

            end = -1;
            if (text.charAt(i) == '[') {
                int name = i + 1;
                // The tag runs to the first ']' after '['; every unmatched form leaves end at -1
                // and '[' becomes a plain fixed character.
                int closeBracket = text.indexOf(']', name);
                if (closeBracket >= 0) {
                    String tag = text.substring(name, closeBracket);
                    if ("/color".equalsIgnoreCase(tag)) {
                        end = closeBracket + 1;
                    } else if (tag.regionMatches(true, 0, "color=", 0, 6)) {
                        // The hex digits start after "color=" (index 6) or after "color=#" (index
                        // 7). Example: "[color=#ff0000]" has tag length 13, hex 7, so 6 digits and
                        // it matches.
                        int hex = 6;
                        if (tag.length() > 6 && tag.charAt(6) == '#') {
                            hex++;
                        }
                        int digits = tag.length() - hex;
                        if ((digits == 6 || digits == 8)
                                && isHex(tag, hex, tag.length())) {
                            end = closeBracket + 1;
                        }
                    } else {
                        // This equals the tag length, so "[-]" has length 1 and "[ff0000]" length
                        // 6.
                        int tagLen = closeBracket - i - 1;
                        if (tagLen == 1 && text.charAt(name) == '-') {
                            end = closeBracket + 1;
                        } else if ((tagLen == 6 || tagLen == 8)
                                && isHex(text, name, closeBracket)) {
                            end = closeBracket + 1;
                        }
                    }
                }
            }

            if (end < 0 && text.charAt(i) == '<') {
                int name = i + 1;
                int close = text.indexOf('>', name);
                // close > name rejects "<>".
                if (close > name) {
                    char first = text.charAt(name);
                    // Accepts "<#RRGGBB>" and "<#RRGGBBAA>".
                    if (first == '#') {
                        int hex = i + 2;
                        int digits = close - hex;
                        if ((digits == 6 || digits == 8)
                                && isHex(text, hex, close)) {
                            end = close + 1;
                        }
                    } else if (first == '/' || isAsciiLetter(first)) {
                        boolean contiguous = true;
                        for (int cursor = name; cursor < close; cursor++) {
                            char c = text.charAt(cursor);
                            if (c == '\n' || c == '\r') {
                                contiguous = false;
                                break;
                            }
                        }
                        if (contiguous) {
                            end = close + 1;
                        }
                    }
                }
            }

            // Tags and every non-translatable character go to fixed runs.
            if (end >= 0 || !cjk) {
                supported = false;
            }
            // When the kind changes, the open run is emitted and the current character or whole
            // tag starts a new one.
            if (segment.length() > 0 && segmentSupported != null
                    && segmentSupported != supported) {
                segments.add(new LangEntry(segment.toString(),
                        segmentSupported));
                segment.setLength(0);
                if (end < 0) {
                    segment.append(ch);
                } else {
                    segment.append(text, i, end);
                }
            } else if (end < 0) {
                segment.append(ch);
            } else {
                segment.append(text, i, end);
            }
            segmentSupported = supported;
            // Skips past the tag just consumed.
            if (end >= 0) {
                i = end - 1;
            }
        }
        // segmentSupported is always set when the buffer is non-empty, so this emits the last run.
        if (segment.length() > 0 && segmentSupported != null) {
            segments.add(new LangEntry(segment.toString(), segmentSupported));
        }
        return segments;
    }

    /** True when text contains readable text and no standalone symbols. */
    public static boolean isWordLike(String text) {
        // Empty text returns false; letters include CJK ideographs, so "攻击" is word-like.
        boolean hasReadable = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                hasReadable = true;
            } else if (!Character.isWhitespace(ch)
                    && ch != '-'
                    && ch != '_'
                    && ch != '/') {
                // Any symbol other than '-', '_', '/' or whitespace disqualifies the text, e.g.
                // "HP+".
                return false;
            }
        }
        return hasReadable;
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * An empty range counts as hex; callers check for 6 or 8 digits first.
     */
    private static boolean isHex(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if ((c < '0' || c > '9')
                    && (c < 'a' || c > 'f')
                    && (c < 'A' || c > 'F')) {
                return false;
            }
        }
        return true;
    }

    /** Returns the index after a {name} placeholder starting at i, or -1. */
    public static int placeholderEnd(String text, int i) {
        // i must be a valid index, since charAt is called before any bounds check.
        if (text.charAt(i) != '{') {
            return -1;
        }
        int start = i + 1;
        // Only the first '}' is used, so "{a{b}" is rejected because '{' is not a name character.
        int close = text.indexOf('}', start);
        // Rejects "{}" and a '{' with no closing brace.
        if (close <= start) {
            return -1;
        }
        for (int name = start; name < close; name++) {
            char c = text.charAt(name);
            boolean isName = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_';
            if (!isName) {
                return -1;
            }
        }
        return close + 1;
    }

    /** True when text has punctuation but no letters, digits, or CJK chars. */
    public static boolean isPunctuationOnly(String text) {
        // Empty or whitespace-only text returns false. Example: "[-]" is punctuation only, but
        // "[ff0000]" is not, because 'f' is a letter.
        boolean hasNonSpace = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch)) {
                continue;
            }
            hasNonSpace = true;
            if (Character.isLetterOrDigit(ch)) {
                return false;
            }
            if (ch >= '\u4E00' && ch <= '\u9FFF') {
                return false;
            }
        }
        return hasNonSpace;
    }

    /** Keeps only CJK characters, digits (full-width ones as ASCII), percent signs and placeholders. */
    public static String normalizeText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Keep placeholders as they are.
            int end = placeholderEnd(text, i);
            // Placeholders are copied whole, so their ASCII letters survive even though letters
            // are otherwise dropped.
            if (end >= 0) {
                sb.append(text, i, end);
                i = end - 1;
                continue;
            }
            if ((ch >= '\u4E00' && ch <= '\u9FFF')
                    || (ch >= '0' && ch <= '9')) {
                sb.append(ch);
            } else if (ch >= '\uFF10' && ch <= '\uFF19') {
                // Subtracting 0xFEE0 maps full-width digits to ASCII, e.g. U+FF11 to '1'; every
                // character not handled here, such as spaces, is dropped.
                sb.append((char) (ch - 0xFEE0));
            } else if (ch == '%') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** Returns the normalized translatable segments of the text. */
    public static List<String> extractTranslatable(String text) {
        // Uses the same split-and-normalize steps formatTranslation applies before calling the
        // translator, so the keys match; order is kept and duplicates stay.
        List<LangEntry> segments = splitSegments(text);
        if (segments.isEmpty()) {
            return Collections.emptyList();
        }
        java.util.ArrayList<String> phrases = new java.util.ArrayList<>();
        for (LangEntry segment : segments) {
            if (!segment.translatable) {
                continue;
            }
            String normalized = normalizeText(segment.text);
            if (!normalized.isEmpty()) {
                phrases.add(normalized);
            }
        }
        return phrases;
    }
}
