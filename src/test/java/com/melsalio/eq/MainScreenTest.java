/*
 * Drives MainActivity through Robolectric to check what the main screen shows and how its controls
 * reach the audio effects. Each test installs a billing service that owns nothing and launches the
 * app through StartExample. It then moves sliders and switches and reads the effects held by
 * MainActivity.fxService, the static EffectValues fields, or the default shared preferences. The
 * equalizer ranges that StartExample sets give the expected numbers: levels run from -1500 to 1500
 * across five bands, so sliders 6 to 8 are hidden. Preferences written before launch are read at
 * startup, and settings reach the next launch once the activity has been paused.
 */
package com.melsalio.eq;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Main screen, basic and advanced tabs, master switch, settings kept. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The same preferences the app reads its settings from; tests seed them before launch and read
     * them after a pause to see what was kept.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void installBilling() {
        // Runs before every test, so each launch's premium check binds to a store that holds no
        // purchases; premium behaviour is covered in PremiumTest.
        StartExample.installBillingService(new UnpaidBillingService());
    }

    /**
     * T is inferred from the target type, which saves a cast where the result is assigned; a wrong
     * view type fails with a ClassCastException in the caller.
     */
    private static <T extends View> T view(MainActivity main, int id) {
        return main.findViewById(id);
    }

    @Test
    public void mainScreenShowsStoredThemeAndSwitchState() {
        // commit writes synchronously, so the values are in place when the app starts and reads
        // them; the theme is stored as its style resource id.
        preferences.edit().putInt("appTheme", R.style.AppThemeBlue).putBoolean("useEqualizer", false).commit();
        MainActivity main = StartExample.launch().get();

        Toolbar toolbar = view(main, R.id.main_toolbar);
        // With the blue theme stored, the toolbar background must be a ColorDrawable of exactly
        // this opaque colour.
        assertEquals(0xFF1565C0, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The title is expected as the toolbar's second child, so this breaks if the toolbar gains
        // or reorders child views.
        TextView title = (TextView) toolbar.getChildAt(1);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertFalse(((Switch) view(main, R.id.equalizer_switch)).isChecked());
    }

    @Test
    public void bandLabelsGiveHzOrKhz() {
        BasicEqFragment fragment = new BasicEqFragment();
        // Inputs are milliHertz: 60000 becomes 60Hz, and a pair is joined with " - ", so 14000000
        // shows as 14kHz.
        assertEquals("60Hz", fragment.getBandLabel(new int[]{60000}));
        assertEquals("30Hz - 14kHz", fragment.getBandLabel(new int[]{30000, 14000000}));
        // Edge of the unit switch: 999 milliHertz yields an empty part, and 999999 (999.999 Hz) is
        // cut down to 999Hz instead of rounding up into kHz.
        assertEquals(" - 999Hz", fragment.getBandLabel(new int[]{999, 999999}));
    }

    @Test
    public void basicSliderSetsItsBandWithinLevelRange() {
        MainActivity main = StartExample.launch().get();
        // Slider 2 shows band index 1, whose range from StartExample is the pair of midpoints
        // around its 230 Hz centre: (60000 + 230000) / 2 = 145000 and (230000 + 910000) / 2 =
        // 570000 milliHertz.
        assertEquals("145Hz - 570Hz", ((TextView) view(main, R.id.band_label_2)).getText().toString());

        ((SeekBar) view(main, R.id.eq_slider_2)).setProgress(75);
        // The asserts fit a linear map from progress 0..100 onto the level range: -1500 + 75 ×
        // 3000 / 100 = 750.
        assertEquals(750, StartExample.<Equalizer>effect("equalizer").getBandLevel((short) 1));
        assertEquals("75", ((TextView) view(main, R.id.eq_slider_value_text_2)).getText().toString());
        // The static array is indexed from 0, so slider 2 lands at index 1, and it keeps the raw
        // 0..100 progress rather than the level.
        assertEquals(75, EffectValues.eqSliderValues[1]);

        ((SeekBar) view(main, R.id.eq_slider_1)).setProgress(0);
        // Progress 0 gives exactly the bottom of the range, here on band 0.
        assertEquals(StartExample.MIN_LEVEL, StartExample.<Equalizer>effect("equalizer").getBandLevel((short) 0));
    }

    @Test
    public void bandsBeyondEqualizerCountAreHidden() {
        MainActivity main = StartExample.launch().get();
        // StartExample gives the equalizer five bands, so slider 5 is the last one shown, and
        // sliders from 6 on, with their labels and value texts, are GONE rather than INVISIBLE.
        assertEquals(View.VISIBLE, view(main, R.id.eq_slider_5).getVisibility());
        assertEquals(View.GONE, view(main, R.id.eq_slider_6).getVisibility());
        assertEquals(View.GONE, view(main, R.id.band_label_8).getVisibility());
        assertEquals(View.GONE, view(main, R.id.eq_slider_value_text_8).getVisibility());
    }

    @Test
    public void advancedSlidersSetStrengthOrGainTimesTen() {
        // Each effect switch is turned on before its slider moves; the effects take ten times the
        // 0..100 progress, so 70 becomes a bass boost strength of 700.
        MainActivity main = StartExample.launch().get();
        ((Switch) view(main, R.id.bass_boost_switch)).setChecked(true);
        ((SeekBar) view(main, R.id.bass_boost_slider)).setProgress(70);
        ((Switch) view(main, R.id.loudness_enhancer_switch)).setChecked(true);
        ((SeekBar) view(main, R.id.loudness_enhancer_slider)).setProgress(30);
        ((Switch) view(main, R.id.virtualizer_switch)).setChecked(true);
        ((SeekBar) view(main, R.id.virtualizer_slider)).setProgress(90);

        assertEquals(700, StartExample.<BassBoost>effect("bassBoost").getRoundedStrength());
        // getTargetGain returns a float, so it is cast for an exact int compare; progress 30
        // becomes 300.
        assertEquals(300, (int) StartExample.<LoudnessEnhancer>effect("loudnessEnhancer").getTargetGain());
        assertEquals(900, StartExample.<Virtualizer>effect("virtualizer").getRoundedStrength());
        assertEquals("70", ((TextView) view(main, R.id.bass_boost_value_text)).getText().toString());
        assertEquals("30", ((TextView) view(main, R.id.loudness_enhancer_value_text)).getText().toString());
        assertEquals("90", ((TextView) view(main, R.id.virtualizer_value_text)).getText().toString());
    }

    @Test
    public void effectSwitchesActOnlyWhileEqualizerIsOn() {
        // While the master equalizer switch is on, an effect switch turns its effect on and off
        // directly.
        MainActivity main = StartExample.launch().get();
        Switch bassBoostSwitch = view(main, R.id.bass_boost_switch);
        bassBoostSwitch.setChecked(true);
        assertTrue(StartExample.<BassBoost>effect("bassBoost").getEnabled());
        bassBoostSwitch.setChecked(false);
        assertFalse(StartExample.<BassBoost>effect("bassBoost").getEnabled());

        ((Switch) view(main, R.id.equalizer_switch)).setChecked(false);
        ((Switch) view(main, R.id.virtualizer_switch)).setChecked(true);
        // Once the master switch is off, checking an effect switch changes neither its use flag
        // nor the effect.
        assertFalse(EffectValues.useVirtualizer);
        assertFalse(StartExample.<Virtualizer>effect("virtualizer").getEnabled());
    }

    @Test
    public void serviceEditsEffectsWhenOnOffOrNotYetCreated() {
        // The service is created on its own, with no activity; StartExample.effect reads the
        // fields of MainActivity.fxService, so the asserts look at whichever service that static
        // holds.
        FxService service = Robolectric.buildService(FxService.class).create().get();
        service.editBassBoost(true, 400);
        BassBoost bassBoost = StartExample.effect("bassBoost");
        assertTrue(bassBoost.getEnabled());
        assertEquals(400, bassBoost.getRoundedStrength());

        // Turning an effect off leaves its strength at the last applied value; the 600 passed with
        // this call is not applied while the effect is off.
        service.editBassBoost(false, 600);
        assertFalse(bassBoost.getEnabled());
        assertEquals(400, bassBoost.getRoundedStrength());

        // Turning it back on applies the strength passed with this call.
        service.editBassBoost(true, 600);
        assertTrue(bassBoost.getEnabled());
        assertEquals(600, bassBoost.getRoundedStrength());

        // Editing with false also clears the stored use flag, even for an effect that was not
        // touched before.
        service.editLoudnessEnhancer(false, 200);
        assertFalse(StartExample.<LoudnessEnhancer>effect("loudnessEnhancer").getEnabled());
        assertFalse(EffectValues.useLoudnessEnhancer);
    }

    @Test
    public void masterSwitchDisablesEffectsInUseAndEveryControl() {
        MainActivity main = StartExample.launch().get();
        ((Switch) view(main, R.id.bass_boost_switch)).setChecked(true);
        Switch eqSwitch = view(main, R.id.equalizer_switch);

        // The master switch disables the effects but keeps their use flags, so bass boost stays
        // marked for use; a toast reports that effects are disabled.
        eqSwitch.setChecked(false);
        assertFalse(StartExample.<Equalizer>effect("equalizer").getEnabled());
        assertFalse(StartExample.<BassBoost>effect("bassBoost").getEnabled());
        assertTrue(EffectValues.useBassBoost);
        assertEquals(main.getString(R.string.effects_disabled), ShadowToast.getTextOfLatestToast());
        // The list spans the first and last equalizer sliders, including slider 8, which is hidden
        // on a five-band device, plus every switch and slider of the three other effects.
        int[] controls = {R.id.eq_slider_1, R.id.eq_slider_8, R.id.bass_boost_switch, R.id.bass_boost_slider,
                R.id.loudness_enhancer_switch, R.id.loudness_enhancer_slider, R.id.virtualizer_switch, R.id.virtualizer_slider};
        for (int id : controls) {
            assertFalse(view(main, id).isEnabled());
        }

        // Turning the master switch back on re-enables only the effects whose use flag is set:
        // bass boost was checked above, and the virtualizer never was.
        eqSwitch.setChecked(true);
        assertTrue(StartExample.<Equalizer>effect("equalizer").getEnabled());
        assertTrue(StartExample.<BassBoost>effect("bassBoost").getEnabled());
        assertFalse(StartExample.<Virtualizer>effect("virtualizer").getEnabled());
        for (int id : controls) {
            assertTrue(view(main, id).isEnabled());
        }
    }

    @Test
    public void leavingMainScreenKeepsSettingsForNextStart() {
        // The controller is kept so the activity can be paused; after the pause the settings are
        // found on the next launch.
        ActivityController<MainActivity> controller = StartExample.launch();
        MainActivity main = controller.get();
        ((SeekBar) view(main, R.id.eq_slider_3)).setProgress(20);
        ((Switch) view(main, R.id.virtualizer_switch)).setChecked(true);
        ((SeekBar) view(main, R.id.loudness_enhancer_slider)).setProgress(10);
        ((Switch) view(main, R.id.equalizer_switch)).setChecked(false);
        controller.pause();

        // Clearing the static array makes the next launch take its slider values from what was
        // stored, not from memory left by this run.
        EffectValues.eqSliderValues = null;
        main = StartExample.launch().get();
        // Only slider 3 was moved; the other seven keep the default 50.
        assertArrayEquals(new int[]{50, 50, 20, 50, 50, 50, 50, 50}, EffectValues.eqSliderValues);
        assertEquals(20, ((SeekBar) view(main, R.id.eq_slider_3)).getProgress());
        // The master switch, turned off last, comes back off, while the virtualizer switch,
        // checked while the master was on, comes back on.
        assertFalse(((Switch) view(main, R.id.equalizer_switch)).isChecked());
        assertTrue(((Switch) view(main, R.id.virtualizer_switch)).isChecked());
        assertEquals(10, ((SeekBar) view(main, R.id.loudness_enhancer_slider)).getProgress());
        // Untouched settings are written too, so the bass boost slider is stored with its default
        // of 50.
        assertEquals(50, preferences.getInt("bassBoostSliderValue", 0));
        // The default passed is true, so reading false proves that the unpaid store's answer was
        // stored, not merely absent.
        assertFalse(preferences.getBoolean("hasPremiumFeatures", true));
    }

    @Test
    public void turningTheScreenKeepsSlidersWorking() {
        ActivityController<MainActivity> controller = StartExample.launch();
        // The current configuration is copied so that only the orientation differs in the change
        // handed to the activity.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        ((SeekBar) view(controller.get(), R.id.eq_slider_4)).setProgress(100);
        // Slider 4 drives band index 3, and progress 100 reaches the top of the range, which shows
        // the rebuilt views still reach the effect.
        assertEquals(StartExample.MAX_LEVEL, StartExample.<Equalizer>effect("equalizer").getBandLevel((short) 3));
    }

    @Test
    public void recreatedMainScreenKeepsControlsWorking() {
        ActivityController<MainActivity> controller = StartExample.launch();
        // recreate replaces the activity instance, so every view below is looked up through
        // controller.get() on the new one.
        controller.recreate();

        ((SeekBar) view(controller.get(), R.id.eq_slider_4)).setProgress(100);
        assertEquals(StartExample.MAX_LEVEL, StartExample.<Equalizer>effect("equalizer").getBandLevel((short) 3));
        ((Switch) view(controller.get(), R.id.equalizer_switch)).setChecked(false);
        // The recreated screen's master switch still disables the effect controls.
        assertFalse(view(controller.get(), R.id.virtualizer_slider).isEnabled());
    }
}
