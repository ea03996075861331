/*
 * Receives each trimmed run that TextRunFlusher accepts for translation.
 */
package mitanor.capture;

public interface TextSink { void accept(String text); }
