/*
 * Draws a window of a char array as lines of text through Graphics, splitting at CR, LF and CR LF.
 * It also handles inline br tags and color tags with six hex digits, and a closing color tag
 * returns to the shared current color. Text is drawn in runs: a run is flushed whenever a line
 * break or tag interrupts it, and its width moves the x offset for the next run.
 */
package unnamed;

public class MarkupLayout {
	private static int currentColor;
	protected static final char[] brTag;
	public static final char[] colorTag;
	private static final char[][] TAGS;

	static {
		brTag = "br".toCharArray();
		colorTag = "color".toCharArray();
		TAGS = new char[][]{MarkupLayout.brTag, MarkupLayout.colorTag};
	}

	// Returns the index in TAGS of the tag name starting at index, or -1 if none matches.
	private static int matchTagAt(final int index, final char[] text) {
		for (int i = 0; i < MarkupLayout.TAGS.length; i++) {
			if (TextUtil.matchesAt(MarkupLayout.TAGS[i], index, text)) {
				int after = index + MarkupLayout.TAGS[i].length;
				// The tag name must be followed by '>' or a space, so "br>" matches but "bra>"
				// does not; a name that reaches the end of the text never matches.
				if (after >= text.length)
					return -1;
				final char c = text[after];
				if (c == '>' || c == ' ')
					return i;
			}
		}
		return -1;
	}

	public static int skipToTagStart(final char[] text, final int runStart) {
		// Scans backward from runStart until a '>' is met. If a known tag opens there, the result
		// is the index after the next '>' beyond runStart; otherwise runStart is returned.
		for (int i = runStart; i >= 0 && text[i] != '>'; --i) {
			if (text[i] == '<') {
				if (i >= text.length - 1)
					return runStart;
				int probe = i + 1;
				if (text[i + 1] == '/') {
					probe++;
				}
				final int tagId = matchTagAt(probe, text);
				if (tagId >= 0) {
					for (int j = runStart + 1; j < text.length; ++j) {
						if (text[j] == '>') {
							return j + 1;
						}
					}
					return runStart;
				}
			}
		}
		return runStart;
	}

	public static void setCurrentColor(final int color) {
		MarkupLayout.currentColor = color;
	}

	public static void layoutText(char[] text, final int xOffset, int lineY, final int windowStart, final int windowLen,
								  final Graphics g) {
		g.setColor(MarkupLayout.currentColor);
		final int charWidth = Theme.getLineHeight();
		int lineOffset = 0;
		int lineLen = 0;
		int lineStart = 0;
		// Set while the last character handled belonged to a tag
		int endedOnTag = 0;
		// Nonzero while the loop is inside a tag; characters are then skipped until the closing
		// '>', where the next run starts.
		int replayOffset = 0;
		int widthUnits = 0;
		for (int i = 0; i < windowLen; ++i) {
			if (text[windowStart + i] == '\r' || text[windowStart + i] == '\n') {
				g.drawChars(text, xOffset + lineOffset, lineY, windowStart + lineStart, lineLen);
				// A CR followed by LF is consumed as one break, so the next run starts after the
				// LF. lineStart counts from windowStart, not from 0.
				if (text[windowStart + i] == '\r' && text.length > windowStart + i + 1 && text[windowStart + i + 1] == '\n') {
					lineStart = i + 1;
				} else {
					lineStart = i;
				}
				lineStart++;
				lineOffset = (lineLen = (widthUnits = 0));
				lineY += Theme.defaultFont.getHeight();
				if (lineStart >= windowLen)
					break;
				i = lineStart - 1;
				continue;
			}
			if (replayOffset != 0) {
				if (text[windowStart + i] == '>') {
					replayOffset = 0;
					endedOnTag = 0;
					lineStart = i + 1;
				}
			} else if (text[windowStart + i] == '<' && windowStart + i < text.length - 1) {
				int tag = 0;
				g.drawChars(text, xOffset + lineOffset, lineY, windowStart + lineStart, lineLen);
				// The width of the flushed run is scaled and added, so the text after the tag
				// continues where the run ended.
				lineOffset += TextUtil.scaleY(widthUnits);
				widthUnits = 0;
				replayOffset = 1;
				if (text[windowStart + i + 1] == '/') {
					if ((tag = matchTagAt(windowStart + i + 2, text)) == 1) {
						i += MarkupLayout.colorTag.length + 1;
						g.setColor(MarkupLayout.currentColor);
					}
				} else if ((tag = matchTagAt(windowStart + i + 1, text)) == 0) {
					i += MarkupLayout.brTag.length;
					lineY += Theme.defaultFont.getHeight();
					lineOffset = 0;
				} else if (tag == 1) {
					// The hex digits start after '<', the tag name and one space, 7 places past i.
					// Each channel takes two digits, so "ff" gives 15 << 4 | 15 = 255.
					final int matchStart = MarkupLayout.colorTag.length + 2;
					final int tagStart = matchStart + i;
					final int[] rgb = new int[3];
					for (int ch = 0; ch < 3; ch++) {
						rgb[ch] = Character.digit(text[windowStart + ch * 2 + tagStart], 16) << 4
								| Character.digit(text[windowStart + ch * 2 + tagStart + 1], 16);
					}
					i = tagStart + 5;
					g.setColor(Graphics.rgb(rgb[0], rgb[1], rgb[2]));
				}
				// A '<' that opens no known tag is kept as text: a new run starts at it with
				// length 1.
				if (tag < 0) {
					replayOffset = 0;
					lineLen = 1;
					widthUnits = charWidth;
					lineStart = i;
				} else {
					lineLen = 0;
				}
				endedOnTag = 1;
			} else {
				lineLen++;
				widthUnits += TextUtil.charKind(text[windowStart + i]) * charWidth;
				endedOnTag = 0;
			}
		}
		// The trailing run is skipped when the last character handled opened a tag.
		if (endedOnTag == 0) {
			g.drawChars(text, xOffset + lineOffset, lineY, windowStart + lineStart, lineLen);
		}
	}
}
