package com.melsalio.eq;

import android.media.audiofx.Equalizer;
import android.support.design.widget.TabLayout;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bootActivityStartsServiceWhichOpensMainScreenWithDefaults() {
        StartExample.installBillingService(new UnpaidBillingService());
        MainActivity main = StartExample.launch().get();

        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        assertEquals("basic", tabs.getTabAt(0).getText());
        assertEquals("advanced", tabs.getTabAt(1).getText());

        assertTrue(EffectValues.useEqualizer);
        assertFalse(EffectValues.useBassBoost || EffectValues.useLoudnessEnhancer || EffectValues.useVirtualizer);
        // assertArrayEquals also compares lengths, so this fails if the number of slider slots
        // changes, not only their values.
        assertArrayEquals(new int[]{50, 50, 50, 50, 50, 50, 50, 50}, EffectValues.eqSliderValues);
        assertEquals(50, EffectValues.bassBoostSliderValue);
        for (String effect : new String[]{"equalizer", "bassBoost", "loudnessEnhancer", "virtualizer"}) {
            assertNotNull(effect, StartExample.effect(effect));
        }
        // The explicit type argument fixes the generic lookup's return type, so getEnabled can be
        // called without a cast.
        assertTrue(StartExample.<android.media.audiofx.Equalizer>effect("equalizer").getEnabled());
        assertFalse(StartExample.<android.media.audiofx.BassBoost>effect("bassBoost").getEnabled());
    }

    @Test
    public void destroyedServiceReleasesItsEffects() {
        // startCommand passes no flags and start id 1, and the equalizer is looked up only after
        // it has run.
        ServiceController<FxService> controller = Robolectric.buildService(FxService.class).create().startCommand(0, 1);
        Equalizer equalizer = StartExample.effect("equalizer");
        controller.destroy();
        // An audio effect that has been released throws IllegalStateException on hasControl, which
        // is how the test sees that destroy released it.
        assertThrows(IllegalStateException.class, equalizer::hasControl);
    }
}
