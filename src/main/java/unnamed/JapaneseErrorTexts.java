package unnamed;

public class JapaneseErrorTexts {
}
