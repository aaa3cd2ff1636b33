/*
 * Holds the SoundPool and loaded sound id that a SoundPlayer plays from; copyFrom shares a cached
 * resource's pool and id.
 */
package unnamed;

import android.media.SoundPool;

class SoundHandle {
	final SoundPlayer owner;
	public SoundPool soundPool = null;
	public int soundId = 0;


	SoundHandle(SoundPlayer owner) {
		this.owner = owner;
	}

	public void copyFrom(SoundResource source){
		this.soundPool=source.soundPool;
		this.soundId=source.soundId;
	}
}
