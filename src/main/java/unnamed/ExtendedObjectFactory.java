/*
 * Overrides ObjectFactory's creation methods so that each returns a subtype of the type it
 * declares, built with new on every call and passed the arguments unchanged and in order.
 */
package unnamed;

/**
 * The factory that the Android launcher installs through PlatformBridge.launch: each object for
 * which an extended class exists is built as that class, with the same arguments.
 */
public class ExtendedObjectFactory extends ObjectFactory {

    @Override
    public OptionsMenu createOptionsMenu(GameLoop state, UiSettings settings, WorldScreen field,
                                 ScrollBar listener, int mode) {
	    // ExtendedOptionsMenu takes all five arguments in the order that the base signature lists
	    // them.
	    return new ExtendedOptionsMenu(state, settings, field, listener, mode);
    }

    @Override
    public TitleMenu createTitleMenu(GameLoop state, GameSession control) {
	    // The title menu is built as a ResultMenu, which the return type requires to be a
	    // TitleMenu.
	    return new ResultMenu(state, control);
    }

    @Override
    public WorldScreen createWorldScreen(GameLoop state, String name) {
	    return new TargetTracker(state, name);
    }

    @Override
    public LetWalkTask createLetWalkTask(Creature creature) {
	    return new GuidedWalkTask(creature);
    }

    @Override
    public ServerConfig createServerConfig() {
	    // Each call returns a new PlatformBridge as the server configuration, so callers share no
	    // instance.
	    return new PlatformBridge();
    }

    @Override
    public Slider createSpriteEntry(String name, int x, int y, int w, int h, int frames, int frameW) {
	    return new SnapSlider(name, x, y, w, h, frames, frameW);
    }

    @Override
    public ComponentContainer createFrameEntry(int animFrame, String name, int x, int y, int w, int h) {
	    return new WebTipPanel(animFrame, name, x, y, w, h);
    }

    @Override
    public ItemMenu createBattlePanelWith(int type, Object origin, GameLoop state,
                             BattleScreen battle, PlayerStatusBar[] listener) {
	    return new ScrollingItemMenu(type, origin, state, battle, listener);
    }

    @Override
    public StatAllocScreen createStatAllocScreen(int tab) {
	    return new StatAllocAdvancedScreen(tab);
    }

    @Override
    public BounceSprite createBounceSprite(int type, int x, int y) {
	    // Both bounce sprite overloads build a SelectableButton, one from a position and the other
	    // from ready frames.
	    return new SelectableButton(type, x, y);
    }

    @Override
    public BounceSprite createBounceSpriteFromBitmaps(int type, Bitmap2[] frames) {
	    return new SelectableButton(type, frames);
    }

    @Override
    public GachaMenu createGachaMenu(int visits) {
	    return new GachaScreen(visits);
    }

    @Override
    public ChoiceWindow createChoiceWindow() {
	    return new TextChoiceWindow();
    }

    @Override
    public ViewHandler createViewHandler() {
	    // Takes no arguments; the view handler is a new ToolbarSkin.
	    return new ToolbarSkin();
    }
}
