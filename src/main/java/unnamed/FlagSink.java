package unnamed;

public interface FlagSink {
}
