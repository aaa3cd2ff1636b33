/*
 * Draws screen furniture on a shared Graphics: dialog boxes with a tab and a stretched right-hand
 * edge, panels and menus laid out inside them, status and title bars, number counters, a 3x3 value
 * grid, a 3D creature preview and short-lived shrinking highlight rectangles. The panel and menu
 * methods first draw a frame through drawDialogBox or drawDialogBoxCompact, then call translate(x,
 * y) themselves and place text and digits at fixed offsets inside it. Highlights live in a
 * three-row static table: addBurst writes a row, and drawBursts draws and counts down every live
 * row each time it is called. drawModelViewWithHook reuses one static Matrix and needs a
 * GlRenderer.
 */
package unnamed;

/** Static helpers for drawing UI panels, dialog boxes, a 3D model preview and highlight bursts. */
public class BurstRenderer {
	/**
	 * Holds both the view matrix and the model transform in drawModelViewWithHook; setIdentity is
	 * called before each use, so nothing carries over between calls.
	 */
	private static Matrix matrix=new Matrix();
	/** Highlight bursts; each row holds remaining time, x, y, width and height. */
	private static int [][] bursts = new int[3][5];

	/**
	 * Only rows with time at or below zero qualify, and among them the lowest time wins, a later
	 * row winning ties. For times {120, -5, 0} row 1 is chosen; if every row is still live, none
	 * qualifies and row 0 is overwritten. The chosen row restarts at 300.
	 */
	public static void addBurst(int x,int y,int width,int height){
		int minTime = 0;
		int slot = 0;
		for(int i = 0; i < bursts.length; i++)
		{
			if(bursts[i][0] <= minTime){
				minTime = bursts[i][0];
				slot = i;
			}
		}

		bursts[slot][0] = 300;
		bursts[slot][1] = x;
		bursts[slot][2] = y;
		bursts[slot][3] = width;
		bursts[slot][4] = height;
	}

	/**
	 * Stretches the first one-pixel column of bitmap over the whole box, draws top and bottom
	 * lines in their own colours, then stretches edgeBitmap's first column down both sides; the
	 * source height of all three comes from bitmap.getHeight().
	 */
	public static void drawPanelFrame(int x, int y, int width, int height, int topColor, int bottomColor, Bitmap2 bitmap, Bitmap2 edgeBitmap, Graphics graphics)
	{
		graphics.drawBitmapRegion(bitmap, x, y, width, height, 0, 0, 1, bitmap.getHeight());
		graphics.setColor(topColor);
		graphics.drawLine(x, y, (x + width) - 1, y);
		graphics.setColor(bottomColor);
		graphics.drawLine(x, (y + height) - 1, (x + width) - 1, (y + height) - 1);
		graphics.drawBitmapRegion(edgeBitmap, x, y, 1, height, 0, 0, 1, bitmap.getHeight());
		graphics.drawBitmapRegion(edgeBitmap, (x + width) - 1, y, 1, height, 0, 0, 1, bitmap.getHeight());
	}

	public static void drawSwayingIcon(int time, int x, int y, int width, Graphics graphics)
	{
		// The angle runs from 0 to 179 over each 500 units of time, so at time 250 it is 90;
		// offset is minus four times the wave, truncated to an int.
		float wave = MathUtil.sinDeg(time % 500 * 180 / 500);
		int offset = -(int)(4F * wave);
		graphics.setMode(1);
		// While offset is at or below zero, subtracting it moves the left icon right and adding it
		// moves the right icon left; only the left shift goes through TextUtil.scaleX.
		UiImages.drawIconAt(graphics, (x - TextUtil.scaleX(offset)), y, 24, 0, 7, 11);
		graphics.setMode(0);
		UiImages.drawIconAt(graphics, (x + width) - TextUtil.scaleX(7) + offset, y, 24, 0, 7, 11);
	}

	public static void drawDialogBox(int x, int y, int height, int tabWidth, Bitmap2[] images, Graphics graphics, int alpha)
	{
		// Coordinates below are relative to x, y until translate(0, 0) at the end.
		graphics.translate(x, y);
		// cap is the height of each right-edge end piece: half of what is left below the 10-pixel
		// header row, limited to the 21 source rows of images[1]. Height 30 gives 10; height 63
		// gives 26, clamped to 21.
		int cap = (height - 10) / 2;
		if(cap > 21)
			cap = 21;
		if(tabWidth < 60)
			tabWidth = 60;
		// Each group of five is x1, y1, x2, y2, colour: the tab's top edge, the header line from
		// after the corner piece to 222, the left edge and the bottom edge.
		TextUtil.drawRects(new int[] {
			0, 0, tabWidth, 0, Theme.getLightOliveWithAlpha(alpha), 16 + tabWidth, 10, 222, 10, Theme.getLightOliveWithAlpha(alpha), 0, 0, 0, height - 1, Theme.getLightOliveWithAlpha(alpha), 0, height - 1, 222, height - 1, Theme.getLightOliveWithAlpha(alpha)
		}, graphics);
		TextUtil.drawScaledImageAt(graphics, images[0], tabWidth + 1, 0, 15, 11, 0, 0, 15, 11, 15, 11);
		// The stretched middle strip is only needed once cap has been clamped: for height 63 it
		// starts at 31 and runs 63 - 10 - 42 = 11 rows, ending at 42 = height - cap. For height 30
		// the two caps meet at 20 and the strip is skipped.
		if(height - 10 - cap * 2 > 0)
			TextUtil.drawScaledImageAt(graphics, images[1], 223, 31, 13, (height - 10) - 42, 0, 0, 13, 1, 13, 21);
		// The bottom cap uses the last cap rows of the 21-row source; the top cap below draws the
		// same rows in mode 2.
		TextUtil.drawScaledImageAt(graphics, images[1], 223, height - cap, 13, cap, 0, 21 - cap, 13, cap, 13, 21);
		graphics.setMode(2);
		TextUtil.drawScaledImageAt(graphics, images[1], 223, 10, 13, cap, 0, 21 - cap, 13, cap, 13, 21);
		graphics.setMode(0);
		graphics.translate(0, 0);
	}

	/**
	 * Same frame as drawDialogBox with the tab fixed at 60, so the corner piece sits at 61 and the
	 * header line starts at 76.
	 */
	public static void drawDialogBoxCompact(int x, int y, int height, Bitmap2[] images, Graphics graphics, int alpha)
	{
		graphics.translate(x, y);
		int cap = (height - 10) / 2;
		if(cap > 21)
			cap = 21;
		TextUtil.drawRects(new int[] {
			0, 0, 60, 0, Theme.getLightOliveWithAlpha(alpha), 76, 10, 222, 10, Theme.getLightOliveWithAlpha(alpha), 0, 0, 0, height - 1, Theme.getLightOliveWithAlpha(alpha), 0, height - 1, 222, height - 1, Theme.getLightOliveWithAlpha(alpha)
		}, graphics);
		TextUtil.drawScaledImageAt(graphics, images[0], 61, 0, 15, 11, 0, 0, 15, 11, 15, 11);
		if(height - 10 - cap * 2 > 0)
			TextUtil.drawScaledImageAt(graphics, images[1], 223, 31, 13, (height - 10) - 42, 0, 0, 13, 1, 13, 21);
		TextUtil.drawScaledImageAt(graphics, images[1], 223, height - cap, 13, cap, 0, 21 - cap, 13, cap, 13, 21);
		graphics.setMode(2);
		TextUtil.drawScaledImageAt(graphics, images[1], 223, 10, 13, cap, 0, 21 - cap, 13, cap, 13, 21);
		graphics.setMode(0);
		graphics.translate(0, 0);
	}

	public static void drawStatusBar(int y, int height, int[] rgb, int opacity, Bitmap2 bitmap, Graphics graphics, int alpha)
	{
		// Effective alpha is alpha scaled by opacity out of 255: alpha 255 with opacity 128 gives
		// 128.
		graphics.setColor(Graphics.rgba(rgb[0], rgb[1], rgb[2], alpha * opacity / 255));
		graphics.clipRect(0, y, Screen2.getWidth(), height);
		int lineY = (y + height) - 1;
		graphics.setColor(Theme.getForestWithAlpha(alpha));
		graphics.drawLine(TextUtil.scaleX(4), lineY, Screen2.getWidth() - TextUtil.scaleX(3), lineY);
		// setAlpha changes the passed bitmap, which keeps that alpha after the call. The 34x12
		// source is drawn at both ends, mode 1 at scaleX(4) on the left and mode 0 on the right,
		// ending scaleX(4) before the screen edge.
		if(bitmap != null)
		{
			bitmap.setAlpha(alpha);
			graphics.setMode(1);
			TextUtil.drawScaledImage(graphics, bitmap, TextUtil.scaleX(4), y + TextUtil.scaleX(1), TextUtil.scaleX(34), TextUtil.scaleX(12), 0, 0, 34, 12, 34, 12);
			graphics.setMode(0);
			TextUtil.drawScaledImage(graphics, bitmap, Screen2.getWidth() - TextUtil.scaleX(38), y + TextUtil.scaleX(1), TextUtil.scaleX(34), TextUtil.scaleX(12), 0, 0, 34, 12, 34, 12);
		}
	}

	public static void drawDetailPanel(int level, int flags, String[] names, String[] values, int x, int y, Bitmap2[] dialogImg, Graphics g, int alpha)
	{
		// The compact frame has a fixed height of 67 and ends with translate(0, 0), so
		// translate(x, y) must be applied again before the contents.
		drawDialogBoxCompact(x, y, 67, dialogImg, g, alpha);
		g.translate(x, y);
		g.setColor(Theme.getOliveWithAlpha(alpha));
		TextUtil.drawShadowRect(TextUtil.scaleX(3), TextUtil.scaleX(39), TextUtil.scaleX(225), TextUtil.scaleX(39), g);
		TextUtil.drawScaledImageAt(g, dialogImg[2], 4, 3, 7, 7, 0, 0, 7, 7, 7, 7);
		// Bits 0 and 1 of flags each light one 10x10 half of the 20x10 dialogImg[3] sheet: a set
		// bit draws it at alpha, a clear bit at about a quarter, e.g. alpha 200 gives 200 or 63 *
		// 200 / 255 = 49. The last alpha set stays on dialogImg[3].
		for(int i = 0; i < 2; i++)
		{
			if((1 << i & flags) != 0)
				dialogImg[3].setAlpha((255 * alpha) / 255);
			else
				dialogImg[3].setAlpha((63 * alpha) / 255);
			TextUtil.drawScaledImageAt(g, dialogImg[3], i * 10 + 42, 2, 10, 10, i * 10, 0, 10, 10, 20, 10);
		}
		// A level of 0 or below draws no text. The wave dash is placed after the width returned by
		// drawNumberDefault; names start at row 15 and values at row 42, 12 apart, with null
		// values skipped.
		if(level > 0)
		{
			g.setColor(Theme.getWhiteWithAlpha(alpha));
			int numberWidth = DigitRenderer.drawNumberDefault(level, TextUtil.scaleX(13), TextUtil.scaleX(4), 0, 0, g);
			g.drawString(String.valueOf(Theme.waveDash), numberWidth + TextUtil.scaleX(15), Theme.defaultFont.getLineHeight() + 1);
			if(names != null)
			{
				for(int i = 0; i < names.length; i++)
					TextUtil.drawTextLine(g, names[i], 3, i * 12 + 15);

			}
			if(values != null)
			{
				for(int i = 0; i < values.length; i++)
					if(values[i] != null)
						TextUtil.drawTextLine(g, values[i], 3, i * 12 + 42);

			}
		}
	}

	public static void drawLevelLabel(int y, Graphics g)
	{
		int level = SaveData2.instance.requestLimit;
		// The label only appears when requestLimit is 30 or less, red at 1 or less and gold
		// otherwise.
		if(level <= 30)
		{
			int glyphW = Theme.defaultFont.getGlyphWidth();
			int pad = glyphW / 2;
			g.setColor(Theme.BACKGROUND);
			g.clipRect(0, y, glyphW * 13, glyphW + TextUtil.scaleX(4));
			y += Theme.defaultFont.getLineHeight() + TextUtil.scaleX(2);
			if(level <= 1)
				g.setColor(Theme.RED);
			else
				g.setColor(Theme.GOLD);
			// On a Japanese locale an XX token is placed between the two parts of string group 27,
			// entry 2, and replaceToken then puts the level wherever XX appears.
			String fmt = ViewStrings.getStrings(27)[2][0] + (TextUtil.isJapaneseLocale() ? "XX" : "") + ViewStrings.getStrings(27)[2][1];
			g.drawString(ArrayUtil.replaceToken(fmt, "XX", level), pad, y);
		}
	}

	public static void drawTitledPanel(int cost, String[] lines, int balance, int x, int y, Bitmap2[] dialogImg, Graphics g, int alpha)
	{
		String title = ViewStrings.getStrings(27)[0][0];
		// The tab width is the title's text width passed through scaleY; drawDialogBox raises it
		// to 60 if it is smaller.
		drawDialogBox(x, y, 63, TextUtil.scaleY(Theme.defaultFont.getTextWidth(title)), dialogImg, g, alpha);
		g.translate(x, y);
		g.setColor(Theme.getWhiteWithAlpha(alpha));
		TextUtil.drawTextLine(g, title, 3, 2);
		// A cost of zero or less omits the separator and the cost line; the extra lines start at
		// row 37, 12 apart, with nulls skipped.
		if(cost > 0)
		{
			g.setColor(Theme.getOliveWithAlpha(alpha));
			TextUtil.drawShadowRect(TextUtil.scaleX(3), TextUtil.scaleX(32), TextUtil.scaleX(225), TextUtil.scaleX(32), g);
			g.setColor(Theme.getWhiteWithAlpha(alpha));
			TextUtil.drawTextLine(g, ViewStrings.getStrings(27)[0][1] + cost, 3, 18);
		}
		if(lines != null)
		{
			for(int i = 0; i < lines.length; i++)
				if(lines[i] != null)
					TextUtil.drawTextLine(g, lines[i], 3, i * 12 + 37);

		}
		// A negative balance hides this label; message 465 has its $1 token replaced by the
		// balance.
		if(balance >= 0)
		{
			String label = ArrayUtil.replaceToken(MessageLog.getMessage(465), "$1", balance);
			g.drawString(label, TextUtil.scaleX(150), TextUtil.scaleX(18) + Theme.defaultFont.getLineHeight());
		}
		g.translate(0, 0);
	}

	public static void drawChoiceMenu(int cost, String[] labels, int[] values, int[] balances, String[] descriptions, int x, int y, Bitmap2[] dialogImg, Graphics g, int alpha)
	{
		String title = ViewStrings.getStrings(27)[1][0];
		// Passing -1 as the level makes drawChoiceList skip its level block; values become the
		// per-row maximums and balances the row values compared against them.
		drawChoiceList(title, -1, cost, labels, values, balances, descriptions, x, y, dialogImg, g, alpha);
	}

	public static void drawBrItem(ItemBag item, int x, int y, Graphics g)
	{
		drawLabeledText(item.label, item.size(), item.capacity, x, y, g);
	}

	public static void drawModelView(Creature motion, int frameIdx, int x, int y, int w, int h, float normScale, float distance, float yOffset, float xOffset, float yRot, float xRot, Graphics g)
	{
		// Same as drawModelViewWithHook with no overlay.
		drawModelViewWithHook(motion, frameIdx, x, y, w, h, normScale, distance, yOffset, xOffset, yRot, xRot, g, null);
	}

	/**
	 * Renders a Creature's motion into the rectangle x, y, w, h, placing the model so it appears
	 * centred in that rectangle. Requires g to be a GlRenderer, or the cast below throws. Nothing
	 * is drawn when motion.mesh is null.
	 */
	public static void drawModelViewWithHook(Creature motion, int frameIdx, int x, int y, int w, int h, float normScale, float distance, float yOffset, float xOffset, float yRot, float xRot, Graphics g, Overlay disp3d)
	{
		if(motion.mesh != null)
		{
			// A negative frameIdx means the motion's current index; if that is still negative, the
			// animation setup is skipped and the mesh is drawn as it stands.
			if(frameIdx < 0)
				frameIdx = motion.getCurrentIndex();
			if(frameIdx >= 0)
			{
				int gid = motion.skeleton.frameLength(frameIdx);
				// The frame position follows GameLoop.tickCount wrapped by the length looked up
				// for this frame, so the preview loops without a timer of its own.
				int tick = GameLoop.tickCount % Geometry.lengthOf(gid);
				int wrappedIdx = Geometry.wrapIndex(tick);
				motion.mesh.bindSkeleton(motion.skeleton, frameIdx);
				motion.mesh.setProgress(wrappedIdx);
				motion.mesh.setMode(0);
				motion.mesh.setValue(100F);
			}
			// The view matrix flips y and z and is loaded before the same shared matrix is reset
			// for the model transform.
			GlRenderer sm3d = (GlRenderer) g;
			matrix.setIdentity();
			matrix.scale(1.0F, -1F, -1F);
			sm3d.loadMatrix(matrix);
			// Used as a size factor rather than an opacity: it is 1 when the screen height equals
			// scaleX(320) and 1 - 0.5 * 0.8 = 0.6 at half that. It scales the dX, dY nudge, the
			// view half-height and the camera distance.
			float alpha = 1.0F - (1.0F - (float) Screen2.getHeight() / (float) TextUtil.scaleX(320)) * 0.8F;
			int dX = (int) ((float) TextUtil.scaleX(-10) * alpha);
			int dY = (int) ((float) TextUtil.scaleX(-13) * alpha);
			int focusX = Screen2.getWidth() / 2;
			int focusY = Screen2.getHeight() / 2;
			float centerX = dX + (w / 2 + x);
			float centerY = dY + (h / 2 + y);
			float ratio = (float) Screen2.getWidth() / (float) Screen2.getHeight();
			// ratioY is the half-height of the view at depth distance * alpha, taken from the
			// camera's field of view; ratio * ratioY is the half-width.
			float ratioY = MathUtil.tan(Camera.instance.fieldOfView / 2.0F) * distance * alpha;
			float objScale = 0.0101F * normScale;
			matrix.setIdentity();
			// Maps the rectangle centre from pixels to that depth: a centre on the screen centre
			// gives 0, and a centre at x 0 gives -ratio * ratioY, the left edge. y has the
			// opposite sign because screen y grows downward.
			float transX = ((focusX - centerX) / focusX) * -(ratio * ratioY);
			float transY = ((focusY - centerY) / focusY) * ratioY;
			// Fixed offsets 0.2 and -1.35 are added; yOffset shifts along x and xOffset along y.
			matrix.translate(transX + 0.2F + yOffset, transY + -1.35F + xOffset, -distance * alpha);
			matrix.rotate(0.0F, 1.0F, 0.0F, xRot);
			matrix.rotate(1.0F, 0.0F, 0.0F, yRot);
			matrix.scale(objScale, objScale, objScale);
			sm3d.setViewport(x, y, w, h);
			// The finally block clears the overlay and restores the full-screen viewport even if
			// drawing throws, so later drawing is not confined to this rectangle.
			try
			{
				sm3d.setOverlay(disp3d);
				sm3d.drawMesh(motion.mesh, matrix);
				sm3d.flush();
			} finally
			{
				sm3d.setOverlay(null);
				sm3d.setViewport(0, 0, Screen2.getWidth(), Screen2.getHeight());
			}
		}
	}

	public static void drawLabeledText(String label, int current, int capacity, int x, int y, Graphics g)
	{
		// Lays out left to right: label, a gap of scaleX(2), current, scaleX(1), the counter
		// glyph, then capacity scaleX(6) after the glyph's start. A null or zero-width label is
		// skipped, so the numbers start at x + scaleX(2).
		int labelWidth = 0;
		if(label != null)
			labelWidth = Theme.defaultFont.getTextWidth(label);
		if(labelWidth > 0)
		{
			g.setColor(Theme.WHITE);
			g.drawString(label, x, Theme.defaultFont.getLineHeight() + y);
		}
		UiImages.buttonBase.setAlpha(255);
		x += labelWidth + TextUtil.scaleX(2);
		y += TextUtil.scaleX(4);
		x += DigitRenderer.drawNumberDefault(current, x, y, 0, 0, g) + TextUtil.scaleX(1);
		DigitRenderer.drawCounter(x, y, 0, g);
		x += TextUtil.scaleX(6);
		DigitRenderer.drawNumberDefault(capacity, x, y, 0, 0, g);
	}

	public static void drawTitleBar(String label, int x, int y, int width, Bitmap2 bitmap, Graphics g, int alpha)
	{
		// The label is centred on width, e.g. width 100 with text width 40 starts it at x + 30,
		// and is raised above the second line by scaleX(2) plus the font ascent.
		TextUtil.drawScaledImage(g, bitmap, x, y, TextUtil.scaleX(24), TextUtil.scaleX(11), 0, 0, 24, 11, 24, 11);
		y += TextUtil.scaleX(11);
		g.setColor(Theme.getLightOliveWithAlpha(alpha));
		g.drawLine(x, y, x + width, y);
		y += TextUtil.scaleX(2);
		g.setColor(Theme.getOliveWithAlpha(alpha));
		g.drawLine(x, y, x + width, y);
		g.setColor(Theme.getWhiteWithAlpha(alpha));
		int bw = Theme.defaultFont.getTextWidth(label);
		g.drawString(label, x + (width - bw) / 2, y - TextUtil.scaleX(2) - Theme.defaultFont.getAscent());
	}

	public static void drawChoiceListWithTitle(String title, int cost, int points, String[] boons, int[] curLvls, int[] maxLvls, String[] attrs, int x, int y, Bitmap2[] dialogImg, Graphics g, int alpha)
	{
		// The argument order shifts: cost becomes the level, points the cost, curLvls the maximums
		// and maxLvls the values compared against them.
		drawChoiceList(title, cost, points, boons, curLvls, maxLvls, attrs, x, y, dialogImg, g, alpha);
	}

	public static void drawBursts(Graphics g)
	{
		// Returns before any countdown while the platform is not ready, so bursts wait instead of
		// expiring.
		if(!Platform.isReady())
			return;
		g.translate(0, 0);
		for(int i = 0; i < bursts.length; i++)
		{
			if(bursts[i][0] > 0)
			{
				int time = bursts[i][0];
				// Alpha and size fall linearly with the remaining time: at 300 the alpha is 128,
				// at 150 it is 64. Width 60 at time 150 gives innerW 29, placed (60 - 29) / 2 = 15
				// pixels in, so the box shrinks toward its centre.
				g.setColor(Graphics.rgba(0, 255, 255, (time * 128) / 300));
				g.clipRect(bursts[i][1], bursts[i][2], bursts[i][3], bursts[i][4]);
				int innerW = (bursts[i][3] * time) / 300 - 1;
				int innerH = (bursts[i][4] * time) / 300 - 1;
				g.fillRect(bursts[i][1] + (bursts[i][3] - innerW) / 2, bursts[i][2] + (bursts[i][4] - innerH) / 2, innerW, innerH);
				bursts[i][0] -= GameLoop.frameMs;
			}
		}
	}

	/**
	 * Index k * 3 + m runs down each column; columns are 53 scaled pixels apart and rows 10, and
	 * each cell's icon comes from rows (k * 3 + m) * 10 of a 16x90 sheet.
	 */
	public static void drawGrid3x3(int[] values, int[] targets, int[] elemOld, boolean total, int offX, int offY, Bitmap2 gimg, Graphics g, int alpha)
	{
		g.translate(offX, offY);
		g.setColor(Theme.getLightOliveWithAlpha(alpha));
		TextUtil.fillRect(g, 0, 0, 160, 31);
		for(int k = 0; k < 3; k++)
		{
			for(int m = 0; m < 3; m++)
			{
				TextUtil.drawScaledImage(g, gimg, TextUtil.scaleX(k * 53 + 3), TextUtil.scaleX(m * 10 + 1), TextUtil.scaleX(16), TextUtil.scaleX(10), 0, (k * 3 + m) * 10, 16, 10, 16, 90);
				// Numbers need both values and targets. A cell whose target is 0 shows its change
				// from elemOld when elemOld is given; otherwise it shows the value against its
				// target, with total passed through.
				if(values != null && targets != null)
					if(elemOld != null && targets[k * 3 + m] == 0)
						DigitRenderer.drawDeltaDefault(values[k * 3 + m] - elemOld[k * 3 + m], elemOld[k * 3 + m], TextUtil.scaleX(k * 53 + 3 + 48), TextUtil.scaleX(m * 10 + 1 + 8), false, false, false, g);
					else
						DigitRenderer.drawDeltaDefault(values[k * 3 + m], targets[k * 3 + m], TextUtil.scaleX(k * 53 + 3 + 48), TextUtil.scaleX(m * 10 + 1 + 8), true, total, false, g);
			}

		}
	}

	private static void drawChoiceList(String title, int level, int cost, String[] names, int[] maxes, int[] balances, String[] desc, int x, int y, Bitmap2[] dialogImg, Graphics g, int alpha)
	{
		int boxWidth = 103;
		// boxWidth is passed to drawDialogBox as its height. The tab width is one line height per
		// title character plus one: 4 characters at line height 12 give 60. Without a title it is
		// 60.
		int textWidth = title != null ? (title.length() + 1) * Theme.getLineHeight() : 60;
		drawDialogBox(x, y, boxWidth, textWidth, dialogImg, g, alpha);
		g.translate(x, y);
		int[] svertices =
		{
			87, 12, 87, 72, Theme.getOliveWithAlpha(alpha), 89, 12, 89, 72, Theme.getOliveWithAlpha(alpha), 
			3, 73, 227, 73, Theme.getOliveWithAlpha(alpha), 3, 73, 227, 73, Theme.getOliveWithAlpha(alpha), 
			3, 75, 227, 75, Theme.getOliveWithAlpha(alpha)
		};
		TextUtil.drawRects(svertices, g);
		g.setColor(Theme.getWhiteWithAlpha(alpha));
		if(title != null)
			TextUtil.drawTextLine(g, title, 7, 2);
		// A negative level skips this row. The level's digits use glyph set 4 when the player's
		// base level reaches it and set 5 otherwise, as the cost below does against the player's
		// points.
		if(level >= 0)
		{
			TextUtil.drawScaledImageAt(g, dialogImg[4], 3, 22, 19, 10, 0, 0, 19, 10, 19, 10);
			TextUtil.drawScaledImageAt(g, dialogImg[5], 23, 24, 7, 7, 0, 0, 7, 7, 7, 7);
			int idx = Player.instance.getBaseLevel() >= level ? 4 : 5;
			DigitRenderer.drawNumberAt(level, TextUtil.scaleX(77), TextUtil.scaleX(31), idx, g);
			TextUtil.drawScaledImageAt(g, dialogImg[5], 78, 24, 7, 7, 0, 0, 7, 7, 7, 7);
		}
		TextUtil.drawScaledImageAt(g, dialogImg[3], 3, 35, dialogImg[3].getWidth(), 10, 0, 0, dialogImg[3].getWidth(), 10, 19, 10);
		int glyph2 = PlayerData.instance.getPoints() >= cost ? 4 : 5;
		DigitRenderer.drawNumberAt(cost, TextUtil.scaleX(77), TextUtil.scaleX(44), glyph2, g);
		TextUtil.drawScaledImageAt(g, dialogImg[2], 78, 36, 5, 8, 0, 0, 5, 8, 5, 8);
		if(desc != null)
		{
			for(int k = 0; k < desc.length; k++)
				if(desc[k] != null)
					TextUtil.drawTextLine(g, desc[k], 4, k * 12 + 77);

		}
		// Each non-null name needs matching entries in balances and maxes. A row whose balance is
		// at least its maximum is white with glyph set 4, otherwise red with set 5; rows start at
		// 12, 12 apart.
		if(names != null)
		{
			for(int l = 0; l < names.length; l++)
				if(names[l] != null)
				{
					int glyph;
					if(balances[l] >= maxes[l])
					{
						glyph = 4;
						g.setColor(Theme.getWhiteWithAlpha(alpha));
					} else
					{
						glyph = 5;
						g.setColor(Theme.getRedWithAlpha(alpha));
					}
					TextUtil.drawTextLine(g, names[l], 91, l * 12 + 12);
					DigitRenderer.drawNumberDefault(balances[l], TextUtil.scaleX(208), TextUtil.scaleX(DigitRenderer.glyphTable[glyph][3]) + TextUtil.scaleX(l * 12 + 15), glyph, 1, g);
					DigitRenderer.drawCounter(TextUtil.scaleX(209), TextUtil.scaleX(l * 12 + 15), glyph, g);
					DigitRenderer.drawNumberDefault(maxes[l], TextUtil.scaleX(213), TextUtil.scaleX(l * 12 + 15), glyph, 0, g);
				}
		}
		g.translate(0, 0);
	}
}
