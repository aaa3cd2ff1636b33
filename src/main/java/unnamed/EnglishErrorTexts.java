package unnamed;

public class EnglishErrorTexts {
}
