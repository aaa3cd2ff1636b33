package unnamed;

public class MonsterRegistry {
}
