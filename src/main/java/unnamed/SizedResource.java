package unnamed;

public interface SizedResource {
}
