/*
 * Static facade for saving and loading byte data by path. Each static call forwards to the
 * replaceable instance, and the base methods discard writes and return null. Results therefore
 * depend on which subclass has been installed.
 */
package unnamed;

import java.io.IOException;

public class DataStore {
	/**
	 * Starts as the base store; FileDataStore.resetStore and setStore replace it with a
	 * file-backed store.
	 */
	protected static DataStore instance = new DataStore();
	
	/**
	 * save and load work on plain entries, while the Raw pair and loadCached go to whatever other
	 * storage the subclass provides.
	 */
	public static void save(String path, byte[] data, int offset, int length) throws IOException {
		instance.writeEntry(path, data, offset, length);
	}
	
	public static void saveRaw(String path, byte[] data, int offset, int length) throws IOException {
		instance.writeRaw(path, data, offset, length);
	}
	
	public static byte[] load(String path) throws IOException {
		return instance.readEntry(path);
	}
	
	public static byte[] loadRaw(String path) throws IOException {
		return instance.readRaw(path);
	}
	
	public static byte[] loadCached(String path) throws IOException {
		return instance.readCached(path);
	}
	
	/**
	 * Base hooks: writes do nothing and reads return null until a subclass overrides them.
	 */
	protected void writeEntry(String path, byte[] data, int offset, int length) throws IOException {
		
	}
	
	protected byte[] readEntry(String path) throws IOException {
		return null;
	}
	
	protected void writeRaw(String path, byte[] data, int offset, int length) throws IOException {
		
	}
	
	protected byte[] readRaw(String path) throws IOException {
		return null;
	}
	
	protected byte[] readCached(String path) throws IOException {
		return null;
	}
}
