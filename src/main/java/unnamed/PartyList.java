package unnamed;

public class PartyList {
}
