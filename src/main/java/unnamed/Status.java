package unnamed;

public class Status {
}
