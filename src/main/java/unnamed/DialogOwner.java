package unnamed;

public interface DialogOwner {
}
