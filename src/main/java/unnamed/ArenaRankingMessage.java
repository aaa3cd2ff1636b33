/*
 * Requests an arena ranking from the server and parses the reply, through one lazily created
 * shared object. requestRanking records the arena and job and registers a PacketDelegate with
 * TuusinManager. writeRankingRequest sends them under chunk id 1047. readRankingReply fills time,
 * rank, names and scores, unregisters the delegate and completes the CommandRecord handed out by
 * requestRanking. ArenaData reads its member rows from the names and scores filled here.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ArenaRankingMessage {
    public Persistable result;
    public int time;
    public int myRank;
    public String[] names;
    public int[] scores;
    public int entryCount;
    private int arenaId;
    private int jobType;
    private static ArenaRankingMessage instance = null;
    CommandRecord pending;


    private ArenaRankingMessage()
    {
    }

    public static ArenaRankingMessage getInstance()
    {
        if(instance == null)
            instance = new ArenaRankingMessage();

        return instance;
    }

    /**
     * The delegate is added before arenaId and jobType are stored; both are set within this call.
     * Each call replaces pending, so an earlier caller's record is not completed by a later reply.
     */
    public CommandRecord requestRanking(int i, int j)
    {
        result = new PacketDelegate(54, this);
        TuusinManager.instance.add(result);
        arenaId = i;
        jobType = j;

        pending = new CommandRecord();
        return pending;
    }

    public void writeRankingRequest(DataOutput dataoutput)
            throws IOException
    {

        // Only the low 8 bits of jobType go out, through writeByte.
        PacketUtil.writeChunkId(dataoutput, 1047);
        dataoutput.writeInt(arenaId);
        dataoutput.writeByte(jobType);
        System.out.println((new StringBuilder()).append("ArenaItemPost.arena_Ranking_send() send_ArenaId:").append(arenaId).append(",send_JobType:").append(jobType).toString());
        PacketUtil.writeEndMarker(dataoutput);

    }

    public boolean readRankingReply(DataInputStream datainputstream)
            throws IOException
    {
        PacketUtil.expectChunkId(datainputstream, 1047);
        // The result code is read but only logged; a non-zero code still goes on to parse the
        // rows.
        int i = PacketUtil.readSignedByte(datainputstream);
        time = datainputstream.readInt();
        myRank = datainputstream.readByte();
        System.out.println((new StringBuilder()).append("ArenaItemPost.arena_Ranking_recieve():myTime").append(time).append(",myRank").append(myRank).append(",res:").append(i).toString());
        // entryCount is a signed byte, so there are at most 127 rows. Each row is a string, an int
        // score and its own end marker, and a final marker closes the list.
        entryCount = datainputstream.readByte();
        System.out.println((new StringBuilder()).append("ArenaItemPost.arena_Ranking_recieve()entryCount:").append(entryCount).append(",").toString());
        if(entryCount < 0)
            throw new IOException("inv entryCount:" + entryCount);
        names = new String[entryCount];
        scores = new int[entryCount];
        for(int j = 0; j < entryCount; j++)
        {
            names[j] = PacketUtil.readString(datainputstream);
            scores[j] = datainputstream.readInt();
            PacketUtil.checkEndMarker((DataInput) datainputstream);
        }

        PacketUtil.checkEndMarker((DataInput) datainputstream);

        // The delegate is unregistered and cleared before pending completes, so code woken by the
        // completion sees no request outstanding.
        TuusinManager.instance.remove(result);
        result = null;
        if(pending != null)
            pending.complete();
        return true;
    }

}
