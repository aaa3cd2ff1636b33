package unnamed;

class LoadTask2 implements Runnable {

	final GameSession owner;
	final GameSession session;

	LoadTask2(GameSession owner, GameSession session) {
		this.owner = owner;
		this.session = session;
	}

	@Override
	public void run() {
		int attempts = 0;

		// Reload on platform type 2 while nothing is selected, failed or flagged, retrying up to 20 times.
		do {
			// Runs on the loader thread and overwrites session.units on every attempt. joinLoader
			// waits for the last one.
			this.session.units = ServerProtocol.loadAccountData();
		} while (Platform.getType() == 2
				&& SaveData2.instance.selectedIndex == 0
				&& SaveData2.instance.errorCode == 0 && !SaveData2.instance.dirty
				&& attempts++ < 20);

	}
}
