/*
 * Backs DataStore with storage. Plain entries are files in the activity's private files directory,
 * while raw writes and the raw and cached reads go to a shared ResourceCache. resetStore or
 * setStore must run first: they create that backend and install a new FileDataStore as the active
 * store.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileDataStore extends DataStore {
	/**
	 * Shared by every instance and null until resetStore or setStore runs, so raw or cached calls
	 * made earlier throw NullPointerException.
	 */
	static ResourceCache backend;

	public static void resetStore() {
		backend = new ResourceCache();
		DataStore.instance = new FileDataStore();
	}
	
	public static void setStore(String name, byte[] headData, String firstKey, String secondKey) throws IOException {
		backend = new ResourceCache(name, headData, firstKey, secondKey);
		// 動的に差し替えを行うのでbackendにリソース読み取りを委譲
		DataStore.instance = new FileDataStore();
	}
	
	@Override
	protected void writeEntry(String path, byte[] data, int offset, int length) throws IOException {
		// Each write replaces the file: createNewFile does nothing for an existing file, and the
		// stream opens without append, so old content is truncated.
		File out = new File(AndroidDojaSystem.activity.getFilesDir(), path);
		out.createNewFile();
		OutputStream os = new FileOutputStream(out, false);
		try {
			os.write(data, offset, length);
		} finally {
			os.close();
		}
	}
	
	@Override
	protected byte[] readEntry(String path) throws IOException {
		byte[] payload = null;
		// A missing file gives null rather than an exception; an existing empty file gives a
		// zero-length array.
		File source = new File(AndroidDojaSystem.activity.getFilesDir(), path);
		if (source.exists()) {
			// The buffer is sized from the file length cast to int, and readFully throws
			// EOFException if fewer bytes arrive.
			payload = new byte[(int)(source.length())];
			DataInputStream dataIn = new DataInputStream(new FileInputStream(source));
			try {
				dataIn.readFully(payload);
			} finally {
				dataIn.close();
			}
		}
		return payload;
	}
	
	@Override
	protected void writeRaw(String path, byte[] data, int offset, int length) throws IOException {
		backend.saveFile(path, data, offset, length);
	}
	
	@Override
	protected byte[] readRaw(String path) throws IOException {
		// readRaw maps to the backend's readCached, and readCached below maps to its loadFile.
		return backend.readCached(path);
	}
	
	@Override
	protected byte[] readCached(String path) throws IOException {
		return backend.loadFile(path);
	}
}
