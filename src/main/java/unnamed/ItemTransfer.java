package unnamed;

/**
 * Hands items to another player or takes them back. give and take send the request and show the
 * widget until the server has answered; then finished is set and the widget closes, which its
 * listener sees as event 5.
 */
public class ItemTransfer extends ActionWidget {
    private static final int REQUEST_GIVE = 42;
    private static final int REQUEST_TAKE = 43;
    public boolean finished;
    private final int mode;
    private CallRecord request;

    public ItemTransfer(int mode) {
        this.mode = mode;
    }

    public void give(int id, String name) {
        this.start(REQUEST_GIVE, id, name);
    }

    public void take(int id, String name) {
        this.start(REQUEST_TAKE, id, name);
    }

    private void start(int type, int id, String name) {
        this.finished = false;
        this.request = UnitList.current.createRequest(type, id, name, this.mode);
        // Another request still queued means none was sent; the transfer ends at once.
        if (this.request == null) {
            this.finished = true;
        } else {
            this.show();
        }
    }

    @Override
    protected void paint(Graphics g) {
        if (this.request != null && this.request.isDone()) {
            this.request = null;
            this.finished = true;
            this.close();
        }
    }
}
