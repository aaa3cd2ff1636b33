package unnamed;

import java.util.Vector;

/**
 * Runs the code of a ScriptModule. Values live on an operand stack; each entry call gets a frame
 * with lengths[entry] local slots, filled first with the arguments. A native call takes its
 * arguments off the stack into args and hands its opcode to the SelectionListener, which reads
 * them with intArg, stringArg, ... (or readObject, readString, ...) and pushes any result. A call
 * that waits for the player pushes the result it stands on until then (or nothing); the scene
 * gives the answer later with setResult, select, setFlag or submitText before it steps again,
 * which replaces that result (or is pushed, and replaced by a later answer). pc is -1 once the
 * first entry returns.
 *
 * Code format, operands big-endian:
 * 0 RET; 1 INT i32; 2 CONST u16 (constant offsets[entry] + u16); 3 LOAD u8; 4 STORE u8;
 * 5 FLAG u16 (script variable); 6 SETFLAG u16; 7 POP; 8 JUMP u16; 9 JUMPIFNOT u16;
 * 10 ADD; 11 SUB; 12 MUL; 13 DIV; 14 MOD; 15 NEG; 16 EQ; 17 NE; 18 LT; 19 LE; 20 GT; 21 GE;
 * 22 AND; 23 OR; 24 NOT; 25 CALL u16 opcode, u8 argc; 26 GET u8 code (target);
 * 27 SET u8 code (target, value); 28 INVOKE u16 entry, u8 argc; 29 FLOAT f32.
 * Jump targets are code offsets.
 */
public class MenuItem {
    /** Runs quest event hooks to completion. */
    public static final MenuItem current = new MenuItem();
    /** Runs battle scripts to completion. */
    public static final MenuItem scriptRunner = new MenuItem();

    /**
     * The arguments of the native call being handled: count of them, first at items[0].
     */
    public static class Arguments {
        public Object[] items = new Object[0];
        public int count;
    }

    public ScriptModule script;
    public int pc = -1;
    public final Arguments args = new Arguments();
    private SelectionListener handler;
    private Object[] stack = new Object[64];
    private int sp;
    private Object[] entryArgs;
    private Object returned;
    // a native call is being handled; its results are pushed
    private boolean inCall;
    // the top of the stack is the waiting call's result, which an answer replaces
    private boolean answerPending;
    // one frame per entry call
    private final Vector frames = new Vector();

    private static class Frame {
        int entry;
        int returnPc;
        int stackBase;
        Object[] locals;
    }

    public void setArgs(Object[] arguments) {
        this.entryArgs = arguments;
    }

    public void setArguments(Object[] arguments) {
        setArgs(arguments);
    }

    /**
     * Starts entry of script with handler taking its native calls. caller is the context that
     * started this one, or null.
     */
    public void init(SelectionListener handler, MenuItem caller, ScriptModule script, String entry) {
        this.handler = handler;
        this.script = script;
        this.sp = 0;
        this.frames.removeAllElements();
        this.returned = null;
        this.pc = -1;
        int index = -1;
        for (int i = 0; i < script.argCount; i++) {
            if (script.names[i].equals(entry)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            enter(index, this.entryArgs == null ? new Object[0] : this.entryArgs, -1);
        }
        this.entryArgs = null;
    }

    /**
     * Runs entry of script until it returns.
     */
    public void execute(SelectionListener handler, ScriptModule script, String entry) {
        init(handler, null, script, entry);
        while (this.pc >= 0) {
            step();
        }
    }

    /**
     * The value the finished entry returned, as a boolean.
     */
    public boolean getBoolean(int index) {
        return toBool(index == 0 ? this.returned : null);
    }

    public int getPosition() {
        return this.pc;
    }

    private void enter(int entry, Object[] arguments, int returnPc) {
        Frame frame = new Frame();
        frame.entry = entry;
        frame.returnPc = returnPc;
        frame.stackBase = this.sp;
        frame.locals = new Object[Math.max(this.script.lengths[entry], arguments.length)];
        System.arraycopy(arguments, 0, frame.locals, 0, arguments.length);
        this.frames.addElement(frame);
        this.pc = this.script.starts[entry];
    }

    private Frame frame() {
        return (Frame) this.frames.lastElement();
    }

    private int u8() {
        return this.script.code[this.pc++] & 0xff;
    }

    private int u16() {
        int hi = u8();
        return hi << 8 | u8();
    }

    private int i32() {
        int hi = u16();
        return hi << 16 | u16();
    }

    private Object pop() {
        Object value = this.stack[--this.sp];
        this.stack[this.sp] = null;
        return value;
    }

    private Object[] popArgs(int count) {
        Object[] values = new Object[count];
        for (int i = count - 1; i >= 0; i--) {
            values[i] = pop();
        }
        return values;
    }

    private void useArgs(Object[] values) {
        this.args.items = values;
        this.args.count = values.length;
    }

    /**
     * Runs one instruction.
     */
    public void step() {
        if (this.pc < 0) {
            return;
        }
        Frame frame = frame();
        this.answerPending = false;
        int op = u8();
        switch (op) {
            case 0: {
                Object value = this.script.valueTypes[frame.entry] != ScriptValue.NONE && this.sp > frame.stackBase ? pop() : null;
                this.sp = frame.stackBase;
                this.frames.removeElementAt(this.frames.size() - 1);
                if (this.frames.isEmpty()) {
                    this.returned = value;
                    this.pc = -1;
                } else {
                    this.pc = frame.returnPc;
                    if (this.script.valueTypes[frame.entry] != ScriptValue.NONE) {
                        push(value);
                    }
                }
                break;
            }
            case 1:
                push(i32());
                break;
            case 2:
                push(this.script.args[this.script.offsets[frame.entry] + u16()]);
                break;
            case 3:
                push(frame.locals[u8()]);
                break;
            case 4:
                frame.locals[u8()] = pop();
                break;
            case 5:
                push(this.script.vars.get(u16()));
                break;
            case 6: {
                int bit = u16();
                this.script.vars.set(bit, toBool(pop()));
                break;
            }
            case 7:
                pop();
                break;
            case 8:
                this.pc = u16();
                break;
            case 9: {
                int target = u16();
                if (!toBool(pop())) {
                    this.pc = target;
                }
                break;
            }
            case 15:
                push(negate(pop()));
                break;
            case 24:
                push(!toBool(pop()));
                break;
            case 25: {
                int code = u16();
                int count = u8();
                useArgs(popArgs(count));
                int base = this.sp;
                this.inCall = true;
                try {
                    if (!this.handler.onOptionSelected(this, code, count)) {
                        throw new RuntimeException("opcode " + code);
                    }
                } finally {
                    this.inCall = false;
                }
                this.answerPending = this.sp > base;
                break;
            }
            case 26: {
                int code = u8();
                Object target = pop();
                useArgs(new Object[]{target});
                if (!this.handler.onPreview(this, target, code) && !this.handler.onDrop(this, target, code)) {
                    throw new RuntimeException("get " + code);
                }
                break;
            }
            case 27: {
                int code = u8();
                Object[] values = popArgs(2);
                useArgs(values);
                if (!this.handler.onDragOver(this, values[0], code)) {
                    throw new RuntimeException("set " + code);
                }
                break;
            }
            case 28: {
                int entry = u16();
                int count = u8();
                Object[] values = popArgs(count);
                int returnPc = this.pc;
                enter(entry, values, returnPc);
                break;
            }
            case 29:
                push(Float.intBitsToFloat(i32()));
                break;
            default:
                if (op >= 10 && op <= 23) {
                    Object right = pop();
                    Object left = pop();
                    push(binary(op, left, right));
                } else {
                    throw new RuntimeException("bad op " + op + " at " + (this.pc - 1));
                }
                break;
        }
    }

    private static boolean isFloat(Object value) {
        return value instanceof Float || value instanceof Double;
    }

    private static Object negate(Object value) {
        return isFloat(value) ? (Object) Float.valueOf(-toFloat(value)) : (Object) Integer.valueOf(-toInt(value));
    }

    private static Object binary(int op, Object left, Object right) {
        if (op == 10 && (left instanceof String || right instanceof String)) {
            return String.valueOf(left) + String.valueOf(right);
        }
        if (op == 16 || op == 17) {
            boolean equal = left == null ? right == null
                    : left instanceof Number && right instanceof Number ? toFloat(left) == toFloat(right) : left.equals(right);
            return Boolean.valueOf(op == 16 ? equal : !equal);
        }
        if (op == 22) {
            return Boolean.valueOf(toBool(left) && toBool(right));
        }
        if (op == 23) {
            return Boolean.valueOf(toBool(left) || toBool(right));
        }
        if (isFloat(left) || isFloat(right)) {
            float a = toFloat(left);
            float b = toFloat(right);
            switch (op) {
                case 10: return Float.valueOf(a + b);
                case 11: return Float.valueOf(a - b);
                case 12: return Float.valueOf(a * b);
                case 13: return Float.valueOf(a / b);
                case 14: return Float.valueOf(a % b);
                case 18: return Boolean.valueOf(a < b);
                case 19: return Boolean.valueOf(a <= b);
                case 20: return Boolean.valueOf(a > b);
                default: return Boolean.valueOf(a >= b);
            }
        }
        int a = toInt(left);
        int b = toInt(right);
        switch (op) {
            case 10: return Integer.valueOf(a + b);
            case 11: return Integer.valueOf(a - b);
            case 12: return Integer.valueOf(a * b);
            case 13: return Integer.valueOf(a / b);
            case 14: return Integer.valueOf(a % b);
            case 18: return Boolean.valueOf(a < b);
            case 19: return Boolean.valueOf(a <= b);
            case 20: return Boolean.valueOf(a > b);
            default: return Boolean.valueOf(a >= b);
        }
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return value instanceof String ? Integer.parseInt(((String) value).trim()) : 0;
    }

    private static float toFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return value instanceof String ? Float.parseFloat(((String) value).trim()) : toInt(value);
    }

    private static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value instanceof Number ? ((Number) value).floatValue() != 0.0F : value != null;
    }

    private Object arg(int index) {
        return index < this.args.count ? this.args.items[index] : null;
    }

    public int intArg(int index) {
        return toInt(arg(index));
    }

    public float floatArg(int index) {
        return toFloat(arg(index));
    }

    public boolean boolArg(int index) {
        return toBool(arg(index));
    }

    public String stringArg(int index) {
        Object value = arg(index);
        return value == null ? null : String.valueOf(value);
    }

    public Object objectArg(int index) {
        return arg(index);
    }

    /**
     * An array argument; a Vector is turned into an array.
     */
    public Object[] arrayArg(int index) {
        Object value = arg(index);
        if (value instanceof Vector) {
            Vector vector = (Vector) value;
            Object[] array = new Object[vector.size()];
            vector.copyInto(array);
            return array;
        }
        return (Object[]) value;
    }

    public Object readObject(int index) {
        return objectArg(index);
    }

    public String readString(int index) {
        return stringArg(index);
    }

    public boolean readBool(int index) {
        return boolArg(index);
    }

    public String[] readStrings(int index) {
        Object[] values = arrayArg(index);
        if (values == null || values instanceof String[]) {
            return (String[]) values;
        }
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i] == null ? null : String.valueOf(values[i]);
        }
        return strings;
    }

    public void push(Object value) {
        if (this.sp == this.stack.length) {
            Object[] grown = new Object[this.stack.length * 2];
            System.arraycopy(this.stack, 0, grown, 0, this.stack.length);
            this.stack = grown;
        }
        this.stack[this.sp++] = value;
    }

    public void push(int value) {
        push((Object) Integer.valueOf(value));
    }

    public void push(boolean value) {
        push((Object) Boolean.valueOf(value));
    }

    public void push(float value) {
        push((Object) Float.valueOf(value));
    }

    /**
     * A call's result, pushed while the call is handled; given later, the answer the waiting call
     * stands for, which replaces its result.
     */
    public void setResult(Object value) {
        if (!this.inCall && this.answerPending) {
            this.stack[this.sp - 1] = value;
        } else {
            push(value);
            this.answerPending = !this.inCall;
        }
    }

    public void setResult(int value) {
        setResult((Object) Integer.valueOf(value));
    }

    public void setResult(boolean value) {
        setResult((Object) Boolean.valueOf(value));
    }

    public void setResult(float value) {
        setResult((Object) Float.valueOf(value));
    }

    /**
     * The index the player chose.
     */
    public void select(int index) {
        setResult(index);
    }

    /**
     * The player's yes (true) or no.
     */
    public void setFlag(boolean value) {
        setResult(value);
    }

    public void submitText(String text) {
        setResult((Object) text);
    }
}
