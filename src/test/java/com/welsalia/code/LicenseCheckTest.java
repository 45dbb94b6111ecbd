/*
 * Drives the code check end to end against the test server: which endpoint a typed code goes to,
 * what form body is posted, and which status text each reply produces. Six-digit codes go to
 * check_code and eight-character ones to the TV endpoint with the device fields. A wrong_app reply
 * naming mivelio sends the code on to the TV endpoint. A code saved in app_prefs is checked again
 * at each launch.
 */
package com.welsalia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LicenseCheckTest extends GateTestBase {
    /**
     * This status text is seen both when a device id is refused before any request and for an
     * inactive reply that carries no expires_at.
     */
    private static final String INVALID_REPLY = "Respuesta inválida del servidor.";

    @Test
    public void typedCodeIsPostedAndTheVerdictShows() {
        reply(CHECK, "{\"ok\":false,\"reason\":\"device_limit_reached\",\"expires_at\":\"2999-01-01\",\"days_left\":30}");
        GateViews screen = new GateViews(launch());

        // The spaces around the code are trimmed before it is posted, as the single body
        // code=123456 shows.
        assertEquals("Esta licencia ya tiene todos sus dispositivos.", submit(screen, " 123456 "));
        assertEquals(List.of("code=123456"), requestsTo(CHECK));
    }

    @Test
    public void emptyFieldSendsNothingAndAFailedRequestShowsTheConnectionError() {
        GateViews screen = new GateViews(launch());

        assertEquals("Digite um código.", submit(screen, "  "));
        assertTrue(requestsTo(CHECK).isEmpty());
        unreachable = true;
        assertEquals("Error de conexión/servidor.\nVea el Logcat.", submit(screen, "123456"));
    }

    @Test
    public void portalCodeGoesToTheTvEndpointWithTheDevice() throws Exception {
        // The id is stored in upper case but expected in lower case in the posted body.
        setAndroidId(DEVICE_ID.toUpperCase());
        reply(TV, "{\"ok\":false,\"reason\":\"not_found\",\"expires_at\":\"2999-01-01\",\"days_left\":30}");
        GateViews screen = new GateViews(launch());

        assertEquals("Código inválido ❌", submit(screen, "ABCD2345"));
        assertEquals(List.of("short_code=ABCD2345&" + device(DEVICE_ID)), requestsTo(TV));
        assertTrue(requestsTo(CHECK).isEmpty());
    }

    @Test
    public void refusedDeviceIdsSendNoPortalCode() {
        GateViews screen = new GateViews(launch());
        // Not 16 hex digits, a known shared id, one digit repeated.
        for (String id : new String[]{"3f2a9c01b7e4d56", "9774d56d682e549c", "aaaaaaaaaaaaaaaa"}) {
            setAndroidId(id);
            // The id is the assertion message, so a failure names the id that was let through.
            assertEquals(id, INVALID_REPLY, submit(screen, "ABCD2345"));
        }
        assertTrue(requestsTo(TV).isEmpty());
    }

    @Test
    public void mivelioCodeIsResentToTheTvEndpoint() throws Exception {
        setAndroidId(DEVICE_ID);
        reply(CHECK, "{\"ok\":false,\"reason\":\"wrong_app\",\"code_app\":\"mivelio\"}");
        reply(TV, "{\"ok\":false,\"reason\":\"inactive\",\"expires_at\":\"2999-01-01\",\"days_left\":30}");
        GateViews screen = new GateViews(launch());

        assertEquals("La licencia no está activa.", submit(screen, "123456"));
        assertEquals(List.of("code=123456"), requestsTo(CHECK));
        assertEquals(List.of("code=123456&" + device(DEVICE_ID)), requestsTo(TV));
    }

    @Test
    public void savedCodeIsRecheckedAtLaunchAndRemovedWhenNotFound() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);
        prefs.edit().putString("saved_code", "654321").commit();
        reply(CHECK, "{\"ok\":false,\"reason\":\"inactive\"}", "{\"ok\":false,\"reason\":\"not_found\"}");

        GateViews first = new GateViews(launch());
        waitFor(first.button::isEnabled);
        assertEquals(List.of("code=654321"), requestsTo(CHECK));
        // An inactive reply keeps the saved code; the second launch takes the queued not_found
        // reply, which deletes it.
        assertEquals("654321", prefs.getString("saved_code", null));

        GateViews second = new GateViews(launch());
        waitFor(second.button::isEnabled);
        assertEquals(2, requestsTo(CHECK).size());
        assertNull(prefs.getString("saved_code", null));
    }

    @Test
    public void denialTextsFollowTheirOrder() {
        // Each submit consumes the next queued reply. The ambiguous text wins over a past
        // expires_at, and inactive with only days_left gives the invalid-reply text. An ok reply
        // with a past expires_at still shows as expired and starts no activity.
        reply(CHECK, "{\"ok\":false,\"reason\":\"ambiguous\",\"expires_at\":\"2000-01-01\"}",
                "{\"ok\":false,\"reason\":\"inactive\",\"days_left\":30}",
                "{\"ok\":true,\"reason\":\"ok\",\"expires_at\":\"2000-01-01\",\"days_left\":30}");
        SplashLoginActivity activity = launch();
        GateViews screen = new GateViews(activity);

        assertEquals("Este código existe en más de un panel. Pide otro código.", submit(screen, "111111"));
        assertEquals(INVALID_REPLY, submit(screen, "222222"));
        assertEquals("Código expirado ❌\nExpira/expiró en: 2000-01-01", submit(screen, "333333"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
