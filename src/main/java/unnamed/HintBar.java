package unnamed;

public class HintBar {
}
