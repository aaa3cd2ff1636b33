package unnamed;

/**
 * Fills the field's background with the scene's back colour before the scene is drawn over it.
 */
public class FieldBackdrop implements GameStep {

    @Override
    public void update(GameLoop loop) {
        loop.getRenderer().fillBackground(SceneConfig.instance.backColor);
    }

    @Override
    public void dispose() {
        // The backdrop holds nothing of its own.
    }
}
