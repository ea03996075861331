// TEMPORARY compile shim for branch patches; the coordinator deletes it on merge.
package com.gt.translate;

public final class GameTranslationSdk {
    public static String translateRuntimeText(String text, String tag) {
        return text;
    }

    public static void reportRuntimeDiagnostic(String message) {
    }
}
