package com.gt.translate.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Language codes. "zh-CN" is the source language: known, but never a target. The target list
 * starts with the built-in languages and grows with the backend's list.
 */
public abstract class Lang {
    public static final String SOURCE = "zh-CN";
    private static final Map<String, String> targets = new LinkedHashMap<>();
    static {
        targets.put("en", "English");
        targets.put("zh-TW", "繁體中文");
        targets.put("ja", "日本語");
        targets.put("ko", "한국어");
        targets.put("vi", "Tiếng Việt");
        targets.put("th", "ไทย");
        targets.put("id", "Bahasa Indonesia");
        targets.put("es", "Español");
        targets.put("pt", "Português");
        targets.put("fr", "Français");
        targets.put("de", "Deutsch");
        targets.put("ru", "Русский");
    }

    /** Trims, turns '_' into '-', and takes the spelling of a known code that matches in any case. */
    public static String normalize(String code) {
        if (code == null) return "";
        String value = code.trim().replace('_', '-');
        if (SOURCE.equalsIgnoreCase(value)) return SOURCE;
        synchronized (targets) {
            for (String known : targets.keySet()) {
                if (known.equalsIgnoreCase(value)) return known;
            }
        }
        return value;
    }

    public static boolean isSupportedTarget(String code) {
        if (code == null || code.isEmpty()) return false;
        synchronized (targets) {
            return targets.containsKey(code);
        }
    }

    /** The source language or a target. */
    public static boolean isKnown(String code) {
        return SOURCE.equals(code) || isSupportedTarget(code);
    }

    /** Targets written with spaces between words and ASCII punctuation. */
    public static boolean isLatinLike(String code) {
        if (code == null || code.isEmpty()) return false;
        String language = code.toLowerCase(Locale.ROOT).split("-")[0];
        switch (language) {
            case "zh":
            case "ja":
            case "ko":
            case "th":
            case "lo":
            case "my":
            case "km":
                return false;
            default:
                return true;
        }
    }

    public static String labelOf(String code) {
        if (SOURCE.equals(code)) return "简体中文";
        synchronized (targets) {
            String label = targets.get(code);
            return label == null ? code : label;
        }
    }

    public static List<LanguageOption> supportedTargets() {
        List<LanguageOption> options = new ArrayList<>();
        synchronized (targets) {
            for (Map.Entry<String, String> entry : targets.entrySet()) {
                options.add(new LanguageOption(entry.getKey(), entry.getValue()));
            }
        }
        return options;
    }

    /** Adds the backend's targets (or renames their labels); the source language is skipped. */
    public static void registerTargets(List<LanguageOption> options) {
        synchronized (targets) {
            for (LanguageOption option : options) {
                String code = normalize(option.code);
                if (code.isEmpty() || SOURCE.equals(code)) continue;
                targets.put(code, option.label == null || option.label.isEmpty() ? code : option.label);
            }
        }
    }
}
