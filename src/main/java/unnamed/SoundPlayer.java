/*
 * Plays a SoundResource through a SoundPool, or through a MediaPlayer when attribute 7 is 1, and
 * arbitrates four static channels under the channels lock. Players without a port compete by level
 * for a priority-ordered list. A player with a port owns one fixed slot, and switching between the
 * two kinds stops every channel. setSource prepares the backend, playFrom claims a channel and
 * starts playback, and stop or completion release the slot. A PlayerListener receives start (1),
 * stop (2), end (3) and looped (7) events.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundPlayer extends BasePlayer implements MediaPlayer.OnCompletionListener {
	/**
	 * This array is also the lock for all player state. Portless players keep it packed from index
	 * 0, highest level first; a port player uses the index equal to its port.
	 */
	private static SoundPlayer[] channels = new SoundPlayer[4]; // 4ch
	/**
	 * Cleared by pauseAll; while it is false, playFrom does nothing.
	 */
	private static boolean enabled = true;
	/**
	 * True when the most recently started player has a port.
	 */
	private static boolean exclusive = false;
	private int port;
	private boolean playing;
	private boolean started;

	private MediaPlayer mediaPlayer  = null;
	private SoundHandle handle = new SoundHandle(this);
	private int streamId = 0;
	private long startTime = 0;
	private int duration;
	private SoundResource source 	= null;
	/**
	 * Index 1 is the level (1 to 10, default 5), 2 a 0/1 flag, 4 the volume (0 to 100, default
	 * 100), 6 the loop count, and 7 the backend selector.
	 */
	private int[] attributes = new int[8];
	private PlayerListener listener = null;

	/**
	 * -1 means no marker region is active; seekLocal resets it to -1.
	 */
	private int currentMarker = -1;
	/**
	 * These arrays run in parallel and are filled by source.loadRegions in prepareSource; markers
	 * is null when the source has no regions.
	 */
	private int[] markers;
	private int[] markerGroups;
	private boolean[] markerDone;
	private int[] markerRepeats;
	private int[] markerPlayed;
	private int loopCount = 0;
	
	protected SoundPlayer() {
		super();
		this.port = -1;
		initAttributes();
	}
	
	protected SoundPlayer(int port) {
		super();
		synchronized(channels) {
			// Ports 0 to 3 correspond to the four channels.
			if (port < 0 || 4 <= port) {
				throw new IllegalArgumentException("Invalid port number");
			}
			this.port = port;
			initAttributes();
		}
	}

	/**
	 * Seeks the MediaPlayer to the position modulo the duration, so 2500 in a 1000 ms sound seeks
	 * to 500. It then finds the nearest marker after the position, skipping markers that are done
	 * or have used up their repeats.
	 */
	private void seekLocal(int position) {
		int nextMarker = -1;
		int nextMarkerDelay = -1;

		int duration = getDuration();
		// A zero duration, as before any source is prepared, seeks to 0 instead of dividing by
		// zero.
		int seekPosition = duration > 0 ? position % duration : 0;
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(seekPosition);
		}

		currentMarker = -1;
		if (markers != null) {
			int minval = Integer.MAX_VALUE;
			for (int i=0; i<markers.length; ++i) {
				if (markerDone[i]) {
					continue;
				}
				if (markerRepeats[i] > 0 && markerPlayed[i] >= markerRepeats[i]) {
					continue;
				}
				if (position < markers[i] && markers[i] < minval) {
					minval = markers[i];
					nextMarker = i;
				}
			}
			if (nextMarker >= 0) {
				nextMarkerDelay = markers[nextMarker] - position;
			}
		}

		if (nextMarkerDelay < 0) {
			int remaining = getDuration() - position;
		}
	}
	
	public static void pauseAll() {
		synchronized(channels) {
			// Walking down from the last index means the left shift done when a portless player
			// stops only moves entries already visited.
			for (int i=channels.length-1; i>=0; --i) {
				if (channels[i] != null) {
					channels[i].stop();
				}
			}
			// The flag stays false until resumeAll, and resuming does not restart the players
			// stopped here.
			enabled = false;
		}
	}
	
	public static void resumeAll() {
		synchronized(channels) {
			enabled = true;
		}
	}
	
	private void initAttributes() {
		attributes[1] = 5;   // level
		attributes[4] = 100; // volume
	}
	
	/**
	 * Releases any MediaPlayer, then builds the backend chosen by attribute 7. Region markers are
	 * loaded only on the MediaPlayer path.
	 */
	private void prepareSource() {
		releaseMediaPlayer();

		// attribute 7 set to 1 selects MediaPlayer playback, anything else uses a SoundPool
		if (attributes[7] != 1) {

			stopSoundPool();
			playSoundPool();

		} else {
			// mediaPlayer
			AssetFileDescriptor desc = null;
			FileInputStream input = null;

			// An asset-backed source passes the descriptor's offset and length; the descriptor is
			// closed in finally whether or not setup succeeded.
			if (source.hasAssetDescriptor()) {
				try {
					desc = source.openDescriptor();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {if (desc != null) desc.close();} catch (Exception e) {}
				}
			} else {
				try {
					input = new FileInputStream(source.getFile());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// If the file could not be opened, no MediaPlayer is created and the method
				// returns.
				if (input == null) {
					return;
				}

				try {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(input.getFD());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (mediaPlayer == null) {
				return;
			}
				try {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			applyVolume();
			// The MediaPlayer path takes the duration from the player, whereas the SoundPool path
			// uses source.getDurationMs().
			this.duration = mediaPlayer.getDuration();

			int nMarkers = source.getRegionCount();
			markers = null;
			if(nMarkers > 0){
				markers	= new int[nMarkers];
				markerGroups = new int[nMarkers];
				markerDone = new boolean[nMarkers];
				markerRepeats = new int[nMarkers];
				markerPlayed = new int[nMarkers];
				source.loadRegions(markers, markerGroups, markerDone,
						markerRepeats);
			}
		}
	}
	
	/**
	 * A portless player removes itself and shifts later entries left to keep the list packed, so
	 * {A, B, C, D} releasing B gives {A, C, D, null}. A port player just clears its own slot.
	 */
	private void releaseSlot() {
		releaseMediaPlayer();
		playing = false;
		if (port < 0) {
			int slot = -1;
			for (int i=0; i<channels.length; ++i) {
				if (channels[i] == this) {
					slot = i;
					break;
				}
			}
			if (slot >= 0) {
				if (slot < channels.length - 1) {
					System.arraycopy(channels, slot + 1, channels, slot, channels.length - 1 - slot);
				}
				channels[channels.length - 1] = null;
			}
		} else {
			channels[port] = null;
		}
	}
	
	private void applyVolume() {
		// Maps volume 0 to 100 onto 0.0 to 1.0, so 50 becomes 0.5. The SoundPool branch has an
		// effect only once play has produced a stream id.
		float volume = attributes[4] / 100.0f;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		} else if (handle.soundPool != null && streamId != 0) {
			handle.soundPool.setVolume(streamId, volume, volume);
		}
	}
	
	private void checkSource() {
		// Both a missing source and an invalid source raise PlayerException(1).
		if (source == null) {
			throw new PlayerException(1);
		}
		
		if (!source.isValid()) {
			throw new PlayerException(1);
		}
	}
	
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * A cached resource's pool and id are shared between players. Otherwise a one-stream pool is
	 * built and loaded, then stored back on a cached resource for reuse. A load that returns id 0
	 * frees the pool and leaves handle.soundPool null.
	 */
	private void playSoundPool() {
        if (source.cached && source.soundPool != null) {
            handle.copyFrom(source);
        }else{
            handle.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

            if (source.hasAssetDescriptor()) {
                AssetFileDescriptor desc = null;
                try {
                    desc = source.openDescriptor();
                    handle.soundId = handle.soundPool.load(desc, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {if (desc != null) desc.close();} catch (Exception e) {}
                }
            } else {
                String fileName = source.getFile().getAbsolutePath();
                handle.soundId = handle.soundPool.load(fileName, 1);
            }

            if(handle.soundId==0){
                handle.soundPool.release();
                handle.soundPool=null;
                return;
            }

            if (source.cached) {
                source.soundPool = handle.soundPool;
                source.soundId = handle.soundId;
            }
        }
        long start = System.currentTimeMillis();

        // Retry a silent play until the sound is loaded, for up to 5 seconds
        for(;;){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
            if(System.currentTimeMillis()-start>=5000)break;
            // A silent play returns 0 while the sample is still loading, so a nonzero id means the
            // sample is ready. That id is not stored in streamId.
            int id = handle.soundPool.play(handle.soundId, 0.0f, 0.0f, 1, 0, 1.0f);
            if(id!=0)break;
        }
        duration = source.getDurationMs();
	}
	
	/**
	 * Stops the current stream. A cached source keeps its pool and id for other players, so only
	 * an uncached one is unloaded and released. The handle is cleared in both cases.
	 */
	private void stopSoundPool() {
		if (handle.soundPool != null) {
			if(streamId!=0)handle.soundPool.stop(streamId);
			if (!source.cached) {
				if (handle.soundId != 0) {
					handle.soundPool.unload(handle.soundId);
				}
				handle.soundPool.release();
			}
			handle.soundPool = null;
			handle.soundId = 0;
			streamId = 0;
		}
	}
	
	@Override
	public void play() {
		playFrom(0);
	}
	
	@Override
	public void playFrom(int offset) {
		boolean toplay = false;
		synchronized(channels) {
			// While pauseAll has disabled playback, the call silently does nothing.
			if(enabled){
				checkSource();

                // Replaying a player that is already playing sends stop then start and only
                // repositions it; seekLocal moves nothing for SoundPool playback.
                if (this.playing) {
                    if (this.listener != null) {
                        this.listener.onEvent(this, 2, 0); // stop
                        this.listener.onEvent(this, 1, 0); // start
                    }
                    this.seekLocal(offset);
                    return;
                }

                // Switching between port and portless playback stops every channel; for example, a
                // portless play after a port play clears all four slots.
                if (this.port == -1 && SoundPlayer.exclusive || this.port >= 0 && !SoundPlayer.exclusive) {
                    for (int i=SoundPlayer.channels.length - 1; i >= 0; --i) {
                        if (SoundPlayer.channels[i] != null) {
                            SoundPlayer.channels[i].stop();
                        }
                    }
                }

                SoundPlayer.exclusive = this.port >= 0;

                if (this.port < 0) {
                    // Takes the first empty slot and skips entries with a higher level. At the
                    // first entry of equal or lower level, it stops the last entry if that slot is
                    // occupied and shifts the rest right to make room. For example, levels {8, 5,
                    // 3, empty} with a new level-5 player give {8, new, 5, 3}. If every slot holds
                    // a higher level, toplay stays false and nothing plays.
                    for (int i = 0; i < SoundPlayer.channels.length; ++i) {
                        if (SoundPlayer.channels[i] == null) {
                            SoundPlayer.channels[i] = this;
                            toplay = true;
                            break;
                        } else if (this.attributes[1] < SoundPlayer.channels[i].attributes[1]) {
                            continue;
                        } else {
                            if (SoundPlayer.channels[SoundPlayer.channels.length - 1] != null) {
                                SoundPlayer.channels[SoundPlayer.channels.length - 1].stop();
                            }

                            System.arraycopy(SoundPlayer.channels, i, SoundPlayer.channels, i + 1, SoundPlayer.channels.length - 1 - i);
                            SoundPlayer.channels[i] = this;
                            toplay = true;
                            break;
                        }
                    }
                } else {
                    // Takes the slot if it is empty or if this player's level is at least the
                    // holder's, stopping the holder first; otherwise nothing plays.
                    if (SoundPlayer.channels[this.port] == null || this.attributes[1] >= SoundPlayer.channels[this.port].attributes[1]) {
                        if (SoundPlayer.channels[this.port] != null) {
                            SoundPlayer.channels[this.port].stop();
                        }
                        SoundPlayer.channels[this.port] = this;
                        toplay = true;
                    }
                }

                if (toplay) {
                    // The backend is rebuilt only when none is left, for example after stop has
                    // released the MediaPlayer.
                    if (this.mediaPlayer == null && handle.soundPool == null) {
                        this.prepareSource();
                    }

                    this.seekLocal(offset);

                    if (this.mediaPlayer != null) {
                        this.mediaPlayer.setLooping(true);
                        this.mediaPlayer.start();
                    } else if (handle.soundPool != null) {
                        if (handle.soundId != 0) {
                            float volume = this.attributes[4]/100.0f;
                            // Attribute 6 becomes the SoundPool loop count, where -1 loops
                            // forever.
                            streamId = handle.soundPool.play(handle.soundId, volume, volume, 1, this.attributes[6], 1.0f);
                        }
                        // getPosition uses startTime to estimate the SoundPool position from
                        // wall-clock time.
                        startTime = System.currentTimeMillis();
                    }

                    this.playing = true;
                    this.started = false;
                    this.loopCount = 0;

                    if (this.listener != null) {
                        this.listener.onEvent(this, 1, 0); // start
                    }

                    return;
                }
			}
		}
	}
	
	@Override
	public void setAttribute(int attribute, int value) {
		synchronized(channels) {
			// Out-of-range values throw IllegalArgumentException, and unknown attributes are
			// ignored.
			switch(attribute) {
			case 1: // level
				if (value < 1 || 10 < value) {
					throw new IllegalArgumentException("Invalid attribute value");
				}
				attributes[1] = value;
				break;
			case 2:
				if (value != 0 && value != 1) {
					throw new IllegalArgumentException("Invalid attribute value");
				}
				attributes[2] = value;

				break;
			case 4: // volume
				if (value < 0 || 100 < value) {
					throw new IllegalArgumentException("Invalid attribute value");
				}
				attributes[4] = value;
				
				// The new volume takes effect at once on whichever backend is active.
				applyVolume();
				
				break;
			case 6: // loop count
				// A loop-count change is silently ignored while playing; -1 is accepted.
				if (!playing) {
					if (value < -1) {
						throw new IllegalArgumentException("Invalid attribute value");
					}
					attributes[6] = value;
				}
				break;
			case 7:
				// This takes effect only at the next prepareSource, meaning the next setSource or
				// a play that finds no backend.
				attributes[7] = value;
				break;
            default:
                break;
			}
		}
	}
	
	@Override
	public void setSource(DataSource source) {
		synchronized(channels) {
			// The source cannot be swapped while playing. The old pool is freed before the new
			// source is assigned, because stopSoundPool reads the current source's cached flag.
			if (playing) {
				throw new PlayerException(1);
			}
			if (source == null) {
				throw new NullPointerException();
			}
			if (!(source instanceof SoundResource)) {
				throw new PlayerException(4);
			}
			if (!((SoundResource)source).isValid()) {
				throw new PlayerException(1);
			}

            stopSoundPool();
            this.source = (SoundResource)source;
			
			prepareSource();
		}
	}
	
	@Override
	public void stop() {
		synchronized(channels) {
			checkSource();
			if (playing) {
				// If the MediaPlayer exists but is not playing, stopSoundPool runs instead, and it
				// does nothing when no pool is held.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				} else {
					stopSoundPool();
				}
				releaseSlot();

				if (listener != null) {
					listener.onEvent(this, 2, 0); // stop
				}
			
			}
		}
	}
	
	@Override
	public int getPosition() {
		synchronized(channels) {
			checkSource();
			int pos = 0;
			if (playing) {
				if (mediaPlayer != null) {
					pos = mediaPlayer.getCurrentPosition();
				} else if (handle.soundPool != null) {
					// For SoundPool playback the position is the elapsed time capped at the
					// duration, so 1200 ms into a 1000 ms sound reports 1000.
					long elapsed = System.currentTimeMillis() - startTime;
					pos = elapsed < getDuration() ? (int)elapsed : getDuration();
				}
			}
			return pos;
		}
	}
	
	public int getDuration() {
		return duration;
	}
	
	@Override
	public MediaSource getSource() {
		return source;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (channels) {
			if (!playing) {
				return;
			}

            if (currentMarker >= 0) {
                int nextMarker = -1;
                // The candidate is the first marker, in array order, that shares the current
                // group, is not done, and has repeats left; choosing it counts one play.
                for (int i = 0; i < markers.length; ++i) {
                    if (markerGroups[i] != markerGroups[currentMarker]) {
                        continue;
                    }
                    if (markerDone[i]) {
                        continue;
                    }
                    if (markerRepeats[i] > 0 && markerPlayed[i] >= markerRepeats[i]) {
                        continue;
                    }
                    nextMarker = markers[i];
                    ++markerPlayed[i];
                    break;
                }

                if (nextMarker >= 0) {
                    seekLocal(nextMarker);
                    mediaPlayer.start();
                    return;
                }
            }

			// -1 loops forever. With a count of 2 the sound restarts twice (loopCount 1, then 2)
			// and ends on the third completion.
			if (attributes[6] >= 0
					&& loopCount >= attributes[6]) {
				releaseSlot();
				
				if (listener != null) {
					listener.onEvent(this, 3, 0); // end
				}
				
			} else {
				// loop
				currentMarker = -1;
				// Each loop resets the marker repeat counts so the regions can play again.
				if (markerPlayed != null) {
					for (int i = 0; i < markerPlayed.length; ++i) {
						markerPlayed[i] = 0;
					}
				}
				seekLocal(0);
				mediaPlayer.start();
				++loopCount;
				
				if (listener != null) {
					listener.onEvent(this, 7, loopCount); // looped
				}
			}
		}
	}

}
