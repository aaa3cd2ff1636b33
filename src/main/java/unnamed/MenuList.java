package unnamed;

public class MenuList extends Screen {
}
