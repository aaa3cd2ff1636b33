package unnamed;

public class SystemStrings {
}
