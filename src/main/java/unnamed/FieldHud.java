/*
 * Each frame the oldest NoticeBoard notice is peeked and drawn centred at the top, in the preset
 * colour of its kind with a black shadow. The timer counts down by frameMs, and when it runs out
 * the notice is popped so the next peek returns the following one.
 */
package unnamed;

/**
 * Shows the oldest queued notice of NoticeBoard for SHOW_MS at the top of the field, then the
 * next one.
 */
public class FieldHud implements GameStep {
    static final int SHOW_MS = 3000;
    private String shown;
    private int timer;

    @Override
    public void update(GameLoop loop) {
        NoticeBoard board = NoticeBoard.instance;
        String text = board.peek();
        // The check is by reference, so a different String object restarts the SHOW_MS count even
        // if its text is equal; a null peek also resets it.
        if (text != this.shown) {
            this.shown = text;
            this.timer = SHOW_MS;
        }
        if (text == null) {
            return;
        }
        Graphics g = loop.graphics;
        int x = (Screen2.getWidth() - TextUtil.scaleX(Theme.defaultFont.measure(text))) / 2;
        TextUtil.drawTextShadow(g, text, x, TextUtil.scaleX(4), Graphics.presetColor(board.kindOf(text)), Graphics.rgb(0, 0, 0));
        this.timer -= GameLoop.frameMs;
        if (this.timer <= 0) {
            board.pop();
            // Clearing shown makes the next frame treat whatever it peeks as new, even the same
            // String instance, so its timer starts afresh.
            this.shown = null;
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "FieldHud";
    }
}
