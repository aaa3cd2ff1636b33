/*
 * Holds a shop's item list as positions in itemIds, each resolved through an ItemList, together
 * with its price rule. The list is built from a name filter, from id ranges or from a CSV file.
 * beginSave registers a task with code 11, save writes chunk 1016 with the player token, and load
 * reads the reply into buffer and clears the task and busy. rebuildTable collects entries into
 * items, and flushItems hands them to BattleUtils.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class Shop {
    public boolean busy;
    public int sequence;
    public byte[][][] buffer;
    int token;
    Persistable pendingTask;
    Vector items;
    public int priceRate;
    public byte priceMode;
    public int count;
    public int[] itemIds;
    private ItemList itemTable;

    public Shop()
    {
        items = new Vector<>();
        priceRate = 1;
        priceMode = 0;
        count = 0;
        itemIds = new int[0];
        itemTable = new ItemList(0);
    }

    public Shop(ItemList bankRef, String filter)
    {
        items = new Vector<>();
        priceRate = 1;
        priceMode = 0;
        count = 0;
        // Sized for every item in the list, but only the first count slots are filled, one for
        // each item whose name contains filter.
        itemIds = new int[((ItemList)bankRef).count];
        for(int n=0;n<((ItemList)bankRef).count;n++)
        {
            if(((ItemList)bankRef).items[n].name.indexOf(filter)>=0)
            {
                itemIds[count]=((ItemList)bankRef).items[n].id;
                count++;
            }
        }
        itemTable=((ItemList)bankRef);
    }

    public Shop(ItemList bankRef, int[][] ranges)
    {
        items = new Vector<>();
        priceRate = 1;
        priceMode = 0;
        count = 0;
        // Sized for every item matching every range, because an item that falls inside two ranges
        // is added twice.
        itemIds = new int[((ItemList)bankRef).count * ranges.length];
        for(int i = 0; i < ((ItemList)bankRef).count; i++)
        {
            int[][] arr1 = ranges;
            for(int j = 0; j < arr1.length; j++)
            {
                int[] arr2 = arr1[j];
                if(ArrayUtil.inRange(((ItemList)bankRef).items[i].id, arr2[0], arr2[1]))
                {
                    itemIds[count] = ((ItemList)bankRef).items[i].id;
                    count++;
                }
            }
        }
        itemTable = ((ItemList)bankRef);
    }

    public Shop(String path, byte mode)
    {
        items = new Vector<>();
        priceRate = 1;
        priceMode = 0;
        // If the reader cannot be created, the failure is logged and itemIds and itemTable stay
        // null with count at 0.
        try
        {
            ResourceLoader fs = FieldScene.instance.fileSystem;
            CsvReader reader = new CsvReader(fs, path);
            priceMode = mode;
            loadItems(reader);
        }
        catch(Exception e)
        {
            GameLoop.log("shopInit", e);
        }
    }

    public ItemDef getItem(int index)
    {
        // index is a position in itemIds, not an item id.
        return itemTable.getItem(itemIds[index]);
    }

    void loadItems(CsvReader reader)
    {
        try
        {
            int rowCount = reader.rowCount;
            itemIds = new int[rowCount];
            for(int i = 0; i < rowCount; i++)
            {
                reader.next();
                itemIds[i] = reader.getInt("アイテムID");
            }
            // count is set only after every row has been read, so a failure partway leaves count
            // at 0.
            count = rowCount;
            itemTable = ItemUtil2.instance.itemBank;
        }
        catch(Exception e)
        {
            GameLoop.log("shopInit", e);
        }
    }

    public void save(DataOutput out) throws IOException
    {
        PacketUtil.writeChunkId(out, 1016);
        out.writeByte(GameSettings.instance.saveVersion);
        out.writeInt(token);
        PacketUtil.writeEndMarker(out);
    }

    public boolean flushItems()
    {
        if(items.size() > 0)
        {
            BattleUtils.addItemsToMap(itemTable, items);
        }
        // Returns true only if items is empty after the hand-off; this method does not clear items
        // itself.
        return items.size() == 0;
    }

    public boolean load(DataInputStream in) throws IOException
    {
        PacketUtil.expectChunkId(in, 1016);
        // The signed byte after the chunk id is read and discarded.
        PacketUtil.readSignedByte(in);
        buffer = Session.readAccounts(in);
        PacketUtil.checkEndMarker(in);
        TuusinManager.instance.remove(pendingTask);
        pendingTask = null;
        busy = false;
        return true;
    }

    public int getPrice(int index)
    {
        int price;
        // Mode 1 prices by team and any other mode by weight, both multiplied by priceRate. For
        // example, rate 2 and weight 50 give 100.
        switch(priceMode)
        {
            case 1:
                price = priceRate * getItem(index).team;
                break;
            default:
                price = priceRate * getItem(index).weight;
                break;
        }

        return price;
    }

    public void rebuildTable(int count)
    {
        TuusinManager.instance.reset();
        // Sizes the table from the field count, not the parameter, and appends to items without
        // clearing it first.
        itemTable = new ItemList(this.count);
        for(int i = 0; i < this.count; i++)
        {
            items.addElement(Session.getEntry(itemIds[i]));
        }
    }

    public void beginSave(int playerId)
    {
        pendingTask = new PacketDelegate(11, this);
        TuusinManager.instance.add(pendingTask);
        token = playerId;
        busy = true;
        sequence = 0;
        // buffer stays null until load stores the reply.
        buffer = (byte[][][])null;
    }
}
