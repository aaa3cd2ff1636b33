package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The session with the game servers (the protocol state of ServerProtocol, whose fields it
 * shares) and the data a session object resolves: NullSession is the session that holds none.
 * Scripts load archives, pets and items through it; a LoadRequest is filled in when they arrive.
 */
public abstract class Session extends ServerProtocol {
	/** The session data the scene runs with. */
	public static Session instance = new NullSession();
	/** The key the resource servers take as query; null sends none. */
	public static String gummaKey;
	/** The terminal id sent in development builds. */
	public static String guid = "";
	/** How many view cones were invalidated since start, shown in the FPS overlay. */
	public static int coneInvalid;
	/** How long a load may take before it is given up, in ms. */
	private static final int LOAD_TIMEOUT = 60000;
	private static final int LOAD_POLL = 50;

	/** True while the names of other units are hidden. */
	public boolean hideNames;

	public abstract String resolve(String filename);

	public abstract void apply(Option option, boolean flag);

	public abstract void close();

	public abstract boolean isEmpty();

	public abstract void flush();

	public abstract void reset();

	/**
	 * Starts a session on the first game server; the next request logs in again.
	 */
	public static void loadConfig() {
		resetSession();
	}

	/**
	 * Drops the session data and its lookups, before a warp; the login's session with the game
	 * servers stays (a script's end is no logout).
	 */
	public static void clear() {
		instance.reset();
	}

	/**
	 * The part of the save the client may leave out: its counter and the player's position.
	 */
	public static void writeOptional(short counter, Creature player, DataOutput out) throws IOException {
		out.writeBoolean(true);
		out.writeShort(counter);
		writePosition(player, out);
		PacketUtil.writeEndMarker(out);
	}

	/**
	 * The account table of a shop reply, read as the map data is.
	 */
	public static byte[][][] readAccounts(DataInputStream in) throws IOException {
		return readMapData(in);
	}

	/** Loads the archive of a model in the variant. */
	public static LoadRequest loadModel(String name, int variant) {
		return loadArchive(name, name, variant);
	}

	/** Loads the archive of a texture in the variant. */
	public static LoadRequest loadTexture(String name, int variant) {
		return loadArchive(name, name, variant);
	}

	/** Loads the model archive of a pet, whose files start with prefix. */
	public static LoadRequest loadPetModel(String prefix, String name, int variant) {
		return loadArchive(prefix, name, variant);
	}

	/**
	 * The pet of the type id, with its name from the pet type table; it is registered so later
	 * scripts find it.
	 */
	public static LoadRequest loadPet(int id) {
		LoadRequest request = new LoadRequest();
		request.id = id;
		PetData pet = PetRegistry.instance.find(id);
		if (pet == null) {
			pet = new PetData();
			pet.id = id;
			PetManager manager = PetManager.instance;
			int index = manager.typeIds == null ? -1 : ArrayUtil.indexOf(manager.typeIds, 0, manager.typeIds.length, id);
			if (index >= 0) {
				pet.name = manager.typeNameList[index];
			}
			PetRegistry.instance.register(pet);
		}
		request.pet = pet;
		return request;
	}

	/** Looks the item definition up on the server; item is set when the reply arrived. */
	public static LoadRequest loadItem(int id) {
		final LoadRequest request = new LoadRequest();
		request.id = id;
		final CourseData record = getEntry(id);
		waitFor(new Runnable() {
			public void run() {
				if (record.layout != null) {
					request.item = record.layout;
				}
			}
		}, request);
		return request;
	}

	private static LoadRequest loadArchive(String path, String name, int variant) {
		final LoadRequest request = new LoadRequest();
		request.name = name;
		final CourseData record = loadMob(path, variant);
		waitFor(new Runnable() {
			public void run() {
				if (record.data != null) {
					request.archive = new ResourceArchive2(record.data);
				}
			}
		}, request);
		return request;
	}

	/**
	 * Runs check in the background until it filled the request in or the load timed out.
	 */
	private static void waitFor(final Runnable check, final LoadRequest request) {
		Thread waiter = new Thread(new Runnable() {
			public void run() {
				for (int waited = 0; waited < LOAD_TIMEOUT; waited += LOAD_POLL) {
					check.run();
					if (request.archive != null || request.item != null) {
						return;
					}
					try {
						Thread.sleep(LOAD_POLL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "SessionLoad");
		waiter.setDaemon(true);
		waiter.start();
	}
}
