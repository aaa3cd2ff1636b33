package unnamed;

/**
 * Debug screen for the player's items: the menu lists the bag's stacks, and a confirm on one asks
 * for its new count, which is added or removed on the stack.
 */
class ItemEditorPlaceholder extends Screen
{
    final ItemStack[] stacks;

    public ItemEditorPlaceholder() {
        super(2);
        final ItemBag bag = PlayerData.instance.container;
        this.stacks = new ItemStack[bag.size()];
        for (int i = 0; i < this.stacks.length; ++i) {
            this.stacks[i] = bag.getItem(i);
        }
        super.frameStyle = 21;
        super.push(new MenuList(8, this.stacks));
    }

    @Override
    public void handleInput(final GameLoop gameLoop, final InputState inputState) {
        super.menus[super.depth - 1].frameStyle = super.frameStyle;
        if (super.depth == 1 && inputState.isConfirmed() && this.stacks.length > 0) {
            final ItemStack stack = this.stacks[super.menus[0].selected];
            final int count = NumberInput.instance.prompt(stack.getCount());
            final ItemBag bag = PlayerData.instance.container;
            if (count > stack.getCount()) {
                bag.addAmount(stack, count - stack.getCount());
            }
            else if (count < stack.getCount()) {
                bag.removeCount(stack, stack.getCount() - count);
            }
        }
        super.handleInput(gameLoop, inputState);
    }
}
