package unnamed;

/**
 * A one-line summary of memory for debugging, e.g. "mem 262144/200000 n1 ..." in kilobytes.
 */
public class DebugInfo {
	public static String summary() {
		MemoryStats stats = MemoryStats.snapshot();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < stats.count(); ++i) {
			text.append(i == 0 ? "mem " : " n" + i + " ");
			text.append(stats.maxMemory()[i] / 1024L).append('/').append(stats.freeMemory()[i] / 1024L);
		}
		return text.toString();
	}
}
