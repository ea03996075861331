// Stand-in for the Egret native runtime, which cannot be had here: the runtime's root view under
// the engine's package, so that engine detection sees an Egret game in the view tree.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

public class EgretNativeAndroid extends FrameLayout {
    public EgretNativeAndroid(Context context) {
        super(context);
    }
}
