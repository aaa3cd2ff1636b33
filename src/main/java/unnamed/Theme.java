/*
 * Central store of fonts, colours and panel metrics, all set in the static initializer when the
 * class is first used. The panel metrics depend on TextUtil.scaleX and Screen2.getWidth at that
 * moment, and this class does not recompute them. The alpha helpers return the RGB of the named
 * constants with an alpha the caller chooses.
 */
package unnamed;

public class Theme
{
	public static boolean flagSet;
	public static Font titleFont;
	public static Font bodyFont;
	public static char waveDash;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelX;
	public static int panelRight;
	public static int headerHeight;
	public static final Font defaultFont;
	public static final GaugeRenderer session;
	public static final int GREEN;
	public static final int BRIGHT_GREEN;
	public static final int BACKGROUND;
	public static final int WHITE;
	public static final int LIGHT_YELLOW;
	public static final int HIGHLIGHT;
	public static final int TRANSLUCENT_GRAY;
	public static final int GRAY;
	public static final int DARK_OLIVE;
	public static final int RED;
	public static final int CYAN;
	public static final int PALE_GREEN;
	public static final int TEAL;
	public static final int LIGHT_OLIVE;
	public static final int OLIVE;
	public static final int MOSS;
	public static final int SAGE;
	public static final int FOREST;
	public static final int GOLD;
	public static final int BROWN;
	public static final int TAN_DARK;
	public static final int TAN;
	public static final int SAND;
	public static final int PEACH;
	public static final int CLAY;
	private static int defaultColor;
	private static int defaultRaw;

	static
	{
		panelWidth = TextUtil.scaleX(240);
		panelHeight = TextUtil.scaleX(320);
		// Centres the panel horizontally: with a screen width of 480 and a panel width of 240,
		// panelX is 120 and panelRight is 360.
		panelX = (Screen2.getWidth() - panelWidth) / 2;
		panelRight = panelX + panelWidth;
		headerHeight = TextUtil.scaleX(50);
		waveDash = '\u301c';
		defaultFont = Font.create();
		session = new GaugeRenderer();
		GREEN = Graphics.rgb(0, 239, 0);
		BRIGHT_GREEN = Graphics.rgb(0, 255, 0);
		BACKGROUND = Graphics.argb(20, 29, 55, 159);
		WHITE = Graphics.rgb(255, 255, 255);
		LIGHT_YELLOW = Graphics.rgb(255, 223, 95);
		HIGHLIGHT = Graphics.argb(255, 244, 92, 127);
		TRANSLUCENT_GRAY = Graphics.argb(137, 137, 137, 127);
		GRAY = Graphics.rgb(137, 137, 137);
		DARK_OLIVE = Graphics.rgb(48, 50, 45);
		RED = Graphics.rgb(207, 22, 35);
		CYAN = Graphics.rgb(0, 161, 233);
		PALE_GREEN = Graphics.rgb(217, 227, 134);
		TEAL = Graphics.rgb(110, 174, 158);
		LIGHT_OLIVE = Graphics.rgb(192, 206, 119);
		OLIVE = Graphics.rgb(81, 86, 33);
		MOSS = Graphics.rgb(93, 123, 95);
		SAGE = Graphics.rgb(148, 159, 93);
		FOREST = Graphics.rgb(114, 124, 62);
		GOLD = Graphics.rgb(255, 192, 0);
		BROWN = Graphics.rgb(171, 106, 16);
		TAN_DARK = Graphics.rgb(84, 74, 53);
		TAN = Graphics.rgb(230, 179, 100);
		SAND = Graphics.rgb(225, 210, 152);
		PEACH = Graphics.rgb(227, 165, 111);
		CLAY = Graphics.rgb(177, 100, 37);
		// The default colour is the same value as BACKGROUND, which Component also starts with.
		defaultColor = BACKGROUND;
		defaultRaw = -1609294537;
	}

	/**
	 * Taken from the default font's measure of "A", not from its height.
	 */
	public static int getLineHeight()
	{
		return defaultFont.measure("A");
	}

	/**
	 * Alpha is passed through as given, unlike in getHighlightWithAlpha.
	 */
	public static int getWhiteWithAlpha(int alpha)
	{
		return Graphics.argb(255, 255, 255, alpha);
	}

	public static int getDefaultColor()
	{
		return defaultColor;
	}

	public static int getHighlightWithAlpha(int alpha)
	{
		// Alpha is scaled into 0 to 127: 255 gives 127, the alpha HIGHLIGHT uses, and 128 gives
		// 63.
		return Graphics.argb(255, 244, 92, alpha * 127 / 255);
	}

	public static int getDefaultRaw()
	{
		return defaultRaw;
	}

	public static int getGrayWithAlpha(int alpha)
	{
		return Graphics.argb(137, 137, 137, alpha);
	}

	public static int getRedWithAlpha(int alpha)
	{
		return Graphics.argb(207, 22, 35, alpha);
	}

	public static int getLightOliveWithAlpha(int alpha)
	{
		return Graphics.argb(192, 206, 119, alpha);
	}

	public static int getOliveWithAlpha(int alpha)
	{
		return Graphics.argb(81, 86, 33, alpha);
	}

	public static int getSageWithAlpha(int alpha)
	{
		return Graphics.argb(148, 159, 93, alpha);
	}

	public static int getForestWithAlpha(int alpha)
	{
		return Graphics.argb(114, 124, 62, alpha);
	}
}
