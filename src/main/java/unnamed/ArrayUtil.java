package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * Static helpers for the small array tables of the game (grow, shrink, search within the first
 * count entries), bit flags, clamping, the shared random source and the message templates whose
 * placeholders ("$1", "$Player", "XX", ...) are replaced by values. The shifting inserts and
 * removes of fixed-size arrays (insertInt, removeFloat, ...) and replaceAll come from TextUtil.
 */
public class ArrayUtil extends TextUtil {

	/** The shared random source; GameMain seeds it. */
	public static final Random random = new Random();

	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final byte[] emptyBytes = EMPTY_BYTES;
	public static final int[] EMPTY_INTS = new int[0];
	public static final int[] EMPTY_INT_ARRAY = EMPTY_INTS;
	public static final int[] emptyInts = EMPTY_INTS;
	public static final String[] EMPTY_STRINGS = new String[0];
	public static final String[] emptyStrings = EMPTY_STRINGS;
	/**
	 * The entry that holds a place in a list kept index-aligned with a table, where no value
	 * belongs (such as the pending list of SkillTable). EMPTY is the same entry.
	 */
	public static final String PLACEHOLDER = "";
	public static final String EMPTY = PLACEHOLDER;

	// ---- numbers

	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static int clampInt(int value, int min, int max) {
		return clamp(value, min, max);
	}

	public static float clampFloat(float value, float min, float max) {
		return clamp(value, min, max);
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int[] values) {
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > max) {
				max = values[i];
			}
		}
		return max;
	}

	public static int divideCeil(int value, int divisor) {
		return (value + divisor - 1) / divisor;
	}

	/** True for min <= value < max, so ranges that share a bound do not overlap. */
	public static boolean inRange(int value, int min, int max) {
		return value >= min && value < max;
	}

	/** True when value lies less than range away from center. */
	public static boolean withinRange(int value, int center, int range) {
		return Math.abs(value - center) < range;
	}

	/** value brought back into min..max by whole turns of the range. */
	public static int wrap(int value, int min, int max) {
		int span = max - min + 1;
		int v = (value - min) % span;
		if (v < 0) {
			v += span;
		}
		return v + min;
	}

	/** True on the one step of length step in which time reached at: at <= time < at + step. */
	public static boolean isAtStep(int time, int at, int step) {
		return time >= at && time < at + step;
	}

	/** True on the frame in which time passed threshold, the frame being step long. */
	public static boolean crossed(int time, int threshold, int step) {
		return isAtStep(time, threshold, step);
	}

	/** A random int in 0..bound-1. */
	public static int random(int bound) {
		return bound > 0 ? random.nextInt(bound) : 0;
	}

	public static int nextInt(int bound) {
		return random(bound);
	}

	/** A random angle in 0..range-1 degrees. */
	public static int randomAngle(int range) {
		return random(range);
	}

	/** A random int in min..max-1. */
	public static int randomBetween(int min, int max) {
		return min + random(max - min);
	}

	/** An opaque ARGB colour from 0..255 components. */
	public static int rgb(int r, int g, int b) {
		return Colors.rgb(r, g, b);
	}

	/** Four characters packed into an int, the first in the high byte. */
	public static int pack4(char a, char b, char c, char d) {
		return (a & 0xff) << 24 | (b & 0xff) << 16 | (c & 0xff) << 8 | (d & 0xff);
	}

	/** A palette entry of equal red, green and blue. */
	public static boolean isGrayEntry(int rgb) {
		int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
		return r == g && g == b;
	}

	/** The palette value 254 marks a place without ground. */
	public static boolean isNegativeInfinityEntry(int rgb) {
		return (rgb & 0xff) == 0xfe;
	}

	/** The palette value 255 marks a place that cannot be entered. */
	public static boolean isPositiveInfinityEntry(int rgb) {
		return (rgb & 0xff) == 0xff;
	}

	/** Parses a number in the given radix; text that is no number gives 0. */
	public static int parse(String text, int radix) {
		try {
			return Integer.parseInt(text.trim(), radix);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// ---- bits (bit numbers, 0 is the lowest)

	public static boolean hasBit(int value, int bit) {
		return (value >> bit & 1) != 0;
	}

	public static boolean isBitSet(int value, int bit) {
		return hasBit(value, bit);
	}

	public static boolean testBit(int value, int bit) {
		return hasBit(value, bit);
	}

	public static boolean hasFlag(int value, int bit) {
		return hasBit(value, bit);
	}

	public static int setBit(int value, int bit, boolean on) {
		return on ? value | 1 << bit : value & ~(1 << bit);
	}

	public static int setFlag(int value, int bit, boolean on) {
		return setBit(value, bit, on);
	}

	/** The mask of bit, or 0 when off. */
	public static int flagMask(int bit, boolean on) {
		return on ? 1 << bit : 0;
	}

	/** True when value has any bit of mask. */
	public static boolean contains(int value, int mask) {
		return (value & mask) != 0;
	}

	/** count bits of value from bit shift up. */
	public static int bits(int value, int shift, int count) {
		return value >>> shift & (1 << count) - 1;
	}

	public static int extractBits(int value, int shift, int count) {
		return bits(value, shift, count);
	}

	// ---- searching (within from..to-1; -1 when missing)

	public static int indexOf(int[] array, int from, int to, int value) {
		for (int i = from; i < to; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(long[] array, int from, int to, long value) {
		for (int i = from; i < to; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(Object[] array, int from, int to, Object value) {
		for (int i = from; i < to; i++) {
			if (value == null ? array[i] == null : value.equals(array[i])) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(int[] array, int value) {
		return indexOf(array, 0, array.length, value);
	}

	/** The index of the very object, or -1. */
	public static int indexOf(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the Integer value in a list, or -1. */
	public static int indexOf(Vector list, int value) {
		return list.indexOf(Integer.valueOf(value));
	}

	public static int indexOfValue(Vector list, int value) {
		return indexOf(list, value);
	}

	public static int indexOfValue(int[] array, int value) {
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOfValue(int[] array, int from, int to, int value) {
		return indexOf(array, from, to, value);
	}

	public static int indexOfInt(int[] array, int from, int to, int value) {
		return indexOf(array, from, to, value);
	}

	public static int indexOfRange(int[] array, int from, int to, int value) {
		return indexOf(array, from, to, value);
	}

	public static int findIndex(int[] array, int from, int to, int value) {
		return indexOf(array, from, to, value);
	}

	public static int search(int[] array, int from, int to, int value) {
		return indexOf(array, from, to, value);
	}

	public static int searchRange(int[] array, int from, int to, int value) {
		return indexOf(array, from, to, value);
	}

	public static int findLong(long[] array, int from, int to, long value) {
		return indexOf(array, from, to, value);
	}

	public static int indexOfString(String[] array, int from, int to, String value) {
		return indexOf(array, from, to, value);
	}

	public static int lookup(String[] array, int from, int to, String value) {
		return indexOf(array, from, to, value);
	}

	/** The index of the name, or -1. */
	public static int find(String[] names, String name) {
		return indexOf(names, 0, names.length, name);
	}

	public static int indexOfChar(String text, int ch) {
		return text.indexOf(ch);
	}

	public static int indexOfChar(char[] chars, int from, int to, char ch) {
		for (int i = from; i < to; i++) {
			if (chars[i] == ch) {
				return i;
			}
		}
		return -1;
	}

	/** As indexOf, but a missing value is an error. */
	public static int requireIndex(int[] array, int from, int to, int value) {
		int i = indexOf(array, from, to, value);
		if (i < 0) {
			throw new IllegalArgumentException("no entry " + value);
		}
		return i;
	}

	/** Binary search in the ascending from..to-1; -1 when missing. */
	public static int binarySearch(int[] array, int from, int to, int value) {
		int lo = from, hi = to - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (array[mid] < value) {
				lo = mid + 1;
			} else if (array[mid] > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	public static int countOf(int[] array, int from, int to, int value) {
		int n = 0;
		for (int i = from; i < to; i++) {
			if (array[i] == value) {
				n++;
			}
		}
		return n;
	}

	/** How often the Integer value is in the list. */
	public static int countIn(Vector list, int value) {
		int n = 0;
		for (int i = 0; i < list.size(); i++) {
			Object o = list.elementAt(i);
			if (o instanceof Integer && ((Integer) o).intValue() == value) {
				n++;
			}
		}
		return n;
	}

	public static boolean equal(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	// ---- growing and shrinking

	/** dst, which is one longer than src, gets src followed by value. */
	public static Object[] append(Object[] dst, Object[] src, Object value) {
		System.arraycopy(src, 0, dst, 0, src.length);
		dst[src.length] = value;
		return dst;
	}

	public static Object[] appendElement(Object[] dst, Object[] src, Object value) {
		return append(dst, src, value);
	}

	public static Object[] appendItem(Object[] dst, Object[] src, Object value) {
		return append(dst, src, value);
	}

	public static Object[] copyAppend(Object[] dst, Object[] src, Object value) {
		return append(dst, src, value);
	}

	/** dst, which may be longer than src, gets src followed by value. */
	public static Object[] appendGrown(Object[] dst, Object[] src, Object value) {
		return append(dst, src, value);
	}

	/** A copy of src that is one longer and ends with value. */
	public static int[] append(int[] src, int value) {
		int[] dst = new int[src.length + 1];
		System.arraycopy(src, 0, dst, 0, src.length);
		dst[src.length] = value;
		return dst;
	}

	public static int[] appendInt(int[] src, int value) {
		return append(src, value);
	}

	public static byte[] appendByte(byte[] src, byte value) {
		byte[] dst = new byte[src.length + 1];
		System.arraycopy(src, 0, dst, 0, src.length);
		dst[src.length] = value;
		return dst;
	}

	/** dst, which is one longer than src, gets src with child added at the end. */
	public static Object[] insert(Object[] dst, Object[] src, Object child) {
		return append(dst, src, child);
	}

	/** dst, which is one shorter than src, gets src without the first value that is the same object. */
	public static Object[] removeElement(Object[] dst, Object[] src, Object value) {
		int j = 0;
		boolean removed = false;
		for (int i = 0; i < src.length; i++) {
			if (!removed && src[i] == value) {
				removed = true;
			} else if (j < dst.length) {
				dst[j++] = src[i];
			}
		}
		return dst;
	}

	public static Object[] remove(Object[] dst, Object[] src, Object value) {
		return removeElement(dst, src, value);
	}

	/** dst, which is one shorter than src, gets src without the first entry equal to value. */
	public static int[] removeElement(int[] dst, int[] src, int value) {
		int j = 0;
		boolean removed = false;
		for (int i = 0; i < src.length; i++) {
			if (!removed && src[i] == value) {
				removed = true;
			} else if (j < dst.length) {
				dst[j++] = src[i];
			}
		}
		return dst;
	}

	/** dst gets the entries from..to-1 of src except the one at index. */
	public static int[] removeIndex(int[] dst, int[] src, int from, int to, int index) {
		int j = 0;
		for (int i = from; i < to; i++) {
			if (i != index) {
				dst[j++] = src[i];
			}
		}
		return dst;
	}

	/**
	 * Removes the entry at index from the first count entries: the later ones move down and the
	 * slot at count-1 is cleared.
	 */
	public static void removeAt(Object[] array, int from, int count, int index) {
		System.arraycopy(array, index + 1, array, index, count - index - 1);
		array[count - 1] = null;
	}

	public static void removeAt(int[] array, int from, int count, int index) {
		System.arraycopy(array, index + 1, array, index, count - index - 1);
		array[count - 1] = 0;
	}

	public static void removeAt(long[] array, int from, int count, int index) {
		System.arraycopy(array, index + 1, array, index, count - index - 1);
		array[count - 1] = 0;
	}

	public static void removeAt(byte[] array, int from, int count, int index) {
		System.arraycopy(array, index + 1, array, index, count - index - 1);
		array[count - 1] = 0;
	}

	public static void insertInt(float[] array, float value, int index) {
		insertFloat(array, value, index);
	}

	/** Copies count entries of src from index from into dst at the same place; returns dst. */
	public static Object[] copy(Object[] dst, Object[] src, int from, int count) {
		System.arraycopy(src, from, dst, from, count);
		return dst;
	}

	public static int[] copy(int[] dst, int[] src, int from, int count) {
		System.arraycopy(src, from, dst, from, count);
		return dst;
	}

	public static Object[] copyInto(Object[] dst, Object[] src, int from, int count) {
		return copy(dst, src, from, count);
	}

	public static byte[] copyInto(byte[] dst, byte[] src, int from, int count) {
		System.arraycopy(src, from, dst, from, count);
		return dst;
	}

	/** Clears the entries from..to-1. */
	public static void clearRange(Object[] array, int from, int to) {
		for (int i = from; i < to; i++) {
			array[i] = null;
		}
	}

	public static void clearRange(int[] array, int from, int to) {
		for (int i = from; i < to; i++) {
			array[i] = 0;
		}
	}

	public static void fill(Object[] array, int from, int to) {
		clearRange(array, from, to);
	}

	public static void fill(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static void clearInts(int[] array, int from, int to) {
		clearRange(array, from, to);
	}

	public static void clearBytes(byte[] array, int from, int to) {
		for (int i = from; i < to; i++) {
			array[i] = 0;
		}
	}

	public static void clearBooleans(boolean[] array, int from, int to) {
		for (int i = from; i < to; i++) {
			array[i] = false;
		}
	}

	/** Adds every value to the list. */
	public static void addAll(Vector list, Object[] values) {
		for (int i = 0; i < values.length; i++) {
			list.addElement(values[i]);
		}
	}

	public static void addAll(Vector list, Vector values) {
		for (int i = 0; i < values.size(); i++) {
			list.addElement(values.elementAt(i));
		}
	}

	/** A new array of length entries for scripts. */
	public static Object[] newArray(int length) {
		return new Object[length];
	}

	// ---- text

	/** Splits at every separator; an empty text gives one empty part. */
	public static String[] split(String text, char separator) {
		return split(text, separator, Integer.MAX_VALUE);
	}

	/** Splits at the separator into at most limit parts; the last part keeps the rest. */
	public static String[] split(String text, char separator, int limit) {
		Vector parts = new Vector();
		int start = 0;
		while (parts.size() < limit - 1) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				break;
			}
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** The arguments as lines of a settings text. */
	public static String toText(String[] lines) {
		return lines == null ? "" : join(lines, "\n");
	}

	/**
	 * The start parameter as settings lines: "a=1&b=x%20y" gives "a=1" and "b=x y". Pairs are
	 * separated by '&' or ';', and %xx and '+' are URL escapes.
	 */
	public static String decode(String payload) {
		if (payload == null) {
			return "";
		}
		String[] pairs = split(payload.replace(';', '&'), '&');
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i++) {
			try {
				sb.append(java.net.URLDecoder.decode(pairs[i], "UTF-8"));
			} catch (Exception e) {
				sb.append(pairs[i]);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** An id as a four-digit file name part: 12 gives "0012". */
	public static String formatId(int id) {
		String s = String.valueOf(id);
		while (s.length() < 4) {
			s = "0" + s;
		}
		return s;
	}

	/** A number as a file name part, in decimal. */
	public static String numberText(int n) {
		return String.valueOf(n);
	}

	/** The text cut to at most width half-width columns (a full-width character takes two). */
	public static String fitWidth(String text, int width) {
		if (text == null) {
			return "";
		}
		int cols = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			cols += c < 0x100 || (c >= 0xff61 && c <= 0xff9f) ? 1 : 2;
			if (cols > width) {
				return text.substring(0, i);
			}
		}
		return text;
	}

	public static String toHexString(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			sb.append(Character.forDigit(data[i] >> 4 & 0xf, 16));
			sb.append(Character.forDigit(data[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/** Replaces every key in text by value. */
	public static String replace(String text, String key, String value) {
		if (text == null || key.length() == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int start = 0, at;
		while ((at = text.indexOf(key, start)) >= 0) {
			sb.append(text, start, at).append(value);
			start = at + key.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	public static String replace(String text, String key, int value) {
		return replace(text, key, String.valueOf(value));
	}

	private static String replaceFirst(String text, String key, String value) {
		int at = text.indexOf(key);
		return at < 0 ? text : text.substring(0, at) + value + text.substring(at + key.length());
	}

	/**
	 * Replaces keys by values, given as pairs {key, value, key, value, ...}. A key named again
	 * later in pairs replaces only its first remaining place, so that {"XX", a, "XX", b} fills
	 * two places in turn; otherwise every place of the key is replaced.
	 */
	public static String replace(String text, String[] pairs) {
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			boolean again = false;
			for (int j = i + 2; j + 1 < pairs.length; j += 2) {
				if (pairs[j].equals(pairs[i])) {
					again = true;
				}
			}
			text = again ? replaceFirst(text, pairs[i], pairs[i + 1]) : replace(text, pairs[i], pairs[i + 1]);
		}
		return text;
	}

	/** replace(text, pairs) on each line. */
	public static String[] replace(String[] lines, String[] pairs) {
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = replace(lines[i], pairs);
		}
		return result;
	}

	public static String replaceAll(String text, String key, int value) {
		return replace(text, key, value);
	}

	public static String replaceAll(String text, String[] pairs) {
		return replace(text, pairs);
	}

	public static String[] replaceAll(String[] lines, String[] pairs) {
		return replace(lines, pairs);
	}

	public static String format(String text, String key, String value) {
		return replace(text, key, value);
	}

	public static String format(String text, String key, int value) {
		return replace(text, key, value);
	}

	public static String format(String text, String[] pairs) {
		return replace(text, pairs);
	}

	/** The message of the given number with its placeholders replaced. */
	public static String format(int messageId, String[] pairs) {
		return replace(MessageLog.getMessage(messageId), pairs);
	}

	public static String formatWith(String text, String[] pairs) {
		return replace(text, pairs);
	}

	public static String fillTemplate(String text, String[] pairs) {
		return replace(text, pairs);
	}

	public static String[] fillTemplate(String[] lines, String[] pairs) {
		return replace(lines, pairs);
	}

	public static String replaceToken(String text, String key, String value) {
		return replace(text, key, value);
	}

	public static String replaceToken(String text, String key, int value) {
		return replace(text, key, value);
	}

	public static String replaceTokenString(String text, String key, String value) {
		return replace(text, key, value);
	}

	public static String replaceTokens(String text, String key, String value) {
		return replace(text, key, value);
	}

	public static String replaceTokens(String text, String[] pairs) {
		return replace(text, pairs);
	}

	public static String[] replaceTokens(String[] lines, String[] pairs) {
		return replace(lines, pairs);
	}

	public static String replaceTag(String text, String key, String value) {
		return replace(text, key, value);
	}

	public static String replaceTag(String text, String key, int value) {
		return replace(text, key, value);
	}

	public static String replaceTags(String text, String[] pairs) {
		return replace(text, pairs);
	}

	public static String replacePlaceholder(String text, String key, String value) {
		return replace(text, key, value);
	}

	public static String replacePlaceholder(String text, String key, int value) {
		return replace(text, key, value);
	}

	public static String replacePlaceholder(String text, String[] pairs) {
		return replace(text, pairs);
	}

	public static String replacePlaceholders(String text, String[] pairs) {
		return replace(text, pairs);
	}

	public static String replaceEach(String text, String[] pairs) {
		return replace(text, pairs);
	}

	// ---- system

	/** Waits until the thread has ended. */
	public static void join(Thread thread) {
		if (thread == null) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Interrupts the thread and waits for it to end. */
	public static void stopThread(Thread thread) {
		if (thread == null || thread == Thread.currentThread()) {
			return;
		}
		thread.interrupt();
		join(thread);
	}

	/** The bytes of a resource for scripts, or null when it is missing. */
	public static byte[] loadResource(String path, ResourceLoader loader) {
		return AssetReader.readBytes(loader, path);
	}

	/** Sets a system property from a script. */
	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
	}
}
