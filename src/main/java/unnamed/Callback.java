package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A unit's speech in a script. Lines come from the unit's text file, read from the quest archive
 * or the field text source, or are given directly; each shows as the unit's caption for duration
 * ms and queued lines follow in turn. With flag set a line stays until replaced or reset.
 * autoClose takes the last line down when its time is up. A callback tween may cut the running
 * line short through onComplete.
 */
public class Callback {
    static final int DEFAULT_DURATION = 3000;
    public final Creature creature;
    public boolean flag;
    public boolean autoClose = true;
    /** True when no line is counting down; a blocking talk waits for it. */
    public boolean finished = true;
    public int duration = DEFAULT_DURATION;
    /** Vertical offset of the caption in pixels. */
    public int offset;
    private final String[] lines;
    private final Vector queue = new Vector();
    private String text;
    private boolean visible = true;
    private int remaining;

    public Callback(Creature creature, String text, ResourceLoader source) {
        this.creature = creature;
        this.lines = text != null ? readLines(source, text) : new String[0];
    }

    private static String[] readLines(ResourceLoader source, String name) {
        try {
            InputStream stream = source.openStream(name);
            return stream != null ? TextUtil.readLines(stream) : new String[0];
        } catch (IOException e) {
            GameLoop.logError(name, e);
            return new String[0];
        }
    }

    public void setText(String text) {
        this.queue.removeAllElements();
        this.show(text);
    }

    public void setValue(int value) {
        this.setText(this.lines[value]);
    }

    public void queueText(String text) {
        if (this.finished && !this.flag) {
            this.show(text);
        } else {
            this.queue.addElement(text);
        }
    }

    public void queueValue(int value) {
        this.queueText(this.lines[value]);
    }

    private void show(String text) {
        this.text = text;
        this.remaining = this.duration;
        this.finished = this.flag;
        this.creature.talking = !this.flag;
        this.creature.caption = this.visible ? text : null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        this.creature.caption = visible ? this.text : null;
    }

    public void reset() {
        this.queue.removeAllElements();
        this.text = null;
        this.finished = true;
        this.creature.talking = false;
        this.creature.caption = null;
    }

    /** Counts the shown line down and moves on to the next queued line. */
    public void update() {
        if (this.finished || this.flag) {
            return;
        }
        this.remaining -= GameLoop.frameMs;
        if (this.remaining <= 0) {
            this.onComplete();
        }
    }

    public void onComplete() {
        if (!this.queue.isEmpty()) {
            String next = (String) this.queue.firstElement();
            this.queue.removeElementAt(0);
            this.show(next);
            return;
        }
        this.finished = true;
        this.creature.talking = false;
        if (this.autoClose) {
            this.text = null;
            this.creature.caption = null;
        }
    }
}
