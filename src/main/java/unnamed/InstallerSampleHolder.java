/*
 * Holds the InstallerSample it was given at construction.
 */
package unnamed;

import com.asobimo.installer.InstallerSample;

public class InstallerSampleHolder {

	final InstallerSample owner;

	public InstallerSampleHolder(InstallerSample owner) {
		this.owner = owner;
	}
}
