package unnamed;

public class SceneMode {
}
