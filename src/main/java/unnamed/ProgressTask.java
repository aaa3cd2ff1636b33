/*
 * Posted by system command 18; on the main thread it parses args[0] as an int and passes it to the
 * current WebOverlay.
 */
package unnamed;

class ProgressTask implements Runnable {
	final AndroidDojaSystem owner;
	final String[] args;

	ProgressTask(AndroidDojaSystem paramAndroidDojaSystem, String[] paramArrayOfString) {
		this.owner = paramAndroidDojaSystem;
		this.args = paramArrayOfString;
	}

	@Override
	public void run() {
		int i = Integer.parseInt(this.args[0]);
		WebOverlay.instance.onCommand(i);
	}
}
