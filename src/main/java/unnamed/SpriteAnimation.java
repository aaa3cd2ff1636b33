package unnamed;

/**
 * An effect scene played as an animated sprite: its time is given in milliseconds and turned
 * into frames at speed milliseconds per frame.
 */
public class SpriteAnimation extends Mesh {
    /** Milliseconds per frame. */
    public float speed = 50;
    /** Whether the renderer starts the animation over after its last frame. */
    public boolean looping;
    /** Whether the creature it was given to (Creature.playEffect) still draws it. */
    public boolean playing;

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * The blend mode the sprite is drawn with, as Model3D.blendMode.
     */
    public void setMode(int mode) {
        setBlendMode(mode);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Sets the time from milliseconds; for example, 75 ms at 50 ms per frame is frame 1.5.
     */
    @Override
    public void setTime(int ms) {
        super.setTime((int) (ms * 65536L / speed));
    }

    /**
     * Ends the playing: the creature no longer draws it.
     */
    public void stop() {
        this.playing = false;
    }

    public void dispose() {
        release();
    }
}
