package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DojaStreamHandler extends BaseStreamHandler {

	/**
	 * Scratchpad i lives in the file _scratchpad_%03d (index 7 is _scratchpad_007) and ends up
	 * exactly ids[i] bytes long.
	 */
	public DojaStreamHandler() throws IOException {
		for (int i = 0; i < DojaSystem.instance.ids.length; ++i) {
			String name = String.format("_scratchpad_%03d", i);
			File file = AndroidDojaSystem.activity.getFileStreamPath(name);
			if (!file.exists()) {
				// A missing file is written as ids[i] zero bytes.
				FileOutputStream out = AndroidDojaSystem.activity
						.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(new byte[DojaSystem.instance.ids[i]]);
				} finally {
					out.close();
				}
			} else if (file.length() != DojaSystem.instance.ids[i]) {
				// MODE_APPEND keeps the existing bytes. With ids[i] at 120, a 100-byte file gets
				// 20 zero bytes added at its end, and a 150-byte file is cut back to 120.
				FileOutputStream out = AndroidDojaSystem.activity
						.openFileOutput(name, Context.MODE_APPEND);
				try {
					// Truncates or expands without loss
					if (file.length() < DojaSystem.instance.ids[i]) {
						out.write(new byte[DojaSystem.instance.ids[i]
								- (int) file.length()]);
					} else {
						out.getChannel().truncate(DojaSystem.instance.ids[i]);
					}
				} finally {
					out.close();
				}
			}
		}
	}

	@Override
	public InputStream openStream(String path) {
		try {
		InputStream input = null;
		// The prefix is stripped and the rest is passed to openInternalFile. A null result becomes
		// FileNotFoundException, which is rethrown as a plain IOException without the path.
		if (path.startsWith("resource:///")) {
			try {
				input = ((AndroidDojaSystem) DojaSystem.instance)
						.openInternalFile(path.substring("resource:///"
								.length()));
				if (input == null) {
					throw new FileNotFoundException(path);
				}
			} catch (FileNotFoundException e) {
				throw new IOException();
			}
		} else if (path.startsWith("scratchpad:///")) {
			Pattern pat = Pattern
					.compile("^scratchpad:///(\\d+);?(?:pos=)?(\\d*)");
			Matcher match = pat.matcher(path);
			int index = 0;
			int off = 0;
			if (match.find()) {
				index = Integer.parseInt(match.group(1));
				if (match.groupCount() >= 2 && match.group(2).length() > 0) {
					off = Integer.parseInt(match.group(2));
				}
			} else {
				throw new IllegalArgumentException("IllegarScratchPadParam:"
						+ path);
			}

			String name = String.format("_scratchpad_%03d", index);

			FileInputStream file = AndroidDojaSystem.activity
					.openFileInput(name);
			// The offset is applied by skipping from the start of the file, and the stream then
			// reads to the end of the file.
			file.skip(off);
			input = file;
		}else if (path.startsWith("dojamodoki://")) {
			String cmd = path.substring("dojamodoki://".length());

			// Each command writes its reply here in DataOutputStream format (big-endian ints,
			// modified UTF-8 strings). The caller reads the reply back from a
			// ByteArrayInputStream. An unrecognised command writes nothing and so yields an empty
			// stream.
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ba);

			// Failures are captured and rethrown after the try, a RuntimeException taking
			// precedence. Other checked exceptions are wrapped in a RuntimeException.
			IOException[] ie = {null};
			RuntimeException[] re = {null};

			try {
				if(cmd.equals("GetGoogleAccountList")){
					AccountManager am=AccountManager.get(AndroidDojaSystem.activity);
					Account[] acs=am.getAccountsByType("com.google");
					// Reply layout: the account count, followed by one UTF string per account
					// name.
					dos.writeInt(acs.length);
					for(int i=0;i<acs.length;++i){
						dos.writeUTF(acs[i].name);
					}
				}
				else if (cmd.startsWith("LoadBinTry?")) {
					String fileName = cmd.replace("LoadBinTry?", "");
					File file = resolveDataFile(fileName);
					// A missing data file yields an empty stream rather than an error.
					if (file.exists()) {
						byte[] array = new byte[1024];
						InputStream is = new FileInputStream(file);
						try {
							int read;
							while (true) {
								read = is.read(array);
								if (read < 0) {
									break;
								}
								dos.write(array, 0, read);
							}
						} finally {
							is.close();
						}
					}
				} else if (cmd.startsWith("AuthGoogle?")) {
					String scope = cmd.replace("AuthGoogle?", "");
					dos.writeUTF(AppEngineAuth.fetchGoogleToken(AndroidDojaSystem.activity, scope, true));

				} else if (cmd.startsWith("AuthGoogleAsobimo?")) {
					String google_id_token = cmd.replace("AuthGoogleAsobimo?", "");
					String asobimo_id_token = "";

					asobimo_id_token  = AppEngineAuth.fetchServiceToken( AndroidDojaSystem.activity, google_id_token);

					dos.writeUTF(asobimo_id_token);
				}
			} catch (IOException tmp) {
				ie[0] = tmp;
			} catch (RuntimeException tmp) {
				re[0] = tmp;
			} catch (Exception tmp) {
				re[0] = new RuntimeException(tmp);
			}

			if (re[0] != null) {
				throw re[0];
			}
			if (ie[0] != null) {
				throw ie[0];
			}

			// The whole reply is buffered in memory before the caller can read any of it.
			input = new ByteArrayInputStream(ba.toByteArray());
		} else {
			input = super.openStream(path);
		}

		return input;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public Connection openConnection(String streamName, int mode, boolean timeouts) throws IOException {
		// The mode and timeouts flag are passed unchanged to HttpConnection.
		if (streamName.startsWith("http://") || streamName.startsWith("https://")) {
			HttpConnection mConnection = new HttpConnection(streamName, mode, timeouts);
			return mConnection;
		} else {
			throw new IOException("inv_uri:" + streamName);
		}
	}

	@Override
	public OutputStream openOutput(String streamName) throws IOException {
		OutputStream output = null;
		if (streamName.startsWith("scratchpad:///")) {
			Pattern pattern = Pattern.compile("^scratchpad:///(\\d+);?(?:pos=)?(\\d*)");
			Matcher matcher = pattern.matcher(streamName);
			
			int index = 0;
			int offset = 0;
			if (matcher.find()) {
				index = Integer.parseInt(matcher.group(1));
				if (matcher.groupCount() >= 2 && matcher.group(2).length() > 0) {
					offset = Integer.parseInt(matcher.group(2));
				}
			} else {
				throw new IllegalArgumentException("IllegarScratchPadParam:"
						+ streamName);
			}

			String name = String.format("_scratchpad_%03d", index);

			// The file is opened without truncating it, at the requested offset (an append-mode
			// stream would write at the end whatever its position).
			RandomAccessFile file = new RandomAccessFile(AndroidDojaSystem.activity.getFileStreamPath(name), "rw");
			// seek may go past the end of the file; writing there extends the file.
			file.seek(offset);
			output = Channels.newOutputStream(file.getChannel());
		} else if (streamName.startsWith("dojamodoki://")) {
			String cmd = streamName.substring("dojamodoki://".length());

			// The data file is created if absent and opened for overwrite, which discards its
			// earlier contents. Other commands fall through to the base handler.
			if(cmd.startsWith("SaveBin")) {
				String fileName = cmd.replace("SaveBin?", "");
				File file = resolveDataFile(fileName);
				file.createNewFile();
				return new FileOutputStream(file, false);
			}

			output = super.openOutput(streamName);
		} else {
			output = super.openOutput(streamName);
		}

		return output;
	}

	// Resolves a file name inside the application's files directory.
	private static File resolveDataFile(String fileName) throws IOException {
		// Both paths are canonicalised, resolving ".." segments and symbolic links before the
		// prefix check. For example, ../x resolves outside the base and is rejected. The base
		// directory itself also fails, because the check requires a trailing separator.
		File base = AndroidDojaSystem.activity.getFilesDir().getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("inv_uri:" + fileName);
		}
		return file;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased, so the original checked exception propagates unchanged. The
		// RuntimeException return type exists only so callers can write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
