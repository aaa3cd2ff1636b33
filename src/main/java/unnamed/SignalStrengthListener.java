/*
 * Keeps the last reported signal strength, converted to dBm, for getSignalStrength; it holds 0
 * until the first callback.
 */
package unnamed;

import android.telephony.PhoneStateListener;

class SignalStrengthListener extends PhoneStateListener {
	final AndroidDojaSystem owner;
	public int signalStrength = 0;

	SignalStrengthListener(AndroidDojaSystem paramAndroidDojaSystem) {
		this.owner = paramAndroidDojaSystem;
	}

	@Override
	public void onSignalStrengthChanged(int paramInt) {
		// For example, 31 gives 31*2-113 = -51 and 0 gives -113.
		int i = paramInt;
		// ASU to dBm
		this.signalStrength = (i * 2 + -113);
	}
}
