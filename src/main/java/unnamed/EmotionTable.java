package unnamed;

public class EmotionTable {
}
