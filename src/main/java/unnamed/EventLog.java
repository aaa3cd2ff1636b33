package unnamed;

import java.util.Vector;

/**
 * Events the player causes while a script runs, such as kind 3 posted by battle scripts for the
 * player's own actions. refresh hands the collected events to the trace log, which sends them to
 * the server as one frame of tab-separated entries; clear drops what was not handed on.
 */
public class EventLog {
    public static final EventLog instance = new EventLog();
    private final Vector kinds = new Vector();
    private final Vector texts = new Vector();

    public void post(int kind, int id, int value) {
        this.kinds.addElement(new Integer(kind));
        this.texts.addElement(id + "\t" + value);
    }

    public void refresh() {
        if (this.kinds.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.kinds.size(); ++i) {
            TraceLog.shared.append(((Integer) this.kinds.elementAt(i)).intValue(), (String) this.texts.elementAt(i));
        }
        TraceLog.shared.advanceFrame();
        this.clear();
    }

    public void clear() {
        this.kinds.removeAllElements();
        this.texts.removeAllElements();
    }
}
