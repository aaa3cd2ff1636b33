/*
 * Keeps the items' texts and copies them into the visible row widgets on each scroll change;
 * addItem triggers that refresh at once.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Scrollable list of text items shown as button widgets.
 */
public class ScrollList2 extends ScrollList {
	private ArrayList items;
	
	public ScrollList2() {
		super();
		items = new ArrayList();
	}
	
	public void addItem(String text) {
		ListItem item = new ListItem(this);
		item.text = text;
		items.add(item);
		
		onScrollChanged();
	}
	
	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected void onScrollChanged() {
		// update labels
		final int offset = getScrollOffset();
		final int count  = getVisibleCount();
		// fetch index of current selection
		int id = updateOffset();
		for (int i = 0; i < count; i++) {
			// Row i shows item offset + i, so offset + count must stay within items or get throws.
			ListItem item = (ListItem)items.get(offset + i);
			ButtonWidget widget = (ButtonWidget)getItem(i);
			
			widget.setLabel(item.text);
			// update state
			if ((offset + i) == id) {
				// Only the selected item's row uses frame row 1, and every other row is reset to
				// 0.
				widget.setRow(1);
			} else {
				widget.setRow(0);
			}
		}		
	}
	
	@Override
	protected Widget createItem() {
		ButtonWidget widget = new ButtonWidget();
		widget.init();
		widget.setPosition(190, 40);
		widget.setLabelHAlign(1);
		widget.setLabelVAlign(0);
		return widget;
	}
}
