/*
 * Runs a task on the handler's thread on behalf of runOnMainAndWait, storing any Throwable and
 * releasing the latch even after a failure, so the waiting caller is never left blocked.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

final class SafeRunTask implements Runnable {
	final Runnable runnable;
	final Throwable[] errors;
	final CountDownLatch latch;

	SafeRunTask(Runnable paramRunnable, Throwable[] paramArrayOfThrowable, CountDownLatch paramCountDownLatch) {
		this.runnable = paramRunnable;
		this.errors = paramArrayOfThrowable;
		this.latch = paramCountDownLatch;
	}

	@Override
	public void run() {
		try {
			this.runnable.run();
		} catch (Throwable localThrowable) {
			this.errors[0] = localThrowable;
		}
		this.latch.countDown();
	}
}
