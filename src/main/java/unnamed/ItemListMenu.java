/*
 * Lists shop items with their prices and, on confirm, buys the chosen item one unit at a time up
 * to a prompted quantity. The array constructors wrap the ids in a Shop built over
 * ItemUtil2.instance.itemBankAlias.
 */
package unnamed;

class ItemListMenu extends MenuList
{
    Shop shop;
    static int cooldown;
    
    public ItemListMenu(final int[] ids) {
        this(new int[][] { ids });
    }
    
    public ItemListMenu(final int[][] idGroups) {
        this(new Shop(ItemUtil2.instance.itemBankAlias, idGroups));
    }
    
    public ItemListMenu(final Shop shop) {
        super();
        this.shop = shop;
        // priceRate is set to 0 before the labels below read getPrice.
        for (int i = 0; i < this.shop.count; ++i) {
            this.shop.priceRate = 0;
        }
        final String[] labels = new String[this.shop.count];
        for (int j = 0; j < labels.length; ++j) {
            labels[j] = this.shop.getItem(j).name + " " + this.shop.getPrice(j) + "G";
        }
        super.setItems(10, labels);
    }
    
    @Override
    public void handleInput(final GameLoop gameLoop, final InputState inputState) {
        final PlayerData playerData = PlayerData.instance;
        super.handleInput(gameLoop, inputState);
        if (inputState.isConfirmed()) {
            final int s = super.selected;
            int quantity = NumberInput.instance.prompt(1);
            final int price = this.shop.getPrice(s);
            final ItemDef item = this.shop.getItem(s);
            // Stops when the quantity runs out, the container has no room for one more, or points
            // fall below the price; a prompt of 0 or less buys nothing.
            while (quantity-- > 0 && playerData.container.hasRoomFor(item, 1)) {
                if (playerData.getPoints() < price) {
                    break;
                }
                playerData.withdrawItems(item, 1, ItemListMenu.cooldown);
            }
        }
    }
}
