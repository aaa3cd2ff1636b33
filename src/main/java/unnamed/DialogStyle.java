package unnamed;

public class DialogStyle {
}
