package unnamed;

/**
 * A setting that a session switches on or off (Session.apply).
 */
public class Option {
}
