package unnamed;

public class PlayerCharacter {
}
