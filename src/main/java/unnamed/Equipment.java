/*
 * Holds an item's equipment data on top of ItemDef: a bit mask of unlocked entries read from a
 * stream, a type code that maps to availability categories, and a flag word whose bits answer
 * targeting and use queries. readMask fills the mask, hasBit reads it and unlockAll sets every
 * bit, while the category and flag checks only read type and flags2.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class Equipment extends ItemDef {
    public byte[] rawData;
    public int flags2;
    public int state;
    public int type;
    /**
     * A single long, so hasBit accepts indexes 0 to 63; index 64 would read mask[1] and throw.
     */
    private long[] mask = new long[1];
    public int index = -1;

    public void readMask(DataInput stream, boolean legacy) throws IOException
    {
        // Legacy streams carry the mask as one long; newer ones carry four ints that Hasher.hash
        // folds into one long.
        if(legacy)
        {
            mask[0] = stream.readLong();
        } else
        {
            int val1 = stream.readInt();
            int val2 = stream.readInt();
            int val3 = stream.readInt();
            int val4 = stream.readInt();
            mask[0] = Hasher.hash(val1, val2, val3, val4);
        }
    }

    /**
     * Type 6 passes this check and all three category checks below, so it counts as every category
     * at once.
     */
    public boolean isLimited()
    {
        return type == 4 || type == 5 || type == 6;
    }

    public boolean hasBit(int index)
    {
        return ((mask[index / 64] >> (index % 64)) & 1L) != 0L;
    }

    public boolean isStandard()
    {
        return type == 0 || type == 2 || type == 6;
    }

    public boolean isSeasonal()
    {
        return type == 3 || type == 4 || type == 6;
    }

    public boolean isRelease()
    {
        return type == 1 || type == 5 || type == 6;
    }

    public boolean isRandomSubset()
    {
        return ArrayUtil.testBit(flags2, 4);
    }

    public boolean canTargetAllies()
    {
        return ArrayUtil.testBit(flags2, 1);
    }

    public boolean canTargetSelf()
    {
        return ArrayUtil.testBit(flags2, 0);
    }

    public boolean isRandomTarget()
    {
        return ArrayUtil.testBit(flags2, 3);
    }

    public boolean canTargetEnemies()
    {
        return ArrayUtil.testBit(flags2, 2);
    }

    public boolean isRepairable()
    {
        return ArrayUtil.testBit(flags2, 3);
    }

    public boolean isDisposable()
    {
        return ArrayUtil.testBit(flags2, 2);
    }

    /**
     * Use in menu mode 0 (ItemUtil.canUse, message 412); the bit a Waza keeps for it is 2 too.
     */
    public boolean allowsPrimaryMode()
    {
        return ArrayUtil.testBit(flags2, 2);
    }

    /**
     * Use in menu mode 1 (ItemUtil.canUse, message 413); the bit a Waza keeps for it is 1 too.
     */
    public boolean allowsSecondaryMode()
    {
        return ArrayUtil.testBit(flags2, 1);
    }

    /**
     * After this, every in-range hasBit call returns true.
     */
    public void unlockAll()
    {
        state = 1;
        for(int n=0;n<mask.length;n++)
        {
            mask[n] = 0xffffffffffffffffL;
        }
    }
}
