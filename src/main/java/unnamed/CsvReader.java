package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A comma-separated table of the game data, read row by row. By default the first line holds
 * the column names (headers), so that cells can be read by name as well as by column number.
 * next() and its other names move to the next row and tell whether there was one; the getters
 * read the current row. Getters without a default give 0, false or "" for a missing or empty
 * cell; the getRequired ones throw instead.
 */
public class CsvReader {

	/** The column names, empty when the table has no header line. */
	public String[] headers;
	/** The column names, as headers. */
	public String[] columns;
	/** The number of data rows not yet passed over by skipRows. */
	public int rowCount;
	/** The number of data rows, as rowCount. */
	public int rows;
	/** The largest number in the first column, for sizing tables indexed by id; -1 if none. */
	public int maxId;
	/** As maxId. */
	public int lastIndex;
	/** The cells of the current row. */
	public String[] rowValues;
	/** The cells of the current row, as rowValues. */
	public String[] fields;
	/** A copy of a row that the caller keeps. */
	public String[] rowCopy;

	private String[][] data;
	private int cursor = -1;

	/** A table whose first line holds the column names. */
	public CsvReader(ResourceLoader loader, String path) {
		this(loader, path, 1);
	}

	/** A table with headerRows lines of column names (0 or 1) at the top. */
	public CsvReader(ResourceLoader loader, String path, int headerRows) {
		this(AssetReader.readBytes(loader, path), path, headerRows, AssetReader.encoding);
	}

	/** A table in the given encoding whose first line holds the column names. */
	public CsvReader(ResourceLoader loader, String path, String charset) {
		this(AssetReader.readBytes(loader, path), path, 1, charset);
	}

	/** A table from bytes; path is only for the error text. */
	public CsvReader(byte[] bytes, String path, int headerRows, String charset) {
		if (bytes == null) {
			throw new RuntimeException(path + ":file not found");
		}
		String text;
		try {
			text = new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			text = new String(bytes);
		}
		Vector lines = new Vector();
		int start = 0;
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			start = 1;
		}
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() > 0) {
				lines.addElement(splitLine(line));
			}
			start = end + 1;
		}
		int skip = Math.min(headerRows, lines.size());
		headers = skip > 0 ? (String[]) lines.elementAt(skip - 1) : new String[0];
		data = new String[lines.size() - skip][];
		for (int i = 0; i < data.length; i++) {
			data[i] = (String[]) lines.elementAt(i + skip);
		}
		init();
	}

	/** A table of one row, the values, under the given column names. */
	public CsvReader(String[] headers, String[] values) {
		this.headers = headers;
		this.data = new String[][] { values };
		init();
		next();
	}

	private void init() {
		columns = headers;
		rowCount = rows = data.length;
		maxId = -1;
		for (int i = 0; i < data.length; i++) {
			if (data[i].length > 0) {
				try {
					maxId = Math.max(maxId, Integer.parseInt(data[i][0].trim()));
				} catch (NumberFormatException e) {
					// rows without a number in the first column do not count
				}
			}
		}
		lastIndex = maxId;
		rowValues = fields = new String[0];
	}

	/** Splits at commas; a cell in double quotes may hold commas, and "" stands for ". */
	private static String[] splitLine(String line) {
		Vector cells = new Vector();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						cell.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					cell.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				cells.addElement(cell.toString());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		cells.addElement(cell.toString());
		String[] result = new String[cells.size()];
		cells.copyInto(result);
		return result;
	}

	// ---- moving

	/** Moves to the next row; false after the last one. */
	public boolean next() {
		if (data == null || cursor + 1 >= data.length) {
			cursor = data == null ? cursor : data.length;
			rowValues = fields = new String[0];
			return false;
		}
		cursor++;
		rowValues = fields = data[cursor];
		return true;
	}

	public boolean nextRow() {
		return next();
	}

	public boolean hasNext() {
		return next();
	}

	public boolean hasNextRow() {
		return next();
	}

	/** Passes over count rows. */
	public void skipRows(int count) {
		for (int i = 0; i < count && next(); i++) {
			rowCount--;
		}
	}

	/** Goes back to just after the header line, so that next() gives the first row again. */
	public void readHeader() {
		cursor = -1;
		rowValues = fields = new String[0];
	}

	public int rowCount() {
		return rowCount;
	}

	/** Lets the table go. */
	public void close() {
		data = new String[0][];
		cursor = -1;
		rowValues = fields = new String[0];
	}

	// ---- cells

	/** The column of the name, or -1. */
	private int columnOf(String name) {
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The cell, or null when the column is missing. */
	private String cell(int column) {
		return column >= 0 && column < rowValues.length ? rowValues[column] : null;
	}

	private String cell(String name) {
		return cell(columnOf(name));
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static int toInt(String s, int def) {
		if (empty(s)) {
			return def;
		}
		s = s.trim();
		try {
			return Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
		} catch (NumberFormatException e) {
			return (int) Float.parseFloat(s);
		}
	}

	private static float toFloat(String s, float def) {
		return empty(s) ? def : Float.parseFloat(s.trim());
	}

	private static boolean toBoolean(String s, boolean def) {
		if (empty(s)) {
			return def;
		}
		s = s.trim();
		return !(s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off"));
	}

	private String required(String name) {
		String s = cell(name);
		if (empty(s)) {
			throw new RuntimeException("csv: no value for " + name);
		}
		return s;
	}

	/** True when the table has a column of the name. */
	public boolean has(String name) {
		return columnOf(name) >= 0;
	}

	/** True when the current row reaches the column. */
	public boolean hasColumn(int column) {
		return cell(column) != null;
	}

	/** True when the cell holds something. */
	public boolean hasValue(String name) {
		return !empty(cell(name));
	}

	public boolean hasValue(int column) {
		return !empty(cell(column));
	}

	// texts

	public String getString(int column) {
		String s = cell(column);
		return s == null ? "" : s;
	}

	public String getString(String name) {
		String s = cell(name);
		return s == null ? "" : s;
	}

	/** The cell, or def when it is missing or empty. */
	public String getString(String name, String def) {
		String s = cell(name);
		return empty(s) ? def : s;
	}

	public String getStringOrDefault(int column, String def) {
		String s = cell(column);
		return empty(s) ? def : s;
	}

	public String getStringByName(String name) {
		return getString(name);
	}

	public String getField(String name) {
		return getString(name);
	}

	public String getText(String name) {
		return getString(name);
	}

	public String readString(String name) {
		return getString(name);
	}

	public String readString(int column) {
		return getString(column);
	}

	public String getOr(String name, String def) {
		return getString(name, def);
	}

	/** The cell of the named column, or def, for scripts. */
	public String lookup(String name, String def) {
		return getString(name, def);
	}

	// numbers

	public int getInt(int column) {
		return toInt(cell(column), 0);
	}

	public int getInt(String name) {
		return toInt(cell(name), 0);
	}

	public int getInt(int column, int def) {
		return toInt(cell(column), def);
	}

	public int getInt(String name, int def) {
		return toInt(cell(name), def);
	}

	public int getIntOr(int column, int def) {
		return getInt(column, def);
	}

	public int getIntOrDefault(int column, int def) {
		return getInt(column, def);
	}

	public int intOr(int column, int def) {
		return getInt(column, def);
	}

	public int intAt(int column) {
		return getInt(column);
	}

	public int getIntByName(String name) {
		return getInt(name);
	}

	public int intByName(String name) {
		return getInt(name);
	}

	public int readInt(int column) {
		return getInt(column);
	}

	public int readInt(String name) {
		return getInt(name);
	}

	public int readInt(String name, int def) {
		return getInt(name, def);
	}

	public int lookupInt(String name, int def) {
		return getInt(name, def);
	}

	public int getRequiredInt(String name) {
		return toInt(required(name), 0);
	}

	public short getShort(String name, int def) {
		return (short) getInt(name, def);
	}

	public short readShort(String name) {
		return (short) getInt(name);
	}

	public float getFloat(int column) {
		return toFloat(cell(column), 0f);
	}

	public float getFloat(String name) {
		return toFloat(cell(name), 0f);
	}

	public float getFloat(String name, float def) {
		return toFloat(cell(name), def);
	}

	public float getFloatOr(String name, float def) {
		return getFloat(name, def);
	}

	public float getOr(String name, float def) {
		return getFloat(name, def);
	}

	public float get(String name) {
		return getFloat(name);
	}

	public float readFloat(int column) {
		return getFloat(column);
	}

	public float lookupFloat(String name, float def) {
		return getFloat(name, def);
	}

	public float getRequiredFloat(String name) {
		return toFloat(required(name), 0f);
	}

	// flags

	public boolean getBoolean(String name) {
		return toBoolean(cell(name), false);
	}

	public boolean getBoolean(String name, boolean def) {
		return toBoolean(cell(name), def);
	}

	public boolean getOr(String name, boolean def) {
		return getBoolean(name, def);
	}

	public boolean getBooleanOr(String name, boolean def) {
		return getBoolean(name, def);
	}
}
