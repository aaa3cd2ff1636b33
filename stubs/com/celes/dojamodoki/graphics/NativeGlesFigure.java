/*
 * Stand-in for com.celes.dojamodoki.graphics.NativeGlesFigure, a figure (model) held by the
 * runtime's native graphics library under a handle.
 */
package com.celes.dojamodoki.graphics;

import unnamed.Figure;
import unnamed.Model;

public class NativeGlesFigure extends Model implements Figure {
	/** Handle of the figure in the native library. */
	public final int handle;

	public NativeGlesFigure(int handle) {
		this.handle = handle;
	}
}
