// Stand-in for the android-wheel library's ListWheelAdapter: a WheelView adapter over a list,
// each item shown by its toString().
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.List;

public class ListWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final List<T> items;

	public ListWheelAdapter(Context context, List<T> items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items.get(index);
		return item == null ? null : item.toString();
	}
}
