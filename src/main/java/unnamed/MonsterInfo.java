package unnamed;

public class MonsterInfo {
}
