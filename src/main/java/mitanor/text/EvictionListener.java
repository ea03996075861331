/*
 * Receives each read text once KeyFlushCache decides it has settled.
 */
package mitanor.text;

public interface EvictionListener {

        void onEvicted(String source);
    }
