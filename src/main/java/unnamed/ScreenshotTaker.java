/*
 * Reads at most one key per tick and turns it into a game action, and saves the screen as a JPEG
 * while SaveData2.instance.ready is set. tick runs saveScreenshot before it reads keys, so a
 * capture armed by a key press happens on the following tick. A key with action 2 sets ready when
 * chatOpen or flag is set, and saveScreenshot clears ready after every attempt.
 */
package unnamed;

public class ScreenshotTaker implements MenuListener {
    public static ScreenshotTaker instance;
    private final static int[] keyCodes;
    private static final String label;
    public boolean flag;
    private String[][] texts;
    private int[] actions;
    public boolean enabled;
    public boolean chatOpen;

    public ScreenshotTaker() {
        // Action per key index: key 0 arms a capture, keys 1 to 9 queue a command carrying their
        // index, key 10 moves a cursor, and key 11 matches no case and does nothing.
        this.actions = new int[] { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0 };
        this.enabled = true;
        this.chatOpen = true;
    }

    private void performAction(final int n) {
        if (this.enabled) {
            switch (this.actions[n]) {
                case 1: {
                    // In an active battle, a command is queued only while BattleScreen awaits an
                    // action. Outside battle, it is queued only when neither WorldScreen nor
                    // ScriptScene is active.
                    if (Battle.instance != null && Battle.instance.isActive2()) {
                        if (BattleScreen.instance != null && BattleScreen.instance.isAwaitingAction()) {
                            BattleUtils.queueCommand(n);
                            break;
                        }
                        break;
                    }
                    else {
                        if (WorldScreen.instance != null && !WorldScreen.instance.isActive() && !ScriptScene.instance.isActive()) {
                            BattleUtils.queueCommand(n);
                            break;
                        }
                        break;
                    }
                }
                case 2: {
                    if (this.chatOpen || this.flag) {
                        SaveData2.instance.ready = true;
                        break;
                    }
                    break;
                }
                case 4: {
                    // Outside battle this advances the world cursor; in an active battle it cycles
                    // the battle cursor instead.
                    if ((Battle.instance == null || !Battle.instance.isActive2()) && WorldScreen.instance != null && !WorldScreen.instance.isActive() && !ScriptScene.instance.isActive()) {
                        WorldScreen.instance.advanceCursorAction();
                        break;
                    }
                    if (Battle.instance != null && Battle.instance.isActive2() && BattleScreen.instance != null) {
                        BattleScreen.instance.cycleCursor();
                        break;
                    }
                    break;
                }
            }
        }
    }

    private void saveScreenshot() {
        // Without chatOpen or flag, a pending request is cancelled before it can run.
        if (!this.chatOpen && !this.flag) {
            SaveData2.instance.ready = false;
        }
        if (SaveData2.instance.ready) {
            this.texts = ViewStrings.getStrings(3);
            final KeyListener canvas = GameCanvas.canvas;
            // With captions on, a label band one line height plus 2 tall is drawn across the
            // bottom and flushed, so it becomes part of the encoded image.
            if (GameLoop.instance.getLogger().isCaptionEnabled()) {
                final Graphics g = canvas.getGraphics();
                final int color = Graphics.rgb(58, 36, 36);
                final int txtX = (Screen2.getWidth() - Theme.defaultFont.stringWidth(ScreenshotTaker.label)) / 2;
                final int y = Screen2.getHeight() - Theme.defaultFont.getLineHeight() - 2;
                g.setColor(Graphics.rgb(13, 33, 39));
                g.fillRect(0, y, Screen2.getWidth(), Screen2.getHeight() - y);
                TextUtil.drawOutlinedText(ScreenshotTaker.label, txtX, Theme.defaultFont.getAscent() + 1 + y, Theme.WHITE, color, g);
                g.flush();
            }
            try {
                GameLoop.runGc();
                final ImageEncoder encoder = ImageEncoder.create("JPEG");
                encoder.setSize(0, 0);
                final EncodedImage image = encoder.encode(canvas, 0, 0, Screen2.getWidth(), Screen2.getHeight()).build();
                try {
                    image.load();
                    try {
                        ImageUtil.closeQuietly(image);
                    }
                    finally {
                        image.close();
                    }
                }
                finally {
                    image.finish();
                }
            }
            catch (SecurityException e) {
                GameLoop.logError(this.texts[0][0], e);
            }
            catch (PlayerException e) {
                // SecurityException and PlayerException code 2 get their own texts from
                // ViewStrings set 3; any other failure logs message 22.
                if (e.getCode() == 2) {
                    GameLoop.logError(this.texts[1][0], e);
                }
                else {
                    GameLoop.logError(MessageLog.getMessage(22), e);
                }
            }
            catch (Throwable e) {
    			GameLoop.logError(MessageLog.getMessage(22), e);
    		}
            GameLoop.runGc();
            // Cleared whether or not encoding succeeded, so each request is tried once.
            SaveData2.instance.ready = false;
        }
    }


    public void tick() {
        this.saveScreenshot();
        // Keys are scanned in order and the loop stops at the first pressed one, so with keys 3
        // and 10 held only key 3 acts.
        for (int i = 0; i < ScreenshotTaker.keyCodes.length; ++i) {
            if (InputState.instance.isPressed(ScreenshotTaker.keyCodes[i])) {
                this.performAction(i);
                break;
            }
        }
    }

    @Override
    public void onChange(Component component, int event, int actionKey
    ) {
    }
    
    static {
        // Created when the class loads; label is read from MessageLog at the same time.
        ScreenshotTaker.instance = new ScreenshotTaker();
        keyCodes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        label = MessageLog.getMessage(447);
    }
}
