package unnamed;

public class ChineseErrorTexts {
}
