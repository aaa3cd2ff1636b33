/*
 * Background job for an item shop scene: refreshes its item list, for type 1 or 2 in category
 * kindA busy-waits until new save data reports free, then hides the popup.
 */
package unnamed;

class LoadTask implements Runnable {
  final ItemShopScene owner;

  LoadTask(ItemShopScene owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.refreshItemList();
    if (owner.type == 1 || owner.type == 2) {
      if (owner.category == KindTable.kindA) {
        owner.placeholderInfo = new ItemSaveData();
        owner.placeholderInfo.init();

        // Waits until loading has finished
        while (!owner.placeholderInfo.isFree()) {
        }
      }
    }
    owner.popupDialog.hide();
  }
}
