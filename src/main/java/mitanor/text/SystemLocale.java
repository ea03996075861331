/*
 * Maps the system locale to a target language code. vi and zh are decided directly. Other locales
 * try three progressively shorter forms through Lang.normalize and Lang.isSupportedTarget, and en
 * is the default.
 */
package mitanor.text;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.gt.translate.model.Lang;

import java.util.Locale;

public abstract class SystemLocale {

    public static String currentLanguage() {
        Configuration config = Resources.getSystem().getConfiguration();
        // From API 24 the first entry of the locale list is used; on earlier versions the single
        // configured locale is used.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? config.getLocales().get(0)
                : config.locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String script = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? locale.getScript() : "";

        if ("vi".equals(language)) return "vi";
        if ("zh".equals(language)) {
            // Script Hant or region TW, HK or MO selects zh-TW. Any other zh locale, including one
            // with no script or region, gives zh-CN.
            boolean traditional = "Hant".equalsIgnoreCase(script)
                    || "TW".equalsIgnoreCase(country)
                    || "HK".equalsIgnoreCase(country)
                    || "MO".equalsIgnoreCase(country);
            return traditional ? "zh-TW" : "zh-CN";
        }
        // Tried in order: full language tag, then language-region, then language. Empty slots, for
        // the tag before API 21 or when there is no region, are skipped.
        String[] candidates = {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? Lang.normalize(locale.toLanguageTag())
                        : "",
                country != null && !country.isEmpty()
                        ? Lang.normalize(language + "-" + country)
                        : "",
                Lang.normalize(language),
        };
        for (String candidate : candidates) {
            if (!candidate.isEmpty() && Lang.isSupportedTarget(candidate)) {
                return candidate;
            }
        }
        return "en";
    }
}
