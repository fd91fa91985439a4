/*
 * Runs without a screen: it starts FxService, loads the saved effect settings into the static
 * EffectValues fields and finishes at once. Screens that read EffectValues see these saved values
 * only after this has run.
 */
package com.melsalio.eq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

//activity that starts the equalizer service and restores the last used effect values
public class BootActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, FxService.class));
        getLastUsedValues();
        finish();
    }

    //retrieves last used value of the equalizer settings
    private void getLastUsedValues() {
        // A new eight-entry array, one entry per basic equalizer slider, replaces any earlier one
        // before it is filled.
        EffectValues.eqSliderValues = new int[8];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Defaults when nothing is saved: the equalizer on and the other three effects off.
        EffectValues.useEqualizer = preferences.getBoolean("useEqualizer", true);
        EffectValues.useBassBoost = preferences.getBoolean("useBassBoost", false);
        EffectValues.useLoudnessEnhancer = preferences.getBoolean("useLoudnessEnhancer", false);
        EffectValues.useVirtualizer = preferences.getBoolean("useVirtualizer", false);

        // Keys slider1Value to slider8Value fill indices 0 to 7; a missing key gives 50, which
        // BasicEqFragment turns into the middle of the band level range.
        EffectValues.eqSliderValues[0] = preferences.getInt("slider1Value", 50);
        EffectValues.eqSliderValues[1] = preferences.getInt("slider2Value", 50);
        EffectValues.eqSliderValues[2] = preferences.getInt("slider3Value", 50);
        EffectValues.eqSliderValues[3] = preferences.getInt("slider4Value", 50);
        EffectValues.eqSliderValues[4] = preferences.getInt("slider5Value", 50);
        EffectValues.eqSliderValues[5] = preferences.getInt("slider6Value", 50);
        EffectValues.eqSliderValues[6] = preferences.getInt("slider7Value", 50);
        EffectValues.eqSliderValues[7] = preferences.getInt("slider8Value", 50);

        // Effect strengths also default to 50, which AdvancedEqFragment sends to the service as
        // 500.
        EffectValues.bassBoostSliderValue = preferences.getInt("bassBoostSliderValue", 50);
        EffectValues.loudnessEnhancerSliderValue = preferences.getInt("loudnessEnhancerSliderValue", 50);
        EffectValues.virtualizerSliderValue = preferences.getInt("virtualizerSliderValue", 50);
    }
}
