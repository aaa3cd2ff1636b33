package unnamed;

/**
 * The shared layout sizes, fonts and colours under the name the script and gacha screens use;
 * see Theme.
 */
public class Display2 extends Theme {
	/** The font of plain texts. */
	public static final Font font = Theme.defaultFont;
	/** The colour speaker names are shown in, the default text colour. */
	public static final int titleColor = Theme.WHITE;
	/** The placement lists take by default. */
	public static final GaugeRenderer panelStyle = Theme.session;
}
