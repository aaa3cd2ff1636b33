package unnamed;

public class PartyInvites {
}
