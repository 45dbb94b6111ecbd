/*
 * Stand-in for the TV engine's own activity, the app behind the licence gate. That engine is a
 * whole host program and is not rebuilt here: this plain Activity only lets the gate open it.
 */
package dev.cobalt.app;

import android.app.Activity;

public class MainActivity extends Activity {
}
