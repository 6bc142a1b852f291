/*
 * Callback receiving an ObservableHScrollView's new and previous scroll offsets.
 */
package ie.valvovo.ftv01;

public interface HScrollViewListener {
    void onScrollChanged(ObservableHScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
