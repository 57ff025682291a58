/*
 * Drives the main menu through Robolectric into the tutorial, passcode, information and remove-ads
 * screens, and checks what each one writes to the "shared_preferences" file. The IabHelper static
 * fields act as the billing store for these runs: setUp empties the inventory, marks the service
 * available and clears any prepared purchase, and tearDown repeats that so nothing carries into
 * other classes. The helpers chain together. homeMenu or flipSecretSwitch clicks what a user
 * would, next or follow builds the activity the main menu just started, and answer hands that
 * activity's result back to the main menu.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evvaren.videoalbum.util.IabHelper;
import com.evvaren.videoalbum.util.IabResult;
import com.evvaren.videoalbum.util.Inventory;
import com.evvaren.videoalbum.util.Purchase;
import com.evvaren.videoalbum.util.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The home menu's jobs and the secret mode, run from the main menu as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    private Application app;
    private ActivityController<MainMenuActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test, so each one is set to a known state here.
        IabHelper.store = new Inventory();
        IabHelper.serviceAvailable = true;
        IabHelper.nextPurchaseResult = null;
        IabHelper.nextPurchase = null;
        // The interstitial counter is static too and would otherwise carry visits over from
        // another test.
        MainMenuActivity.intertitialCounter = 0;
        // Rereads the entries from the app's storage so the menu starts from what is on disk now.
        MainMenuActivity.reloadEntries(app);
        // Later assertions count ad log lines, which must come from this test only.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Running setUp again puts the static fields back for whatever runs next.
        setUp();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
    }

    /** Starts the main menu as a returning user: the tutorial and the hide hint are behind. */
    private MainMenuActivity startMain() {
        // apply updates the in-memory preferences at once, so the activity built next already
        // reads both flags.
        prefs().edit().putBoolean("is_tutorial_seen", true).putBoolean("is_show_secret_hide_popup", false).apply();
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainMenuActivity.class).setup();
        return main.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a home menu item by its title; returns whether it was enabled (then clicked). */
    private boolean homeMenu(int title) {
        // Each call opens a fresh popup, so the latest popup is the one just shown.
        main.get().findViewById(R.id.main_menu_home_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().equals(app.getString(title))) {
                // A disabled item is left unclicked, and the return value tells the caller which
                // case held. A title that is not in the menu fails the test.
                if (item.isEnabled()) {
                    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                }
                return item.isEnabled();
            }
        }
        throw new AssertionError("no item " + app.getString(title));
    }

    private <T extends Activity> T follow(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected class before an activity is built from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // followed only once.
        return follow(type, shadowOf(main.get()).getNextStartedActivity());
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- tutorial ----

    /** Index of the dot drawn with the selected colour, -1 if none. */
    private static int selectedDot(DottedPagesView dots) {
        final List<Integer> colors = new ArrayList<>();
        // Draws onto a canvas that only records each circle's paint colour, giving one entry per
        // dot in drawing order.
        dots.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        // 0xFFFFFFFF is the selected colour passed to setColors below. If no dot uses it, the
        // index is -1.
        return colors.indexOf(0xFFFFFFFF);
    }

    @Test
    public void tutorialFromFirstRunAndHomeMenuPagesDotsAndGetStarted() {
        // Without the tutorial flag stored, the first start opens the tutorial by itself.
        main = Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        homeMenu(R.string.main_menu_activity_tutorial);
        TutorialActivity tutorial = next(TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_view_pager);
        DottedPagesView dots = tutorial.findViewById(R.id.tutorial_dotted_pages_view);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, selectedDot(dots));
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            // Idling runs the pager's posted work, so the dots redraw for the new page before they
            // are read.
            idle();
            assertEquals(page, selectedDot(dots));
        }
        // The get-started button sits on the fourth page and closes the tutorial.
        tutorial.findViewById(R.id.tutorial_page_4_get_started_button).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void dottedPagesViewMarksOnlyTheSelectedIndex() {
        DottedPagesView dots = new DottedPagesView(app, null);
        dots.setColors(0x40FFFFFF, 0xFFFFFFFF);
        dots.setDotCount(4);
        dots.selectPageIndex(2);
        assertEquals(2, selectedDot(dots));
        // With four dots the valid indexes are 0 to 3, so selecting 4 marks none.
        dots.selectPageIndex(4);
        assertEquals(-1, selectedDot(dots));
    }

    // ---- secret mode and passcode ----

    private void type(PasswordActivity p, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit button is looked up by its resource name, password_number_ followed by
            // the digit, so the string must hold digits only.
            p.findViewById(app.getResources().getIdentifier("password_number_" + c, "id", app.getPackageName())).performClick();
        }
    }

    /** Opens the more popup and flips the secret switch; returns whether it was enabled. */
    private boolean flipSecretSwitch() {
        main.get().findViewById(R.id.main_menu_more_button).performClick();
        // The more popup is a PopupWindow, found through the application shadow rather than
        // through the activity.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        View secretSwitch = popup.findViewById(R.id.main_menu_secret_button);
        if (secretSwitch.isEnabled()) {
            secretSwitch.performClick();
        }
        // Returned after the click so the caller learns whether the switch could be used at all.
        return secretSwitch.isEnabled();
    }

    private PasswordActivity passwordFor(IntentForResult started) {
        return follow(PasswordActivity.class, started.intent);
    }

    private void answer(IntentForResult started, Activity finished) {
        assertTrue(finished.isFinishing());
        // Delivers the finished password screen's result code and data as the main menu's activity
        // result, then idles so the list refresh runs.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Visibility of the first row's content as the list shows it. */
    private int firstRowShown() {
        ListView list = main.get().findViewById(R.id.main_menu_list_view);
        // Reads the first row as drawn, so the result depends on the list having laid out its
        // children.
        return list.getChildAt(0).findViewById(R.id.main_menu_row_layout_to_hide).getVisibility();
    }

    @Test
    public void secretModeSwitchSetsPasscodeShowsSecretRowsAndTurnsOff() throws Exception {
        startMain();
        // With no album yet, the switch is disabled.
        assertFalse(flipSecretSwitch());
        ConcatenatedVideoEntry album = TestMedia.makeAlbum(app, "Hidden");
        album.setIsSecret(true);
        album.save(app);
        // A new main menu is started so the saved secret album is loaded. Its row stays collapsed
        // while secret mode is off.
        startMain();
        idle();
        assertEquals(View.GONE, firstRowShown());

        assertTrue(flipSecretSwitch());
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        PasswordActivity password = passwordFor(started);
        assertEquals(app.getString(R.string.password_activity_set_passcode), text(password, R.id.password_back_text_view));
        // The first four-digit entry moves the screen to the confirm prompt, and the second,
        // matching entry stores the passcode as typed.
        type(password, "1234");
        assertEquals(app.getString(R.string.password_activity_enter_passcode_one_more_time), text(password, R.id.password_enter_text_view));
        type(password, "1234");
        assertEquals("1234", prefs().getString("password", null));
        answer(started, password);
        assertTrue(prefs().getBoolean("is_show_secret_videos", false));
        assertEquals(View.VISIBLE, firstRowShown());

        // Turning secret mode off asks for no passcode: nothing is started and the row collapses
        // again.
        flipSecretSwitch();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        idle();
        assertEquals(View.GONE, firstRowShown());

        flipSecretSwitch();
        started = shadowOf(main.get()).getNextStartedActivityForResult();
        password = passwordFor(started);
        // Pressing back on the passcode screen cancels, so secret mode stays off.
        password.findViewById(R.id.password_back_layout).performClick();
        answer(started, password);
        assertFalse(prefs().getBoolean("is_show_secret_videos", false));
        assertEquals(View.GONE, firstRowShown());
    }

    @Test
    public void passcodeChangeFromHomeMenuWithDeleteThenWrongAndRightEntry() throws Exception {
        startMain();
        // The set-passcode item stays disabled until a passcode is stored.
        assertFalse(homeMenu(R.string.main_menu_activity_set_passcode));
        prefs().edit().putString("password", "1234").apply();
        assertTrue(homeMenu(R.string.main_menu_activity_set_passcode));
        PasswordActivity password = next(PasswordActivity.class);
        assertEquals(app.getString(R.string.password_activity_enter_old_passcode), text(password, R.id.password_enter_text_view));
        type(password, "1234");
        assertEquals(app.getString(R.string.password_activity_enter_new_passcode), text(password, R.id.password_enter_text_view));
        // Typing 569 and then delete leaves 56, and 8 makes 568. The fourth slot, child 3 of the
        // passcode layout, still shows the "_" placeholder.
        type(password, "569");
        password.findViewById(R.id.password_delete_button).performClick();
        type(password, "8");
        assertEquals("_", ((TextView) ((android.view.ViewGroup) password.findViewById(R.id.password_layout)).getChildAt(3)).getText().toString());
        // The 7 completes 5687 as the new code, and the next four digits confirm it.
        type(password, "7");
        type(password, "5687");
        assertEquals("5687", prefs().getString("password", null));
        assertTrue(password.isFinishing());

        // An album is made so the secret switch is enabled on the next start.
        TestMedia.makeAlbum(app, "Any");
        startMain();
        flipSecretSwitch();
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        password = passwordFor(started);
        assertEquals(app.getString(R.string.password_activity_enter_passcode), text(password, R.id.password_back_text_view));
        type(password, "1234");
        // A wrong code shows the mismatch text and keeps the screen open for another try.
        assertEquals(app.getString(R.string.password_activity_passcode_does_not_match), text(password, R.id.password_enter_text_view));
        assertFalse(password.isFinishing());
        type(password, "5687");
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        answer(started, password);
        assertTrue(prefs().getBoolean("is_show_secret_videos", false));
    }

    private PasswordActivity password(boolean secret, boolean change) {
        // The "secret" extra starts the secret-mode flow, and "change_password" starts the change
        // flow.
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("secret", secret).putExtra("change_password", change);
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    @Test
    public void passcodeMismatchStartsOverWrongOldCodeBlocksChangeOtherLengthIsReplaced() {
        String mismatch = app.getString(R.string.password_activity_passcode_does_not_match);
        PasswordActivity first = password(true, false);
        type(first, "1234");
        // A confirm entry that differs shows the mismatch text and saves nothing. The next two
        // entries start over.
        type(first, "4321");
        assertEquals(mismatch, text(first, R.id.password_enter_text_view));
        assertFalse(prefs().contains("password"));
        type(first, "1111");
        type(first, "1111");
        assertEquals("1111", prefs().getString("password", null));
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        PasswordActivity change = password(false, true);
        // A wrong old code blocks the change. The following entries do not reach the new-passcode
        // step, so 1111 stays stored and the screen stays open.
        type(change, "9999");
        assertEquals(mismatch, text(change, R.id.password_enter_text_view));
        type(change, "5555");
        type(change, "5555");
        assertEquals("1111", prefs().getString("password", null));
        assertFalse(change.isFinishing());

        // A stored five-digit passcode cannot be typed on this four-digit screen. Secret mode then
        // asks for a new one, and two matching entries replace it.
        prefs().edit().putString("password", "12345").apply();
        PasswordActivity other = password(true, false);
        type(other, "2222");
        type(other, "2222");
        assertEquals("2222", prefs().getString("password", null));
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
    }

    // ---- information ----

    @Test
    public void informationShowsVersionBuildAndOpensLinks() {
        startMain();
        homeMenu(R.string.main_menu_activity_information);
        InformationActivity info = next(InformationActivity.class);
        // The information screen shows these version and build labels.
        assertEquals("V 1.1", text(info, R.id.information_version_text_view));
        assertEquals("2017011301", text(info, R.id.information_build_text_view));
        int[] rows = {R.id.information_rate_layout, R.id.information_web_layout};
        int[] links = {R.string.google_play_app_link, R.string.developers_website};
        // Each row fires an ACTION_VIEW intent whose data is the matching link string: first the
        // rating link, then the website.
        for (int i = 0; i < 2; i++) {
            info.findViewById(rows[i]).performClick();
            Intent view = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(app.getString(links[i]), view.getDataString());
        }
        info.findViewById(R.id.information_back_layout).performClick();
        assertTrue(info.isFinishing());
    }

    // ---- remove ads ----

    private static Purchase purchase(String payload) throws Exception {
        // Builds a remove_ads purchase whose developer payload is the given text. The second
        // argument is passed through as the signature.
        return new Purchase("{\"productId\":\"remove_ads\",\"developerPayload\":\"" + payload + "\"}", "c2ln");
    }

    private static AlertDialog okOn(String message) {
        // Fails unless the latest alert dialog is showing with the expected message, then presses
        // OK and idles so the handler's work runs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private BillingActivity billing() {
        return Robolectric.buildActivity(BillingActivity.class).setup().get();
    }

    private void buy(BillingActivity billing) {
        billing.findViewById(R.id.billing_activity_buy_layout).performClick();
    }

    @Test
    public void removeAdsShowsProductBuyFailsRestoreFindsNothingAndPurchaseHidesAds() {
        // These product details are what the billing screen shows as name and price.
        IabHelper.store.addSkuDetails(new SkuDetails("remove_ads", "No ads", "$0.99"));
        startMain();
        homeMenu(R.string.main_menu_activity_remove_ads);
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main menu is paused and stopped, as it would be under the billing screen.
        main.pause().stop();
        BillingActivity billing = follow(BillingActivity.class, started.intent);
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_activity_purchase_layout).getVisibility());
        assertEquals("No ads", text(billing, R.id.billing_activity_product_name));
        assertEquals("$0.99", text(billing, R.id.billing_activity_price));
        assertTrue(billing.findViewById(R.id.billing_activity_buy_layout).isEnabled());
        // With no purchase result prepared, buying ends in the failure dialog and the screen stays
        // open.
        buy(billing);
        okOn(app.getString(R.string.billing_activity_purchase_failed));
        assertFalse(billing.isFinishing());
        // Restore finds no owned purchase in the empty store and writes no purchase flag.
        billing.findViewById(R.id.billing_activity_restore_layout).performClick();
        okOn(app.getString(R.string.billing_activity_cannot_restore));
        assertFalse(prefs().contains("is_purchased"));

        // The flag is set directly, and the counter is put at 3, enough visits for an interstitial
        // when ads are on.
        prefs().edit().putBoolean("is_purchased", true).apply();
        MainMenuActivity.intertitialCounter = 3;
        main.restart().start();
        answer(started, billing);
        // On resume, the purchased flag hides the banner, and no interstitial is logged despite
        // the counter.
        main.resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void billingWithoutProductOwnedOrUnavailable() throws Exception {
        BillingActivity billing = billing();
        // Without product details, the purchase layout still shows but buy is disabled.
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_activity_purchase_layout).getVisibility());
        assertFalse(billing.findViewById(R.id.billing_activity_buy_layout).isEnabled());

        // With a remove_ads purchase already owned, buy reports it as purchased. A restore message
        // follows, and then the screen finishes.
        IabHelper.store.addPurchase(purchase("earlier"));
        buy(billing);
        okOn(app.getString(R.string.billing_activity_already_purchased));
        okOn(app.getString(R.string.billing_activity_cannot_restore));
        assertTrue(billing.isFinishing());

        // When the service is unavailable, the screen says so on start and finishes without
        // writing the flag.
        IabHelper.serviceAvailable = false;
        billing = billing();
        okOn(app.getString(R.string.billing_activity_billing_unavailable));
        assertTrue(billing.isFinishing());
        assertFalse(prefs().contains("is_purchased"));
    }

    @Test
    public void purchaseCancelledIsSilentAndForeignPayloadBuysNothing() throws Exception {
        BillingActivity billing = billing();
        // A result with code -1005 shows no dialog and leaves the screen open.
        IabHelper.nextPurchaseResult = new IabResult(-1005, "cancelled");
        buy(billing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(billing.isFinishing());

        IabHelper.nextPurchaseResult = new IabResult(0, "paid");
        // A successful result carrying this foreign payload finishes billing but writes no
        // purchase flag.
        IabHelper.nextPurchase = purchase("someone else's");
        buy(billing);
        assertTrue(billing.isFinishing());
        assertFalse(prefs().contains("is_purchased"));
    }
}
