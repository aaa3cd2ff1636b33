package unnamed;

public class ItemTransfer {
}
