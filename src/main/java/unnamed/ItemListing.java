package unnamed;

public class ItemListing {
}
