/*
 * One path/revision pair, plus helpers that save and load lists of them as a CSV manifest with a
 * "Path,Revision" header line. Loading clears the target list first, then parses a file or a byte
 * array through the same stream reader. equals compares both fields, which lets List.contains and
 * remove match entries that were read at different times.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/** 同梱リスト、ダウンロード済みリストの為の構造体*/
class CacheEntry {
	
	public String path;
	public int revision;
	
	public CacheEntry(String path, int revision) {
		this.path = path;
		this.revision = revision;
	}
	
	/** リストファイルセーブ処理 */
	public static void writeManifest(String filePath, List list) throws IOException {
		File file = new File(filePath);
		// Creates missing parent folders; an existing manifest is overwritten.
		file.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(file));
		try {
			out.write("Path,Revision\n");
			for (Iterator it = list.iterator(); it.hasNext();) {
				CacheEntry entry = (CacheEntry)it.next();
				out.write(entry.path + "," + entry.revision + '\n');
			}
		} finally {
			out.close();
		}
	}
	
	/** リストファイルロード処理 */
	public static void readManifest(List list, InputStream inStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		list.clear();
		reader.readLine();		// ヘッダーを読み飛ばす
		while (true) {
			String str = reader.readLine();
			if (str == null) {
				break;
			}
			String[] token = str.split(",");
			// Lines with fewer than two fields are skipped and extra fields ignored: " img/a.png ,
			// 3 " becomes path "img/a.png" and revision 3, while a non-numeric revision throws and
			// leaves the list partly filled.
			if (token.length >= 2) {
				list.add(new CacheEntry(token[0].trim(), Integer.parseInt(token[1].trim())));
			}
		}
	}

	/** リストファイルロード処理 */
	public static void readManifestFile(List list, String fileManifestPath) throws IOException {
		File fileManifest = new File(fileManifestPath);
		// A missing manifest counts as an empty list, not an error.
		if (fileManifest.exists() == false) {
			list.clear();
		} else {
			InputStream inStream = new FileInputStream(fileManifest);
			try {
				readManifest(list, inStream);
			} finally {
				inStream.close();
			}
		}
	}
	
	/** リストファイルロード処理 */
	public static void readManifestBytes(List list, byte[] bundledManifestBytes) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bundledManifestBytes);
		try {
			readManifest(list, bais);
		} finally {
			bais.close();
		}
	}
	
	/** イコール処理 */
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if ((obj != null) && (obj instanceof CacheEntry)) {
			CacheEntry entry = (CacheEntry)obj;
			if (path.equals(entry.path) && (revision == entry.revision)) {
				ret = true;
			}
		}
		return ret;
	}
}
