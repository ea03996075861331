/*
 * Callback that receives each incremental drag step in pixels.
 */
package mitanor.floating;

/** 拖动目标回调 */
public interface DragListener {
    void onDrag(int dx, int dy);
}
