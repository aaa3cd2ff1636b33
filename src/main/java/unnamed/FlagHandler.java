/*
 * Receives flags through FlagSink; setFlag ignores its argument and keeps no state.
 */
package unnamed;

public class FlagHandler implements FlagSink {

	public void setFlag(boolean flag) {
		
	}

}
