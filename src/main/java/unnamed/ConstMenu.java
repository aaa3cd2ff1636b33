/*
 * Builds one UI component, the scene, whose kind is chosen by the type given to the constructor,
 * then drives it through the MenuController calls. Labels, width, height and scrollable are read
 * only when buildComponents runs, so they must be set first. The first setMenuState(1) builds the
 * scene and adds it to the world screen's root. onChange records the action types coming from the
 * scene and, for the main type, drives the attached ScrollingText listener. Most accessors cast
 * the scene to one concrete class, so each works only for the menu types that build that class.
 */
package unnamed;

public class ConstMenu implements MenuController,CursorListener {
	public Component scene;
	public ScrollingText listener;
	/**
	 * Holds the last value given to setMenuState, stored before that value is checked.
	 */
	public int menuState;
	private String[] labels;
	/**
	 * These are final instance fields with constant initializers, so they are constant variables
	 * and can serve as case labels in the switches below.
	 */
	public final int TYPE_MAIN = 0;
	public final int TYPE_ONE = 1;
	public final int TYPE_TWO = 2;
	public final int TYPE_THREE = 3;
	public final int TYPE_FOUR = 4;
	public final int TYPE_FIVE = 5;
	public final int TYPE_HUNDRED = 100;
	public final int TYPE_997 = 997;
	public final int TYPE_998 = 998;
	public final int TYPE_999 = 999;
	public int[] slots = new int[4];
	public int selectedIndex = 0;
	public int scrollOffset = 0;
	/**
	 * Previous and latest action types reported by the scene itself through onChange;
	 * consumeChange compares the two.
	 */
	private int lastComponentType = 0;
	private int componentType = 0;
	private final int menuType;
	public int width;
	public int height;
	/**
	 * One array of lines per entry, filled by the default branch of setText and indexed by the
	 * list's cursor index in onChange.
	 */
	public String[][] wrappedLines = null;
	/**
	 * Copied into autoScroll for type 2 and into scrollEnabled for type 3 at build time.
	 */
	public boolean scrollable = true;

	/**
	 * The scene stays null until buildComponents or the first setMenuState(1).
	 */
	public ConstMenu(int type) {
		System.out.println("ConstMenu const:01");
		menuType = type;
		width = 100;
		height = 0;
	}

	/**
	 * A null argument also fails the instanceof test, so it returns null after printing a stack
	 * trace, as any non-ConstMenu does.
	 */
	public static ConstMenu from(Object menu) {
		ConstMenu menu2;
		try {
			if (!(menu instanceof ConstMenu))
				throw new ClassCastException();
			menu2 = (ConstMenu)menu;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
			menu2 = null;
		}
		return menu2;
	}

	@Override
	public void buildComponents() {
		System.out.println("ConstMenu inst:" + this.menuType);
		switch (this.menuType) {
			case TYPE_MAIN: {
				LabelWindow[] labels2 = new LabelWindow[this.labels.length];
				BorderedBackgroundRenderer border = new BorderedBackgroundRenderer();
				// Labels are stacked 18 units apart before scaling, so the third label (i = 2)
				// sits at scaleX(36).
				for (int i = 0; i < labels2.length; i++) {
					labels2[i] = new LabelWindow(null, this.labels[i], null, TextUtil.scaleX(this.width));
					labels2[i].spacing = TextUtil.scaleX(3);
					labels2[i].setRenderer(border);
					labels2[i].posY = TextUtil.scaleX(i * 18);
					labels2[i].focused = true;
				}
				// The list is placed scaleX(89) in from the right edge, and vertically at the top
				// of a centred 240-unit band plus 22 units.
				this.scene = (SelectionList)new SelectionList(labels2);
				((SelectionList)this.scene).childrenRelative = true;
				((SelectionList)this.scene).onCursorChanged();
				((SelectionList)this.scene).cursorStyle = -1;
				((SelectionList)this.scene).setPosition(Screen2.getWidth() - TextUtil.scaleX(89), (Screen2.getHeight() - TextUtil.scaleX(240)) / 2 + TextUtil.scaleX(22));
				((SelectionList)this.scene).setPadding(4, 8, 3, 0);
				break;
			}
			case TYPE_TWO: {
				PanelBorder border2 = new PanelBorder();
				border2.setMargins(TextUtil.scaleX(15), TextUtil.scaleX(15), TextUtil.scaleX(28), TextUtil.scaleX(28));
				// Sized from width divided by the line height and height divided by 18; with
				// height 180 the second argument is 10.
				ItemList2 scroll = new ItemList2(this.width / Theme.getLineHeight(), this.height / 18, border2);
				scroll.setPadding(4, 4, 3, 0);
				for (int j = 0; j < this.labels.length; ++j) {
					scroll.appendString(this.labels[j], Theme.WHITE);
				}
				scroll.autoScroll = this.scrollable;
				this.scene = scroll;
				break;
			}
			case TYPE_THREE: {
				this.scene = new ArrowSelector();
				ScrollBar sb = new ScrollBar(TextUtil.scaleX(16), TextUtil.scaleX(14));
				((ArrowSelector)this.scene).setupWithListener(this.height, this.width, sb, null, 0);
				((ArrowSelector)this.scene).barWidth = TextUtil.scaleX(16);
				// Elements 2 and 3 of the scroll bar's bounds become the left and right arrow
				// positions.
				int[] bounds = sb.getBounds();
				((ArrowSelector)this.scene).arrowLeft = bounds[2];
				((ArrowSelector)this.scene).arrowRight = bounds[3];
				((ArrowSelector)this.scene).arrowY = -TextUtil.scaleX(14);
				((ArrowSelector)this.scene).arrowX = -TextUtil.scaleX(14);
				((ArrowSelector)this.scene).scrollEnabled = this.scrollable;
				break;
			}
			case TYPE_FOUR: {
				this.scene = new ChoiceWindow();
				break;
			}
			case TYPE_FIVE: {
				this.scene = new ItemList2(this.width, this.height);
				break;
			}
			case TYPE_HUNDRED: {
				PanelBorder border2 = new PanelBorder();
				border2.setMargins(TextUtil.scaleX(15), TextUtil.scaleX(15), TextUtil.scaleX(28), TextUtil.scaleX(28));
				this.scene = (Component)new ChildContainer();
				this.scene.width = this.width;
				this.scene.height = this.height;
				this.scene.setBorder(border2);
				this.scene.setAlpha(160);
				this.scene.setBorder(border2);
				break;
			}
			case TYPE_998: {
				PanelBorder border2 = new PanelBorder();
				border2.setMargins(TextUtil.scaleX(0), TextUtil.scaleX(0), TextUtil.scaleX(0), TextUtil.scaleX(0));
				this.scene = new ChoiceWindow();
				((ChoiceWindow)this.scene).setBorder(border2);
				break;
			}
			case TYPE_999: {
				PanelBorder border2 = new PanelBorder();
				border2.setMargins(TextUtil.scaleX(0), TextUtil.scaleX(0), TextUtil.scaleX(0), TextUtil.scaleX(9));
				// Uses the fixed sizes 34 and 13, whatever width and height hold.
				this.scene = new ItemList2(34, 13);
				break;
			}
		}
	}

	@Override
	public void setWidth(int value) {
		// Only stores the value; a scene that is already built is not resized.
		this.width = value;
	}

	public void add(Component comp) {
		// Types 999 and 5 build an ItemList2, so their items go through addItem. Type 100 builds a
		// ChildContainer. Every other type is cast to ComponentContainer.
		if (this.menuType == 999 || this.menuType == 5) {
			((ItemList2)this.scene).addItem(comp);
		} else if (this.scene instanceof ChildContainer) {
			((ChildContainer)this.scene).addChild((Object)comp);
		} else {
			((ComponentContainer)this.scene).addChild(comp);
		}
	}

	@Override
	public void onChange(Component srcComp, int type, final int p1) {
		System.out.println("ConstMenu:componentAction type:" + type + ",srcComp:" + srcComp);
		// Only actions from this menu's own scene shift the recorded type pair; the listener
		// handling below runs whatever the source is.
		if (srcComp == this.scene) {
			this.lastComponentType = this.componentType;
			this.componentType = type;
		}
		switch (this.menuType) {
			case TYPE_MAIN: {
				if (this.listener != null) {
					if (type == 4) {
						this.listener.finish();
						break;
					}
					if (type == 1) {
						// Finishes only when the chosen item is the last one; with 5 items that is
						// index 4.
						if (((SelectionList)this.scene).getIndex() == ((SelectionList)this.scene).getItemCount() - 1) {
							this.listener.finish();
							break;
						}
						break;
					} else if (type == 2 || type == 6) {
						if (!this.listener.isFinished()) {
							this.listener.stopScrolling();
						}
						this.listener.clear();
						this.listener.setMessages(this.wrappedLines[((SelectionList)this.scene).getCursorIndex()], Theme.WHITE);
						Screen2.getInstance().sendCommand(1, "");
						break;
					} else {
						if (type == 5 && this.listener != null) {
							this.listener.advance();
							break;
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * The submenu's scene is added as a child, which requires this scene to be a
	 * ComponentContainer.
	 */
	public void attachMenu(ConstMenu submenu) {
		((ComponentContainer)this.scene).addChild(submenu.getComponent());
	}

	@Override
	public void setContent(Object scroll) {
        ((SelectionList)scene).add((Object)ConstLabel.cast(scroll).getChild());
	}

	@Override
	public void setSizes(int[] slots) {
	}

	public void setItems(Object[] items) {
		((SelectionList)this.scene).setItems(items);
	}

	public void addAll(Object[] items) {
		for (int i = 0; i < items.length; i++) {
			((SelectionList)this.scene).add(items[i]);
		}
	}

	public void setSelectedIndex(int index) {
		((SelectionList)this.scene).setSelectedIndex(index);
	}

	public int getItemCount() {
		return ((SelectionList)this.scene).getItemCount();
	}

	@Override
	public void setNames(String[] name) {
	}

	// Returns the latest action type of the scene when it differs from the previous one, otherwise 0.
	public int consumeChange() {
		// Nothing is reset here. If the latest type is 2 after a 4, every call returns 2 until
		// onChange or setComponentType changes the pair; two equal types in a row give 0.
		int result = 0;
		if (this.componentType != this.lastComponentType) {
			result = this.componentType;
		}
		return result;
	}

	@Override
	public void setHeight(int value) {
		this.height = value;
	}

	public void setEntries(Object[] entries) {
		((ArrowSelector)this.scene).resetOptions(entries);
	}

	public void setText(String[] lines) {
		switch (this.menuType) {
			case 3:
			case TYPE_MAIN: {
				SelectionList menu = (SelectionList)this.scene;
				// An empty lines array throws here, because lines[0] is read first.
				if ("".equals(lines[0])) {
					menu.tooltip = null;
					break;
				}
				if (menu.tooltip == null) {
					// The ListStyle is created only once and then reused for multi-line text.
					menu.tooltip = new ListStyle(38, 2);
				}
				if (lines.length == 1) {
					menu.setTooltip(lines[0]);
					break;
				}
				menu.tooltip.setLines(lines);
				break;
			}
			default: {
				// Each string is split on newlines into its own array, so "a\nb" becomes {"a",
				// "b"}. The listener becomes the world screen's scroll text.
				String[][] wrapped = new String[lines.length][];
				for (int i = 0; i < wrapped.length; ++i) {
					wrapped[i] = ArrayUtil.split(lines[i], '\n');
				}
				this.wrappedLines = wrapped;
				this.listener = WorldScreen.instance.scrollText;
				break;
			}
		}
	}

	/**
	 * State 1 opens the scene, built first when the menu has none yet (a script's menu is built
	 * once its labels and size are set) and put on the world screen, whence detach takes it;
	 * 2 dismisses it and 0 only records the state. A
	 * ChoiceWindow is attached to uiRoot instead, without opening the listener. Any other state
	 * throws StateException after menuState is already set.
	 */
	@Override
	public void setMenuState(int state) {
		System.out.println("instanceType : " + this.menuType + ", setMenuState : " + state);
		this.menuState = state;
		switch (state) {
			case 0: {
				break;
			}
			case 1: {
				if (this.scene == null) {
					this.buildComponents();
					WorldScreen.instance.root.addChild(this.scene);
				}
				if (this.scene instanceof ChoiceWindow) {
					((ChoiceWindow)this.scene).attachTo(WorldScreen.instance.root);
				}
				else {
					this.scene.open();
					if (this.listener != null) {
						this.listener.open();
					}
				}
				break;
			}
			case 2: {
				((ActionWidget)this.scene).dismiss();
				if (this.listener != null) {
					this.listener.close();
				}
				break;
			}
			default: {
				throw new StateException("state:" + state);
			}
		}
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	@Override
	public int[] getSize() {
		// Returns a new array built from the scene's own size, which can differ from the width and
		// height fields; type 999, for one, ignores them.
		return new int[] { this.scene.width, this.scene.height };
	}

	@Override
	public void detach() {
		// The scene field keeps its value, so a later setMenuState(1) neither rebuilds the scene
		// nor adds it back to the root.
		WorldScreen.instance.root.removeChild(this.scene);
	}

	public void setComponentType(int type) {
		// Overwrites only the latest type; lastComponentType is not shifted.
		this.componentType = type;
	}

	@Override
	public void refresh() {
		// Only type 4 does anything here: it resets opacity, style and lines from labels, with no
		// delay, no cancelling and input locked.
		switch (this.menuType) {
			case TYPE_FOUR: {
				((ChoiceWindow)this.scene).setAlpha(255);
				((ChoiceWindow)this.scene).setStyle(UiBuilder.defaultStyle);
				((ChoiceWindow)this.scene).setLines(this.labels);
				((ChoiceWindow)this.scene).delay = 0;
				((ChoiceWindow)this.scene).cancelable = false;
				((ChoiceWindow)this.scene).inputLocked = true;
				break;
			}
		}
	}

	public void scrollTo(int index) {
		SelectionList scroll = (SelectionList)this.scene;
		// Clamps the index to the range 0 to the item count; with 10 items, -3 becomes 0 and 12
		// becomes 10.
		if (index > scroll.getItemCount()) {
			index = scroll.getItemCount();
		}
		scroll.setCursor((index < 0) ? 0 : index);
	}

	@Override
	public Component getComponent() {
		return this.scene;
	}

	public String getItem(int index) {
		SelectionList scroll = (SelectionList)this.scene;
		System.out.println("SceneCtrl ob3j:");
		Object item = scroll.getItem(index);
		// A LabelWindow gives its toString and null gives an empty string; any other item is cast
		// to String, which throws for other classes.
		String text = (item instanceof LabelWindow) ? ((LabelWindow)item).toString() : ((item == null) ? null : ((String)item));
		if (text == null) {
			text = "";
		}
		return text;
	}

	@Override
	public Component getView() {
		return this.scene;
	}

	public void setFocus(int index) {
		((SelectionList)this.scene).removeItemAt(index);
	}

	@Override
	public boolean isReady() {
		// Throws before the scene is built, since the scene is null until then.
		return this.scene.active;
	}

	public int getIndex() {
		return ((SelectionList)this.scene).getIndex();
	}

	public int getPosition() {
		// Gives the cursor index for a SelectionList, firstIndex for an ItemList2, and -1
		// otherwise.
		int position = -1;
		if (this.scene instanceof SelectionList) {
			position = ((SelectionList)this.scene).getCursorIndex();
		} else if (this.scene instanceof ItemList2) {
			position = ((ItemList2)this.scene).firstIndex;
		}
		return position;
	}

	public ActionWidget getScene() {
		return (ActionWidget)this.scene;
	}

	public Object getValue() {
		return ((SelectionList)this.scene).getCursorItem();
	}

	public int getSelection() {
		return ((SelectionList)this.scene).getCursorOffset();
	}

	@Override
	public void setX(int value) {
		// Forwards to the scene, so this works only after the scene is built, unlike setWidth and
		// setHeight.
		this.scene.setX(value);
	}

	@Override
	public void setY(int value) {
		this.scene.setY(value);
	}
}
