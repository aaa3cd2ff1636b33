package unnamed;

/**
 * Packing of ids into one long, and the file names of the character and pet parts.
 *
 * A part id is hi << 40 | mid << 16 | lo:
 * - hi (24 bits), the model: the kind letter ('A' is kind 0, so 'C' is 2, 'F' 5, 'G' 6), then
 *   the two numbers of the model name, one byte each;
 * - mid (24 bits), the texture: a byte 0x40 | flag (0x20) | variant (0..31), then the two numbers
 *   of the texture name;
 * - lo (16 bits), the palette: its two numbers, one byte each; 0 when the part has none.
 * A part's files are named code_NNN_NNN_sfx.ext: the code is the kind letter and the variant
 * letter ('a' is variant 0), as in "fa_001_001_hm.mbac"; sfx is "hm" for the male form 0 and
 * "hf" for the female one. The model is a .mbac, the texture and the palette are .bmp files.
 * The four-int form packs four 16-bit words of a flag mask, the first one highest.
 */
public class Hasher {

	/** A part id from its model, texture and palette keys. */
	public static long combine(int hi, int mid, int lo) {
		return (long) (hi & 0xffffff) << 40 | (long) (mid & 0xffffff) << 16 | (lo & 0xffff);
	}

	public static long hash(int hi, int mid, int lo) {
		return combine(hi, mid, lo);
	}

	/** A 64-bit flag mask from four 16-bit words, the first one highest. */
	public static long hash(int w0, int w1, int w2, int w3) {
		return (long) (w0 & 0xffff) << 48 | (long) (w1 & 0xffff) << 32 | (long) (w2 & 0xffff) << 16 | (w3 & 0xffff);
	}

	/**
	 * The part id of a model, a texture and a palette named by file ("fa_001_001_hm.mbac"): the
	 * model gives the kind, the variant and the model numbers, the texture its numbers and the
	 * palette its numbers. An empty name means none.
	 */
	public static long hash(String model, String texture, String palette) {
		int kind = Character.toUpperCase(model.charAt(0));
		int variant = Character.toLowerCase(model.charAt(1)) - 'a';
		int hi = kind << 16 | numbersOf(model);
		int mid = (0x40 | variant & 0x1f) << 16 | numbersOf(texture);
		int lo = numbersOf(palette);
		return combine(hi, mid, lo);
	}

	/** The two numbers of a name "xx_NNN_NNN...", one byte each; 0 for an empty name. */
	private static int numbersOf(String name) {
		if (name == null || name.length() == 0) {
			return 0;
		}
		int a = name.indexOf('_');
		int b = name.indexOf('_', a + 1);
		int c = name.indexOf('_', b + 1);
		if (c < 0) {
			c = name.indexOf('.', b + 1);
		}
		if (c < 0) {
			c = name.length();
		}
		return (Integer.parseInt(name.substring(a + 1, b)) & 0xff) << 8 | Integer.parseInt(name.substring(b + 1, c)) & 0xff;
	}

	// ---- fields of a part id

	/** The kind of the part: its letter minus 'A' (0 weapon, ..., 10 to 12 pet charms). */
	public static int typeOf(long id) {
		return (int) (id >>> 56 & 0xff) - 'A';
	}

	public static int slotOf(long id) {
		return typeOf(id);
	}

	public static int category(long id) {
		return typeOf(id);
	}

	public static int categoryOf(long id) {
		return typeOf(id);
	}

	public static int kindOf(long id) {
		return typeOf(id);
	}

	/** The variant within the kind (the weapon form, the head piece row). */
	public static int variantOf(long id) {
		return (int) (id >>> 32) & 0x1f;
	}

	public static int subtype(long id) {
		return variantOf(id);
	}

	public static int rowOf(long id) {
		return variantOf(id);
	}

	/** The flag bit of the texture key (a head piece that hides the hair). */
	public static boolean hasFlag(long id) {
		return (id >>> 32 & 0x20) != 0;
	}

	// ---- file names of a part

	private static String number(int n) {
		String s = String.valueOf(n);
		while (s.length() < 3) {
			s = "0" + s;
		}
		return s;
	}

	/** prefix + code_NNN_NNN_sfx for the two numbers in the low 16 bits of key. */
	private static String name(String prefix, long id, int key, int form) {
		char kind = Character.toLowerCase((char) (id >>> 56 & 0xff));
		char variant = (char) ('a' + variantOf(id));
		return prefix + kind + variant + "_" + number(key >> 8 & 0xff) + "_" + number(key & 0xff) + "_" + (form == 0 ? "hm" : "hf");
	}

	/** The model file of the part. */
	public static String buildPath(String prefix, long id, int form) {
		return name(prefix, id, (int) (id >>> 40), form) + ".mbac";
	}

	/** The texture file of the part. */
	public static String buildAltPath(String prefix, long id, int form) {
		return name(prefix, id, (int) (id >>> 16), form) + ".bmp";
	}

	/** The palette file of the part, null when it has none. */
	public static String buildSkinPath(String prefix, long id, int form) {
		int lo = (int) id & 0xffff;
		return lo == 0 ? null : name(prefix, id, lo, form) + ".bmp";
	}

	public static String partPath0(String prefix, long id, int form) {
		return buildPath(prefix, id, form);
	}

	public static String partPath1(String prefix, long id, int form) {
		return buildAltPath(prefix, id, form);
	}

	public static String partPath2(String prefix, long id, int form) {
		return buildSkinPath(prefix, id, form);
	}

	public static String meshPathOf(String prefix, long id, int form) {
		return buildPath(prefix, id, form);
	}

	public static String texPathOf(String prefix, long id, int form) {
		return buildAltPath(prefix, id, form);
	}

	/** The texture to download for a pet part, as texPathOf finds it. */
	public static String textureUrl(String prefix, long id, int form) {
		return texPathOf(prefix, id, form);
	}

	/** The model to download for a pet part, as meshPathOf finds it. */
	public static String configUrl(String prefix, long id, int form) {
		return meshPathOf(prefix, id, form);
	}
}
