package unnamed;

/**
 * How a new file is made: with the flag set, creating a file that already exists fails; the
 * capacity is the most the file may hold, 0 for no limit.
 */
public class CreateOption implements FileOption {
	boolean exclusive;
	int capacity;

	public void setFlag(boolean exclusive) {
		this.exclusive = exclusive;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}
}
