/*
 * Draws a debug overlay on each update while GameLoop.showOverlay is set: a frames-per-second
 * figure, the overlay coordinates and the cone flag. Input 2 toggles a second panel with the
 * player's or selected unit's position, camera state and memory figures. The rate comes from
 * counting update calls and copying that count into fps once at least 1000 ms have passed since
 * the last sample. The fields carry this state from one call to the next.
 */
package unnamed;

public class FpsOverlay implements GameStep {

	private int fps;
	private long frameTimeSum;
	private boolean debugVisible;
	private long lastSampleTime = System.currentTimeMillis();
	private int frameCount = 1;

	/**
	 * Divides both figures by 1024 with integer division, so a max of 2048 and a free of 1024 give
	 * prefix_max/free:2/1.
	 */
	String formatMemoryLine(String prefix, MemoryStats stats, int index) {
		return prefix + "_max/free:" + stats.maxMemory()[index]
				/ 1024L + "/" + stats.freeMemory()[index] / 1024L;
	}

	@Override
	public void update(GameLoop loop) {
		if (GameLoop.showOverlay) {
			InputState input = InputState.instance;
			if (input.isPressed(2)) {
				debugVisible = !debugVisible;
			}

			// Resample the frame rate once per second.
			long now = System.currentTimeMillis();
			// Starting frameCount at 0 and then incrementing it counts the triggering call in the
			// new window, so 60 calls per second show FPS:60.
			if (now - lastSampleTime >= 1000L) {
				fps = frameCount;
				frameTimeSum = 0L;
				lastSampleTime = now;
				frameCount = 0;
			}

			frameTimeSum += GameLoop.frameMs;
			++frameCount;
			Graphics g = loop.graphics;
			g.setColor(Graphics.presetColor(4));
			TextUtil.drawText(g, new StringBuilder().append("FPS:").append(this.fps).toString(), 5, 10);
			TextUtil.drawText(g, new StringBuilder().append("OVR:").append(GameLoop.overlayX).append(",").append(GameLoop.overlayY).toString(), 75, 10);
			TextUtil.drawText(g, new StringBuilder().append("CONE_INVAL:").append(Session.coneInvalid).toString(), 5, 22);
			g.setColor(Graphics.rgb(255, 255, 255));
			if (debugVisible) {
				FieldScene scene = FieldScene.instance;
				String prefix = "pl";
				Creature p = scene.player;
				// A saved unit replaces the player only for the position and heading lines; the
				// heightmap line below still samples the player's position.
				if (loop.currentScene.savedUnit != null) {
					p = loop.currentScene.savedUnit;
					prefix = "選択中";
				}
				g.drawString(new StringBuilder().append(prefix).append(".X :").append(p.position.x()).toString(), 5, 24);
				g.drawString(new StringBuilder().append(prefix).append(".Y :").append(p.position.y()).toString(), 5, 36);
				g.drawString(new StringBuilder().append(prefix).append(".Z :").append(p.position.z()).toString(), 5, 48);
				g.drawString(new StringBuilder().append(prefix).append(".向き :").append(p.heading).toString(), 5, 60);
				g.drawString("heightmap Y :" + scene.map.sampleHeightWithDefault(scene.player.position.x(), scene.player.position.y(), scene.player.position.z(), -1000f), 5, 72);
				g.drawString("注視位置 Y:" + scene.view.currentHeight, 5, 84);
				g.drawString("Camera 注視 :" + scene.view.target.x() + "," + scene.view.target.y() + "," + scene.view.target.z(), 5, 96);
				g.drawString("Camera 向き :" + scene.view.yaw, 5, 108);
				g.drawString("Camera PICH :" + scene.view.pitch, 5, 120);
				g.drawString("Camera zFAR :" + SceneConfig.instance.landFar, 5, 132);
				g.drawString("Camera 画角 :" + SceneConfig.instance.landDegree, 5, 144);
				g.drawString("Camera 位置 :" + scene.view.position.x() + "," + scene.view.position.y() + "," + scene.view.position.z(), 5, 156);
				g.drawString("field :" + PacketUtil.packedState, 5, 168);
				// Runs before the snapshot so the memory figures are read after it.
				GameLoop.runGc();
				MemoryStats stats = MemoryStats.snapshot();
				// Row 15 is y 180; the loop continues at rows i+15, labelling the extra entries
				// n1, n2 and so on.
				g.drawString(formatMemoryLine("mem", stats, 0), 5, 12 * 15);
				for (int i = 1; i < stats.count(); ++i) {
					g.drawString(formatMemoryLine(new StringBuilder().append("n").append(i).toString(), stats, i), 5, 12 * (i + 15));
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Fps";
	}

	@Override
	public void dispose() {
	}
}
