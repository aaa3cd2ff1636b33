package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

/**
 * A compiled script: named entries over one code block, the constant pool and the script's own
 * flag variables. Entry i runs from starts[i] to ends[i] with lengths[i] local slots; offsets[i]
 * is its first constant in args. valueTypes[i] is its result type and valueTable[i] its
 * parameter types. questId is stamped on by the quest that owns the script.
 */
public class ScriptModule {
    public String[] names;
    public short[] starts;
    public short[] lengths;
    public short[] ends;
    public short[] offsets;
    public ScriptValue[] valueTypes;
    public ScriptValue[][] valueTable;
    /** Number of entries. */
    public int argCount;
    /** Constant pool: Integer and String values. */
    public Object[] args;
    public byte[] code;
    public int questId;
    public final BitSet vars = new BitSet();

    /** Whether an entry of this name exists. */
    public boolean hasLabel(String label) {
        for (int i = 0; i < argCount; ++i) {
            if (names[i].equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the entry of this name with the given arguments on the current interpreter. */
    public void invoke(SelectionListener handler, String entry, Object[] args) {
        MenuItem.current.setArguments(args);
        MenuItem.current.execute(handler, this, entry);
    }

    /**
     * Reads name from source. Layout: entry count, then per entry its name, result type, parameter
     * types, start, end, local count and constant offset; then the constants, each a tag (0 int,
     * 1 string) and its value; then the code length and the code.
     */
    public static ScriptModule load(ResourceLoader source, String name) {
        InputStream stream = null;
        try {
            stream = source.openStream(name);
            if (stream == null) {
                throw new IOException(name);
            }
            DataInputStream in = new DataInputStream(stream);
            ScriptModule script = new ScriptModule();
            int count = in.readUnsignedShort();
            script.argCount = count;
            script.names = new String[count];
            script.valueTypes = new ScriptValue[count];
            script.valueTable = new ScriptValue[count][];
            script.starts = new short[count];
            script.ends = new short[count];
            script.lengths = new short[count];
            script.offsets = new short[count];
            for (int i = 0; i < count; ++i) {
                script.names[i] = in.readUTF();
                script.valueTypes[i] = ScriptValue.of(in.readUnsignedByte());
                script.valueTable[i] = new ScriptValue[in.readUnsignedByte()];
                for (int j = 0; j < script.valueTable[i].length; ++j) {
                    script.valueTable[i][j] = ScriptValue.of(in.readUnsignedByte());
                }
                script.starts[i] = in.readShort();
                script.ends[i] = in.readShort();
                script.lengths[i] = in.readShort();
                script.offsets[i] = in.readShort();
            }
            script.args = new Object[in.readUnsignedShort()];
            for (int i = 0; i < script.args.length; ++i) {
                script.args[i] = in.readUnsignedByte() == 0 ? (Object) new Integer(in.readInt()) : in.readUTF();
            }
            script.code = new byte[in.readInt()];
            in.readFully(script.code);
            return script;
        } catch (IOException e) {
            throw new RuntimeException("script " + name + ": " + e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
