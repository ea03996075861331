/*
 * Lets callers ask for an Activity on demand without holding a reference themselves.
 */
package mitanor.capture2;

import android.app.Activity;

public interface ActivityProvider {
    Activity getActivity();
}
