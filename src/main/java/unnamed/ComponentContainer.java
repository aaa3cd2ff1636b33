/*
 * Holds child components in an array whose order is both drawing order and priority: the last
 * child is drawn on top and is checked first for selection. Selecting a child goes through
 * selectChild, which deselects the rest of the subtree and moves the chosen child to the end.
 * Activation flows down to the selected child, so the container acts itself only when it is
 * selected and has no selected child. The array grows by growSize when full, and drawChildren
 * works on a copy of it.
 */
package unnamed;

public class ComponentContainer extends Widget implements DialogOwner
{
	protected int childCount;
	private int growSize;
	protected Component[] children;
	private Component[] drawQueue;

	public ComponentContainer()
	{
		this(8, 4);
	}

	public ComponentContainer(int capacity, int growSize)
	{
		enabled = true;
		this.growSize = growSize;
		children = new Component[capacity];
		drawQueue = new Component[children.length];
	}

	/**
	 * Shifts the later children left by one and puts the moved child last, so [A, B, C] with
	 * moveToFront(0) becomes [B, C, A].
	 */
	private void moveToFront(int index)
	{
		if (index < childCount - 1)
		{
			Component moved = children[index];
			System.arraycopy(children, index + 1, children, index, children.length - index - 1);
			children[childCount - 1] = moved;
		}
	}

	protected void onRefreshed()
	{
	}

	@Override
	public boolean isSelected()
	{
		return isSelfSelected() && getSelectedChild() == null;
	}

	public int getChildCount()
	{
		return childCount;
	}

	/**
	 * Returns the innermost selected component, descending into selected containers from the front
	 * child. If nothing is selected, the first child from the front that accepts select is chosen.
	 */
	public Component getDeepestSelected()
	{
		Component child;
		for (int index = childCount - 1; index >= 0; index--)
		{
			child  = children[index];
			if (child instanceof ComponentContainer)
			{
				ComponentContainer container = (ComponentContainer) child;
				if (container.isSelfSelected())
				{
					if (container.isSelected())
					{
						return child;
					}
					child = container.getDeepestSelected();
					if (child != null)
					{
						return child;
					}
				}
			}
			else if (child.isSelected())
			{
				return child;
			}
		}

		for (int index = childCount - 1; index >= 0; --index)
		{
			child = children[index];
			if (child.select())
			{
				return child instanceof ComponentContainer ? ((ComponentContainer)child).getDeepestSelected() : child;
			}
		}

		return null;
	}

	/**
	 * If no child is selected, the second pass selects one, so this getter can change both
	 * selection and child order.
	 */
	public Component getSelectedChild()
	{
		Component child;
		for (int index = childCount - 1; index >= 0; --index)
		{
			if (children[index] != null)
			{
				if (children[index] instanceof ComponentContainer)
				{
					if (((ComponentContainer)children[index]).isSelfSelected())
					{
						return children[index];
					}
				}
				else if (children[index].isSelected())
				{
					return children[index];
				}
			}
		}

		for (int index = childCount - 1; index >= 0; --index)
		{
			if (children[index] != null && children[index].select())
			{
				child = children[index];
				return child;
			}
		}

		return null;
	}

	public boolean isSelfSelected()
	{
		return super.isSelected();
	}

	protected void refreshChildren()
	{
		for (int index = 0; index < childCount; ++index)
		{
			children[index].refresh();
		}
	}

	public final void updateTree()
	{
		onUpdate();
		updateChildren();
	}

	/**
	 * Removes every occurrence, so a child added twice is fully detached.
	 */
	public void removeChild(Component child)
	{
		int index;
		while ((index = indexOf(child)) != -1)
		{
			removeAt(index);
		}
	}

	public void insertChild(Component component, int index)
	{
		if (index <= children.length)
		{
			// A full array grows by growSize, for example from 8 to 12 with the defaults, and
			// drawQueue is resized to match.
			if (childCount >= children.length)
			{
				Component[] grown = new Component[children.length + growSize];
				System.arraycopy(children, 0, grown, 0, children.length);
				children = grown;
				drawQueue = new Component[children.length];
			}

			if (index < childCount)
			{
				System.arraycopy(children, index, children, index + 1, childCount - index);
			}

			children[index] = component;
			++childCount;
			component.parent = this;
		}
	}

	@Override
	public void show()
	{
		active = true;
		select();
	}

	public void deactivate()
	{
		hide();
	}

	@Override
	protected void draw(Graphics g)
	{
	}

	protected void onUpdate()
	{
	}

	protected void updateChildren()
	{
		Component component;
		for (int index = 0; index < getChildCount(); ++index)
		{
			if ((component = getChild(index)) instanceof ComponentContainer)
			{
				((ComponentContainer)component).updateTree();
			}
		}
	}

	@Override
	public void render(Graphics graphics)
	{
		if (active)
		{
			// The container's own draw needs it to overlap the screen and, unless
			// drawEvenIfCovered is set, no selected child. Its children are drawn whenever it is
			// active.
			if ((drawEvenIfCovered || getSelectedChild() == null)
					&& posX + width >= 0 && posY + height >= 0
					&& posX <= Screen2.getWidth() && posY <= Screen2.getHeight())
			{
				draw(graphics);
			}
			drawChildren(graphics);
		}
	}

	public void addChild(Component child)
	{
		insertChild(child, childCount);
	}

	/**
	 * Opens a dialog in this container; the dialog is a Component.
	 */
	public void addChild(Object child)
	{
		addChild((Component) child);
	}

	public void removeChild(Object child)
	{
		removeChild((Component) child);
	}

	public int findIndex(Component target)
	{
		for (int index = 0; index < childCount; ++index)
		{
			if (children[index] == target)
			{
				return index;
			}
		}
		return -1;
	}

	@Override
	public void activate()
	{
		// Checks the container's own selection, because the overridden isSelected fails whenever a
		// child is selected, which is exactly when the event must be passed down.
		if (super.isSelected())
		{
			Component selectedChild = getSelectedChild();
			if (selectedChild != null)
			{
				selectedChild.activate();
			}
			else
			{
				active = true;
				onActivate();
			}
		}
	}

	protected void drawChildren(Graphics graphics)
	{
		// A child added or removed while drawing does not disturb this pass. The copy is cleared
		// afterwards so that it holds no references.
		System.arraycopy(children, 0, drawQueue, 0, children.length);
		for (int index = 0; index < drawQueue.length; ++index)
		{
			if (drawQueue[index] != null)
			{
				Component child = drawQueue[index];
				// Children that would overflow the right screen edge are moved back onto the screen
				if (child.relativePos && child.fitToScreen && getX() + child.getX() + child.getWidth() > Screen2.getWidth())
				{
					child.setX(Screen2.getWidth() - 2 - child.getWidth() - getX());
					// Moves the child above or below the container. With a container height of
					// 100, a child at y 10 with height 20 has its centre at 20, which is under 50,
					// so it moves to y -22.
					child.setY(child.getY() + child.getHeight() / 2 < height / 2? -2 - child.getHeight(): 2 + height);
				}

				// Relative children are drawn offset by this container's position, then restored
				int savedX;
				int savedY;
				if (child.relativePos)
				{
					savedX = child.getX();
					savedY = child.getY();
					child.setX(posX + savedX);
					child.setY(posY + savedY);
				}
				else
				{
					savedY = 0;
					savedX = 0;
				}

				child.render(graphics);
				if (child.relativePos)
				{
					child.setX(savedX);
					child.setY(savedY);
				}
			}
		}
		for (int index = 0; index < drawQueue.length; ++index)
		{
			drawQueue[index] = null;
		}
	}

	public void destroyChild(Component component)
	{
		int index;
		while ((index = indexOf(component)) != -1)
		{
			destroyAt(index);
		}
	}

	public int indexOf(Component target)
	{
		for (int index = 0; index < childCount; ++index)
		{
			if (children[index] == target)
			{
				return index;
			}
		}
		return -1;
	}

	@Override
	public void refresh()
	{
		super.refresh();
		refreshChildren();
		onRefreshed();
	}

	/**
	 * Deselects every other child and searches nested containers too, so only one selection holds
	 * across the subtree. A direct child that ends up selected is moved to the front, and the
	 * result is true.
	 */
	public boolean selectChild(Component component)
	{
		boolean selected = false;
		int selectedIndex = -1;

		for (int index = childCount - 1; index >= 0; --index)
		{
			if (children[index] != null)
			{
				if (children[index] == component)
				{
					boolean makeSelected;
					if (component instanceof ComponentContainer)
					{
						makeSelected = !((ComponentContainer)component).isSelfSelected();
					}
					else
					{
						makeSelected = !component.isSelected();
					}

					if (makeSelected)
					{
						selected = component.select();
					}
					else
					{
						selected = true;
					}

					if (selected)
					{
						selectedIndex = index;
					}
				}
				else
				{
					children[index].deselect();
					if (children[index] instanceof ComponentContainer)
					{
						((ComponentContainer)children[index]).selectChild(component);
					}
				}
			}
		}

		if (selected)
		{
			moveToFront(selectedIndex);
		}

		return selected;
	}

	/**
	 * Tells the listeners of an event of this container.
	 */
	protected void sendEvent(int event, int value)
	{
		notifyListeners(event, value);
	}

	/**
	 * Reports a result to the listeners, e.g. 5 when the container is done.
	 */
	protected void setState(int event, int value)
	{
		notifyListeners(event, value);
	}

	public Component getChild(int index)
	{
		// Indices at or past childCount give null.
		return index >= childCount ? null : children[index];
	}

	public void removeAt(int index)
	{
		// The parent link is dropped and the slot freed at the end is cleared.
		children[index].parent = null;
		System.arraycopy(children, index + 1, children, index, children.length - index - 1);
		children[childCount - 1] = null;
		--childCount;
	}

	public void destroyAt(int index)
	{
		// Refreshes the child before detaching it, so its renderer gets one last prepare.
		children[index].refresh();
		removeAt(index);
	}
}
