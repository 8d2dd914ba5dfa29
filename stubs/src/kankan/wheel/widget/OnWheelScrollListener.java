// Stand-in for the android-wheel library's OnWheelScrollListener: told when a drag of a
// WheelView starts and when it has settled on an item.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
