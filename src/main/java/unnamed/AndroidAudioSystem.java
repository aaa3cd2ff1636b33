package unnamed;

/**
 * The audio part of the system on Android.
 */
class AndroidAudioSystem {
}
