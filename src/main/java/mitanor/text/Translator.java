/*
 * Contract that turns one source string into its translated form.
 */
package mitanor.text;

public interface Translator {
    String translate(String source);
}
