package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Queue of field notices. FieldHud shows the oldest one at a time; an owner may withdraw its
 * notice from tags before it is shown.
 */
public class NoticeBoard {
    public static final NoticeBoard instance = new NoticeBoard();
    /** Queued notice texts, oldest first. */
    public final Vector tags = new Vector();
    private final Hashtable kinds = new Hashtable();

    /**
     * kind is a preset colour index of Graphics.
     */
    public void post(String text, int kind) {
        this.tags.addElement(text);
        this.kinds.put(text, new Integer(kind));
    }

    public String peek() {
        return this.tags.isEmpty() ? null : (String) this.tags.firstElement();
    }

    public int kindOf(String text) {
        Integer kind = (Integer) this.kinds.get(text);
        return kind == null ? 0 : kind.intValue();
    }

    public void pop() {
        String text = this.peek();
        if (text != null) {
            this.tags.removeElementAt(0);
            if (!this.tags.contains(text)) {
                this.kinds.remove(text);
            }
        }
    }
}
