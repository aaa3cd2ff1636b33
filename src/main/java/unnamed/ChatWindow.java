package unnamed;

/**
 * The chat window step: draws the newest chat lines that ChatManager keeps, one row per line, at
 * the top left of the screen. BattleScreen sizes it with UiSettings.layoutStyle rows when a battle
 * opens and releases it when the battle ends; with no rows nothing is drawn.
 */
public class ChatWindow implements GameStep {
    public static ChatWindow instance = new ChatWindow();
    private int rows;

    private ChatWindow() {
    }

    public static ChatWindow getInstance() {
        return instance;
    }

    public void init(int rows) {
        this.rows = rows;
    }

    public void release() {
        this.rows = 0;
    }

    @Override
    public void update(GameLoop loop) {
        TextLines lines = ChatManager.instance.textStyle;
        int count = lines.getLineCount();
        int y = TextUtil.scaleX(2) + Theme.defaultFont.getAscent();
        for (int i = Math.max(0, count - this.rows); i < count; i++) {
            lines.drawLines(TextUtil.scaleX(2), y, i * lines.getWidth(), lines.getLineLength(i), loop.graphics);
            y += Theme.defaultFont.getHeight() + 1;
        }
    }

    @Override
    public void dispose() {
        this.rows = 0;
    }
}
