package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Makes media objects from data: images from streams and sounds from bytes.
 */
public class DecoderFactory {
	/**
	 * The image in the stream; a failed read throws UncheckedIOException.
	 */
	public static ImageDecoder createDecoder(InputStream in) {
		try {
			return new ImageDecoder(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A sound of the given data. The player plays files, so the data goes to a temporary file of
	 * the application's cache, removed when the process ends.
	 */
	public static SoundData decodeData(byte[] data) {
		try {
			File file = File.createTempFile("snd", ".dat", AndroidDojaSystem.activity.getCacheDir());
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return new SoundResource(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
