/*
 * Polled TaskQueue task that runs ResultMenu.pickRewardEvent on its own thread. The first poll in
 * state 0 starts the thread, which sets state 1 and then 2. The poll that sees 2 joins it and
 * reports completion. If creating or starting the thread throws, it goes straight to 2 and no
 * reward is picked. state is volatile because the worker writes it and the polling thread reads
 * it.
 */
package unnamed;

/**
 * Async reward re-fetch task
 */
class RewardLoadTask extends Task implements Runnable {
	final ResultMenu owner;
	private ResultMenu game;
	private Thread thread;
	private volatile int state;

	public RewardLoadTask(ResultMenu owner, ResultMenu game) {
		super();
		this.owner = owner;
		this.game = game;
		setState(0);
	}

	private void setState(int newState) {
		this.state = newState;
	}

	@Override
	public boolean isComplete() {
		boolean result = false;

		switch (this.state) {
		case 0:
			try {
				if (this.thread == null) {
					this.thread = new Thread(this);
					this.thread.start();
				}
			} catch (Throwable t) {
				this.thread = null;
				setState(2);
			}
			break;
		case 2:
			awaitThread();
			result = true;
			break;
		}

		return result;
	}

	public void awaitThread() {
		if (this.thread != null) {
			try {
				this.thread.join();
			} catch (Exception ignored) {
			}
		}
		this.thread = null;
	}

	@Override
	public void run() {
		this.setState(1);

		this.game.pickRewardEvent();

		this.setState(2);
	}
}
