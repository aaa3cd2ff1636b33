package unnamed;

/**
 * The record and chunk helpers of PacketUtil (end markers, chunk ids, strings, the packed
 * state words) under the name the save code uses.
 */
public class DataUtil extends PacketUtil {
}
