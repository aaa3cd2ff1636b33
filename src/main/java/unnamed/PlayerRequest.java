package unnamed;

public class PlayerRequest {
}
