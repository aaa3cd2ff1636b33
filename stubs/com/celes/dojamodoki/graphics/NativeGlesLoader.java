/*
 * Stand-in for com.celes.dojamodoki.graphics.NativeGlesLoader, the model loader of the runtime's
 * native graphics library. The native library is not part of this build: the stand-in keeps the
 * loaded data under a handle and hands out figures that refer to it.
 */
package com.celes.dojamodoki.graphics;

import java.util.ArrayList;

import unnamed.FigureMesh;
import unnamed.Model;

public class NativeGlesLoader {
	private static final ArrayList<byte[]> figures = new ArrayList<byte[]>();

	/** Keeps the data of a figure and returns its handle. */
	public static synchronized int LoadNativeFigure(byte[] data) {
		figures.add(data);
		return figures.size() - 1;
	}

	public static Model loadD4(byte[] data) {
		return new NativeGlesFigure(LoadNativeFigure(data));
	}

	public static Model loadMT(byte[] data) {
		return new NativeGlesFigure(LoadNativeFigure(data));
	}

	public static Model loadBM(byte[] data) {
		return new NativeGlesFigure(LoadNativeFigure(data));
	}

	public static FigureMesh loadFigure(NativeGlesFigure figure) {
		return new FigureMesh(figure);
	}
}
