package unnamed;

/**
 * The kinds of equipment that a model view tells apart by an item's type.
 */
public class EquipType {
    public static final int WEAPON = 0;
    public static final int SHIELD = 1;
    public static final int HEAD = 2;
    public static final int BODY = 3;
    public static final int LEGS = 4;
}
