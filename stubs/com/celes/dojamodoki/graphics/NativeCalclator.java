/*
 * Stand-in for com.celes.dojamodoki.graphics.NativeCalclator, the DoJa runtime's calculator
 * backed by its native graphics library. The stand-in computes in Java, as the system's own
 * calculator (PathRegistry) does.
 */
package com.celes.dojamodoki.graphics;

import unnamed.PathRegistry;

public class NativeCalclator extends PathRegistry {
}
