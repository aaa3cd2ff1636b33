/*
 * Each frame, outside battle and when the scene has no pending steps, picks the closest qualifying
 * NPC as the scene's interaction target. If the matching input is pressed, it opens the unit menu
 * for killable targets or starts a conversation with the others. Candidates are filtered by flags
 * and slot states, then scored by distance. Close locked or titled NPCs get their scores divided
 * down so they win over plain ones.
 */
package unnamed;

public class PcSelector implements GameStep {

  @Override
  public void update(GameLoop loop) {
    SceneBase scene = loop.currentScene;
    // Cleared every frame, so a target never lingers after the player moves away or a battle
    // starts.
    scene.savedUnit = null;
    if (!Battle.instance.isActive2() && loop.currentScene.getStepCount() <= 0) {
      // Only scores below 4 can win, so NPCs beyond that distance are never selected.
      float bestScore = 4.0F;
      for (int i = 0; i < NpcSet.instance.size(); i++) {
        Creature npc = NpcSet.instance.get(i);
        if (!npc.isSpecial()
            && !npc.isIdle
            && (!npc.canDie() || !UnitList.current.hasId(npc.comboCount))
            && npc != Player.instance
            && (!npc.isFriendly() || npc.title.length() != 0)
            && (npc.title.length() <= 0 || npc.kind == 0)) {
          // In strict mode, a killable NPC whose type slot is in state 2 is skipped; with a
          // nonzero snapshot level, slot state 1 is skipped.
          if (npc.canDie() && BattleSlots.instance.strictMode) {
            int numEnemies = NpcSet.instance.indexOfType(npc.comboCount);
            if (numEnemies >= 0 && NpcSet.instance.states[numEnemies] == 2) {
              continue;
            }
          }
          if (npc.canDie() && PlayerStatus.instance.snapshotLevel != 0) {
            int numEnemies = NpcSet.instance.indexOfType(npc.comboCount);
            if (numEnemies >= 0 && NpcSet.instance.states[numEnemies] == 1) {
              continue;
            }
          }
          // Candidates must be within 4 units vertically of the player.
          if (npc.inFullRange && !(Math.abs(npc.position.getY() - Player.instance.position.getY()) > 4.0F)) {
            float score = Geometry.distance(npc.position, Player.instance.position);
            // nearby targets get a lower score, so they win over others
            if (score < 4.0F) {
              if (npc.isLocked()) {
                // At distance 3.2 a locked NPC scores 0.4 with a different comboCount and about
                // 0.27 with the same one; a titled NPC scores 0.32.
                score /= ((npc.comboCount != Player.instance.comboCount) ? 8.0F : 12.0F);
              } else if (npc.title.length() > 0) {
                score /= 10.0F;
              }
            }
            if (score < bestScore) {
              scene.savedUnit = npc;
              bestScore = score;
            }
          }
        }
      }
      if (scene.savedUnit != null) {
        // Restarts the highlight timer on every frame the target stays selected.
        scene.savedUnit.trail.startTimer(100);
        // Killable targets respond to key 20, the others to the select input.
        if ((InputState.instance.isSelectPressed() && !scene.savedUnit.canDie())
            || (InputState.instance.isKeyPressed(20) && scene.savedUnit.canDie())) {
          // Stops any automatic walk before the menu or conversation opens.
          if (LetWalkTask.walkingStatic) {
            LetWalkTask.skipFrame = true;
            Player.instance.stopMoving(false);
          }
          if (scene.savedUnit.canDie()) {
            WorldScreen.instance.openUnitMenu(scene.savedUnit);
          } else {
            BattleUtils.tryTalk(loop, scene.savedUnit);
          }
        }
      }
    }
  }

  @Override
  public void dispose() {}

  @Override
  public String toString() {
    return "PcSel";
  }
}
