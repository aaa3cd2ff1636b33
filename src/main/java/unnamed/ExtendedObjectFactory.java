package unnamed;

/**
 * The factory that the Android launcher installs through PlatformBridge.launch: each object for
 * which an extended class exists is built as that class, with the same arguments.
 */
public class ExtendedObjectFactory extends ObjectFactory {

    @Override
    public OptionsMenu createOptionsMenu(GameLoop state, UiSettings settings, WorldScreen field,
                                 ScrollBar listener, int mode) {
	    return new ExtendedOptionsMenu(state, settings, field, listener, mode);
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
	    return new PlatformBridge();
    }
}
