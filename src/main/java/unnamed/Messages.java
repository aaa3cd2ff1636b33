package unnamed;

public class Messages {
}
