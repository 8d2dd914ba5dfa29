// Stand-in for the android-wheel library's AbstractWheelTextAdapter: the items of a WheelView,
// given as a count and a text per index.
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {

	protected Context context;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	/**
	 * The text shown for the item; null shows nothing.
	 */
	public abstract CharSequence getItemText(int index);
}
