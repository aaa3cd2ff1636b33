package unnamed;

/**
 * The file part of the system on Android.
 */
class AndroidFileSystem {
}
