package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;

import java.io.File;
import java.io.IOException;

/**
 * A sound in a raw resource or in a file. A cached resource keeps the SoundPool and sound id that
 * the first player loaded, so later players share them. Regions are marker positions
 * (milliseconds), their groups, whether each is done and how often it repeats.
 */
public class SoundResource implements SoundData {
	public boolean cached;
	public SoundPool soundPool = null;
	public int soundId = 0;
	private final int resourceId;
	private final File file;
	private boolean valid;
	private int durationMs;
	// Formats with markers fill these in; plain audio files have none.
	protected int[] regionStarts = new int[0];
	protected int[] regionGroups = new int[0];
	protected boolean[] regionDone = new boolean[0];
	protected int[] regionRepeats = new int[0];

	public SoundResource(int resourceId) {
		this.resourceId = resourceId;
		this.file = null;
	}

	public SoundResource(File file) {
		this.resourceId = 0;
		this.file = file;
	}

	public boolean hasAssetDescriptor() {
		return resourceId != 0;
	}

	public AssetFileDescriptor openDescriptor() throws IOException {
		return AndroidDojaSystem.activity.getResources().openRawResourceFd(resourceId);
	}

	public File getFile() {
		return file;
	}

	public boolean isValid() {
		return valid;
	}

	public int getDurationMs() {
		return durationMs;
	}

	public int getRegionCount() {
		return regionStarts.length;
	}

	public void loadRegions(int[] starts, int[] groups, boolean[] done, int[] repeats) {
		System.arraycopy(regionStarts, 0, starts, 0, regionStarts.length);
		System.arraycopy(regionGroups, 0, groups, 0, regionGroups.length);
		System.arraycopy(regionDone, 0, done, 0, regionDone.length);
		System.arraycopy(regionRepeats, 0, repeats, 0, regionRepeats.length);
	}

	/**
	 * Makes the sound ready and reads its length. A sound used more than once is cached.
	 */
	@Override
	public void prepare(MediaSource overwrap, boolean useOnce) throws IOException {
		if (file != null && !file.exists()) {
			throw new IOException(file.getPath());
		}
		cached = !useOnce;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (hasAssetDescriptor()) {
				AssetFileDescriptor desc = openDescriptor();
				try {
					retriever.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
				} finally {
					desc.close();
				}
			} else {
				retriever.setDataSource(file.getPath());
			}
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			durationMs = duration != null ? Integer.parseInt(duration) : 0;
		} catch (RuntimeException e) {
			// A format the retriever cannot read still plays; its length is unknown.
			durationMs = 0;
		} finally {
			retriever.release();
		}
		valid = true;
	}

	@Override
	public void stop() {
		valid = false;
	}

	/** Frees the shared SoundPool of a cached sound. */
	@Override
	public void release() {
		valid = false;
		if (cached && soundPool != null) {
			soundPool.release();
			soundPool = null;
			soundId = 0;
		}
	}
}
