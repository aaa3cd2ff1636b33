/*
 * Loads the UI text file on first use into a cache indexed by position in viewNames, and hands
 * back one view's lines, each split on "<br>". The file is a series of blocks: a view name line,
 * its text lines, then a line that is exactly ";".
 */
package unnamed;

public class ViewStrings {
	private static String[][][] cache;
	private static final String[] viewNames = {
		"FieldUIJob",
		"BattleUIJob",
		"Chat",
		"Shortcut",
		"BattleMenu",
		"BattleResult",
		"BattleSubMenu",
		"CharacterMenu",
		"EquipItemDetailView",
		"EquipItemStatusView",
		"EquipMenu",
		"EquipShop",
		"GuildList",
		"ItemMenu",
		"ItemShop",
		"KoukaView",
		"MainMenu",
		"MiniMap",
		"PartyMenuOld",
		"PostMenu",
		"QuestMenu",
		"ScrollTextView",
		"ServerNameLabel",
		"ShopSubmitInfoPanel",
		"SkillMenu",
		"StatusMenu",
		"TitleMenu",
		"UIDraw",
		"UIGameConstants",
		"UIUtilImpl",
		"WaitingDialog",
		"WarpMenu",
		"SceneCtrl"
	};

	private static void loadStrings() {
		// リソースファイルを読み込みます。
		String[] lines = TextUtil.readLinesFrom("ui/txt/ui_strings.txt", ResourceLoader.getInstance());

		cache = new String[viewNames.length][][];

		// Blocks with an unknown name are still stepped over. Their cache entry stays null.
		for (int i = 0; i < lines.length;) {
			String curName = lines[i].trim(); // インデント除去
			int start = i + 1;

			// 現在のデータがどの項目のものかを調べます。
			int idx = -1;
			for (int j = 0; j < viewNames.length; j++) {
				if (viewNames[j].equals(curName)) {
					idx = j;
					break;
				}
			}

			// データの終わり（「;」の行）を探します。
			int j;
			// Each block must end with an exact ";" line, or the scan runs past the end of lines.
			for (j = start; !lines[j].equals(";"); j++) {
			}
			int end = j;

			if (idx >= 0) {
				String[][] row = new String[end - start][];

				for (j = 0; j < row.length; j++) {
					row[j] = TextUtil.splitString(lines[start + j], "<br>");
				}

				cache[idx] = row;
			}

			i = end + 1; // 「;」の行を飛ばす
		}
	}

	/**
	 * Drops the cached tables; the next getStrings reads the file again.
	 */
	public static void flush() {
		cache = null;
	}

	/**
	 * viewId is an index into viewNames. The returned table is the cached array itself.
	 */
	public static String[][] getStrings(int viewId) {
		if (cache == null) {
			loadStrings();
		}

		return cache[viewId];
	}
}
