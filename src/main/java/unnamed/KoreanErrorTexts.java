package unnamed;

public class KoreanErrorTexts {
}
