package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * A settings text of "key=value" lines, as in config.txt and the .ini files of the game. Keys
 * and values are trimmed; empty lines and lines starting with '#', ';' or "//" are skipped, and
 * a key given twice keeps its last value. A missing key gives the default of each getter.
 */
public class StatusFile {

	private final Hashtable<String, String> values = new Hashtable<String, String>();

	/** No settings. */
	public StatusFile() {
	}

	/** The settings of a text; null is taken as empty. */
	public StatusFile(String text) {
		parse(text);
	}

	/** The settings of a resource; a missing resource gives no settings. */
	public StatusFile(ResourceLoader loader, String path) {
		byte[] data = AssetReader.readBytes(loader, path);
		if (data != null) {
			try {
				parse(new String(data, AssetReader.encoding));
			} catch (UnsupportedEncodingException e) {
				parse(new String(data));
			}
		}
	}

	private void parse(String text) {
		if (text == null) {
			return;
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.startsWith("#") || line.startsWith(";") || line.startsWith("//")) {
				continue;
			}
			int eq = line.indexOf('=');
			if (eq > 0) {
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	/** The value, or null when the key is missing. */
	public String getValue(String key) {
		return values.get(key);
	}

	public String get(String key) {
		return values.get(key);
	}

	public String getString(String key, String def) {
		String v = values.get(key);
		return v != null ? v : def;
	}

	public String getText(String key, String def) {
		return getString(key, def);
	}

	/** The comma-separated parts of the value, or null when the key is missing. */
	public String[] getStringArray(String key) {
		String v = values.get(key);
		if (v == null) {
			return null;
		}
		String[] parts = ArrayUtil.split(v, ',');
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/** The comma-separated numbers of the value, or null when the key is missing. */
	public float[] getFloats(String key) {
		String[] parts = getStringArray(key);
		if (parts == null) {
			return null;
		}
		float[] result = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Float.parseFloat(parts[i]);
		}
		return result;
	}

	/** The value as a number; a missing key or a value that is no number gives def. */
	public int getInt(String key, int def) {
		String v = values.get(key);
		if (v == null) {
			return def;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			try {
				return (int) Float.parseFloat(v);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public int readInt(String key, int def) {
		return getInt(key, def);
	}

	public int getIntOrDefault(String key, int def) {
		return getInt(key, def);
	}

	public float getFloat(String key, float def) {
		String v = values.get(key);
		if (v == null) {
			return def;
		}
		try {
			return Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public float getFloatOrDefault(String key, float def) {
		return getFloat(key, def);
	}

	/** "true", "on", "yes" or a number other than 0 are true. */
	public boolean getBoolean(String key, boolean def) {
		String v = values.get(key);
		if (v == null || v.length() == 0) {
			return def;
		}
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes")) {
			return true;
		}
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("no")) {
			return false;
		}
		return getInt(key, 0) != 0;
	}
}
