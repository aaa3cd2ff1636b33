package unnamed;

/**
 * A text file in the application's files.
 */
class AndroidTextFile extends TextFile {
	AndroidTextFile(String path) {
		super(path);
	}
}
