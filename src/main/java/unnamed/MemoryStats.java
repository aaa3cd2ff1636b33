package unnamed;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory in bytes at one moment, as maximum and free pairs: entry 0 is the Java heap, 1 the
 * native heap, 2 the device's memory when the system can tell it.
 */
public class MemoryStats {
	private static MemoryStats first;
	private final long[] max;
	private final long[] free;

	private MemoryStats(long[] max, long[] free) {
		this.max = max;
		this.free = free;
	}

	public static MemoryStats snapshot() {
		Runtime runtime = Runtime.getRuntime();
		long heapFree = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
		long nativeMax = android.os.Debug.getNativeHeapSize();
		long nativeFree = android.os.Debug.getNativeHeapFreeSize();
		if (AndroidDojaSystem.activity == null) {
			return new MemoryStats(new long[] { runtime.maxMemory(), nativeMax },
					new long[] { heapFree, nativeFree });
		}
		ActivityManager manager = (ActivityManager) AndroidDojaSystem.activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		return new MemoryStats(new long[] { runtime.maxMemory(), nativeMax, info.totalMem },
				new long[] { heapFree, nativeFree, info.availMem });
	}

	/** The stats taken on the first call. */
	public static synchronized MemoryStats getInstance() {
		if (first == null) {
			first = snapshot();
		}
		return first;
	}

	/** The maximum of each entry; getStats()[0] is the heap's. */
	public long[] getStats() {
		return max;
	}

	public long[] maxMemory() {
		return max;
	}

	public long[] freeMemory() {
		return free;
	}

	public int count() {
		return max.length;
	}
}
