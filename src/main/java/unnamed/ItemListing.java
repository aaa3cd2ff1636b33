package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One page of the post's list (the items sent to the player), loaded from the server, and the
 * takes from it, one item of an entry each. A request field is set while its request is under way
 * and returns to null when the answer has been read; the matching result is then 0 on success.
 * Chunk 1061 carries a page, 1062 a take: its answer holds the bag as the server has it after the
 * take, and the page again.
 */
public class ItemListing implements Persistable {
    public int page;
    public int pageCount;
    public int count;
    public int[] entryIds = new int[0];
    public int[] itemIds = new int[0];
    public int[] quantities = new int[0];
    public int[] prices = new int[0];
    public String[] names = new String[0];
    public Object listRequest;
    public int listResult;
    public Object purchaseRequest;
    public int purchaseResult;
    private int requestedPage;
    private int purchaseEntry;

    public void requestList() {
        this.requestPage(0);
    }

    public void requestPage(int page) {
        this.requestedPage = page;
        this.listRequest = Integer.valueOf(page);
        TuusinManager.instance.add(this);
    }

    public void purchase(int entryId) {
        this.purchaseEntry = entryId;
        this.purchaseRequest = Integer.valueOf(entryId);
        TuusinManager.instance.add(this);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (this.purchaseRequest != null) {
            PacketUtil.writeChunkId(out, 1062);
            out.writeInt(this.purchaseEntry);
            out.write(PlayerData.instance.container.computeHash());
        } else {
            PacketUtil.writeChunkId(out, 1061);
            out.writeShort(this.requestedPage);
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * A page is the result byte, the page and page count, then per entry its id, item id,
     * quantity, price and name; a take's answer has the bag between the result and the page.
     */
    @Override
    public boolean read(DataInputStream in) throws IOException {
        if (this.purchaseRequest != null) {
            PacketUtil.expectChunkId(in, 1062);
            this.purchaseResult = in.readByte();
            if (this.purchaseResult == 0) {
                // As the new post's take (ArenaRecordMessage.readState) reads the bag.
                PlayerData player = PlayerData.instance;
                player.readFrom(in);
                in.readLong();
                player.container.readFrom(in, true);
                player.syncBanks();
                this.readPage(in);
            }
            PacketUtil.checkEndMarker(in);
            this.purchaseRequest = null;
            return false;
        }
        PacketUtil.expectChunkId(in, 1061);
        this.listResult = in.readByte();
        if (this.listResult == 0) {
            this.readPage(in);
        }
        PacketUtil.checkEndMarker(in);
        this.listRequest = null;
        return false;
    }

    private void readPage(DataInputStream in) throws IOException {
        this.page = in.readUnsignedShort();
        this.pageCount = in.readUnsignedShort();
        this.count = in.readUnsignedByte();
        this.entryIds = new int[this.count];
        this.itemIds = new int[this.count];
        this.quantities = new int[this.count];
        this.prices = new int[this.count];
        this.names = new String[this.count];
        for (int i = 0; i < this.count; i++) {
            this.entryIds[i] = in.readInt();
            this.itemIds[i] = in.readInt();
            this.quantities[i] = in.readInt();
            this.prices[i] = in.readInt();
            this.names[i] = PacketUtil.readString(in);
        }
    }
}
