package unnamed;

public class NameValidator {
}
