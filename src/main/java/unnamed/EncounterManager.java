package unnamed;

public class EncounterManager {
}
