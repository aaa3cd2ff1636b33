package unnamed;

public class UiUtil {
}
