package unnamed;

/**
 * Asks the server for a player's details; the answer arrives with the unit list.
 */
public class PlayerRequest {
    public static CallRecord send(int id, String name) {
        return UnitList.current.createRequest(40, id, name, 1);
    }
}
