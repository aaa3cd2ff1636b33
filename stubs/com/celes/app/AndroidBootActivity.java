/*
 * Stand-in for com.celes.app.AndroidBootActivity, the DoJa runtime's boot activity. The project
 * uses it only as an Activity (its intent, startActivity); the runtime's own boot screen is not
 * part of this build.
 */
package com.celes.app;

import android.app.Activity;

public class AndroidBootActivity extends Activity {
}
