/*
 * Builds game and menu objects on request, passing each method's arguments straight to the
 * matching constructor and returning the new object. Callers depend only on the factory's return
 * types, so the concrete class a method returns can differ from the declared one. The create
 * overloads forward to the named methods or pick a subclass.
 */
package unnamed;

/**
 * ObjectFactory - 게임 객체를 생성하는 팩토리.
 */
public class ObjectFactory {

    // --- 메서드 ---

    public Slider createSpriteEntry(String name, int x, int y, int w, int h, int frames, int frameW) {
	return new Slider(name, x, y, w, h, frames, frameW);
    }

    public ComponentContainer createFrameEntry(int animFrame, String name, int x, int y, int w, int h) {
	return null;
    }

    public ItemMenu createBattlePanel(int type, Object origin, GameLoop state) {
	    // Same as createBattlePanelWith with no battle screen and no status-bar array.
	    return createBattlePanelWith(type, origin, state, null, null);
    }

    public ItemMenu createBattlePanelWith(int type, Object origin, GameLoop state,
                             BattleScreen battle, PlayerStatusBar[] listener) {
	    // The five arguments reach the ItemMenu constructor in the same order.
	    return new ItemMenu(type, origin, state, battle, listener);
    }

    public OptionsMenu createOptionsMenu(GameLoop state, UiSettings settings, WorldScreen field,
                                 ScrollBar listener, int mode) {
	    return new OptionsMenu(state, settings, field, listener, mode);
    }

    public StatAllocScreen createStatAllocScreen(int tab) {
	    return new StatAllocScreen(tab);
    }

    public TitleMenu createTitleMenu(GameLoop state, GameSession control) {
	    return new TitleMenu(state, control);
    }

    public BounceSprite createBounceSprite(int type, int x, int y) {
	    return new BounceSprite();
    }

    public BounceSprite createBounceSpriteFromBitmaps(int type, Bitmap2[] frames) {
	    return new BounceSprite();
    }

    public WorldScreen createWorldScreen(GameLoop state, String name) {
	    return new WorldScreen(state, name);
    }

    public LetWalkTask createLetWalkTask(Creature creature) {
	    return new LetWalkTask(creature);
    }

    public ServerConfig createServerConfig() {
	    return new ServerConfig();
    }

    public GachaMenu createGachaMenu(int visits) {
	    return new GachaMenu(visits);
    }

    public Creature createGameObject() {
	    return new Creature();
    }

    public ChoiceWindow createChoiceWindow() {
	    return new ChoiceWindow();
    }

    public ChoiceWindow create() {
	    // Same result as createChoiceWindow; the overload lets callers build a window without
	    // naming the method.
	    return createChoiceWindow();
    }

    public StatAllocScreen create(int tab) {
	    // The status screen with the widget view that index 1 selects when the bridge is enabled.
	    return new StatAllocAdvancedScreen(tab);
    }

    public ComponentContainer create(int id, String text, int left, int top, int width, int height) {
	    // Forwards all six arguments in order, the id becoming the animation frame.
	    return createFrameEntry(id, text, left, top, width, height);
    }

    public ModuleMenu createModuleMenu(int mode) {
	    return new ModuleMenu(mode);
    }

    public ViewHandler createViewHandler() {
	    return new ViewHandler();
    }

    public ImageLoader2 createNetwork() {
	    // The returned loader is a BinaryImageLoader, seen by callers only as ImageLoader2.
	    return new BinaryImageLoader();
    }
}
