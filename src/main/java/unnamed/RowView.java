package unnamed;

public class RowView {
}
