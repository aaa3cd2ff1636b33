package unnamed;

import android.media.AudioManager;
import android.media.SoundPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Sound effects, played by name on a SoundPool shared by every instance. A SoundPool loads only
 * files, so each effect is first written to the cache directory. Volumes are 0..100, pans -100
 * (left) to 100 (right). The step of each scene makes a new instance.
 */
public class SoundManager implements GameStep {
	private static SoundPool pool;
	private static final HashMap<String, Integer> sounds = new HashMap<String, Integer>();
	/** The newest instance; one exists from the start, so effects load before the first scene. */
	public static SoundManager instance = new SoundManager();
	public boolean enabled = true;
	public int volume = 100;
	private final Vector<Integer> streams = new Vector<Integer>();

	public SoundManager() {
		instance = this;
	}

	private static synchronized SoundPool getPool() {
		if (pool == null) {
			pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		}
		return pool;
	}

	/**
	 * Loads every effect of the source, named by its file name without the extension.
	 */
	public void load(FileSource source) throws IOException {
		Vector names = new Vector();
		source.listEntries(names, "");
		for (int i = 0; i < names.size(); ++i) {
			load(source, (String) names.elementAt(i));
		}
	}

	/**
	 * Loads one effect of the source and returns its sound id.
	 */
	public int load(FileSource source, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return store(dot > 0 ? name.substring(0, dot) : name, source.openStream(path));
	}

	/**
	 * Writes the sound to the cache directory, loads it and registers it under the name. The
	 * stream is closed.
	 */
	private int store(String name, InputStream in) throws IOException {
		// A name that doesn't open, such as a folder of the files behind the archive, is no sound.
		if (in == null) {
			return 0;
		}
		File dir = new File(AndroidDojaSystem.activity.getCacheDir(), "se");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
		int id = getPool().load(file.getPath(), 1);
		synchronized (sounds) {
			sounds.put(name, id);
		}
		return id;
	}

	/**
	 * Plays a loaded sound at the given volume, loop -1 repeating it until stopped. A sound still
	 * loading is retried for up to a second. Returns the stream id, 0 if nothing plays.
	 */
	private int start(int soundId, int vol, int loop) {
		if (!enabled || soundId == 0) {
			return 0;
		}
		float gain = vol * volume / 10000.0f;
		long start = System.currentTimeMillis();
		int stream;
		while ((stream = getPool().play(soundId, gain, gain, 1, loop, 1.0f)) == 0
				&& System.currentTimeMillis() - start < 1000) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		if (stream != 0) {
			streams.addElement(stream);
		}
		return stream;
	}

	/**
	 * Plays the named effect once and returns its stream id for setVolume and setPan, 0 if the
	 * effect is unknown or sound is off.
	 */
	public int play(String name) {
		Integer id;
		synchronized (sounds) {
			id = sounds.get(name);
		}
		return id == null ? 0 : start(id, 100, 0);
	}

	public void playSound(String name) {
		play(name);
	}

	public void play(SoundEffect effect) {
		play(effect.name);
	}

	/**
	 * Plays sound data that came with the game's data rather than from the archive. The same data
	 * is written and loaded only once.
	 */
	public void play(byte[] data) {
		String name = "data_" + Integer.toHexString(Arrays.hashCode(data)) + "_" + data.length;
		Integer id;
		synchronized (sounds) {
			id = sounds.get(name);
		}
		if (id == null) {
			try {
				id = store(name, new ByteArrayInputStream(data));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		start(id, 100, 0);
	}

	public void play(int soundId, int vol) {
		start(soundId, vol, 0);
	}

	public void playLoop(int soundId, int vol) {
		start(soundId, vol, -1);
	}

	public void setVolume(int streamId, int vol) {
		float gain = vol * volume / 10000.0f;
		getPool().setVolume(streamId, gain, gain);
	}

	/** Pan -100 sounds only left, 100 only right, 0 both at full volume. */
	public void setPan(int streamId, int pan) {
		float gain = volume / 100.0f;
		float left = pan > 0 ? gain * (100 - pan) / 100.0f : gain;
		float right = pan < 0 ? gain * (100 + pan) / 100.0f : gain;
		getPool().setVolume(streamId, left, right);
	}

	private void stopAll() {
		for (int i = 0; i < streams.size(); ++i) {
			getPool().stop(streams.elementAt(i));
		}
		streams.removeAllElements();
	}

	/** Stops this step's sounds as soon as sound is turned off. */
	@Override
	public void update(GameLoop loop) {
		if (!enabled && !streams.isEmpty()) {
			stopAll();
		}
	}

	@Override
	public void dispose() {
		stopAll();
	}
}
