/*
 * Serves files by path from a local cache directory, downloading from a base URL when the local
 * copy is missing or its revision differs from the expected one. Expected revisions live in
 * bundledEntries_, read from bundled manifest bytes or added with addEntry. What is stored locally
 * lives in cachedEntries_, which is kept as a manifest file under the cache directory and
 * rewritten after each store. Only paths in the expected list are saved or returned. loadFile,
 * saveFile and readCached lock the instance, so their list and manifest updates do not interleave.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Cache data store */
public class ResourceCache {

	/** リトライ回数 */
	private static int retryCount_ = 5;
	/** サーバURL */
	private String baseUrl_;
	/** ダウンロード済みリスト */
	private List cachedEntries_;
	/** 同梱リスト */
	private List bundledEntries_;
	/** キャッシュ格納先パス */
	private String cacheDir_;
	/** ダウンロード済みリストファイルパス */
	private String manifestPath_;

	/**
	 * Creates empty lists, with no server URL or directories set.
	 */
	public ResourceCache() {
		cachedEntries_ = new ArrayList();
		bundledEntries_ = new ArrayList();
	}
	
	/** Constructor cache data store */
	public ResourceCache(String baseUrl, byte[] bundledManifestBytes, String cacheDir, String manifestPath) throws IOException {
		cachedEntries_ = new ArrayList();
		bundledEntries_ = new ArrayList();
		baseUrl_ = baseUrl;
		cacheDir_ = cacheDir;
		// The manifest path is resolved under cacheDir_, so cacheDir_ must be set before this.
		manifestPath_ = getFilePath(manifestPath);
		CacheEntry.readManifestFile(cachedEntries_, manifestPath_);
		// Without bundled bytes the expected list starts empty, and every load returns null until
		// addEntry adds paths.
		if (bundledManifestBytes != null) {
			CacheEntry.readManifestBytes(bundledEntries_, bundledManifestBytes);
		}
	}

	public void addEntry(String path, int revision) {
		for (Iterator it = bundledEntries_.iterator(); it.hasNext();) {
			CacheEntry entry = (CacheEntry)it.next();
			// The first revision registered for a path wins: adding ("a", 2) when ("a", 1) exists
			// keeps 1.
			if (entry.path.equals(path)) {
				return;
			}
		}
		bundledEntries_.add(new CacheEntry(path, revision));
	}

	public void saveFile(String filePath, byte[] fileBuf, int offset, int lengh) throws IOException {
		synchronized (this) {
			// ダウンロード済みエントリ
			CacheEntry oldEntry = null;
			CacheEntry newEntry = null;
			
			// 同梱リストと比較してDL対象か否か判断する
			// DL対象on:新しいバージョン、新規
			// DL対象off:同一バージョン
			// 同梱リスト
			for (Iterator bundledIt = bundledEntries_.iterator(); bundledIt.hasNext();) {
				CacheEntry bundled = (CacheEntry)bundledIt.next();
				if (bundled.path.equals(filePath)) {
					newEntry = bundled;
					break;
				}
			}

			// 新規エントリだった場合
			if (newEntry == null) {
				// 同梱リストに無いので保存しない
				return;
			}
			
			// 既存リスト
			for (Iterator it = cachedEntries_.iterator(); it.hasNext();) {
				CacheEntry cached = (CacheEntry)it.next();
				if (cached.path.equals(filePath)) {
					oldEntry = cached;
					// 同一バージョンはDL済みとする
					if (cached.revision == newEntry.revision) {
						return;
					}
					break;
				}
			}
			
			// 新しいバージョン、新規ファイルを保存する
			String path = getFilePath(filePath);
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				outStream.write(fileBuf, offset, lengh);
			} finally {
				outStream.close();
			}
			
			// After the swap the cached list holds the same entry object as the expected list.
			if (oldEntry != null) {
				// 既存リストから古いエントリを削除
				cachedEntries_.remove(oldEntry);
			}
			// 既存リストに追加
			cachedEntries_.add(newEntry);
			// 更新したリスト保存
			CacheEntry.writeManifest(manifestPath_, cachedEntries_);
		}
	}

	/*
	// キャッシュからのデータ読み出し、必要ならダウンロードする
	 */
	public byte[] loadFile(String filePath) throws IOException {
		synchronized (this) {
			byte[] result = null;
			CacheEntry newEntry = null;
			CacheEntry oldEntry = null;
			// ファイルパス取得
			String path = getFilePath(filePath);
			
			// ダウンロード済みか否か検索
			// 既存リスト
			for (Iterator it = cachedEntries_.iterator(); it.hasNext();) {
				CacheEntry cached = (CacheEntry)it.next();
				if (cached.path.equals(filePath)) {
					oldEntry = cached;
					break;
				}
			}

			// 同梱リスト
			for (Iterator bundledIt = bundledEntries_.iterator(); bundledIt.hasNext();) {
				CacheEntry bundled = (CacheEntry)bundledIt.next();
				if (bundled.path.equals(filePath)) {
					newEntry = bundled;
					break;
				}
			}
			
			// ダウンロードするか否か判断する
			// 需要on:新しいバージョン、キャッシュがない
			// 需要off:同一バージョン
			boolean isDownload = false;
			// For a path in the expected list, a missing cached entry or a differing revision
			// triggers a download; a cached entry with the same revision is read locally, and if
			// its file is gone the call returns null instead of fetching again.
			if(oldEntry == null || newEntry == null) {
				if(oldEntry != null) {
					File file = new File(path);
					if(file.exists() == false) {
						isDownload = true;
					}
				} else {
					isDownload = true;
				}			
			} else if(oldEntry.revision != newEntry.revision) {
				isDownload = true;
			}

			// 新規エントリだった場合
			if(newEntry == null) {
				// 同梱リストに無いのでnullを返す
				return result;
			}
			
			File file = null;
			if (isDownload == true) {
				// 新しいバージョン、ダウンロードを行う
				result = Downloader.download(retryCount_,baseUrl_ + filePath);
				// A failed download returns null before any file or list is touched.
				if(result == null){
					return null;
				}
				file = new File(path);
				file.getParentFile().mkdirs();
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					outStream.write(result, 0, result.length);
				} finally {
					outStream.close();
				}
				if (newEntry != null) {
					// ダウンロード済みリストに追加
					if (oldEntry != null) {
						// 古いエントリを削除
						cachedEntries_.remove(oldEntry);
					}
					cachedEntries_.add(newEntry);
					// 更新したリスト保存
					CacheEntry.writeManifest(manifestPath_, cachedEntries_);
				}
			}
			else {
				// ダウンロード済みだった場合、ファイルのローカルロード
				file = new File(path);
				if (file.exists() == false) { return null; }
				DataInputStream dataStream = new DataInputStream(new FileInputStream(path));
				try {
					// The whole file is read into one array sized from its length.
					result = new byte[(int)file.length()];
					dataStream.readFully(result, 0, result.length);
				} finally {
					dataStream.close();
				}
			}
			return result;
		}
	}
	
	/*
	// ダウンロード済みキャッシュからのデータ読み出し
	 */
	public byte[] readCached(String filePath) throws IOException {
		synchronized (this) {
			byte[] result = null;
			CacheEntry newEntry = null;
			
			// 同梱リスト
			for (Iterator bundledIt = bundledEntries_.iterator(); bundledIt.hasNext();) {
				CacheEntry bundled = (CacheEntry)bundledIt.next();
				if (bundled.path.equals(filePath)) {
					newEntry = bundled;
					break;
				}
			}
			// 新規エントリだった場合、または一回もダウンロードされていない場合
			if(newEntry == null || cachedEntries_.contains(newEntry) == false) {
				return null;
			}
			
			// ファイルのローカルロード
			String filePathLocal = getFilePath(filePath);
			File file = new File(filePathLocal);
			if (file.exists() == false) { return null; }
			DataInputStream dataStream = new DataInputStream(new FileInputStream(filePathLocal));
			try {
				result = new byte[(int)file.length()];
				dataStream.readFully(result, 0, result.length);
			} finally {
				dataStream.close();
			}
			return result;
		}
	}
	
	/*
	// ファイルパスを取得する
	 */
	public String getFilePath(String filePath) {
		// E.g. cacheDir "/c" and "img/a.png" give "/c/img/a.png" on Android, whose separator is
		// '/'.
		String path = cacheDir_ + File.separatorChar + filePath;
		return path;
	}
}
