/*
 * Builds a menu with one "key(name)" label per MapFieldTable entry and, on confirm, loads the
 * entry whose id has the selected index.
 */
package unnamed;

class MapFieldMenu extends Screen {

	public MapFieldMenu() {
		super(2);
		frameStyle = 21;
		String[] labels = new String[MapFieldTable.INSTANCE.count];
		for (int i = 0; i < MapFieldTable.INSTANCE.count; ++i) {
			labels[i] = new StringBuilder().append(MapFieldTable.INSTANCE.keys[i]).append("(").append(MapFieldTable.INSTANCE.names[i]).append(")").toString();
		}
		push(new MenuList(16, labels));
	}

	@Override
	public void handleInput(GameLoop loop, InputState input) {
		if (input.isConfirmPressed()) {
			try {
				// Labels and ids share the same index, so the selection maps straight to its id.
				long id = MapFieldTable.INSTANCE.ids[menus[0].selected];
				BattleUtils.loadByKey(id);
			} catch (Exception e) {
				// Failures are reported and the menu stays open.
				GameLoop.reportError(e);
			}
		} else if (input.isCancelPressed() && mode == 2) {
			close();
		} else {
			super.handleInput(loop, input);
		}
	}

	@Override
	public void dispose() {
	}
}
