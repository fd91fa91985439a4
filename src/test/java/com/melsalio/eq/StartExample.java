package com.melsalio.eq;

import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, from BootActivity, and prints what the main screen shows. Under
 * Robolectric nothing runs by itself, so this does the device's part: the store's billing service,
 * the service and activity that the app starts, and the equalizer's level and band ranges.
 * Run it with the README's start command; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    static final short MIN_LEVEL = -1500;
    static final short MAX_LEVEL = 1500;
    /** Centre frequencies of the device's five bands, in milliHertz. */
    static final int[] BAND_CENTRES = {60000, 230000, 910000, 3600000, 14000000};

    /** Hands the given binder to the app's binds of the Play billing service. */
    static void installBillingService(IBinder billingService) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                billingService);
    }

    /** Launches BootActivity and does what Android does until MainActivity is shown. */
    static ActivityController<MainActivity> launch() {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        Intent serviceIntent = shadowOf(boot).getNextStartedService();
        FxService service = Robolectric.buildService(FxService.class, serviceIntent).create().startCommand(0, 1).get();
        giveEqualizerDeviceRanges();
        Intent mainIntent = shadowOf(service).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
    }

    /** An effect that the running FxService created, such as "equalizer" or "bassBoost". */
    static <T extends AudioEffect> T effect(String name) {
        return ReflectionHelpers.getField(MainActivity.fxService, name);
    }

    /** A device's equalizer reports a level range and a frequency range for each band. */
    private static void giveEqualizerDeviceRanges() {
        Equalizer equalizer = effect("equalizer");
        equalizer.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{MIN_LEVEL, MAX_LEVEL});
        for (int band = 0; band < BAND_CENTRES.length; band++) {
            int low = band == 0 ? 30000 : (BAND_CENTRES[band - 1] + BAND_CENTRES[band]) / 2;
            int high = band == BAND_CENTRES.length - 1 ? 20000000 : (BAND_CENTRES[band] + BAND_CENTRES[band + 1]) / 2;
            equalizer.setParameter(new int[]{Equalizer.PARAM_BAND_FREQ_RANGE, band}, new int[]{low, high});
        }
    }

    @Test
    public void start() {
        installBillingService(new UnpaidBillingService());
        MainActivity main = launch().get();

        System.out.println("Theme: " + main.getResources().getResourceEntryName(main.getThemeFromSettings()));
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        for (int band = 1; band <= 8; band++) {
            View layout = main.findViewById(main.getResources().getIdentifier("slider_" + band + "_layout", "id", main.getPackageName()));
            TextView label = layout.findViewById(main.getResources().getIdentifier("band_label_" + band, "id", main.getPackageName()));
            SeekBar slider = layout.findViewById(main.getResources().getIdentifier("eq_slider_" + band, "id", main.getPackageName()));
            if (slider.getVisibility() == View.VISIBLE) {
                System.out.println("Band " + band + ": " + label.getText() + ", slider " + slider.getProgress());
            }
        }
        printSwitch(main, R.id.equalizer_switch);
        printSwitch(main, R.id.bass_boost_switch);
        printSwitch(main, R.id.loudness_enhancer_switch);
        printSwitch(main, R.id.virtualizer_switch);
    }

    private static void printSwitch(MainActivity main, int id) {
        CompoundButton button = main.findViewById(id);
        System.out.println(button.getText() + ": " + (button.isChecked() ? "on" : "off"));
    }
}
