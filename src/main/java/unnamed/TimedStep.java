package unnamed;

public class TimedStep {
}
