/*
 * Plays looping background music through the shared BasePlayer, with a main battle track and an
 * optional sub track loaded up front and other tracks loaded on demand by play. Volume is the
 * integer volume times a fade multiplier from getVolume, and update moves the fade forward each
 * frame while sending the new level to the player. Any failure in play increments errorCount, and
 * from then on play and update do nothing. Tracks loaded by play are released by stop; mainTrack
 * and subTrack are released only by dispose.
 */
package unnamed;

public class BgmPlayer implements GameStep {
    /**
     * Set by each constructor and cleared by dispose, so it refers to the most recently built
     * player until that player is disposed.
     */
    public static BgmPlayer instance;
    int errorCount;
    /**
     * Holds only tracks loaded by play; tracks passed straight to playTrack are not stored here,
     * so stop never releases them.
     */
    SoundData currentTrack;
    boolean playing;
    public boolean pendingResume;
    private int fadeRemain;
    int volume = 100;
    boolean enabled = StringPool.soundSupported;
    /**
     * A value of -1 means no fade is running, and getVolume then returns baseVolume unchanged.
     */
    private int fadeTime = -1;
    private float baseVolume = 1.0F;
    private float fadeDelta = 0.0F;
    private BasePlayer soundPlayer;
    public SoundData mainTrack;
    public SoundData subTrack;

    public BgmPlayer(ResourceLoader source) {
        instance = this;
        soundPlayer = BasePlayer.getInstance();

        try {
            // The battle track is loaded only when its .mld file exists, even on builds that read
            // .bgm resources instead; on any exception mainTrack stays null and playMainTrack does
            // nothing.
            if(source.exists("bgm/bgm_battle1.mld")) {
                if(Distribution.usesResourceBgm()) {
                    mainTrack = SoundFactory.create("resource:///bgm/bgm_battle1.bgm");
                } else {
                    // When GameLoop.soundFm is set the "_n.mld" variant is loaded, so
                    // "bgm/bgm_battle1" becomes "bgm/bgm_battle1_n.mld".
                    mainTrack = ScratchpadStore.loadData(source, "bgm/bgm_battle1" + (GameLoop.soundFm ? "_n.mld" : ".mld"));
                }

                mainTrack.prepare(null, true);
            }
        } catch (Exception e) {
            GameLoop.warn(Messages.getMessage(121), e);
        }

    }

    public BgmPlayer(ResourceLoader source, String name) {
        this(source);

        try {
            if(name != null) {
                if(Distribution.usesResourceBgm()) {
                    subTrack = SoundFactory.create("resource:///" + name + ".bgm");
                } else {
                    subTrack = ScratchpadStore.loadData(source, name + (GameLoop.soundFm ? "_n.mld" : ".mld"));
                }

                subTrack.prepare(null, true);
            }
        } catch (Exception e) {
            GameLoop.warn(Messages.getMessage(120), e);
        }
    }

    public BgmPlayer(String name) {
        this(FileSource.instance, name);
    }

    /**
     * Interpolates from the old level toward baseVolume as fadeRemain counts down. With baseVolume
     * 1.0 and fadeTo(1000, 0.5), fadeDelta is 0.5: remaining 1000 gives 1.0, remaining 500 gives
     * 0.75.
     */
    public float getVolume() {
        float vol;
        if(fadeTime == -1) {
            vol = baseVolume;
        } else {
            vol = baseVolume + fadeDelta * fadeRemain / fadeTime;
            // fadeRemain can go below zero for one frame before update ends the fade; at -16 the
            // example gives 0.492, which is past the target and is clamped back to 0.5.
            if(fadeDelta > 0.0F && vol < baseVolume || fadeDelta < 0.0F && vol > baseVolume) {
                vol = baseVolume;
            }
        }

        return vol;
    }

    public void setVolume(int volume) {
        if(StringPool.soundSupported) {
            this.volume = volume;
            if(playing) {
                // A volume of 0 is sent as exactly 0; otherwise the level is scaled, for example
                // volume 80 at multiplier 0.75 sends 60.
                soundPlayer.setParam(4, this.volume == 0 ? 0 : (int)((float)this.volume * getVolume()));
            }
        }
    }

    public void fadeTo(int time, float target) {
        fadeTime = time;
        fadeRemain = fadeTime;
        // fadeDelta is the old level minus the new one, so getVolume starts at the old level and
        // ends at target.
        fadeDelta = baseVolume - target;
        baseVolume = target;
    }

    public void play(ResourceLoader source, String name) {
        if(StringPool.soundSupported) {
            try {
                // Stops and releases any previously loaded track first, so at most one loaded
                // track is held.
                stop();
                if(errorCount <= 0) {
                    // Trims a trailing ".mld" so the same name works for both formats, e.g.
                    // "bgm/town.mld" becomes "bgm/town" before ".bgm" or ".mld" is added back.
                    if(name.endsWith(".mld")) {
                        name = name.substring(0, name.length() - 4);
                    }

                    SoundData track;
                    if(Distribution.usesResourceBgm()) {
                        track = SoundFactory.create("resource:///" + name + ".bgm");
                    } else {
                        track = ScratchpadStore.loadData(source, name + (GameLoop.soundFm ? "_n.mld" : ".mld"));
                    }

                    try {
                        track.prepare(null, true);
                        playTrack(track);
                    } finally {
                        // If the player did not take the track, because prepare or playTrack
                        // failed, it is released here; otherwise it is kept in currentTrack so a
                        // later stop releases it.
                        if(track != soundPlayer.getSound()) {
                            track.release();
                        } else {
                            currentTrack = track;
                        }

                    }
                }
            } catch (Exception e) {
                ++errorCount;
                GameLoop.warn(Messages.getMessage(28), e);
            }

        }
    }

    @Override
    public void update(GameLoop context) {
        if(StringPool.soundSupported && errorCount <= 0) {
            // Once fadeRemain drops below zero the next update ends the fade; until then it
            // shrinks by one frame's milliseconds each update.
            if(fadeTime > -1) {
                if(fadeRemain < 0) {
                    fadeTime = -1;
                } else {
                    fadeRemain -= GameLoop.frameMs;
                }

                if(playing) {
                    soundPlayer.setParam(4, volume == 0 ? 0 : (int)((float)volume * getVolume()));
                }
            }

            // The flag is consumed even when music is disabled or stopped; seeking to the current
            // position is the only work done, and its errors are ignored.
            if(pendingResume) {
                pendingResume = false;

                try {
                    if(enabled && playing) {
                        soundPlayer.seek(soundPlayer.getPosition());
                    }
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Used for mainTrack and subTrack directly, so ownership of the track stays with the caller
     * and stop does not release it.
     */
    public void playTrack(SoundData track) {
        if(StringPool.soundSupported) {
            stop();
            soundPlayer.setParam(7, 1);
            soundPlayer.setSound(track);
            playing = true;
            soundPlayer.setParam(4, volume);
            soundPlayer.setParam(1, 10);
            if(Distribution.usesResourceBgm()) {
                soundPlayer.setParam(6, -1);
            }

            resume();
        }
    }

    public void setEnabled(boolean on) {
        // On a device without sound support the state is always false, so enabling has no effect
        // there.
        boolean state = StringPool.soundSupported & on;
        if(enabled != state) {
            enabled = state;
            if(!state) {
                stop();
            } else {
                // resume only starts playback if a track was still marked playing when music was
                // turned off.
                resume();
            }
        }
    }

    public void stop() {
        if(playing) {
            soundPlayer.stop();
        }

        // playing is reset only here, so after a track from playTrack the flag stays true until a
        // track loaded by play is stopped.
        if(currentTrack != null) {
            playing = false;
            currentTrack.stop();
            currentTrack.release();
            currentTrack = null;
        }
    }

    @Override
    public void dispose() {
        instance = null;
        stop();
        if(mainTrack != null) {
            mainTrack.release();
        }

        if(subTrack != null) {
            subTrack.release();
        }
    }

    public void playSubTrack() {
        if(subTrack != null) {
            playTrack(subTrack);
        }
    }

    public void playMainTrack() {
        if(mainTrack != null) {
            playTrack(mainTrack);
        }
    }

    void resume() {
        // Playback starts only when sound is supported, music is enabled and a track has been set
        // by playTrack.
        if(StringPool.soundSupported && enabled && playing) {
            soundPlayer.play();
        }
    }

    @Override
    public String toString() {
        return "Bgm";
    }
}
