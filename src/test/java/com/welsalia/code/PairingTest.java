/*
 * Checks the TV pairing loop against the test server. At launch the screen registers the device,
 * shows the short code it gets back, then asks for status every three seconds of looper time. An
 * expired code leads to a new registration, and a linked reply hands its code to the code check
 * and stops the polling. A missing_device reply stops it at once.
 */
package com.welsalia.code;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PairingTest extends GateTestBase {
    private static final String PENDING = "{\"ok\":true,\"reason\":\"pending\",\"short_code\":\"K7MX4P2Q\"}";

    @Before
    public void validDevice() {
        // The id is set before each launch because the registration body carries it.
        setAndroidId(DEVICE_ID);
    }

    private static String text(GateViews screen) {
        return screen.pairCode.getText().toString();
    }

    @Test
    public void tvRegistersShowsItsCodeAndAsksForStatusEvery3s() throws Exception {
        reply(PAIR, PENDING);
        GateViews screen = new GateViews(launch());

        waitFor(() -> "K7MX4P2Q".equals(text(screen)));
        assertEquals(View.VISIBLE, screen.pairCode.getVisibility());
        String register = "device_kind=tv&" + device(DEVICE_ID);
        assertEquals(List.of(register), requestsTo(PAIR));
        // At 2.9 s of looper time no status ask has been sent; the next 100 ms reaches the
        // three-second mark and triggers it.
        advance(Duration.ofMillis(2900));
        assertEquals(1, requestsTo(PAIR).size());
        advance(Duration.ofMillis(100));
        waitFor(() -> requestsTo(PAIR).size() == 2);
        assertEquals(List.of(register, "device_kind=tv&device_id=" + DEVICE_ID + "&action=status"), requestsTo(PAIR));
    }

    @Test
    public void expiredCodeRegistersAgainAndALinkedCodeIsChecked() throws Exception {
        reply(PAIR, PENDING, "{\"ok\":false,\"reason\":\"qr_expired\"}",
                "{\"ok\":true,\"reason\":\"linked\",\"code\":\"246810\"}");
        reply(CHECK, "{\"ok\":false,\"reason\":\"not_found\"}");
        GateViews screen = new GateViews(launch());
        waitFor(() -> "K7MX4P2Q".equals(text(screen)));

        advance(Duration.ofSeconds(3));
        waitFor(() -> "--------".equals(text(screen)));
        advance(Duration.ofMillis(500));
        waitFor(() -> "Vinculada".equals(text(screen)) && screen.button.isEnabled());
        // The third request is a fresh registration, not a status ask, and the linked reply queued
        // third is what answers it.
        assertEquals("device_kind=tv&" + device(DEVICE_ID), requestsTo(PAIR).get(2));
        assertEquals(List.of("code=246810"), requestsTo(CHECK));
        advance(Duration.ofSeconds(10));
        assertEquals(3, requestsTo(PAIR).size());
    }

    @Test
    public void missingDeviceStopsPolling() throws Exception {
        // Nothing is queued, so the registration gets the server's default MISSING_DEVICE reply.
        GateViews screen = new GateViews(launch());

        waitFor(() -> "Este televisor no tiene un identificador válido.".equals(screen.status.getText().toString()));
        advance(Duration.ofSeconds(10));
        assertEquals(1, requestsTo(PAIR).size());
    }
}
