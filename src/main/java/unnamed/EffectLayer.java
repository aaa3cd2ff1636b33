package unnamed;

import java.util.Vector;

/**
 * The effects that scripts put on the scene, kept per layer so that a layer can be cleared at
 * once.
 */
public class EffectLayer {
    public static final EffectLayer[] layers = {new EffectLayer()};

    private final Vector<Resource3D> effects = new Vector<Resource3D>();

    public void add(Resource3D effect) {
        effects.addElement(effect);
    }

    /**
     * Releases every effect of the layer and empties it.
     */
    public void clear() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i).release();
        }
        effects.removeAllElements();
    }
}
