package unnamed;

import java.util.Vector;

/**
 * Error and message reporting: dialogs through the system, a log of what went wrong that can be
 * sent to the server, and the waits and the shutdown that go with them. Dialogs wait for the
 * answer, so they must not be called on the main thread.
 */
public class ErrorReporter {
	private static final StringBuffer pending = new StringBuffer();

	/** The throwable's class and message, e.g. "java.io.IOException: not found". */
	public static String describe(Throwable error) {
		return error.toString();
	}

	public static void log(String message) {
		System.out.println(message);
		synchronized (pending) {
			pending.append(message).append('\n');
		}
	}

	public static void log(String message, Throwable error) {
		error.printStackTrace();
		log(message + "\n" + describe(error));
	}

	/** Logs only while debugging is on. */
	public static void debug(String message) {
		if (Debug.enabled) {
			log(message);
		}
	}

	/** Prints the message without keeping it for the report. */
	public static void logOnly(String message) {
		System.out.println(message);
	}

	public static void logProfile(String report) {
		logOnly(report);
	}

	public static void clear() {
		synchronized (pending) {
			pending.setLength(0);
		}
	}

	/** Prints what the log holds and empties it. */
	public static void flush() {
		synchronized (pending) {
			if (pending.length() > 0) {
				System.out.print(pending);
				pending.setLength(0);
			}
		}
	}

	/** Sends what the log holds to the server and empties it. */
	public static void send() {
		String text;
		synchronized (pending) {
			text = pending.toString();
			pending.setLength(0);
		}
		if (text.length() > 0) {
			GameLoop.logMessage(text);
		}
	}

	public static void show(String message) {
		AndroidDojaSystem.showAlert(message);
	}

	public static void showError(String message) {
		show(message);
	}

	/** Shows the lines in one dialog, one a line. */
	public static void showList(String[] lines) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; ++i) {
			if (i > 0) {
				text.append('\n');
			}
			text.append(lines[i]);
		}
		show(text.toString());
	}

	public static void showList(Vector lines) {
		String[] array = new String[lines.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = String.valueOf(lines.elementAt(i));
		}
		showList(array);
	}

	public static void showAll(Vector lines) {
		showList(lines);
	}

	public static void showLines(Vector lines) {
		showList(lines);
	}

	public static void reportList(Vector lines) {
		for (int i = 0; i < lines.size(); ++i) {
			log(String.valueOf(lines.elementAt(i)));
		}
		showList(lines);
	}

	/** Logs the message and shows it. */
	public static void report(String message) {
		log(message);
		show(message);
	}

	public static void report(String message, Throwable error) {
		log(message, error);
		show(message + "\n" + describe(error));
	}

	public static void reportError(String message, Throwable error) {
		report(message, error);
	}

	/** A warning is only logged. */
	public static void reportWarning(String message, Throwable error) {
		log(message, error);
	}

	/** Reports the error and ends the application. */
	public static void fatal(String message, Throwable error) {
		report(message, error);
		shutdown();
	}

	/** Asks a yes or no question; true for yes. */
	public static boolean confirm(String question) {
		return AndroidDojaSystem.confirmDialog(question);
	}

	public static boolean ask(String question) {
		return confirm(question);
	}

	/** Asks whether to go on despite the problem; true when the user chooses to ignore it. */
	public static boolean isIgnored(String question) {
		return confirm(question);
	}

	/** Waits the given time; an interrupt ends the wait early. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void pause(int ms) {
		sleep(ms);
	}

	/** Waits one frame of the given length. */
	public static void tick(int frameMs) {
		sleep(frameMs);
	}

	public static void shutdown() {
		flush();
		DojaSystem.instance.exit();
	}

	/** Ends the game once the script that asked for it has ended. */
	public static void leave() {
		shutdown();
	}

	public static void leaveNow() {
		shutdown();
	}
}
