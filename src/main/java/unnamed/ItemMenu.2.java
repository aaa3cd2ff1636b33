package unnamed;

class ItemMenu extends Screen {

	public ItemMenu() {
		super(2);
		itemHeight = 21;
		String[] labels = new String[MapFieldTable.INSTANCE.count];
		for (int i = 0; i < MapFieldTable.INSTANCE.count; ++i) {
			labels[i] = new StringBuilder().append(MapFieldTable.INSTANCE.keys[i]).append("(").append(MapFieldTable.INSTANCE.names[i]).append(")").toString();
		}
		addList(new MenuList(16, labels));
	}

	@Override
	public void onInput(GameLoop loop, InputState input) {
		if (input.isConfirmPressed()) {
			try {
				// keys, names and ids must be parallel arrays of length count, since the list
				// index selects the id.
				long id = MapFieldTable.INSTANCE.ids[lists[0].selected];
				BattleUtils.loadByKey(id);
			} catch (Exception e) {
				GameLoop.reportError(e);
			}
		} else if (input.isCancelPressed() && state == 2) {
			close();
		} else {
			super.onInput(loop, input);
		}
	}

	@Override
	public void dispose() {
	}
}
