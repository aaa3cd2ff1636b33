package unnamed;

public interface Loadable {
}
