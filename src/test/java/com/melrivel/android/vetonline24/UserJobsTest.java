/*
 * Checks the user home, credit buying, the animal and specialization lists and the vet list
 * through Robolectric screens backed by the service AppHost starts, using AppHost's statically
 * imported helpers such as start, ask, logIn, waitUntil, nextIntent, dialog and texts. Small
 * helpers turn list contents into one string so a single assertEquals covers many rows: rows gives
 * specialization names with a tilde for non-black text, groups gives the vet list as title:name;.
 * Vet online status lives in the service and outlasts each test, so tests set it through vet
 * before opening a list, and some set it back at their end.
 */
package com.melrivel.android.vetonline24;

import static com.melrivel.android.vetonline24.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 to 9 (user home, buying credits, animals, vet list) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    /**
     * P is the package prefix that screen strips from class names and that starts the call extra
     * keys; FREE has spe and vet 0, code FREECALL, time 600, which comes back as the call's
     * max_call_duration, and credits 0, and it reappears unchanged in the extras of the screens it
     * is passed to.
     */
    static final String P = "com.melrivel.android.vetonline24.", FREE = "{spe:0,vet:0,code:FREECALL,time:600,credits:0}";
    VolApplication app;
    /**
     * Set by vets to the list of the latest opened vet screen; row, tap(g, c), groups and mark all
     * read it, so vets must be called first.
     */
    ExpandableListView l;
    /**
     * Group titles read from resources in setUp, used to build the expected groups strings.
     */
    String on, off;

    @Before
    public void setUp() throws Exception {
        start();
        app = (VolApplication) RuntimeEnvironment.getApplication();
        on = app.getString(R.string.online_vets);
        off = app.getString(R.string.offline_vets);
    }

    @After
    public void tearDown() throws Exception {
        finishRequests();
    }

    /**
     * Waits for the service's answer; status 0 is offline, 1 online and free, 2 online and busy,
     * as callMark uses them.
     */
    void vet(int useId, int s) throws Exception {
        ask(k -> WebService.setVetOnlineStatus(useId, s, k));
    }

    /**
     * An intent without a component throws a NullPointerException here.
     */
    static String screen(Intent i) {
        return i.getComponent().getClassName().replace(P, "");
    }

    static void tap(ListView v, int p) {
        // The row view is made fresh by the adapter, so the click works whether or not the list is
        // laid out.
        v.performItemClick(v.getAdapter().getView(p, null, v), p, p);
    }

    /**
     * Each name is followed by a space, or by '~ ' when its colour is not black: 'Dogs Cats
     * Horses~ Rabbits ' means only Horses is drawn in another colour, the grey the Job 8 comment
     * gives animals without vets.
     */
    static String rows(ListView v) {
        String s = "";
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            TextView t = v.getAdapter().getView(i, null, v).findViewById(R.id.listitem_specialization_name);
            s += t.getText() + (t.getCurrentTextColor() == Color.BLACK ? " " : "~ ");
        }
        return s;
    }

    /**
     * Waits until group 0 is expanded, the point from which the tests read rows.
     */
    VetListActivity vets(int spec, String params) throws Exception {
        VetListActivity a = Robolectric.buildActivity(VetListActivity.class, new Intent()
                .putExtra(VetListActivity.INTENT_EXTRA_SPEC_ID, spec)
                .putExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE, params)).setup().get();
        l = a.findViewById(R.id.vetlist_list);
        waitUntil(() -> l.isGroupExpanded(0));
        return a;
    }

    View row(int g, int c) {
        // A child view is made with no view to reuse, so its content reflects the adapter's
        // current data.
        return l.getExpandableListAdapter().getChildView(g, c, false, null, l);
    }

    void tap(int g, int c) {
        // The flat position comes from the packed child position and depends on which groups are
        // expanded, so it is worked out at each tap.
        l.performItemClick(row(g, c), l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
    }

    /**
     * With Marco Neri online and Anna Berg offline, the result is on + ":Dr. Marco Neri;" + off +
     * ":Dr. Anna Berg;".
     */
    String groups() {
        String s = "";
        for (int g = 0; g < l.getExpandableListAdapter().getGroupCount(); g++) {
            s += ((Map<?, ?>) l.getExpandableListAdapter().getGroup(g)).get("text1");
            for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(g); c++) {
                s += ":" + ((TextView) row(g, c).findViewById(R.id.listitem_vet_name)).getText();
            }
            s += ";";
        }
        return s;
    }

    /**
     * In callMark a free online vet gives View.VISIBLE and a busy or offline one View.INVISIBLE.
     */
    int mark(int g, int c) {
        return row(g, c).findViewById(R.id.listitem_vet_call).getVisibility();
    }

    /** Job 6: the home shows name and credits, opens buying, and calling with no code opens the animals with the user's credits. */
    @Test
    public void userHome() throws Exception {
        // The balance comes from the service, so the checks below do not fix a number.
        int c = logIn(1, true).getInt("useCREDITS");
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> texts(a).contains("Tom Fisher\n" + a.stringFromCreditsNumber(c) + "\n"));
        a.findViewById(R.id.home_buy_credits).performClick();
        assertEquals("SelectCreditActivity", screen(nextIntent()));
        a.findViewById(R.id.home_call_vet).performClick();
        Intent i = nextIntent();
        JSONObject p = new JSONObject(i.getStringExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE));
        // With no promo code the params are spe 0, vet 0, an empty code and time of credits times
        // 60, so 5 credits would give "SpecializationsActivity 00300/5".
        assertEquals("SpecializationsActivity 00" + c * 60 + "/" + c,
                screen(i) + " " + p.get("spe") + p.get("vet") + p.get("code") + p.get("time") + "/" + p.get("credits"));
    }

    /** Job 7 and its card rule: packages in euros; no card: refused; with a card and SAVE20: the lowered price is confirmed and the credits bought. */
    @Test
    public void buyCredits() throws Exception {
        // A new user has no card, so the first tap is refused with no_card_registered.
        int id = newUser().getInt("useID");
        logIn(id, true);
        SelectCreditActivity a = Robolectric.buildActivity(SelectCreditActivity.class).setup().get();
        ListView v = a.findViewById(R.id.select_credit_list);
        waitUntil(() -> v.getAdapter() != null);
        assertTrue(texts(a).contains("10 credits - 9.99 €\n30 credits - 24.99 €\n60 credits - 44.99 €\n"));
        tap(v, 0);
        assertEquals(a.getString(R.string.no_card_registered), dialog());
        ask(k -> WebService.updateCardInfoForUser(id, "tok_1", "4242", false, k));
        // logIn is repeated so the user row held by the application includes the card just
        // registered.
        logIn(id, true);
        ((EditText) a.findViewById(R.id.select_credit_promo)).setText("SAVE20");
        tap(v, 0);
        // The confirm dialog is not there at once after the tap, so the test waits until it is
        // showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The first package costs 9.99, and with SAVE20 the confirm text gives 7.99 for 10
        // credits.
        assertEquals(a.getString(R.string.proceed_with_purchase) + "\n\n" + a.getString(R.string.credits_for_price_with_promo_code, 10, "7.99"),
                shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new user starts without credits, so a balance of 10 shows the package was bought.
        waitUntil(() -> app.mUserDbRow.getInt("useCREDITS") == 10);
        // The history must hold the lowered price 7.99, not the list price.
        assertTrue(ask(k -> WebService.getPurchasesHistoryForUser(id, k)).toString().contains("\"price\":\"7.99\""));
    }

    /** Job 8: animals with images, grey without vets; a tap opens the vet list or nothing; the second level lists the children. */
    @Test
    public void specializations() throws Exception {
        SpecializationsActivity a = Robolectric.buildActivity(SpecializationsActivity.class,
                new Intent().putExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE, FREE)).setup().get();
        ListView v = a.findViewById(R.id.specialization_list);
        waitUntil(() -> v.getAdapter() != null);
        // Title and rows in one string: four animals, only Horses in another colour.
        assertEquals(a.getString(R.string.choose_animal) + " Dogs Cats Horses~ Rabbits ", a.getTitle() + " " + rows(v));
        ImageView img = v.getAdapter().getView(1, null, v).findViewById(R.id.listitem_specialization_img);
        // The image is set later than the row, so the test waits for it.
        waitUntil(() -> img.getDrawable() != null);
        tap(v, 0);
        Intent i = nextIntent();
        assertEquals("VetListActivity 1 true " + FREE, screen(i) + " " + i.getIntExtra(VetListActivity.INTENT_EXTRA_SPEC_ID, 0) + " "
                + i.getBooleanExtra(VetListActivity.INTENT_EXTRA_FIRST_LEVEL, false) + " " + i.getStringExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE));
        // Row 2 is Horses, the grey row; after the looper runs, still no screen has started.
        tap(v, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Parent id 2 gives the second level, titled with choose_specialization, listing Nutrition
        // and Dentistry, with Dentistry drawn in another colour.
        Activity b = Robolectric.buildActivity(SpecializationsActivity.class,
                new Intent().putExtra(SpecializationsActivity.INTENT_EXTRA_PARENT_ID, 2)).setup().get();
        ListView w = b.findViewById(R.id.specialization_list);
        waitUntil(() -> w.getAdapter() != null);
        assertEquals(a.getString(R.string.choose_specialization) + " Nutrition Dentistry~ ", b.getTitle() + " " + rows(w));
    }

    /** Job 9: Dogs in online and offline groups, a row reused for another vet, a call to an online vet, refresh, a refused call, choosing a specialization. */
    @Test
    public void vetList() throws Exception {
        logIn(1, true);
        vet(2, 0);
        // With vet 2 offline and vet 3 online, Dogs shows Marco Neri online and Anna Berg offline.
        vet(3, 1);
        VetListActivity a = vets(1, FREE);
        assertEquals(on + ":Dr. Marco Neri;" + off + ":Dr. Anna Berg;", groups());
        View r = row(0, 0);
        ImageView img = r.findViewById(R.id.listitem_vet_img);
        waitUntil(() -> img.getDrawable() != null);
        // With a new, empty cache, the offline vet's image is not at hand when the online row's
        // view is reused for it, so a null drawable shows that the previous vet's image was
        // cleared.
        app.mImageCache = new ImageCache();
        l.getExpandableListAdapter().getChildView(1, 0, false, r, l);
        assertNull(img.getDrawable());
        tap(0, 0);
        Intent i = nextIntent();
        // The call gets a session id, a token, a positive call id and FREE's 600 as its maximum
        // duration.
        assertEquals("CallActivity true true 600", screen(i) + " " + i.getStringExtra(P + "opentok_session_id").startsWith("standin-session-")
                + " " + (i.getStringExtra(P + "opentok_token").length() > 0 && i.getIntExtra(P + "call_id", 0) > 0) + " " + i.getIntExtra(P + "max_call_duration", 0));
        vet(2, 1);
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        // After vet 2 comes online, a refresh puts both vets in the online group, Anna Berg first.
        waitUntil(() -> groups().equals(on + ":Dr. Anna Berg:Dr. Marco Neri;"));
        // Vet 2 goes offline at the service without a refresh, so the list still shows it online
        // and the call is refused with the service's message.
        vet(2, 0);
        tap(0, 0);
        assertEquals("The vet is not available at the moment.", dialog());
        // Marco Neri is still online, so the second row's call starts.
        tap(0, 1);
        assertEquals("CallActivity", screen(nextIntent()));
        View s = a.findViewById(R.id.vetlist_spec);
        assertEquals(View.VISIBLE, s.getVisibility());
        s.performClick();
        i = nextIntent();
        // The specialization button opens the next level with the current specialization 1 as its
        // parent and the same params.
        assertEquals("SpecializationsActivity 1 " + FREE, screen(i) + " " + i.getIntExtra(SpecializationsActivity.INTENT_EXTRA_PARENT_ID, 0)
                + " " + i.getStringExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE));
    }

    /** Credits text for none, one and more. */
    @Test
    public void creditsText() throws Exception {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 0, 1 and 7 each pick a different string, and 7 is put into the plural one.
        assertEquals(a.getString(R.string.you_have_no_credits) + a.getString(R.string.you_have_one_credit) + a.getString(R.string.you_have_more_credits, 7),
                a.stringFromCreditsNumber(0) + a.stringFromCreditsNumber(1) + a.stringFromCreditsNumber(7));
    }

    /** Promo codes for one specialization (SKIN15) or one vet (ANNA30): refused elsewhere, accepted where they match. */
    @Test
    public void promoRestrictions() throws Exception {
        logIn(1, true);
        vet(2, 1);
        vet(3, 1);
        // SKIN15 carries spe 4 and time 900; the second params string carries vet 1 and time 1800.
        String no = app.getString(R.string.vet_not_with_promo_code), skin = "{spe:4,vet:0,code:SKIN15,time:900,credits:0}";
        vets(1, skin);
        tap(0, 0);
        // In Dogs, id 1, the SKIN15 params make the call refused.
        assertEquals(no, dialog());
        vets(1, "{spe:0,vet:1,code:ANNA30,time:1800,credits:0}");
        tap(0, 1);
        // In Dogs, the vet-1 params are refused for the second row, Marco Neri, and accepted for
        // the first, Anna Berg, whose call gets 1800.
        assertEquals(no, dialog());
        tap(0, 0);
        assertEquals(1800, nextIntent().getIntExtra(P + "max_call_duration", 0));
        vets(4, skin);
        tap(0, 0);
        // In specialization 4 the SKIN15 params are accepted and the call gets their time 900.
        assertEquals(900, nextIntent().getIntExtra(P + "max_call_duration", 0));
        // Vet 2 is set offline again before the test ends.
        vet(2, 0);
    }

    /** Cats: the call mark only for a free online vet, not a busy one, whose tap starts nothing; all offline: one offline group, no mark. */
    @Test
    public void callMark() throws Exception {
        vet(3, 1);
        vet(4, 2);
        VetListActivity a = vets(2, FREE);
        // Both vets are in the online group, but only vet 3, online and free, has a visible mark;
        // vet 4 is busy.
        assertEquals(on + ":Dr. Marco Neri:Dr. Paul Weber;" + View.VISIBLE + View.INVISIBLE, groups() + mark(0, 0) + mark(0, 1));
        tap(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The busy vet's tap starts no screen even after the looper runs.
        assertNull(shadowOf(app).getNextStartedActivity());
        vet(3, 0);
        vet(4, 0);
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        // With both offline, the refresh leaves one offline group; the test also waits for it to
        // be expanded before reading marks.
        waitUntil(() -> groups().equals(off + ":Dr. Marco Neri:Dr. Paul Weber;") && l.isGroupExpanded(0));
        assertEquals(View.INVISIBLE, mark(0, 0));
        tap(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Statuses are set back to free for vet 3 and busy for vet 4, as at the start of the test.
        vet(3, 1);
        vet(4, 2);
    }
}
