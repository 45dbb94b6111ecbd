/*
 * Opens the gate screen once and checks its fixed art: the title, the button label, an empty code
 * field, and that the root's background and the logo were built from the login_1 and tubetvon
 * drawables. Each id is looked up by name and asserted non-zero first, so a drawable missing from
 * the build fails there instead of as an id mismatch.
 */
package com.welsalia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import org.junit.Test;

public class GateScreenTest extends GateTestBase {

    @Test
    public void gateScreenOpensWithItsArt() {
        SplashLoginActivity activity = launch();
        GateViews screen = new GateViews(activity);

        assertEquals("Bienvenido", screen.title.getText().toString());
        assertEquals("CONECTAR", screen.button.getText().toString());
        assertEquals("", screen.field.getText().toString());
        Resources res = activity.getResources();
        int background = res.getIdentifier("login_1", "drawable", activity.getPackageName());
        int logo = res.getIdentifier("tubetvon", "drawable", activity.getPackageName());
        assertNotEquals(0, background);
        assertNotEquals(0, logo);
        assertEquals(background, shadowOf(screen.root.getBackground()).getCreatedFromResId());
        assertEquals(logo, shadowOf(screen.logo.getDrawable()).getCreatedFromResId());
    }
}
