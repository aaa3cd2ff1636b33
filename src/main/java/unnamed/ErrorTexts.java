package unnamed;

public class ErrorTexts {
}
