package unnamed;

public class BattleSlots {
}
