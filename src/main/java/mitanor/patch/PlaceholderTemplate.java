/*
 * Turns a source text with {name} placeholders into an anchored regex and rewrites matching input
 * into the target template. compile builds the regex and the ordered placeholder names; format
 * matches input against that regex and puts the captured values into the target's placeholders.
 */
package mitanor.patch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceholderTemplate {
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
    public final Pattern pattern;
    public final List placeholderNames;
    public final String template;

    public PlaceholderTemplate(Pattern pattern, ArrayList placeholderNames, String template) {
        this.pattern = pattern;
        this.placeholderNames = placeholderNames;
        this.template = template;
    }

    public final String format(String text) {
        Matcher sourceMatcher = pattern.matcher(text);
        // Null means the whole text does not match. For example, source "Get {num} {item}" matches
        // "Get 12 coins" with num=12 and item=coins, and target "{item} x{num}" then gives "coins
        // x12".
        if (!sourceMatcher.matches()) return null;

        HashMap captures = new HashMap();
        for (int i = 0; i < placeholderNames.size(); i++) {
            String name = (String) placeholderNames.get(i);
            List values = (List) captures.computeIfAbsent(name, key -> new ArrayList());
            values.add(sourceMatcher.group(i + 1));
        }

        // Repeated placeholders consume captured values in order, reusing the last one
        HashMap usedCounts = new HashMap();
        Matcher targetMatcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuffer output = new StringBuffer(template.length());
        while (targetMatcher.find()) {
            String name = targetMatcher.group(1);
            List values = (List) captures.get(name);
            // A target placeholder absent from the source is skipped and stays in the output
            // verbatim, because appendReplacement later copies it along with the other unmatched
            // text.
            if (values == null || values.isEmpty()) continue;
            int index = (Integer) usedCounts.getOrDefault(name, 0);
            int valueIndex = Math.min(index, values.size() - 1);
            String value = (String) values.get(valueIndex);
            usedCounts.put(name, index + 1);
            if (value == null) value = "";
            // quoteReplacement keeps $ and backslashes in captured text literal instead of
            // treating them as group references.
            targetMatcher.appendReplacement(output, Matcher.quoteReplacement(value));
        }
        targetMatcher.appendTail(output);
        return output.toString();
    }

    public static PlaceholderTemplate compile(String source, String target) {
        // Returns null when there is no brace or no well-formed placeholder, which the patch
        // classes treat as a plain entry.
        if (source == null || source.indexOf('{') < 0) return null;

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(source);
        ArrayList names = new ArrayList();
        StringBuilder regexBuilder = new StringBuilder();
        int pos = 0;
        boolean found = false;
        while (matcher.find()) {
            regexBuilder.append(Pattern.quote(source.substring(pos, matcher.start())));
            String name = matcher.group(1);
            // {num} captures digits or the literal text {num}; every other name captures at least
            // one character, as few as the surrounding literals allow.
            if ("num".equals(name)) {
                regexBuilder.append("([0-9]+|\\{num\\})");
            } else {
                regexBuilder.append("(.+?)");
            }
            names.add(name);
            pos = matcher.end();
            found = true;
        }
        if (!found) return null;
        regexBuilder.append(Pattern.quote(source.substring(pos)));
        Pattern pattern = Pattern.compile("^" + regexBuilder + "$");
        return new PlaceholderTemplate(pattern, names, target);
    }
}
