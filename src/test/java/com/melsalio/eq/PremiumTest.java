/*
 * Checks the premium gate on the options menu and the upgrade flow. Each test installs a billing
 * service and then launches through StartExample. Without premium, Presets and App theme open an
 * upgrade alert whose positive button starts BillingActivity; with premium, they open the presets
 * popup and ThemeActivity. Purchase results are fed to BillingActivity.onActivityResult and read
 * back through the static MainActivity.hasPremiumFeatures. Unbound service connections are counted
 * through the shadow application to show that billing was let go.
 */
package com.melsalio.eq;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Premium gate, premium check and upgrade. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Collects every service connection unbound during the test, which shows when the app released
     * the billing service.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * The service must be installed before launch, because startup binds to it to ask about
     * purchases.
     */
    private static MainActivity launchWith(UnpaidBillingService billingService) {
        StartExample.installBillingService(billingService);
        return StartExample.launch().get();
    }

    /**
     * Returns null unless the latest dialog is an AlertDialog that is still showing, so a premium
     * click that opens no alert reads as null even after an earlier alert was closed.
     */
    private static AlertDialog openOptionsItem(MainActivity main, String title) {
        main.findViewById(R.id.options_menu_button).performClick();
        assertEquals(Arrays.asList("Presets", "App theme"), UserActions.popupMenuTitles());
        UserActions.clickPopupMenuItem(title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void withoutPremiumPresetsAndThemesShowUpgradeAlert() {
        MainActivity main = launchWith(new UnpaidBillingService());

        AlertDialog alert = openOptionsItem(main, "Presets");
        assertEquals(main.getString(R.string.premium_alert_text), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        UserActions.click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        // getNextStartedActivity takes the intent off the queue, so the null check below sees only
        // what the App theme alert starts.
        assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        alert = openOptionsItem(main, "App theme");
        UserActions.click(alert.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(alert.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withPremiumPresetsShowPresetMenuAndThemesOpenThemeActivity() {
        MainActivity main = launchWith(new PaidBillingService(true));

        // With premium no alert appears; instead Presets opens a second popup with the three
        // preset actions.
        assertNull(openOptionsItem(main, "Presets"));
        assertEquals(Arrays.asList("Create preset", "Load preset", "Remove preset"), UserActions.popupMenuTitles());

        assertNull(openOptionsItem(main, "App theme"));
        assertEquals(ThemeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumCheckAsksStoreOnceAndUnbinds() {
        launchWith(new UnpaidBillingService());
        // One unbound connection after one launch means the premium check bound, got its answer
        // and unbound.
        assertFalse(MainActivity.hasPremiumFeatures);
        assertEquals(1, application.getUnboundServiceConnections().size());

        PaidBillingService store = new PaidBillingService(true);
        StartExample.installBillingService(store);
        ActivityController<MainActivity> controller = StartExample.launch();
        assertTrue(MainActivity.hasPremiumFeatures);
        assertEquals(1, store.purchaseQueries);
        controller.pause();
        // Pausing writes the premium result to preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("hasPremiumFeatures", false));

        StartExample.launch();
        assertTrue(MainActivity.hasPremiumFeatures);
        // The third launch leaves the query count at 1 and adds no unbound connection, so the
        // store is not asked again once premium is known.
        assertEquals(1, store.purchaseQueries);
        assertEquals(2, application.getUnboundServiceConnections().size());
    }

    /**
     * Goes from the upgrade alert to a fully set-up BillingActivity, built from the intent the
     * main screen started.
     */
    private static ActivityController<BillingActivity> openBilling(UnpaidBillingService billingService) {
        MainActivity main = launchWith(billingService);
        UserActions.click(openOptionsItem(main, "Presets").getButton(DialogInterface.BUTTON_POSITIVE));
        return Robolectric.buildActivity(BillingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void upgradeBuysPremiumAndGoesBack() {
        PaidBillingService store = new PaidBillingService(false);
        ActivityController<BillingActivity> controller = openBilling(store);
        BillingActivity billing = controller.get();
        assertFalse(MainActivity.hasPremiumFeatures);

        billing.findViewById(R.id.upgrade_button).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(billing).getLastIntentSenderRequest();
        // Upgrade launches the buy intent sender with request code 1001 for the "premium" item;
        // the results below are fed back under the same code.
        assertEquals(1001, request.requestCode);
        assertEquals("premium", store.skuAskedToBuy);

        // A cancelled result grants nothing and keeps the billing screen open.
        billing.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertFalse(MainActivity.hasPremiumFeatures);
        assertFalse(billing.isFinishing());

        // An OK result under the same request code grants premium and finishes the screen.
        billing.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertTrue(MainActivity.hasPremiumFeatures);
        assertTrue(billing.isFinishing());

        int unbound = application.getUnboundServiceConnections().size();
        controller.pause().stop().destroy();
        // Tearing the billing screen down unbinds exactly one more connection.
        assertEquals(unbound + 1, application.getUnboundServiceConnections().size());
    }

    @Test
    public void unpaidStoreBuysNothing() {
        BillingActivity billing = openBilling(new UnpaidBillingService()).get();
        billing.findViewById(R.id.upgrade_button).performClick();
        // With the unpaid store, no intent sender is launched and premium stays off.
        assertNull(shadowOf(billing).getLastIntentSenderRequest());
        assertFalse(MainActivity.hasPremiumFeatures);
    }

    @Test
    public void billingActivityHasStoredThemeAndUpButtonToMainActivity() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("appTheme", R.style.AppThemePink).commit();
        BillingActivity billing = openBilling(new UnpaidBillingService()).get();
        // The pink theme stored before launch also colours the billing toolbar.
        assertEquals(0xFFC2185B, ((ColorDrawable) billing.findViewById(R.id.billing_toolbar).getBackground()).getColor());
        assertTrue((billing.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up button is shown and the declared parent is MainActivity, so navigating up returns
        // to the main screen.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(billing).getComponent().getClassName());
    }
}
