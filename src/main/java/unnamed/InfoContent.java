package unnamed;

public class InfoContent {
}
