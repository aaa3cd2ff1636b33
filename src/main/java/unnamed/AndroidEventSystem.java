package unnamed;

/**
 * The event part of the system on Android.
 */
class AndroidEventSystem {
}
