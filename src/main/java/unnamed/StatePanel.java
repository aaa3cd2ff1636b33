/*
 * List whose input depends on a three-value state. In 0 input reaches the list. In 1, set by
 * requestUpdate, each frame waits for the runtime. In 2 a packet delegate is registered with
 * TuusinManager, and each frame checks whether it is still there, returning to 0 once it is gone.
 */
package unnamed;

public class StatePanel extends SelectionList {

    private int state;
    private PacketDelegate panel;

    private void fitToScreen() {
        // When the runtime is ready, the busy flag is read and cleared: busy goes to 2,
        // otherwise 0. While not ready, the state stays 1.
        if (DojaSystem.instance.isReady()) {
            boolean isLocked = ServerProtocol.isBusy();
            ServerProtocol.clearBusy();

            int targetState = isLocked ? 2 : 0;
            setState(targetState);
        }
    }

    private void openPanel() {
        panel = new PacketDelegate(70, null);
        TuusinManager instance = TuusinManager.instance;
        instance.add(panel);
    }

    /**
     * Leaving state 2 drops the delegate and entering 2 registers a new one, so setting 2 again
     * replaces the delegate.
     */
    private void setState(int newState) {
        switch (state) {
            case 2:
                closePanel();
                break;
        }

        state = newState;

        switch (state) {
            case 2:
                openPanel();
                break;
        }
    }

    private void pollPanel() {
        if (!TuusinManager.instance.contains(panel)) {
            setState(0);
        }
    }

    private void closePanel() {
        panel = null;
    }

    public StatePanel() {
        panel = null;
        setState(0);
    }

    public void requestUpdate() {
        setState(1);
    }

    @Override
    protected void handleInput() {
        switch (state) {
            case 0:
                super.handleInput();
                break;
            case 1:
                fitToScreen();
                break;
            case 2:
                pollPanel();
                break;
        }
    }

    @Override
    public void onClose() {
        // Resetting to 0 drops any pending delegate before the list closes.
        setState(0);
        super.onClose();
    }
}
