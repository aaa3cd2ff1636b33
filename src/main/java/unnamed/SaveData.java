/*
 * Serialises and restores a block of session state through Persistable. write advances the
 * counters and writes chunk 1000 with command, player, encounter, status and pet data, separated
 * by end markers. read checks the same chunk id and loads values into PlayerStatus, BattleSlots,
 * TrialCheck, GameSettings and ConfigStore, skipping the fields it does not keep. INSTANCE is a
 * shared object, and reset fills the version fields and zeroes the counters.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SaveData implements Persistable
{
	public static SaveData INSTANCE = new SaveData();

	protected short version;
	protected short flags;

	protected short writeCounter;
	protected short snapshotCounter;
	protected short saveCounter;
	protected short optionalCounter;
	protected short sequenceCounter;
	protected short spareCounter;
	protected short extendedCounter;
	protected short trailerCounter;

	long[] history;

	public ItemStack[] slots;

	public SaveData()
	{
		slots = new ItemStack[14];

		history = new long[0];
	}

	public void reset()
	{
		version = ConfigStore.instance.versionCode;
		flags = Game2.instance.version;

		sequenceCounter = 0;
		writeCounter = 0;
		snapshotCounter = 0;
		saveCounter = 0;
		optionalCounter = 0;

		spareCounter = 0;
		extendedCounter = 0;
		trailerCounter = 0;
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		Creature player = GameSettings.instance;
		ItemBag container = Game2.instance.container;

		// Counters are bumped before they are written, so the first write after reset sends 1.
		sequenceCounter++;
		writeCounter++;
		snapshotCounter++;
		saveCounter++;
		optionalCounter++;

		extendedCounter++;
		trailerCounter++;

		// history keeps the last array seen; stepCount grows only when the array in GameSettings
		// differs from it, and the reference itself is then kept.
		if (!PartsManager.sameLongs(GameSettings.instance.history, history))
		{
			history = GameSettings.instance.history;
			GameSettings.instance.stepCount++;
		}

		DataUtil.writeChunkId(out, 1000);
		out.writeShort(sequenceCounter);

		CommandBuffer.instance.writeTo(out);

		player.writeSnapshot(snapshotCounter, out);
		player.writeExtended(extendedCounter, out);

		out.writeBoolean(true);
		PartsManager.writeState(out, GameSettings.instance);
		DataUtil.writeEndMarker(out);

		DataUtil.writeEndMarker(out);

		Session.writeOptional(optionalCounter, player, out);

		Encounter.instance.write(out);

		out.writeBoolean(false);
		PlayerStatus.instance.writeStatus(out);

		PetManager.instance.writePets(out);

		DataUtil.writeEndMarker(out);

		out.writeBoolean(true);
		out.writeShort(trailerCounter);
		out.writeByte(player.waitTime);
		DataUtil.writeEndMarker(out);

		DataUtil.writeEndMarker(out);
	}

	@Override
	public boolean read(DataInputStream input) throws IOException
	{
		int numEntries;

		DataUtil.expectChunkId(input, 1000);
		DataUtil.readSignedByte(input);

		CommandBuffer.instance.replayCommands(input);

		// The guild the player is in (0: none), the player's post rights in it (bit 0) and the id of
		// its master, as the guild menus read them.
		PlayerStatus.instance.phase = input.readInt();
		PlayerStatus.instance.flags = input.readByte();
		PlayerStatus.instance.jobId = input.readInt();

		// Five shorts and then the counted longs are read only to move past them.
		input.readShort();
		input.readShort();
		input.readShort();
		input.readShort();
		input.readShort();

		byte newValue = input.readByte();
		// The entry count is an unsigned byte, so 0 to 255 longs follow.
		numEntries = input.readUnsignedByte();

		for (int i = 0; i < numEntries; i++)
		{
			input.readLong();
		}

		BattleSlots.instance.read((DataInput) input);

		byte arena = input.readByte();

		if (TrialCheck.hasInstance())
			TrialCheck.getInstance().tier = arena;

		GameSettings.instance.slot = input.readByte();

		// These fields are read only when the client version reaches each threshold, and gridSize
		// follows only when maxPresets is nonzero.
		if (Session.clientVersion >= 13031421)
		{
			ConfigStore.instance.maxPresets = input.readUnsignedByte();

			if (ConfigStore.instance.maxPresets != 0)
				ConfigStore.instance.gridSize = input.readInt();
		}

		if (Session.clientVersion >= 13031429)
		{
			GameSettings.instance.lastWeapon = input.readInt();
		}

		DataUtil.checkEndMarker((DataInput) input);

		// A negative byte leaves the status untouched. Otherwise a change counts once: lastValue 3
		// and a byte of 5 bump changeCount and store 5, while reading 5 again changes nothing.
		if (newValue >= 0)
		{
			if (newValue != PlayerStatus.instance.lastValue)
				PlayerStatus.instance.changeCount++;

			PlayerStatus.instance.lastValue = newValue;
		}

		// Always reports success; read failures surface as IOException from the stream calls.
		return true;
	}
}
