/*
 * Scrolls a vertical list by dragging, showing a window of data items through a small pool of
 * recycled widgets. scrollOffset is the data index of the first pooled row and scrollPos.y is that
 * row's pixel shift. handleInput turns touch slots into scrollBy moves or a selection, and render
 * lays the pool out from those two values and draws a scrollbar. getItemCount returns 0 here, so
 * nothing scrolls until it reports items. setVisibleCount must build the pool before render runs,
 * because render reads item 0.
 */
package unnamed;

public class ScrollList extends Widget {

	private Widget[] items;
	private int scrollOffset;
	private int selectedIndex;
	private int visibleCount;
	private Vec2 scrollPos;
	private Color highlightColor;
	private Color backgroundColor;

	protected ScrollList() {
		items = new Widget[0];
		scrollOffset = 0;

		selectedIndex = 0;
		visibleCount = 0;
		scrollPos = new Vec2(0.0f, 0.0f);
		highlightColor = new Color(255, 255, 255, 255);
		backgroundColor = new Color(0, 0, 0, 128);
	}

	private void rebuildItems(int count) {
		clearItems();

		// Two spare widgets beyond the visible count hold rows that are only partly scrolled in.
		items = new Widget[count+2];
		for(int i = 0; i < items.length; i++) {
			items[i] = createItem();
		}
	}

	private void clearItems() {
		if(items != null) {
			for(int i = 0; i < items.length; i++) {
				items[i].release();
				items[i] = null;
			}

			items = null;
		}
	}

	@Override
	public int handleInput(EffectSlot slot) {
		TouchState touch = getTouch();
		int state = 0;
		if(slot.instant) {
			if(hitTest(slot.prevStartX, slot.prevStartY, slot.prevStartX, slot.prevStartY)) {
				final int visibleCount = getVisibleCount();

				int pointerId = -1;
				for(int i = 0; i < visibleCount; i++) {
					Widget item = items[i];
					if(item.isVisible() && item.hitTest(slot.prevStartX, slot.prevStartY, slot.prevStartX, slot.prevStartY)) {
						pointerId = scrollOffset + i;
						break;
					}
				}

				touch.position.x = slot.prevStartX;
				touch.position.y = slot.prevStartY;
				touch.pointerId = pointerId;
				touch.active = true;
			}
			else {
				return 0;
			}
		}

		if(!touch.active) {
			return 0;
		}

		if(slot.decaying) {
			float moveY = slot.endY - touch.position.y;
			// A drag of more than one pixel cancels the pending press, so the touch only scrolls.
			if(touch.pointerId != -1 && Math.abs(moveY) > 1.0f) {
				//press-cancel
				touch.pointerId = -1;
			}

			scrollBy(moveY);

			touch.position.x = slot.endX;
			touch.position.y = slot.endY;
		}

		// Returns 2 while tracking, 1 when a release selects an item, and 0 when the touch is not
		// ours.
		state = 2;

		if(slot.delayed || slot.active == false) {
			if(touch.pointerId != -1) {
				//selected
				setSelectedIndex(touch.pointerId);
				state = 1;
			}

			touch.reset();
		}

		return state;
	}

	protected void scrollBy(float moveY) {
		if(visibleCount < getItemCount() && moveY != 0.0f) {
			final int old = scrollOffset;

			// Row pitch comes from the first pooled item's height plus spacing.
			final Vec2 elesize = items[0].getSize();
			final float extentHeight = elesize.y + getItemSpacing();
			if(moveY > 0.0f) {
				// rounds up the first step when crossing the top edge
				float bias = 0.0f;
				if(scrollPos.y <= 0.0f && (scrollPos.y + moveY) > 0.0f) {
					// Example with pitch 22: scrollPos -5 plus 8 is 3, and bias 21 gives offs 1,
					// so scrollOffset drops by one and scrollPos becomes 3 - 22 = -19.
					bias = extentHeight - 1.0f;
				}

				scrollPos.y += moveY;

				int offs = (int)((bias + scrollPos.y)/extentHeight);
				offs = Math.abs(offs);

				if((scrollOffset - offs) >= 0) {
					scrollOffset -= offs;
					scrollPos.y += extentHeight * (scrollOffset - old);
				}
				else {
					scrollOffset = 0;
					scrollPos.y = 0.0f;
				}
			}
			else {
				//move
				scrollPos.y += moveY;

				int offs = (int)((scrollPos.y)/extentHeight);
				offs = Math.abs(offs);

				// count is the offset at which the last item becomes the last visible row.
				final int count = getItemCount() - visibleCount;
				
				int nextOffset = offs + scrollOffset;
				if(nextOffset < count) {
					scrollOffset += offs;
					// Example with pitch 22: scrollPos -30 truncates to offs 1, so the offset
					// advances by one and scrollPos becomes -8.
					scrollPos.y += (scrollOffset - old)*extentHeight;
				}

				if(nextOffset >= count-1) {
					// Spare height below visibleCount rows; when positive, scrollPos is held no
					// lower than that margin minus one row, at offset count - 1.
					float margin = getSize().y - (extentHeight*(visibleCount-1) + elesize.y);
					if(margin > 0.0f) {
						float ysec = margin - elesize.y;
						if(scrollPos.y < ysec) {
							//bottom -> within touch range.
							scrollPos.y = ysec;
							scrollOffset = count - 1;
						}
					}
					else if(nextOffset >= count) {
						//full page
						scrollOffset = count;
						scrollPos.y = 0.0f;
					}
				}
			}

			if(old != scrollOffset) {
				onScrollChanged();
			}
		}
	}

	public void setSelectedIndex(int index) {
		final int old = selectedIndex;
		selectedIndex = index;

		if(old != selectedIndex) {
			onScrollChanged();
		}
	}

	@Override
	protected void render(Widget2 canvas) {
		Vec32 globalPos = getScreenPosition();
		Vec2 offset = getOffset();

		Vec2 size = getSize();
		float spacing = getItemSpacing();

		// Clip width adds 6 pixels for the 4-pixel scrollbar track set 2 pixels right of the
		// items.
		canvas.setBounds((int)globalPos.x, (int)globalPos.y, (int)(size.x + 2 + 4), (int)size.y);

		float originX = globalPos.x + offset.x;
		float originY = globalPos.y + offset.y;

		//current
		final float baseY = scrollPos.y + originY;
		float cury = baseY;
		final int count = getVisibleCount();
		for(int i = 0; i < count; i++) {
			Widget element = items[i];
			element.setLocation(originX + (size.x - element.getSize().x)*0.5f, cury, 0.0f);
			element.draw(canvas);
			cury += element.getSize().y + spacing;
		}

		final int total = getItemCount();
		float itemsHeight = getItem(0).getSize().y;
		float topY = scrollPos.y;
		float scale = getItemSpacing();
		float length = 0.0f;
		if(total > 0) {
			length = total*itemsHeight + (total-1)*scale;
		}

		if(length > size.y) {
			// Pixels scrolled past the top. Example: 10 items of height 20 with spacing 2 give
			// length 218; in a 100-pixel list the thumb is 100*100/218, about 46, and at offset 3
			// with scrollPos -8 it starts 74/218*100, about 34, down.
			float ysec = scrollOffset*itemsHeight + scrollOffset*scale - topY;
			float normalized = ysec/length;
			float barOffset = normalized*size.y;

			float visfac = size.y / length;
			float barSize = size.y * visfac;

			canvas.drawRect(globalPos.x + size.x + 2, globalPos.y, 4, size.y, backgroundColor.toPacked());
			canvas.drawRect(globalPos.x + size.x + 3, globalPos.y + barOffset + 1, 2, barSize - 2, highlightColor.toPacked());
		}

		canvas.fitToScreen();
	}

	@Override
	public void release() {
		clearItems();
		super.release();
	}

	public void setVisibleCount(int count) {
		visibleCount = count;
		rebuildItems(visibleCount);
	}

	public int updateOffset() {
		return selectedIndex;
	}

	@Override
	public void setAlpha(int alpha) {
		for(int i = 0, count = getVisibleCount(); i < count; i++) {
			items[i].setAlpha(alpha);
		}

		highlightColor.alpha = (alpha*255)/255;
		// The background keeps its 128/255 ratio: alpha 100 gives 50.
		backgroundColor.alpha = (alpha*128)/255;
	}

	public int getVisibleCount() {
		final int count = getItemCount();
		if(visibleCount < count) {
			// Adds up to the spare slots, but only while the extra rows stay within the data.
			// Example: 10 items with visibleCount 4 give 5 at offset 5, and 4 at offset 6.
			for(int margin = items.length - visibleCount; margin > 0; margin--) {
				int alignedOffset = scrollOffset + visibleCount + margin;
				if(alignedOffset <= count) {
					return visibleCount + margin;
				}
			}

			return visibleCount;
		}

		return count;
	}

	public void selectItem(int index) {
		selectedIndex = index;
		// Scrolls so that index is the last visible row, clamped to [0, itemCount - visibleCount]:
		// visibleCount 4 and index 6 give offset 3.
		scrollOffset = Math.max(Math.min(index < visibleCount? 0 : index-visibleCount+1, getItemCount()-visibleCount), 0);
		scrollPos.y = 0.0f;
		onScrollChanged();
	}

	protected int getScrollOffset() {
		return scrollOffset;
	}

	protected Widget getItem(int index) {
		return items[index];
	}

	protected int getItemCount() {
		return 0;
	}

	protected void onScrollChanged() {
		// hook for subclasses
	}

	protected Widget createItem() {
		return new Widget();
	}

	protected float getItemSpacing() {
		return 2.0f;
	}
}
