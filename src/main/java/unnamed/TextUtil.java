/*
 * Static helpers for a game's text and 2D drawing: they measure and wrap text by display width,
 * draw bars, scrollbars, shadowed text and gradients, tint images against a key color, shift
 * elements inside fixed-size arrays, and load lines, bytes and string tables from resources. Text
 * width comes from charKind, which textWeight, measureLine and truncateToWidth sum, and wrapText
 * calls measureLine once to count lines and again to cut them. Many drawing helpers pass
 * coordinates through scaleX, which defers to the game loop's logger. The tinting helpers paint
 * Theme.GREEN as a key color, which tintImage skips and then makes transparent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

public class TextUtil {
	/**
	 * Shared generator behind randomInt, created once for the class.
	 */
	private static Random random = new Random();

	public static float normalizeAngle(float angle) {
		// Adds or subtracts one full turn per pass until the value lies in [0, 360), for example
		// -370 becomes -10 and then 350.
		do {
			if (angle < 0.0F) {
				angle += 360.0F;
			} else if (angle >= 360.0F) {
				angle -= 360.0F;
			}
		} while(!(0.0F <= angle) || !(angle < 360.0F));
		return angle;
	}

	public static float angleDiff(float from, float to) {
		// Signed difference in (-180, 180]: from 350 to 10 gives -340, normalized to 20; from 10
		// to 350 gives 340, which is over 180 and so returns -20.
		float diff = normalizeAngle(to - from);
		return diff > 180.0F ? diff - 360.0F : diff;
	}

	// Display width in half-width units: 1 for half-width characters and surrogate halves,
	// 0 for variation selectors, 2 for everything else
	public static int charKind(char c) {
		int high = c >> 8 & 255, low = c & 255;
		// 'A' (0x0041) has high byte 0 and low byte 65, so the first test fails and the width is
		// 1; a character such as 0x3042 passes every test, is no variation selector and so counts
		// 2.
		return (high != 0 || low > 127) && (high != 255 || 97 > low || low > 159) && (high != 32 || low != 62) && !isHighSurrogate(c) && !isLowSurrogate(c) ? (isVariationSelector(c) ? 0 : 2) : 1;
	}

	public static int randomInt(int bound) {
		// A bound of zero or less returns 0 instead of reaching Random.nextInt, which throws for a
		// bound that is not positive.
		return bound <= 0 ? 0 : random.nextInt(bound);
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int result = 0;
		try {
			// Squaring makes the sign changes above unneeded for the result; any exception from
			// MathUtil.sqrt is swallowed and leaves the distance 0.
			result = (int) MathUtil.sqrt(dy * dy + dx * dx);
		} catch (Exception e) {}
		return result;
	}

	public static int textWeight(String text) {
		return textWeight(text.toCharArray(), 0, text.length());
	}

	public static int measureLine(String text, int start, int length, int maxWidth, boolean markup, Font font) {
		return measureLine(text.toCharArray(), start, length, maxWidth, markup, font);
	}

	public static int measureGlyph(Graphics g, int value) {
		return GameLoop.instance.getLogger().adjustIndex(g, value);
	}

	public static int textWeight(char[] chars, int start, int length) {
		int weight = 0;
		for (int i = start; i < start + length; i++) {
			// Sums display units over the range, so "a" followed by one full-width character gives
			// 1 + 2 = 3.
			weight += charKind(chars[i]);
		}
		return weight;
	}

	// Returns the end offset of the line starting at start; markup tags take no width and a <br> tag ends the line
	public static int measureLine(char[] text, int start, int length, int maxWidth, boolean markup, Font font) {
		// Every character is measured as its charKind times the width of "A", so the font's real
		// per-glyph widths are not used.
		int count, width = 0, charWidth = font.stringWidth("A");
		boolean inTag = false;
		int pos;
		for (count = 0; count < length && start + count < text.length; ++count) {
			pos = start + count;
			if (text[pos] == '\r' || text[pos] == '\n' || text[pos] == '\t') {
				// A "\r\n" pair is taken as one break, and the break characters count into the
				// returned line, so the next line begins after them; a tab ends a line the same
				// way.
				if (text[pos] == '\r' && pos + 1 < text.length && text[pos + 1] == '\n') {
					++count;
				}
				++count;
				break;
			}
			if (inTag) {
				// Characters inside a tag add no width until the closing '>'.
				if (text[pos] == '>') {
					inTag = false;
				}
			} else {
				if (markup && text[pos] == '<') {
					inTag = true;
					if (pos + 1 < text.length && matchesAt(MarkupLayout.brTag, 1 + pos, text)) {
						// The count moves past the '<', the tag name and one closing '>', so the
						// break tag stays at the end of the line it ends; wrapText strips it off
						// later.
						count += MarkupLayout.brTag.length + 2;
						break;
					}
				} else {
					width += charKind(text[pos]) * charWidth;
					// A negative maxWidth turns off wrapping; otherwise the character that
					// overflows is not counted and starts the next line.
					if (maxWidth >= 0 && width > maxWidth) {
						break;
					}
				}
			}
		}
		// The result is an absolute offset into text, not a length.
		count += start;
		return count;
	}

	public static int textWeight(char[] text, Font font) {
		int i, units = 0, width = font.stringWidth("A");
		for (i = 0; i < text.length; ++i) {
			// Total width in pixels, using the same per-unit width as measureLine.
			units += charKind(text[i]) * width;
		}
		return units;
	}

	public static String replaceAll(String text, String old, String replace) {
		int index;
		while(true) {
			index = text.indexOf(old);
			if (index == -1) {
				break;
			}
			// Each pass searches again from the start of the rebuilt text, so a replacement that
			// forms a new match with its neighbors is replaced too.
			text = text.substring(0, index) + replace + text.substring(index + old.length(), text.length());
		}
		return text;
	}

	public static Bitmap2 createSprite(int height, int r1, int g1, int b1, int r2, int g2, int b2) {
		// The image is one pixel wide; drawGradientFill colors its rows from the first color at
		// the top toward the second at the bottom.
		Bitmap2 image = GameLoop.instance.getNetwork().createBlank(1, height);
		Graphics g = image.getGraphics();
		drawGradientFill(image, g, r1, g1, b1, r2, g2, b2);
		g.dispose();
		return image;
	}

	public static Bitmap2 createLabel(Graphics g, String text, int value) {
		return GameLoop.instance.getNetwork().loadFromSource(g, text, value);
	}

	public static Bitmap2 tintCopy(Bitmap2 source, int color) {
		Bitmap2 copy = Bitmap2.create(source.getWidth(), source.getHeight());
		Graphics g = copy.getGraphics();
		// Filling with the key color first leaves every area the source does not cover as key
		// color, which tintImage skips and then makes transparent.
		g.setColor(Theme.GREEN);
		g.fillRect(0, 0, copy.getWidth(), copy.getHeight());
		g.drawImage(source, 0, 0);
		// Mode 0 with full intensity replaces each non-key pixel with color, giving a single-color
		// silhouette of the source.
		tintImage(copy, g, color, 0, 0, 255);
		g.dispose();
		return copy;
	}

	public static Bitmap2 snapshot(Border border, int color) {
		Bitmap2 image = Bitmap2.create(border.getWidth(), border.getHeight());
		Graphics g = image.getGraphics();
		g.setColor(Theme.GREEN);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Same key-color fill and silhouette tint as tintCopy, drawn from the border's own paint
		// instead of an image.
		border.paint(g);
		tintImage(image, g, color, 0, 0, 255);
		g.dispose();
		return image;
	}

	public static void rotatePoint(int x, int y, float angle, int[] out) {
		// The point turns by the negated angle in whatever unit MathUtil.sin and cos take; the int
		// casts drop the fraction toward zero, and out needs at least two slots.
		angle = -angle;
		out[0] = (int)((float)x * MathUtil.cos(angle) - (float) y * MathUtil.sin(angle));
		out[1] = (int)( (float) x * MathUtil.sin(angle) + (float) y * MathUtil.cos(angle));
	}

	public static void drawGradientBar(int value, int max, int x, int y, int width, int height, int red, int green, int blue, Graphics g) {
		if(value < max) {
			// Only a partial value shrinks the bar: width 101, value 50 and max 100 give 100 * 50
			// / 100 = 50, while a full value keeps the whole width and any positive value keeps at
			// least one pixel.
			width = ((width - 1) * value / max);
			if(width <= 0 && value > 0) {
				width = 1;
			}
		}

		int top;
		// The height splits into a top band of a quarter, at least 1 when height is 2 or more, and
		// a bottom band of half the rest, at least 1 from height 3; height 8 gives top 2, bottom 3
		// and a middle of 3.
		top = height / 4;
		if(top <= 0 && height >= 2) {
			top = 1;
		}

		int bottom;
		bottom = (height - top) / 2;
		if(bottom <= 0 && height >= 3) {
			bottom = 1;
		}

		height -= top + bottom;

		// The middle band gets the base color, the bottom band 64 lighter per channel and the top
		// band 128 lighter, each channel clamped at 255.
		g.setColor(Graphics.rgb(red, green, blue));
		g.fillRect(x, top + y, width, height);
		red += 64;
		green += 64;
		blue += 64;
		if(red > 255) {
			red = 255;
		}
		if(green > 255) {
			green = 255;
		}
		if(blue > 255) {
			blue = 255;
		}
		if(bottom > 0) {
			g.setColor(Graphics.rgb(red, green, blue));
			g.fillRect(x, top + y + height, width, bottom);
		}
		red += 64;
		green += 64;
		blue += 64;
		if(red > 255) {
			red = 255;
		}
		if(green > 255) {
			green = 255;
		}
		if(blue > 255) {
			blue = 255;
		}
		if(top > 0) {
			g.setColor(Graphics.rgb(red, green, blue));
			g.fillRect(x, y, width, top);
		}
	}

	public static void drawScrollbar(int visible, int total, int offset, int x, int y, int width, int height, Graphics g) {
		int thumb;
		// The thumb length is proportional to the visible share: height 100, visible 10 and total
		// 50 give 20.
		thumb = height * visible / total;
		if (height < 3) {
			return;
		}
		int thumbY, edge;
		thumbY = height * offset / total + y;
		// A thumb shorter than 3 pixels is widened so it stays visible.
		if (visible > 0 && thumb < 3) {
			thumb = 3;
		}
		// At or past the last offset the thumb is pinned to the bottom so rounding leaves no gap:
		// with the numbers above, offset 45 reaches total - visible = 40 and thumbY becomes y +
		// 80.
		if(offset >= total - visible) {
			thumbY = height - thumb + y;
		}
		// Drawing is narrowed to the thumb only when it is shorter than the track; otherwise the
		// whole track is drawn.
		if(thumb < height) {
			y = thumbY;
			height = thumb;
		}
		if(width <= 2) {
			UiImages.drawIconRaw(g, x, y + 1, width, height - 2, 26, 12, width, 2);
		} else {
			// Wide bars draw left and right edge strips, 2 pixels wide or 1 below width 5, with a
			// stretched middle between them.
			edge = 2;
			if(width < 5) {
				edge = 1;
			}

			UiImages.drawIconRaw(g, x, y + 1, edge, height - 2, 24, 12, edge, 2);
			UiImages.drawIconRaw(g, x + width - edge, y + 1, edge, height - 2, 31 - edge, 12, edge, 2);
			UiImages.drawIconRaw(g, x + edge, y + 1, width - edge - edge, height - 2, 26, 12, 3, 2);
		}

		// After the body come a bottom row, a top-right pixel when width exceeds 2, and a top row
		// that stops short of that pixel.
		UiImages.drawIconRaw(g, x, y + height - 1, width, 1, 24, 14, 1, 1);
		if(width <= 2) {
			edge = 0;
		} else {
			UiImages.drawIconRaw(g, x + width - 1, y, 1, 1, 30, 11, 1, 1);
			edge = 1;
		}

		UiImages.drawIconRaw(g, x, y, width - edge, 1, 24, 11, 1, 1);
	}

	public static void drawShadowRect(int x1, int y1, int x2, int y2, Graphics g) {
		g.drawLine(x1, y1, x2, y2);
		// The second line is offset by a scaled 2 pixels: down for a horizontal line, right
		// otherwise, while the given coordinates themselves are not scaled.
		if(y1 == y2) {
			y1 += TextUtil.scaleX(2);
			y2 += TextUtil.scaleX(2);
		} else {
			x1 += TextUtil.scaleX(2);
			x2 += TextUtil.scaleX(2);
		}
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawOutlinedText(String text, int x, int y, int textColor, int shadowColor, Graphics g) {
		g.setColor(shadowColor);
		// The four shadow copies sit at the orthogonal neighbors of (x + 1, y + 1), where the text
		// itself lands, so it ends one pixel right and down of the given point.
		g.drawString(text, x + 1, y);
		g.drawString(text, x + 1, y + 2);
		g.drawString(text, x, y + 1);
		g.drawString(text, x + 2, y + 1);
		g.setColor(textColor);
		g.drawString(text, x + 1, y + 1);
	}

	public static void setScreenTexts(String first, String second) {
		// Slot 0 takes the first text and slot 1 the second on the shared screen instance.
		Screen2.getInstance().setText(0, first);
		Screen2.getInstance().setText(1, second);
	}

	public static void setStatus(String first, String second) { setScreenTexts(first, second); }

	public static void setStatusText(String first, String second) { setScreenTexts(first, second); }

	public static void setHelpText(String first, String second) { setScreenTexts(first, second); }

	public static void resetMessage(String first, String second) { setScreenTexts(first, second); }

	/**
	 * Unlike the three-argument replaceAll, this overload sets the two screen texts rather than
	 * editing a string.
	 */
	public static void replaceAll(String first, String second) { setScreenTexts(first, second); }

	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.drawRect(scaleX(x), scaleX(y), scaleX(width), scaleX(height));
	}

	public static void drawTextLine(Graphics g, String text, int x, int y) {
		// y is treated as the top of the text: the font ascent, added after scaling, turns it into
		// a baseline.
		g.drawString(text, scaleX(x), scaleX(y) + Theme.defaultFont.getAscent());
	}

	public static void drawTextShadow(Graphics g, String text, int x, int y, int textColor, int shadowColor) {
		// Here x and y are not scaled, and the shadow is drawn one pixel left, right, above and
		// below the text.
		int baseY = y + Theme.defaultFont.getAscent();
		g.setColor(shadowColor);

		for(int i = x - 1; i <= x + 1; i += 2) {
			g.drawString(text, i, baseY);
		}

		for(int i = baseY - 1; i <= baseY + 1; i += 2) {
			g.drawString(text, x, i);
		}

		g.setColor(textColor);
		g.drawString(text, x, baseY);
	}

	public static void drawImage(Graphics g, Bitmap2 image, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
		// Only the destination point is scaled; the source region stays in image pixels.
		g.drawImageRegion(image, scaleX(x), scaleX(y), srcX, srcY, srcWidth, srcHeight);
	}

	// Draws the cell region of an image split into columns x rows cells, scaled to the given size
	public static void drawScaledImage(Graphics g, Bitmap2 image, int x, int y, int width, int height, int cellX, int cellY, int cellWidth, int cellHeight, int columns, int rows) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Multiplying before dividing keeps precision: a 64x32 image in 4 columns and 2 rows with
		// cell (1, 1) of size 1x1 gives a source at (16, 16) of 16x16.
		g.drawScaledRegion(image, x, y, width, height, cellX * imageWidth / columns, cellY * imageHeight / rows, imageWidth * cellWidth / columns, cellHeight * imageHeight / rows);
	}

	// Mode 0 fills, 1 adds, 2 subtracts and 3 multiplies the color into every pixel that is not the key color
	public static void tintImage(Bitmap2 image, Graphics g, int color, int mode, int brightness, int intensity) {
		// Each channel of color is scaled by intensity / 255; the clamps only matter when
		// intensity exceeds 255.
		int red = (color >> 16 & 255) * intensity / 255;
		int green = (color >> 8 & 255) * intensity / 255;
		int blue = (color & 255) * intensity / 255;
		if (red > 255) {
			red = 255;
		}
		if (green > 255) {
			green = 255;
		}
		if (blue > 255) {
			blue = 255;
		}
		int fill = red << 16 | green << 8 | blue;
		int[] pixels = g.getPixels(0, 0, image.getWidth(), image.getHeight(), null, 0);

		for(int i = 0; i < pixels.length; ++i) {
			// Pixels are compared with the key color after recombining their channels through
			// Graphics.rgb, so only the color bits decide which pixels are skipped.
			if (Graphics.rgb(pixels[i] >> 16 & 255, pixels[i] >> 8 & 255, pixels[i] & 255) != Theme.GREEN) {
				// brightness scales the pixel first, so a brightness of 0 makes it black before
				// the mode applies; mode 1 then yields the color alone and mode 3 yields black.
				int pixelRed = (pixels[i] >> 16 & 255) * brightness / 255;
				int pixelGreen = (pixels[i] >> 8 & 255) * brightness / 255;
				int pixelBlue = (pixels[i] & 255) * brightness / 255;
				switch(mode) {
					case 0:
						pixels[i] = fill;
						break;
					case 1:
						// Adding clamps each channel at 255: red 200 plus 100 becomes 255.
						pixelRed += red;
						pixelGreen += green;
						pixelBlue += blue;
						pixelRed = pixelRed > 255? 255: pixelRed;
						pixelGreen = pixelGreen > 255? 255: pixelGreen;
						pixelBlue = pixelBlue > 255? 255: pixelBlue;
						pixels[i] = pixelBlue | (pixelGreen << 8 | pixelRed << 16);
						break;
					case 2:
						pixelRed -= red;
						pixelGreen -= green;
						pixelBlue -= blue;
						pixelRed = pixelRed < 0? 0: pixelRed;
						pixelGreen = pixelGreen < 0? 0: pixelGreen;
						pixelBlue = pixelBlue < 0? 0: pixelBlue;
						pixels[i] = pixelBlue | (pixelGreen << 8 | pixelRed << 16);
						break;
					case 3:
						// Multiply mode: a channel of 200 under a color channel of 128 becomes 200
						// * 128 / 255 = 100.
						pixels[i] = pixelRed * red / 255 << 16 | pixelGreen * green / 255 << 8 | pixelBlue * blue / 255;
						break;
					default:
						break;
				}
			}
		}

		g.setPixels(0, 0, image.getWidth(), image.getHeight(), pixels, 0);
		// A tinted pixel that comes out equal to the key color also becomes transparent.
		image.setTransparentColor(Theme.GREEN);
		image.setTransparent(true);
	}

	public static void drawGradientFill(Bitmap2 image, Graphics g, int r1, int g1, int b1, int r2, int g2, int b2) {
		drawGradientLines(image, g, 0, 0, image.getHeight() - 1, r1, g1, b1, r2, g2, b2);
	}

	// Direction 0 draws horizontal lines from row "from" to row "to", otherwise vertical lines over those columns
	public static void drawGradientLines(Bitmap2 image, Graphics g, int direction, int from, int to, int r1, int g1, int b1, int r2, int g2, int b2) {
		// The last line stops one step short of the end color: r1 0 to r2 100 over 4 lines gives
		// 0, 25, 50 and 75.
		int steps = to - from + 1;

		for(int i = 0; i < steps; ++i) {
			g.setColor(Graphics.rgb(r1 - (r1 - r2) * i / steps, g1 - (g1 - g2) * i / steps, b1 - (b1 - b2) * i / steps));
			int pos = i + from;
			if(direction == 0) {
				// Direction 0 draws a full-width row at each position; any other direction draws a
				// full-height column.
				g.drawLine(0, pos, image.getWidth() - 1, pos);
			} else {
				g.drawLine(pos, 0, pos, image.getHeight());
			}
		}

	}

	public static void drawGradientStops(Bitmap2 image, Graphics g, int[] colors) {
		int width = image.getWidth();
		int segments = colors.length - 1;

		for(int i = 0; i < segments; ++i) {
			// Segment bounds use integer division: width 100 with three colors gives columns 0 to
			// 50 and 50 to 99, the shared column being redrawn by the later segment's first color.
			int start = i * width / segments;
			int end = (i + 1) * width / segments;
			if(start < 0) {
				start = 0;
			}

			if(end >= width) {
				// The last bound is clamped to the final column; a single color gives no segments
				// and draws nothing.
				end = width - 1;
			}

			drawGradientLines(image, g, 1, start, end, colors[i] >> 16 & 255, colors[i] >> 8 & 255, colors[i] & 255, colors[i + 1] >> 16 & 255, colors[i + 1] >> 8 & 255, colors[i + 1] & 255);
		}

	}

	public static void drawRects(int[] rects, Graphics g) {
		int i;
		int j;
		// The array holds groups of five ints, four coordinates followed by a color; leftover ints
		// past the last full group are ignored.
		for(i = 0; i < rects.length / 5; i++) {
			g.setColor(rects[i * 5 + 4]);
			j = i * 5 + 0;
			// Java evaluates the arguments left to right, so the j++ sequence reads the four
			// coordinates in order; drawRect draws a scaled line between two points.
			drawRect(g, rects[j++], rects[j++], rects[j++], rects[j++]);
		}

	}

	public static void removeInt(int[] arr, int index) {
		if(arr.length - (index + 1) > 0) {
			// The length stays fixed: removing index 0 from [1, 2, 3] gives [2, 3, 0].
			System.arraycopy(arr, index + 1, arr, index, arr.length - (index + 1));
		}

		arr[arr.length - 1] = 0;
	}

	public static void insertInt(int[] arr, int value, int index) {
		if(arr.length - (index + 1) > 0) {
			// Inserting drops the last element: inserting 9 at 1 in [1, 2, 3] gives [1, 9, 2].
			System.arraycopy(arr, index, arr, index + 1, arr.length - (index + 1));
		}

		arr[index] = value;
	}

	public static void insertFloat(float[] arr, float value, int index) {
		if(arr.length - (index + 1) > 0) {
			System.arraycopy(arr, index, arr, index + 1, arr.length - (index + 1));
		}

		arr[index] = value;
	}

	public static void removeFloat(float[] arr, int index) {
		if(arr.length - (index + 1) > 0) {
			System.arraycopy(arr, index + 1, arr, index, arr.length - (index + 1));
		}

		arr[arr.length - 1] = 0.0F;
	}

	public static void removeObject(Object[] arr, int index) {
		if(arr.length - (index + 1) > 0) {
			System.arraycopy(arr, index + 1, arr, index, arr.length - (index + 1));
		}

		arr[arr.length - 1] = null;
	}

	public static void insertObject(Object[] arr, Object obj, int index) {
		if(arr.length - (index + 1) > 0) {
			System.arraycopy(arr, index, arr, index + 1, arr.length - (index + 1));
		}

		arr[index] = obj;
	}

	public static boolean isJapaneseLocale() {
		// Compares the selected language code with "jp".
		return LanguageSelector.getLanguage().equals("jp");
	}

	public static boolean containsPoint(int x, int y, int[] rect) {
		// rect holds x, y, width and height; the box is half-open, so a point on the right or
		// bottom edge is outside.
		return rect[0] <= x && x < rect[0] + rect[2] && rect[1] <= y && y < rect[1] + rect[3];
	}

	public static boolean arrayContains(Object obj, Object[] arr) {
		boolean found = false;

		for(int i = 0; i < arr.length; ++i) {
			// Compares references, not equals, so an equal but distinct object is not found.
			if(arr[i] == obj) {
				found = true;
				break;
			}
		}

		return found;
	}

	public static boolean matchesAt(char[] needle, int offset, char[] haystack) {
		boolean val = false;
		// True only when the whole needle fits from offset and every character matches; an empty
		// needle that fits matches.
		if(haystack.length - offset >= needle.length) {
			for(int i = 0; i < needle.length; i++) {
				if(needle[i] != haystack[i + offset]) {
					return val;
				}
			}
			val = true;
		}
		return val;
	}

	public static byte[] loadBytes(ResourceArchive2 archive, String path) {
		byte[] bytes;
		ByteArrayInputStream stream = null;
		if(archive != null) {
			int size;
			// A negative entry size returns null without reporting an error.
			if((size = (int)archive.getEntrySize(path)) >= 0) {
				bytes = new byte[size];

				try {
					stream = (ByteArrayInputStream)archive.openStream(path);
					// On an IOException the error is reported and the zero-filled array is still
					// returned.
					stream.read(bytes);
				} catch (IOException e) {
					e.printStackTrace();
					GameLoop.error(path + " load failed.", e);
				} finally {
					if(stream != null) {
						try {
							stream.close();
						} catch (IOException ignored) {}
					}
				}
				return bytes;
			}
		} else {
			GameLoop.error(path + " load failed.");
		}
		return null;
	}

	public static String[] readLines(InputStream stream) {
		String[] text = null;
		// Runs garbage collection before reading, since the whole text is held in memory at once.
		GameLoop.runGc();
		LineReader reader = null;
		InputStreamReader streamReader = null;

		try {
			streamReader = AssetReader.openReader(stream);
			reader = new LineReader(streamReader);
			Vector lines = new Vector();

			String line;
			while((line = reader.readLine()) != null) {
				lines.addElement(line);
			}

			text = new String[lines.size()];
			// Lines are gathered in a Vector because their count is unknown until the end; on an
			// IOException the result stays null.
			lines.copyInto(text);
		} catch (IOException e) {
			e.printStackTrace();
			GameLoop.error(MessageLog.getMessage(408));
		} finally {
			try {
				if(reader != null) {
					reader.close();
				}

				if(streamReader != null) {
					streamReader.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}

		}
		return text;
	}

	public static String[] wrapText(String s, int maxWidth) {
		String[] lines = wrapText(s, maxWidth, Theme.defaultFont);
		return lines;
	}

	public static String[] wrapText(String s, int maxWidth, boolean markup) {
		String[] lines = wrapText(s, maxWidth, markup, Theme.defaultFont);
		return lines;
	}

	public static String[] wrapText(String s, int maxWidth, Font font) {
		String[] text = wrapText(s, maxWidth, false, font);
		return text;
	}

	public static String[] wrapText(String s, int maxWidth, boolean markup, Font font) {
		if (s != null) {
			int count = 0, lineCount = 1;

			// Each call returns the absolute end of the next line; an empty string returns 0 at
			// once and gives one empty line.
			while ((
					(count = measureLine(s, count, s.length() - count, maxWidth, markup, font)) > 0)
							&& count < s.length()) {
				++lineCount;
			}

			String[] text = new String[lineCount];

			int start, line;
			for (start = 0, line = 0; line < text.length; ++line) {
				// Lines are measured again with the same arguments, so each end matches the count
				// taken above.
				int end = measureLine(s, start, s.length() - start, maxWidth, markup, font);
				text[line] = s.substring(start, end);
				if (markup) {
					if (text[line].endsWith("<br>")) {
						// Only a trailing break tag is removed; break characters at the end of a
						// line are kept in it.
						text[line] = text[line].substring(0, text[line].length() - "<br>".length());
					}
				}
				start = end;
			}
			return text;
		} else {
			return null;
		}
	}

	public static String[] splitEach(String[] arr, String divider) {
		Vector aV = new Vector();
		int total = 0;

		for(int j = 0; j < arr.length; ++j) {
			String[] parts;
			// Each element is split and its parts are appended in order, flattening the result.
			for(int i = 0; i < (parts = splitString(arr[j], divider)).length; ++i) {
				aV.addElement(parts[i]);
			}

			total += parts.length;
		}

		// When the flattened count equals the input length, the input array itself is returned.
		if(aV.size() != arr.length) {
			arr = new String[total];
			aV.copyInto(arr);
		}

		return arr;
	}

	public static String[][] wrapTextRows(String text, ResourceLoader loader) {
		// text is a resource path; each line read from it is split on "<br>", and a failed load
		// returns null.
		String[] lines = readLinesFrom(text, loader);
		if(lines == null) {
			return null;
		}
		String[][] result = new String[lines.length][];

		for(int i = 0; i < result.length; i++) {
			result[i] = splitString(lines[i], "<br>");
		}
		return result;
	}

	public static String truncateToWidth(String text, int width) {
		if(text == null) {
			text = null;
		} else if(text.length() > 0) {
			int i = 0;
			int total = 0;

			String str;
			do {
				if(i >= (str = text).length())
					break;

				// Keeps the longest prefix whose display units stay within width: "ab" plus two
				// full-width characters at width 4 adds 1, 2, 4 and then 6, so the first three
				// characters are kept.
				total += charKind(text.charAt(i));
				if(total > width) {
					break;
				}

				i++;
			} while(true);

			// A string that already fits is returned unchanged, as is an empty one.
			if(i < str.length()) {
				str = text.substring(0, i);
			}

			text = str;
		}

		return text;
	}

	public static Bitmap2 createBar(int width, int r1, int g1, int b1, int r2, int g2, int b2) {
		// The image is one pixel high; drawGradientStrip colors its columns from the first color
		// on the left toward the second on the right.
		Bitmap2 image = GameLoop.instance.getNetwork().createBlank(width, 1);
		Graphics g = image.getGraphics();
		drawGradientStrip(image, g, r1, g1, b1, r2, g2, b2);
		g.dispose();
		return image;
	}

	public static void drawShadowText(String text, int x, int y, int textColor, int shadowColor, Graphics g) {
		g.setColor(shadowColor);
		// Unlike drawOutlinedText, only one shadow copy is drawn, one pixel right of the text.
		g.drawString(text, x + 1, y);
		g.setColor(textColor);
		g.drawString(text, x, y);
	}

	public static boolean isHighSurrogate(int c) {
		return '\uD800' <= c && c <= '\uDBFF';
	}

	public static String[] readLinesFrom(String path, ResourceLoader loader) {
		InputStream stream = null;
		String[] lines = null;
		try {
			stream = loader.openRequired(path);
			lines = readLines(stream);
		} catch (Exception e) {
			e.printStackTrace();
			GameLoop.error(path + " load failed.");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return lines;
	}

	public static String[] splitString(String str, String divider) {
		int start = 0;
		String[] split;
		if (str == null) {
			split = null;
		} else if (str.length() <= 0) {
			// An empty string yields one empty part rather than none.
			split = new String[]{""};
		} else {
			if (!divider.equals("\r\n")) {
				// Appending the divider lets the text after the last divider be captured: "a,b"
				// becomes "a,b," and yields "a" and "b", while "a," yields "a" and "". With "\r\n"
				// nothing is appended, so text after the last break is not returned.
				str = str + divider;
			}

			int index = str.indexOf(divider);
			int count = 0;
			while (index >= 0) {
				index = str.indexOf(divider, index + 1);
				count++;
			}

			int i = 0;
			split = new String[count];
			// Each part runs from the end of the previous divider to the next one, so "a,,b" gives
			// "a", "" and "b".
			for (int act = str.indexOf(divider); act >= 0; act = str.indexOf(divider, start)) {
				split[i] = str.substring(start, act);
				start = act + divider.length();
				i++;
			}
		}
		return split;
	}

	public static StringTable loadConfig(String path, ResourceLoader loader) {
		InputStream is = null;
		StringTable table = null;

		try {
			is = loader.openRequired(path);
			table = new StringTable();
			table.readStrings(is);
		} catch (Exception e) {
			// Any failure returns null; the finally block still closes the stream.
			return null;
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}

		return table;
	}

	public static boolean isLowSurrogate(int c) {
		return '\uDC00' <= c && c <= '\uDFFF';
	}

	public static boolean isVariationSelector(int c) {
		return 6155 <= c && c <= 6157 || 65024 <= c && c <= 65039 || 917760 <= c && c <= 917999;
	}

	public static int scaleX(int v) {
		// Most drawing helpers here pass both x and y values through this method.
		return GameLoop.instance.getLogger().getScale(v);
	}

	public static int scaleY(int v) { return GameLoop.instance.getLogger().getIndex(v); }

	public static int scaleSize(int v) { return GameLoop.instance.getLogger().getLimit(v); }

	public static void drawText(Graphics g, String s, int x, int y) {
		// Unlike drawTextLine, y is passed on scaled but without adding the ascent.
		g.drawString(s, scaleX(x), scaleX(y));
	}

	public static void drawRect(Graphics g, int x1, int y1, int x2, int y2) {
		// Despite the name, this draws a single line between the two scaled points.
		g.drawLine(scaleX(x1), scaleX(y1), scaleX(x2), scaleX(y2));
	}

	public static void drawScaledImageAt(Graphics g, Bitmap2 image, int x, int y, int width, int height, int cellX, int cellY, int cellWidth, int cellHeight, int columns, int rows) {
		// Only the destination is scaled; the cell grid arguments pass through unchanged.
		drawScaledImage(g, image, scaleX(x), scaleX(y), scaleX(width), scaleX(height), cellX, cellY, cellWidth, cellHeight, columns, rows);
	}

	public static void drawRegion(Graphics g, Bitmap2 image, int x, int y, int width, int height, int cellX, int cellY, int cellWidth, int cellHeight, int columns, int rows) {
		drawScaledImageAt(g, image, x, y, width, height, cellX, cellY, cellWidth, cellHeight, columns, rows);
	}

	public static void drawBorder(Graphics g, Bitmap2 image, int x, int y, int width, int height, int cellX, int cellY, int cellWidth, int cellHeight, int columns, int rows) {
		drawScaledImageAt(g, image, x, y, width, height, cellX, cellY, cellWidth, cellHeight, columns, rows);
	}

	public static void drawImagePart(Graphics g, Bitmap2 image, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) { drawImage(g, image, x, y, srcX, srcY, srcWidth, srcHeight); }

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) { drawRect(g, x1, y1, x2, y2); }

	public static void drawString(Graphics g, String text, int x, int y) { drawTextLine(g, text, x, y); }

	public static int scale(int v) { return scaleX(v); }

	/** True where a name leads its sentence (the Japanese locale). */
	public static boolean isNameFirst() { return isJapaneseLocale(); }

	public static String[] split(String str, String divider) { return splitString(str, divider); }

	public static void drawGradientStrip(Bitmap2 image, Graphics g, int r1, int g1, int b1, int r2, int g2, int b2) {
		// Direction 1 spans every column, from 0 to width - 1.
		drawGradientLines(image, g, 1, 0, image.getWidth() - 1, r1, g1, b1, r2, g2, b2);
	}

}
