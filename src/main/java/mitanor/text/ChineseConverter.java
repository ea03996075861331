/*
 * Converts Traditional Chinese text to Simplified. Input goes through
 * ChineseTextUtils.removeSpacesBetweenChinese and then loses certain leading bar and letter
 * prefixes. After that, an android.icu Transliterator found by reflection converts it, or, when
 * that is unavailable or fails, each character is looked up in traditionalToSimplified. The
 * reflection lookup is attempted once, under the class lock, and its outcome is shared through the
 * three volatile fields.
 */
package mitanor.text;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Traditional->Simplified conversion, through ICU's Transliterator when it is available and
 * otherwise through a small character map.
 */
public abstract class ChineseConverter {

    /**
     * Set by the first toSimplified call even when the lookup fails, so the lookup is never
     * retried.
     */
    public static volatile boolean icuInitialized;

    /**
     * Holds the instance, and transliterateMethod holds the method to call on it. Both are null
     * after a failed lookup, and conversion needs both to be non-null.
     */
    public static volatile Object transliterator;

    public static volatile Method transliterateMethod;

    /**
     * Filled once in the static block and only read afterwards. A repeated pair overwrites the
     * earlier entry with the same key.
     */
    public static final HashMap<Character, Character> traditionalToSimplified = new HashMap<>();
    static {
        // Each entry pairs a Traditional character with its Simplified form.
        String[] phrases = {
            "\u89AA\u4EB2", "\u611B\u7231", "\u7DAD\u7EF4", "\u8B77\u62A4", "\u9810\u9884", "\u8A08\u8BA1",
            "\u6642\u65F6", "\u9593\u95F4", "\u7121\u65E0", "\u904A\u6E38", "\u6232\u620F", "\u8ACB\u8BF7",
            "\u5BE6\u5B9E", "\u969B\u9645", "\u9032\u8FDB", "\u6E96\u51C6", "\u5099\u5907", "\u5E36\u5E26",
            "\u4F86\u6765", "\u656C\u656C", "\u8AD2\u8C05", "\u8B1D\u8C22", "\u5C0D\u5BF9", "\u52D9\u52A1",
            "\u7BC4\u8303", "\u570D\u56F4", "\u5167\u5185", "\u512A\u4F18", "\u5BF6\u5B9D", "\u5716\u56FE",
            "\u50B3\u4F20", "\u6316\u6316", "\u52D5\u52A8", "\u9818\u9886", "\u5EE3\u5E7F", "\u985E\u7C7B",
            "\u734E\u5956", "\u52F5\u52B1", "\u9375\u952E", "\u526F\u526F", "\u500B\u4E2A", "\u88DC\u8865",
            "\u5145\u5145", "\u78BA\u786E", "\u8A8D\u8BA4", "\u8A50\u8BC8", "\u9A19\u9A97", "\u5C07\u5C06",
            "\u65BC\u4E8E", "\u52D9\u52A1", "\u5668\u5668", "\u9032\u8FDB", "\u958B\u5F00", "\u6703\u4F1A",
            "\u56E0\u56E0", "\u7DDA\u7EBF", "\u7D66\u7ED9", "\u9078\u9009", "\u64C7\u62E9", "\u5E33\u8D26",
            "\u865F\u53F7", "\u5354\u534F", "\u8B70\u8BAE", "\u767C\u53D1", "\u4F48\u5E03", "\u5099\u5907",
            "\u6848\u6848", "\u904B\u8FD0", "\u71DF\u8425", "\u55AE\u5355", "\u7522\u4EA7", "\u6B0A\u6743",
            "\u6A19\u6807", "\u984C\u9898", "\u5EE3\u5E7F", "\u5834\u573A", "\u7372\u83B7", "\u61F7\u6000",
            "\u9AD4\u4F53", "\u9A57\u9A8C", "\u64DA\u636E", "\u9EDE\u70B9", "\u8207\u4E0E", "\u9019\u8FD9",
            "\u8B93\u8BA9", "\u5011\u4EEC", "\u70BA\u4E3A", "\u52D9\u52A1", "\u555F\u542F", "\u9589\u95ED",
            "\u6236\u6237", "\u5247\u5219", "\u689D\u6761", "\u5F8C\u540E", "\u7368\u72EC", "\u7D42\u7EC8"
        };
        for (String phrase : phrases) {
            // The first char is the key and the second is its value. Strings shorter than two
            // chars are skipped.
            if (phrase.length() >= 2) {
                traditionalToSimplified.put(phrase.charAt(0), phrase.charAt(1));
            }
        }
    }

    public static String toSimplified(String value) {
        String spaced = ChineseTextUtils.removeSpacesBetweenChinese(value);
        // Empty input returns before any lock or lookup.
        if (spaced.isEmpty()) return spaced;
        String input = spaced
                .replaceFirst("^[\\s|\u4E28\u00A6]+", "")
                .replaceFirst("^[1Il]\\s*[|\u4E28\u00A6]+(?=[\\u3400-\\u9FFF\\[\u3010(\uff08])", "")
                .replaceFirst("^[Il]\\s*(?=[\\u3400-\\u9FFF])", "")
                .trim();
        Object converter;
        Method transliterate;
        // Local copies are taken inside the lock, so the reflective call below runs outside it.
        synchronized (ChineseConverter.class) {
            if (!icuInitialized) {
                icuInitialized = true;
                try {
                    // The lookup is by name, so a missing class or a failing getInstance call is
                    // caught and leaves both fields null.
                    Class<?> type = Class.forName("android.icu.text.Transliterator");
                    converter = type.getMethod("getInstance", String.class)
                            .invoke(null, "Traditional-Simplified");
                    transliterate = type.getMethod("transliterate", String.class);
                    transliterator = converter;
                    transliterateMethod = transliterate;
                } catch (Exception failure) {
                    // Transliterator unavailable; fall back to the local map.
                    transliterator = null;
                    transliterateMethod = null;
                }
            }
            converter = transliterator;
            transliterate = transliterateMethod;
        }
        String simplified = null;
        if (converter != null && transliterate != null) {
            try {
                // An exception or a non-String result leaves simplified null, which falls through
                // to the map.
                Object result = transliterate.invoke(converter, input);
                if (result instanceof String) simplified = (String) result;
            } catch (Exception failure) {
                simplified = null;
            }
        }
        if (simplified == null) {
            StringBuilder out = new StringBuilder(input.length());
            for (int i = 0; i < input.length(); i++) {
                char ch = input.charAt(i);
                Character mapped = traditionalToSimplified.get(ch);
                // Characters without an entry are copied unchanged.
                out.append(mapped == null ? ch : mapped);
            }
            simplified = out.toString();
        }
        return ChineseTextUtils.removeSpacesBetweenChinese(simplified);
    }
}
