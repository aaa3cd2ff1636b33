package unnamed;

public class Restrictions {
}
