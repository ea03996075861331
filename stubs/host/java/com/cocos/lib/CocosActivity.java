// Stand-in for the Cocos engine's game activity, which cannot be had here: a plain Activity
// under the engine's class name, so that engine detection sees a Cocos game.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
