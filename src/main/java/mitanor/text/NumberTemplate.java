/*
 * Fills each {num} placeholder in a translated string, from left to right, with successive digit
 * runs taken from the original after ChineseTextUtils.normalizeFullWidth.
 */
package mitanor.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NumberTemplate {

    public static final Pattern digits = Pattern.compile("[0-9]+");

    public static String fillNumbers(String original, String translated) {
        if (original == null || translated == null) return translated;
        if (!translated.contains("{num}")) return translated;
        Matcher m = digits.matcher(ChineseTextUtils.normalizeFullWidth(original));
        StringBuilder out = new StringBuilder(translated.length());
        int scan = 0;
        // For example, the original "Win 3 of 10" and "{num}/{num}" give "3/10". Surplus digit
        // runs are ignored and surplus placeholders stay in place.
        while (m.find()) {
            int at = translated.indexOf("{num}", scan);
            if (at < 0) break;
            out.append(translated, scan, at).append(m.group());
            scan = at + "{num}".length();
        }
        // scan is still 0 only when nothing was replaced, such as when the original has no digits.
        return scan == 0 ? translated : out.append(translated, scan, translated.length()).toString();
    }
}
