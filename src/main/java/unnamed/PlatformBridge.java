/*
 * Adapts the engine's server configuration hooks to this platform. It scales sizes through
 * DojaSystem, stores and fetches downloaded character part blocks, effect files and other files in
 * DataStore, and picks localized error texts. The part blocks for an id and part use three paths
 * from Hasher, and a load succeeds only when every needed block is present. Static helpers set up
 * the loop at launch, choose the language and format errors. isEnabled must run before
 * getMenuString, because it loads the menu text table.
 */
package unnamed;

import java.io.IOException;

public class PlatformBridge extends ServerConfig {
	/**
	 * Loaded by isEnabled; null until then.
	 */
	private StringTable menuText;

	/**
	 * Always turns on ultra download, turns on the small screen only on non-compact platforms,
	 * then installs the module factory.
	 */
	public static void launch(ObjectFactory factory) {
		GameLoop.ultraDownload = true;
		if (!Platform.isCompact()) {
			GameLoop.smallScreen = true;
		}

		GameLoop.setModuleCache(factory);
	}

	public static String formatException(Throwable error) {
		StackTraceElement[] stackTrace = error.getStackTrace();
		String text = ErrorReporter
				.describe(error) + "\n";

		for (int i = 0; i < stackTrace.length; ++i) {
			StackTraceElement element = stackTrace[i];
			text = text + "at " + element.getClassName() + "." + element.getMethodName()
					+ "(" + element.getLineNumber() + ")\n";
		}

		return text;
	}

	/**
	 * Selects the language only when it is in the available list, storing both the name and its
	 * index; unknown names leave the selection unchanged. language must be non-null.
	 */
	public static void setLanguage(String language) {
		String[] languages = LanguageSelector.getLanguages();

		for (int i = 0; i < languages.length; ++i) {
			if (language.equals(languages[i])) {
				LanguageSelector.setCurrent(language);
				LanguageSelector.setIndex(i);
				break;
			}
		}

	}

	/**
	 * For example, code 255 gives its looked-up text, a newline and '(ff)'.
	 */
	public static String getErrorText(int code) {
		return ErrorTexts.lookup(code) + "\n(" + Integer.toHexString(code) + ")";
	}

	/**
	 * Installs the error text provider for jp, en, cn, kr or tw; any other language keeps the
	 * current provider.
	 */
	public static void applyLanguage() {
		if (LanguageSelector.getLanguage().equals("jp")) {
			ErrorTexts.setProvider(new JapaneseErrorTexts());
		} else if (LanguageSelector.getLanguage().equals("en")) {
			ErrorTexts.setProvider(new EnglishErrorTexts());
		} else if (LanguageSelector.getLanguage().equals("cn")) {
			ErrorTexts.setProvider(new ChineseErrorTexts());
		} else if (LanguageSelector.getLanguage().equals("kr")) {
			ErrorTexts.setProvider(new KoreanErrorTexts());
		} else if (LanguageSelector.getLanguage().equals("tw")) {
			ErrorTexts.setProvider(new ErrorMessages());
		}

	}

	public static boolean isEnabled2() {
		return true;
	}

	public static PlatformBridge current() {
		return (PlatformBridge) GameLoop.instance.getLogger();
	}

	@Override
	public float adjustFloat(float value) {
		return DojaSystem.instance.getScale() * value;
	}

	@Override
	public int adjustIndex(Graphics graphics, int value) {
		return (int) (value * graphics.getScaleFactor());
	}

	@Override
	public ResourceLoader wrapResources(ResourceLoader base) throws IOException {
		MemoryResourceLoader memory = new MemoryResourceLoader();
		memory.put("eff/mob_master.csv",
				DataStore.loadCached("eff/mob_master.csv"));
		memory.put("eff/pc_master.csv",
				DataStore.loadCached("eff/pc_master.csv"));
		return new CompositeFileSource(new ResourceLoader[] { base, memory });
	}

	@Override
	public String describeError(Throwable error) {
		return formatException(error);
	}

	@Override
	public void onData(long id, int part, byte[][] blocks) throws IOException {
		String path0 = Hasher.partPath0("pc/parts/", id, part);
		String path1 = Hasher.partPath1("pc/parts/", id, part);
		String path2 = Hasher.partPath2("pc/parts/", id, part);
		byte[] block0 = blocks[0];
		byte[] block1 = blocks[1];
		byte[] block2 = blocks[2];
		if (block0 != null) {
			DataStore.saveRaw(path0, block0, 0, block0.length);
		}

		if (block1 != null) {
			DataStore.saveRaw(path1, block1, 0, block1.length);
		}

		if (block2 != null) {
			DataStore.saveRaw(path2, block2, 0, block2.length);
		}

	}

	@Override
	public void onEvent(Waza waza) throws IOException {
		if (waza.startEffect.modelData != null) {
			DataStore.saveRaw(
					waza.startEffect.modelPath,
					waza.startEffect.modelData, 0,
					waza.startEffect.modelData.length);
		}

		if (waza.startEffect.textureData != null) {
			DataStore.saveRaw(
					waza.startEffect.effectPath,
					waza.startEffect.textureData,
					0, waza.startEffect.textureData.length);
		}

		if (waza.startEffect.animData != null) {
			DataStore.saveRaw(
					waza.startEffect.animPath, waza.startEffect.animData, 0,
					waza.startEffect.animData.length);
		}

	}

	@Override
	public void onFile(String path, byte[] data) throws IOException {
		if (data != null) {
			DataStore.saveRaw(path, data, 0, data.length);
		}

	}

	@Override
	public boolean accept(FxEntry entry) {
		return true;
	}

	@Override
	public byte[] loadBytes(String path) throws IOException {
		return DataStore.loadRaw(path);
	}

	@Override
	public byte[][] loadBlocks(long id, int part) throws IOException {
		String path0 = Hasher.partPath0("pc/parts/", id, part);
		String path1 = Hasher.partPath1("pc/parts/", id, part);
		String path2 = Hasher.partPath2("pc/parts/", id, part);
		byte[] block0 = DataStore.loadRaw(path0);
		byte[] block1 = DataStore.loadRaw(path1);
		byte[] block2 = path2 == null ? null : DataStore.loadRaw(path2);
		boolean hasBlock0 = block0 != null;
		boolean hasBlock1 = block1 != null;
		boolean hasBlock2 = path2 == null || block2 != null;
		byte[][] blocks = new byte[][] { block0, block1, block2 };
		return hasBlock0 && hasBlock1 && hasBlock2 ? blocks : (byte[][]) null;
	}

	@Override
	public boolean isEnabled() {
		super.isEnabled();
		this.menuText = TextUtil.loadConfig("ui/txt/migration_menu.msg",
				ResourceLoader.getInstance());
		return true;
	}

	@Override
	public byte[][] readBlocks(long id, int part) throws IOException {
		String path0 = Hasher.partPath0("pc/parts/", id, part);
		String path1 = Hasher.partPath1("pc/parts/", id, part);
		String path2 = Hasher.partPath2("pc/parts/", id, part);
		byte[] block0 = DataStore.loadCached(path0);
		byte[] block1 = DataStore.loadCached(path1);
		byte[] block2 = path2 == null ? null : DataStore.loadCached(path2);
		boolean hasBlock0 = block0 != null;
		boolean hasBlock1 = block1 != null;
		boolean hasBlock2 = path2 == null || block2 != null;
		byte[][] blocks = new byte[][] { block0, block1, block2 };
		return hasBlock0 && hasBlock1 && hasBlock2 ? blocks : (byte[][]) null;
	}

	@Override
	public int getScale(int value) {
		return DojaSystem.instance.scaleValue(value);
	}

	@Override
	public boolean isDisabled() {
		return Platform.isCompact();
	}

	@Override
	public int getIndex(int value) {
		return DojaSystem.instance.identityValue(value);
	}

	@Override
	public boolean isAllowed() {
		return false;
	}

	@Override
	public int getLimit(int value) {
		// Scales by 1.8 with integer math when the device size limit exceeds 100: 50 becomes 90
		// and 7 becomes 12.
		return DojaSystem.instance.getSizeLimit() > 100 ? value * 180 / 100 : value;
	}

	@Override
	public boolean isReady() {
		// False only while the language is cn.
		return !LanguageSelector.getLanguage().equals("cn");
	}

	public String getMenuString(int index) {
		// Requires isEnabled to have loaded menuText first.
		return this.menuText.getLabel(index);
	}

	public boolean isDevMode() {
		return false;
	}

	public boolean hasExtraConfig() {
		return false;
	}

	public boolean isReleased() {
		return true;
	}

	public String getVersionTag() {
		return "";
	}

	public String getBuildId() {
		return "";
	}

	public Measure[] getModules() {
		return null;
	}

	public String getPlatformName() {
		return "";
	}

	public boolean isCheatMode() {
		return false;
	}

	public String getDescription() {
		return "";
	}
}
