package unnamed;

public class TrialCheck {
}
