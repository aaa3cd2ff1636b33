package unnamed;

/**
 * Loads the effects that scripts play, and keeps them on the first effect layer until the
 * script's scene clears it.
 */
public class EffectLoader {

    public static Resource load(ResourceLoader source, String name) {
        Resource effect = ScratchpadStore.loadResource(source, name);
        EffectLayer.layers[0].add(effect);
        return effect;
    }
}
