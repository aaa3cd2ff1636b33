/*
 * Holds the UI display and layout settings as one instance, created in a static initializer.
 * applyPreset picks base layout values, and reset and resetLayout copy them into the public
 * fields. load and save move the fields through a binary record: a marker short of 1, a version
 * short, then fields in a fixed order. apply writes the current values onto a WorldScreen's
 * minimap, slide animator and message menu.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class UiSettings {
	public static UiSettings instance;

	static {
		instance = new UiSettings();
	}

	/** 設定データのバージョン */
	private static final int DATA_VERSION = 3;

	public final int NONE_VALUE = -1;
	private static final int ZERO_VALUE = 0;

	/**
	 * サポートされているかどうかです。
	 * @return サポートされているかどうか
	 */
	public boolean isSupported() {
		// ZERO_VALUE is the constant 0, so this always returns false.
		return ZERO_VALUE != 0;
	}

	public final int defaultLevel;

	private boolean enabled;

	/** UIの表示設定です。 */
	public boolean visible;
	public int width;
	public int height;

	/** レイアウト設定 */
	public int layoutMode;
	public int layoutWidth;
	public int layoutHeight;
	public int layoutX;
	public int layoutY;
	public int layoutStyle;
	public int layoutLevel;
	public int fontSize;

	private int language;
	public int windowPosition;
	public boolean autoHide;
	public int scrollPosition;
	public int scrollSpeed;

	public final boolean debugMode = true;

	/** UIの大きさの初期値です。 */
	public final int maxWidth = 40;
	public final int maxHeight = 40;

	public UiSettings() {
		// Set before applyPreset because only the compact branch assigns baseLayoutLevel.
		// Construction also reaches SaveData2.instance, ChatManager.channelFlags and
		// LanguageSelector through reset.
		baseLayoutLevel = 2;
		defaultLevel = 2;
		enabled = true;

		applyPreset(0);
	}

	/**
	 * Preset値に応じてベースのレイアウト設定などを適用します。
	 * @param preset Preset値
	 */
	public void applyPreset(int preset) {
		// A compact platform overrides any preset. Presets 0 to 2 set only mode, X and Y, and
		// other values change no base field, yet reset still runs.
		if (Platform.isCompact()) {
			baseLayoutMode = 1;
			baseLayoutWidth = 4;
			baseLayoutHeight = 4;
			baseLayoutX = 4;
			baseLayoutY = 0;
			baseLayoutLevel = 3;
		} else if (preset == 0) {
			baseLayoutMode = 2;
			baseLayoutX = 4;
			baseLayoutY = 4;
		} else if (preset == 1) {
			baseLayoutMode = 1;
			baseLayoutX = 2;
			baseLayoutY = 2;
		} else if (preset == 2) {
			baseLayoutMode = 0;
			baseLayoutX = 0;
			baseLayoutY = 0;
		}

		reset();
	}

	/** ベースのレイアウト設定です。 */
	private int baseLayoutMode;
	private int baseLayoutWidth;
	private int baseLayoutHeight;
	private int baseLayoutX;
	private int baseLayoutY;
	private int baseLayoutLevel;

	/**
	 * UIを画面に適用します。
	 * @param v UI
	 */
	public void apply(WorldScreen v) {
		// A null screen is ignored. Otherwise the window, the message menu layout and the menu's
		// current flag are applied in that order.
		if (v == null) {
			return;
		}

		applyWindow(v);
		applyLayout(v.messageMenu);

		v.messageMenu.setCurrentFlag(windowPosition);
	}

	/** セーブデータの読込を行います。 */
	public void load(DataInputStream dis) {
		try {
			// The record starts with the marker 1. If the marker differs, nothing is read and the
			// current values stay, but validate and markChanged still run.
			if (dis.readShort() == 1) {
				short ver = dis.readShort();

				// Reads must keep the exact order used by save. Bytes come back signed, from -128
				// to 127.
				visible = dis.readByte() != ZERO_VALUE;
				width = dis.readByte();
				height = dis.readByte();
				layoutMode = dis.readByte();
				layoutWidth = dis.readByte();
				layoutHeight = dis.readByte();
				layoutX = dis.readByte();
				layoutY = dis.readByte();
				layoutStyle = dis.readByte();
				layoutLevel = dis.readByte();
				windowPosition = dis.readShort();
				SaveData2.instance.scale = dis.readByte();
				autoHide = dis.readByte() != ZERO_VALUE;
				scrollPosition = dis.readByte();
				scrollSpeed = dis.readByte();

				//Version 2～
				if (ver >= 2) {
					fontSize = dis.readByte();
				} else {
					fontSize = ZERO_VALUE;
				}

				//Version 3～
				if (ver >= 3) {
					setLanguage(dis.readByte());
				} else {
					setLanguage(ZERO_VALUE);
				}

				//Version 4～
				if (ver >= 4) {
					enabled = dis.readBoolean();
				}
			}

			validate();
			GameLoop.instance.markChanged();
		} catch (Exception e) {
			GameLoop.logError("UI setting load failed.", e);
		}
	}

	/** セーブデータの作成を行います。 */
	public void save(DataOutputStream dos) {
		try {
			dos.writeShort(1);
			dos.writeShort(DATA_VERSION);

			// writeByte keeps only the low 8 bits of each int.
			dos.writeByte(visible ? 1 : ZERO_VALUE);
			dos.writeByte(width);
			dos.writeByte(height);
			dos.writeByte(layoutMode);
			dos.writeByte(layoutWidth);
			dos.writeByte(layoutHeight);
			dos.writeByte(layoutX);
			dos.writeByte(layoutY);
			dos.writeByte(layoutStyle);
			dos.writeByte(layoutLevel);
			dos.writeShort(windowPosition);
			dos.writeByte(SaveData2.instance.scale);
			dos.writeByte(autoHide ? 1 : ZERO_VALUE);
			dos.writeByte(scrollPosition);
			dos.writeByte(scrollSpeed);

			// Version 2～
			dos.writeByte(fontSize);

			// Version 3～
			dos.writeByte(getLanguage());
		} catch (Exception e) {
			GameLoop.logError("UI setting save failed.", e);
		}
	}

	/**
	 * リストレイアウトを適用します。
	 * @param list リスト
	 */
	public void applyLayout(Menu list) {
		// Rows are set before the height is read. posY then puts the list one pixel above the
		// bottom edge.
		list.setVisibleRows(layoutStyle);
		list.posY = (Screen2.getHeight() - list.getHeight()) - 1;
	}

	/**
	 * UIの有効設定の値を設定します。
	 *
	 * @param b 設定値
	 */
	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * 有効かどうかです。
	 * @return 有効かどうか
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/** 設定値を検証します。 */
	public void validate() {
		boolean found = false;

		// scale must equal one of ChatManager.channelFlags, or it falls back to the first flag.
		for(int i = 0; i < ChatManager.channelFlags.length; i++) {
			if (SaveData2.instance.scale == ChatManager.channelFlags[i]) {
				found = true;
				break;
			}
		}

		if (!found) {
			SaveData2.instance.scale = ChatManager.channelFlags[0];
		}

		if (Platform.isCompact()) {
			autoHide = false;
		}
	}

	/**
	 * フォントサイズを設定します。
	 *
	 * @param size フォントサイズ
	 */
	public void setFontSize(int size) {
		this.fontSize = size;
	}

	/** UIを画面に適用します。 */
	public void applyWindow(WorldScreen v) {
		MiniMapWidget map = v.miniMap;
		map.setZoom(layoutLevel);

		// The minimap is right-aligned with a one-pixel margin, and the slide animator sits two
		// pixels below its bottom edge.
		map.x = (Screen2.getWidth() - map.getWidth()) - 1;

		SlideAnimator d = v.slideAnimator;
		d.posY = map.getHeight() + map.y + 2;
	}

	/** UIの設定をリセットします。 */
	public void reset() {
		resetSize();
		resetLayout();

		// -1 matches NONE_VALUE.
		windowPosition = -1;
		scrollPosition = ZERO_VALUE;

		scrollSpeed = 2;
		SaveData2.instance.scale = ChatManager.channelFlags[ZERO_VALUE];
	}

	/** 言語設定です。 */
	public void setLanguage(int language) {
		this.language = language;
	}

	/**
	 * UIの大きさをリセットします。
	 */
	public void resetSize() {
		visible = true;
		width = maxWidth;
		height = maxHeight;
	}

	/**
	 * UIのレイアウトをリセットします。
	 */
	public void resetLayout() {
		layoutMode = baseLayoutMode;
		layoutWidth = baseLayoutWidth;
		layoutHeight = baseLayoutHeight;
		layoutX = baseLayoutX;
		layoutY = baseLayoutY;
		layoutLevel = baseLayoutLevel;

		layoutStyle = 3;
		fontSize = 1;

		// 言語
		if (!LanguageSelector.getLanguageCode().equals("cn")){
			setLanguage(2);
		} else {
			setLanguage(1);
		}
	}

	/**
	 * フォントサイズを取得します。
	 *
	 * @return フォントサイズ
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * 言語を取得します。
	 *
	 * @return 言語
	 */
	public int getLanguage() {
		return language;
	}

	public boolean hasValidLanguage() {
		boolean result = false;

		// Only language values 1 and 2 are valid.
		switch (language) {
		case 1:
		case 2:
			result = true;
			break;
		}

		return result;
	}
}
