/*
 * Holds the chat log and a one-line scrolling ticker. send normalizes text through NameValidator
 * and also validates it unless the category is 7, 8 or 9. dispatch then adds the line to textStyle
 * with the category's bit, refreshes up to two Menu listeners, and may play se_chat and forward
 * the line to a BattleScreen. Ticker lines put into pendingMessages (or history, the same Vector)
 * are moved by drawLine into messageQueue and scrolled one at a time; drawLines scrolls a caller's
 * array instead. initChannelNames must run before the static name tables are read.
 */
package unnamed;

import java.util.Vector;

public class ChatManager {
    /**
     * The static block sets this to null and nothing in this class assigns it.
     */
    public static ChatManager instance;
    /**
     * Null until initChannelNames runs; entries go with channelFlags and channelTargets by index.
     */
    protected static String[] channelNames;
    public static final int[] channelFlags;
    protected final static int[] channelTargets;
    /**
     * Seven-entry variant with one extra leading entry; the other six repeat channelNames in
     * order, as channelFlagsAlt and channelTargetsAlt repeat the base tables.
     */
    protected static String[] channelNamesAlt;
    protected final static int[] channelFlagsAlt;
    protected final static int[] channelTargetsAlt;
    public int channelIndex;
    /**
     * Lines waiting for the ticker, oldest first; drawLine appends drained pendingMessages at the
     * end and takes from index 0.
     */
    private Vector messageQueue;
    /**
     * Text scrolling now, with any count prefix and quest tag removed; null while the ticker is
     * idle.
     */
    private String currentLine;
    /**
     * Left edge of the scrolling text in pixels; drawLine and drawLines both move this one value.
     */
    private float lineX;
    /**
     * Passes left for currentLine; the line is dropped when this reaches 0.
     */
    private int lineCount;
    private Menu listener;
    private Menu secondListener;
    public BattleScreen output;
    /**
     * Static list grown by queueLines; null until its first call.
     */
    public static String[] queuedLines;
    public Vector pendingMessages;
    /** The same lines as pendingMessages, under the name GameMain keeps its log lines in. */
    public Vector history;
    public TextLines textStyle;
    /**
     * Array that drawLines is scrolling and the element shown; a null lineBuffer makes the next
     * drawLines call adopt its buffer argument.
     */
    private String[] lineBuffer;
    private int bufferIndex;
    /**
     * Bit for each category 0 to 10, read by dispatch; category 0 keeps 0 and no category gets 64.
     */
    private final int[] flagMasks;
    /**
     * Strings from ViewStrings set 2; row 0 supplies the texts used by showHelp and
     * showHelpAndInfo.
     */
    private String[][] helpTexts;

    public ChatManager() {
        this.listener = null;
        this.secondListener = null;
        this.output = null;
        this.pendingMessages = new Vector(16);
        // Both fields name one Vector, so lines added through history are drained by drawLine like
        // any in pendingMessages.
        this.history = this.pendingMessages;
        this.messageQueue = new Vector();
        this.lineBuffer = null;
        this.bufferIndex = 0;
        // Eleven slots cover categories 0 to 10; slot 0 stays 0, so category 0 never matches a
        // windowPosition bit in dispatch.
        this.flagMasks = new int[11];
        (this.flagMasks)[1] = 1;
        (this.flagMasks)[3] = 4;
        (this.flagMasks)[6] = 8;
        (this.flagMasks)[4] = 16;
        (this.flagMasks)[2] = 32;
        (this.flagMasks)[5] = 2;
        (this.flagMasks)[7] = 128;
        (this.flagMasks)[8] = 256;
        (this.flagMasks)[9] = 512;
        (this.flagMasks)[10] = 1024;
        this.textStyle = new TextLines(64, 100);
        this.helpTexts = ViewStrings.getStrings(2);
    }

    public static void initChannelNames() {
        // Must run before channelNames or channelNamesAlt is read, since the static block leaves
        // both null.
        ChatManager.channelNames = new String[] { MessageLog.getMessage(430), MessageLog.getMessage(431), MessageLog.getMessage(432), MessageLog.getMessage(445), MessageLog.getMessage(446), MessageLog.getMessage(434) };
        ChatManager.channelNamesAlt = new String[] { MessageLog.getMessage(435), MessageLog.getMessage(430), MessageLog.getMessage(431), MessageLog.getMessage(432), MessageLog.getMessage(445), MessageLog.getMessage(446), MessageLog.getMessage(434) };
    }
    
    /**
     * first true puts the new lines ahead of queuedLines, false after: with queuedLines {a, b} and
     * lines {c}, true gives {c, a, b} and false {a, b, c}. When queuedLines is null the given
     * array itself is stored and first is ignored.
     */
    public static void queueLines(final String[] lines, final boolean first) {
        if (ChatManager.queuedLines == null) {
            ChatManager.queuedLines = lines;
        }
        else {
            final String[] tmp = new String[ChatManager.queuedLines.length + lines.length];
            if (first) {
                System.arraycopy(lines, 0, tmp, 0, lines.length);
                System.arraycopy(ChatManager.queuedLines, 0, tmp, lines.length, ChatManager.queuedLines.length);
            }
            else {
                System.arraycopy(ChatManager.queuedLines, 0, tmp, 0, ChatManager.queuedLines.length);
                System.arraycopy(lines, 0, tmp, ChatManager.queuedLines.length, lines.length);
            }
            ChatManager.queuedLines = tmp;
        }
    }

    public void send(final String text, final int category) {
        this.send(text, category, true);
    }

    public void send(final String text, final int category, final String sender, final int senderKey) {
        this.send(text, category, sender, senderKey, true);
    }

    /**
     * Every category is normalized; only categories other than 7, 8 and 9 also pass through
     * NameValidator.validate before dispatch.
     */
    public void send(final String text, final int category, final String sender, final int senderKey, final boolean announce) {
        final String normalized = NameValidator.instance.normalize(text);
        this.dispatch((category == 7 || category == 8 || category == 9) ? normalized : NameValidator.validate(normalized), category, sender, senderKey, announce);
    }

    /**
     * With no sender, senderKey is 0, so dispatch keeps announce only while Player.eventCount is
     * 0.
     */
    public void send(final String text, final int category, final boolean announce) {
        this.send(text, category, null, 0, announce);
    }

    /**
     * Takes the same path as the four-argument send; nothing extra is added to the text.
     */
    public void sendTagged(final String text, final int category, final String sender, final int senderKey) {
        this.send(text, category, sender, senderKey);
    }

    /**
     * Drops every line waiting for the ticker and the line scrolling now.
     */
    public void clear() {
        // history is the same Vector, so it empties too; the log in textStyle is kept.
        this.pendingMessages.removeAllElements();
        this.messageQueue.removeAllElements();
        this.currentLine = null;
        this.lineBuffer = null;
    }

    /**
     * A non-null menu is handed textStyle together with the index of its last line.
     */
    public void setListener(final Menu listener) {
        this.listener = listener;
        if (this.listener != null) {
            this.listener.setLinesAt(this.textStyle, this.textStyle.getLineCount() - 1);
        }
    }

    /**
     * Returns true only if a ticker band was drawn this frame. A message may start with "N;"
     * (indexOf(59) finds ';') to scroll N times, and "#quest<id>#" makes it depend on
     * QuestEntry.isQueued(id).
     */
    public boolean drawLine(int y, final Graphics g) {
        boolean drawn = false;
        // Pending lines join messageQueue every frame in order, even while another line is
        // scrolling.
        if (this.hasPending()) {
            final String[] tmp = this.drainPending();
            for (int i = 0; i < tmp.length; i++) {
                this.messageQueue.addElement(tmp[i]);
            }
        }
        // A new line is taken only when none is scrolling, so queued lines appear one after
        // another.
        if (this.currentLine == null && this.messageQueue.size() > 0) {
            this.currentLine = (String)this.messageQueue.elementAt(0);
            this.messageQueue.removeElementAt(0);
            this.lineCount = 1;
            // With no ';' or a prefix that is not a number, the whole text is kept and scrolls
            // once.
            int prefixEnd = this.currentLine.indexOf(59);
            if (prefixEnd >= 0) {
                try {
                    this.lineCount = Integer.parseInt(this.currentLine.substring(0, prefixEnd));
                    this.currentLine = this.currentLine.substring(prefixEnd + 1);
                }
                catch (NumberFormatException ex) {}
            }
            // Starts the text one full width left of 0, so the wrap check below fires on the first
            // frame and moves it to the right edge.
            this.lineX = -TextUtil.scaleY(Theme.defaultFont.stringWidth(this.currentLine));
            // Makes up for that first wrap, which uses one pass: "3;Hi" gives 3, this makes 4, the
            // first frame wraps to lineWidth leaving 3, and Hi crosses the band three times.
            ++this.lineCount;
            // "#quest12#Go" shows Go only while QuestEntry.isQueued(12) is true and is dropped
            // otherwise, also when the id does not parse; without a second '#' the text after
            // "#quest" is shown as it stands.
            if (this.currentLine.startsWith("#quest")) {
                this.currentLine = this.currentLine.substring("#quest".length(), this.currentLine.length());
                prefixEnd = this.currentLine.indexOf(35);
                if (prefixEnd >= 0) {
                    boolean visible = false;
                    try {
                        final int messageId = Integer.parseInt(this.currentLine.substring(0, prefixEnd));
                        visible = QuestEntry.isQueued(messageId);
                    }
                    catch (NumberFormatException ex2) {}
                    if (visible) {
                        this.currentLine = this.currentLine.substring(prefixEnd + 1);
                    }
                    else {
                        this.currentLine = null;
                    }
                }
            }
        }
        if (this.currentLine != null) {
            final int lineHeight = Theme.defaultFont.getLineHeight();
            // The band is fourteen line heights wide; the text moves left by a frame-scaled step
            // each call.
            final int lineWidth = lineHeight * 14;
            this.lineX -= GameLoop.scaleByFrame(TextUtil.scaleX(2));
            // Once the text is fully past the left edge it restarts at the right edge and one pass
            // is used up.
            if (this.lineX + TextUtil.scaleY(Theme.defaultFont.stringWidth(this.currentLine)) < 0.0f) {
                this.lineX = (float)lineWidth;
                --this.lineCount;
            }
            // When the passes run out, this frame draws nothing and returns false, and the next
            // call takes the next queued line.
            if (this.lineCount > 0) {
                // The band is drawn from y with a height of the line height plus four scaled
                // pixels; the text baseline sits ascent plus two scaled pixels lower.
                g.setColor(Theme.BACKGROUND);
                g.fillRect(0, y, lineWidth, lineHeight + TextUtil.scaleX(4));
                g.drawRect(0, y, lineWidth, lineHeight + TextUtil.scaleX(4));
                y += Theme.defaultFont.getAscent() + TextUtil.scaleX(2);
                g.setColor(Theme.GOLD);
                g.drawText(this.currentLine, (int)this.lineX, y);
                g.reset();
                drawn = true;
            }
            else {
                this.currentLine = null;
            }
        }
        return drawn;
    }

    /**
     * Scrolls each element of the adopted array once across the same band as drawLine, in green,
     * moving to the next element when the current one leaves the left edge. The buffer argument is
     * read only while lineBuffer is null. Once lineCount is not positive or every element has
     * passed, it returns false and clears lineBuffer, so the following call starts over with its
     * buffer.
     */
    public boolean drawLines(final String[] buffer, int y, int lineCount, final Graphics g) {
        boolean drawn = false;
        final int lineHeight = Theme.defaultFont.getLineHeight();
        final int lineWidth = lineHeight * 14;
        if (this.lineBuffer == null) {
            this.lineBuffer = buffer;
            this.bufferIndex = 0;
            // Each new buffer starts at the right edge, unlike drawLine, which starts off the left
            // edge.
            this.lineX = (float)lineWidth;
        }
        this.lineX -= GameLoop.scaleByFrame(TextUtil.scaleX(2));
        if (this.lineBuffer.length > this.bufferIndex) {
            if (this.lineX + TextUtil.scaleY(Theme.defaultFont.stringWidth(this.lineBuffer[this.bufferIndex])) < 0.0f) {
                this.lineX = (float)lineWidth;
                ++this.bufferIndex;
            }
        }
        else {
            --lineCount;
        }
        if (lineCount > 0 && this.lineBuffer.length > this.bufferIndex) {
            g.setColor(Theme.BACKGROUND);
            g.fillRect(0, y, lineWidth, lineHeight + TextUtil.scaleX(4));
            g.drawRect(0, y, lineWidth, lineHeight + TextUtil.scaleX(4));
            y += Theme.defaultFont.getAscent() + TextUtil.scaleX(2);
            g.setColor(Graphics.rgb(32, 255, 64));
            g.drawText(this.lineBuffer[this.bufferIndex], (int)this.lineX, y);
            g.reset();
            drawn = true;
        }
        else {
            this.lineBuffer = null;
        }
        return drawn;
    }

    public boolean drawQueued(final String[] buffer, final int y, final int lineCount, final Graphics g) {
        return this.drawLines(buffer, y, lineCount, g);
    }

    public void showHelp() {
        // autoHide selects helpTexts[0][2], otherwise [0][1]; either goes to Screen2.show with 1.
        if (UiSettings.instance.autoHide) {
            Screen2.getInstance().show(1, this.helpTexts[0][2]);
        }
        else {
            Screen2.getInstance().show(1, this.helpTexts[0][1]);
        }
    }

    public void dispatch(final String text, final int category) {
        this.dispatch(text, category, true);
    }

    public void dispatch(final String text, final int category, final String sender, final int senderKey, boolean announce) {
        // addLine's result reaches both listeners as isNew; category must be 0 to 10, or the
        // flagMasks lookup throws ArrayIndexOutOfBoundsException.
        final boolean isNew = this.textStyle.addLine(text, this.flagMasks[category], sender, senderKey);
        // Sound is kept only when senderKey equals Player.eventCount; the sender-less overloads
        // pass 0.
        if (senderKey != Player.eventCount) {
            announce = false;
        }
        if (this.listener != null) {
            // The two se_chat calls exclude each other: this one needs output null and the later
            // one needs output set, so one message plays the sound at most once.
            if (this.output == null && announce) {
                SoundManager.instance.play("se_chat");
            }
            this.listener.refresh(isNew, category);
        }
        if (this.secondListener != null) {
            this.secondListener.refresh(isNew, category);
        }
        // Forwarded only when the category's bit is in windowPosition: category 5 has bit 2, and
        // windowPosition 6 passes because 6 & 2 is 2.
        if (this.output != null && (UiSettings.instance.windowPosition & this.flagMasks[category]) != 0x0) {
            if (announce) {
                SoundManager.instance.play("se_chat");
            }
            String message;
            // A non-empty sender is prefixed as "sender:text"; a null or empty sender sends the
            // text alone.
            if (sender != null && sender.length() > 0) {
                message = sender + ":" + text;
            }
            else {
                message = text;
            }
            this.output.showMessage(message);
        }
    }

    public void dispatch(final String text, final int category, final boolean announce) {
        this.dispatch(text, category, null, 0, announce);
    }

    public void setSecondListener(final Menu listener) {
        this.secondListener = listener;
        if (this.secondListener != null) {
            this.secondListener.setLinesAt(this.textStyle, this.textStyle.getLineCount() - 1);
        }
    }

    public void showHelpAndInfo() {
        this.showHelp();
        // After showHelp, helpTexts[0][0] goes to Screen2.show with 0.
        Screen2.getInstance().show(0, this.helpTexts[0][0]);
    }

    public boolean hasPending() {
        return !this.pendingMessages.isEmpty();
    }

    public String[] drainPending() {
        // Copies the lines in insertion order, then empties the Vector that history also names; an
        // empty Vector gives an empty array.
        final String[] lines = new String[this.pendingMessages.size()];
        this.pendingMessages.copyInto(lines);
        this.pendingMessages.removeAllElements();
        return lines;
    }
    
    static {
        ChatManager.instance = null;
        ChatManager.channelNames = null;
        // The name, flag and target tables go together by index; the two entries with flag 4 both
        // use pink.
        channelFlags = new int[] { 1, 3, 2, 4, 4, 5 };
        channelTargets = new int[] { TextLines.COLOR_WHITE, TextLines.COLOR_CYAN, TextLines.COLOR_ORANGE, TextLines.COLOR_PINK, TextLines.COLOR_PINK, TextLines.COLOR_YELLOW };
        ChatManager.channelNamesAlt = null;
        channelFlagsAlt = new int[] { 6, 1, 3, 2, 4, 4, 5 };
        channelTargetsAlt = new int[] { TextLines.COLOR_GREEN, TextLines.COLOR_WHITE, TextLines.COLOR_CYAN, TextLines.COLOR_ORANGE, TextLines.COLOR_PINK, TextLines.COLOR_PINK, TextLines.COLOR_YELLOW };
        ChatManager.queuedLines = null;
    }
}
