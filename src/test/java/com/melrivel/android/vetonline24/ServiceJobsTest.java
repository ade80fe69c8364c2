package com.melrivel.android.vetonline24;

import static com.melrivel.android.vetonline24.AppHost.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16 and 17: the WebService calls that no screen makes yet, and Utils. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finishRequests();
    }

    /** Job 16: lost password, Facebook log-in, password change, card, purchase and call history reach the service and come back. */
    @Test
    public void callsWithoutScreens() throws Exception {
        String email = "kim+" + System.nanoTime() + "@t.example";
        int id = ask(l -> WebService.registrationForUser("Kim", "Ros", email, "old+1", "old+1", false, false, l))
                .getJSONObject("data").getInt("useID");
        assertTrue(ask(l -> WebService.lostPasswordForEmail(email, l)).getBoolean("success"));
        assertEquals("Eva", ask(l -> WebService.loginForFbUser("100200300", l)).getJSONObject("data").getString("useFNAME"));
        assertTrue(ask(l -> WebService.updatePasswordForUser(id, "old+1", "new&2", "new&2", l)).getBoolean("success"));
        assertEquals(id, ask(l -> WebService.loginForUser(email, "new&2", l)).getJSONObject("data").getInt("useID"));
        assertTrue(ask(l -> WebService.updateCardInfoForUser(id, "tok_1", "4242", false, l)).getBoolean("success"));
        assertTrue(ask(l -> WebService.buyCreditsForUser(id, 10, 9.99, "", l)).getBoolean("success"));
        assertEquals(1, ask(l -> WebService.getPurchasesHistoryForUser(id, l)).getJSONArray("data").length());
        assertEquals(0, ask(l -> WebService.callHistoryForUser(id, true, l)).getJSONArray("data").length());
    }

    /** Every screen's connection error rests on this: a request that gets no answer hands null to the main thread. */
    @Test
    public void noAnswerGivesNull() throws Exception {
        boolean[] done = new boolean[1];
        new HttpRequest("POST", "http://127.0.0.1:1/service/get_user.php", "id=1", response -> {
            assertNull(response);
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            done[0] = true;
        });
        AppHost.waitUntil(() -> done[0]);
    }

    /** Job 17: base 23 digits, random bounds, calendars, and the shape of criptcybu's code. */
    @Test
    public void utils() {
        char[] buffer = new char[8];
        assertEquals(3, Utils.convert_to_base23(23 * 23 + 22, buffer));
        assertEquals("10m", new String(buffer, 0, 3));
        assertEquals(0, buffer[3]);
        assertEquals(0, Utils.convert_to_base23(0, buffer));
        assertEquals(7, Utils.randInt(7, 7));
        Date now = new Date();
        assertEquals(now, Utils.getCalendar(now).getTime());
        // Ten date characters of four base-23 digits (Z-padded), with up to nine letters N to X put in.
        String code = Utils.criptcybu();
        assertTrue(code, code.length() >= 40 && code.length() < 50);
        String digits = code.replaceAll("[N-X]", "");
        assertEquals(code, 40, digits.length());
        for (int i = 0; i < 40; i += 4) {
            assertTrue(code, digits.substring(i, i + 4).matches("Z*[0-9A-M]+"));
        }
    }
}
