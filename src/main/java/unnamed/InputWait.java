package unnamed;

public class InputWait {
}
