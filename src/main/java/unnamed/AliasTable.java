/*
 * Maps string keys to string values in two parallel arrays filled in call order by put;
 * getOrDefault scans them in order and returns the value of the first equal key, or the default.
 */
package unnamed;

final class AliasTable {

	public AliasTable() {
		this.keys = new String[0];
		this.values = new String[0];
		this.size = 0;
	}

	/**
	 * Capacity is fixed at n, so put may be called at most n times; the no-argument table has room
	 * for none.
	 */
	public AliasTable(int n) {
		this.keys = new String[n];
		this.values = new String[n];
	}

	public void put(String key, String value) {
		this.keys[this.size] = key;
		this.values[this.size] = value;
		this.size++;
	}

	public String getOrDefault(String key, String defaultValue) {
		String result = defaultValue;

		for (int i = 0; i < this.size; i++) {
			if (this.keys[i].equals(key)) {
				result = this.values[i];
				break;
			}
		}

		return result;
	}

	private String[] keys;
	private String[] values;
	private int size;
}
