package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The animation names of all models mapped onto shared slot numbers, so that one slot plays
 * the same motion ("Walk", "Attack Sword", ...) on every model, and the shared animations of
 * the anim archive. Slot 0 stands for no animation; each name gets the next slot the first time
 * it is registered. An index array of a model (buildIndices) gives, per slot, the frame of that
 * model's animation, 0 for slots it lacks.
 */
public class NameTable {

	public static NameTable instance;

	/** The slot names; labels[slot] is the name of a slot. */
	public String[] labels = new String[] { "" };
	/** The number of slots. */
	public int slotCount = 1;

	/** The keys of the shared animations ("npc_0001_anim"), count of them. */
	public String[] names;
	public int count;
	/** The shared animations and their name lists, by the index of their key. */
	public Skeleton[] animations;
	public String[][] animNameLists;

	/**
	 * Loads the shared animations of the archive: each key.mtra with the names of its frames
	 * from key.txt, or the frame numbers when there is no such list.
	 */
	public NameTable(FileSource archive) throws IOException {
		String[] entries = archive.listArray("");
		Vector keys = new Vector();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].endsWith(".mtra")) {
				keys.addElement(entries[i].substring(0, entries[i].length() - 5));
			}
		}
		count = keys.size();
		names = new String[count];
		keys.copyInto(names);
		animations = new Skeleton[count];
		animNameLists = new String[count][];
		for (int i = 0; i < count; i++) {
			animations[i] = (Skeleton) ScratchpadStore.loadResource(archive, names[i] + ".mtra");
			String[] list;
			if (archive.exists(names[i] + ".txt")) {
				list = normalize(AssetReader.readLines(archive, names[i] + ".txt"));
			} else {
				list = new String[animations[i].frameCount()];
				for (int j = 0; j < list.length; j++) {
					list[j] = "" + j;
				}
			}
			animNameLists[i] = list;
			register(list);
		}
	}

	/** The names with surrounding blanks removed. */
	public static String[] normalize(String[] lines) {
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = lines[i].trim();
		}
		return result;
	}

	/** The slot of the name, or -1 when it was never registered. */
	public int indexOf(String name) {
		if (name == null) {
			return -1;
		}
		for (int i = 1; i < slotCount; i++) {
			if (labels[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public int findIndex(String name) {
		return indexOf(name);
	}

	/** Gives each new name the next slot. */
	public void register(String[] animNames) {
		for (int i = 0; i < animNames.length; i++) {
			String name = animNames[i];
			if (name.length() == 0 || indexOf(name) >= 0) {
				continue;
			}
			if (slotCount == labels.length) {
				String[] grown = new String[labels.length * 2];
				System.arraycopy(labels, 0, grown, 0, labels.length);
				labels = grown;
			}
			labels[slotCount++] = name;
		}
	}

	/** Registers the names of a player model; players share the slots of every other model. */
	public void registerPlayer(String[] animNames) {
		register(animNames);
	}

	/** Per slot, the frame of the named animation that plays it; 0 where the names lack the slot. */
	public int[] buildIndices(String[] animNames) {
		int[] indices = new int[slotCount];
		for (int i = animNames.length - 1; i >= 0; i--) {
			int slot = indexOf(animNames[i]);
			if (slot >= 0) {
				indices[slot] = i;
			}
		}
		return indices;
	}

	/** Registers the names and gives their index array. */
	public int[] toIds(String[] animNames) {
		register(animNames);
		return buildIndices(animNames);
	}
}
