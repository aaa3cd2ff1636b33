/*
 * Component base that keeps an array of MenuListener callbacks, grown by one on each addListener
 * and cleared by setListener. Subclasses broadcast an event code and index to them in registration
 * order; with no listener, notifyListeners does nothing.
 */
package unnamed;

public abstract class NotifyingComponent extends Component {
    protected MenuListener[] listeners;

    public NotifyingComponent() {
        this.listeners = null;
    }

    protected void notifyListeners(int event, int index) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.length; ++i) {
                this.listeners[i].onChange(this, event, index);
            }
        }
    }

    /**
     * Replaces every registered listener with this one.
     */
    public void setListener(MenuListener listener) {
        this.listeners = null;
        addListener(listener);
    }

    public void addListener(MenuListener listener) {
        if (this.listeners == null) {
            this.listeners = new MenuListener[1];
            this.listeners[0] = listener;
        } else {
            // Copies into an array one longer, so a listener added twice is called twice.
            MenuListener[] grown = new MenuListener[this.listeners.length + 1];
            System.arraycopy(this.listeners, 0, grown, 0, this.listeners.length);
            grown[grown.length - 1] = listener;
            this.listeners = grown;
        }
    }
}
