/*
 * Shows a marker creature at the start position, pointing toward the nearest route target.
 * activate requests a rebuild, which the next update outside a script scene performs. The rebuild
 * takes the player's position as the start, gathers candidate points from NPCs, map areas and
 * quests, picks the one nearest the start and returns to the display state. In the display state,
 * update places the marker and render draws it while the UI setting is enabled and no script scene
 * runs.
 */
package unnamed;

public class RouteNavigator implements GameStep, RenderPass {
	Vec3 start;
	Vec3 target;
	private final Creature overlay = new NpcBehavior();
	private int state = 1;
	Vec3[] path = new Vec3[0];
	/**
	 * The only instance; collectTargets adds its points to this entry.
	 */
	public static final RouteNavigator[] instances = new RouteNavigator[] { new RouteNavigator(1011008) };

	private RouteNavigator(int skillId) {
		this.overlay.skillId = skillId;
		this.overlay.stepSize = 1.0F;
		this.overlay.label = "";
		this.overlay.isLocked = true;
	}

	private void collectTargets() {
		for (int i = 0; i < NpcSet.instance.size(); ++i) {
			// Candidates are NPCs whose skill name is START_MI, map areas whose target map equals
			// MapGuide.startIndex, and quests whose priority equals that index.
			if ("START_MI".equals(NpcSet.instance.get(i).skillName)) {
				instances[0].addPoint(NpcSet.instance.get(i).position);
			}
		}
		for (int i = 0; i < MapArea.instance.count; ++i) {
			if (MapArea.instance.targetMaps[i] == MapGuide.startIndex) {
				instances[0].addPoint(MapArea.instance.centers[i]);
			}
		}
		for (int i = 0; i < QuestManager.instance.loadedCount; ++i) {
			if (QuestManager.instance.priority[i] == MapGuide.startIndex) {
				instances[0].addPoint(new Vec3(QuestManager.instance.posX[i], QuestManager.instance.posY[i],
						QuestManager.instance.posZ[i]));
			}
		}
	}

	private void findNearest() {
		// The first point is taken while target is null, then replaced by any strictly closer one.
		// An empty path leaves target null, so nothing is shown.
		for (int i = 0; i < this.path.length; ++i) {
			if (this.target == null || this.start != null
					&& Geometry.distanceSq(this.start, this.path[i]) < Geometry.distanceSq(this.start, this.target)) {
				this.target = this.path[i];
			}
		}
	}

	private void addPoint(Vec3 point) {
		this.path = (Vec3[]) ArrayUtil.append(new Vec3[this.path.length + 1], this.path, point);
	}

	public void activate() {
		this.state = 2;
	}

	@Override
	public void update(GameLoop loop) {
		if (this.state == 1 && this.start != null && this.target != null && UiSettings.instance.isEnabled()
				&& !ScriptScene.instance.isActive()) {
			// The marker stands at the start and faces the target (heading 0 when they meet).
			this.overlay.heading = Geometry.heading(this.start, this.target, 0.0F);
			this.overlay.position.set(this.start.getX(), this.start.getY() + 0.0F, this.start.getZ());
		} else if (this.state == 2 && !ScriptScene.instance.isActive()) {
			this.start = Player.instance.position;
			this.path = new Vec3[0];
			this.collectTargets();
			this.target = null;
			this.findNearest();
			this.state = 1;
		}
	}

	@Override
	public void render(final GameLoop loop, GlRenderer renderer, int pass) {
		if (this.state == 1 && this.start != null && this.target != null && UiSettings.instance.isEnabled()
				&& !ScriptScene.instance.isActive()) {
			this.overlay.render(loop, renderer, 2);
		}
	}

	@Override
	public void dispose() {
		this.path = new Vec3[0];
		this.state = 1;
	}
}
