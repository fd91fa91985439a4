/*
 * Shows switch-and-slider rows for bass boost, loudness enhancer and virtualizer, and keeps them
 * in step with the static EffectValues store and the FxService. When the view is created, each row
 * reads its saved state from EffectValues, and only rows whose effect is supported get this
 * fragment as listener. Toggling a switch or moving a slider writes the new value back into
 * EffectValues and forwards it to the service, with slider values multiplied by ten.
 */
package com.melsalio.eq;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class AdvancedEqFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    SeekBar bassBoostSlider;
    Switch bassBoostSwitch;
    TextView bassBoostValueText;

    SeekBar loudnessEnhancerSlider;
    Switch loudnessEnhancerSwitch;
    TextView loudnessEnhancerValueText;

    SeekBar virtualizerSlider;
    Switch virtualizerSwitch;
    TextView virtualizerValueText;

    /**
     * Taken from MainActivity.fxService when the view is created, or replaced through setService;
     * every listener call goes to it, so it must be set before any switch or slider changes.
     */
    FxService service;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment that the system recreates gets no setService call from MainTabAdapter.
        service = MainActivity.fxService;
        View view = inflater.inflate(R.layout.frag_advanced_eq, container, false);
        setupAdvancedSliders(view);
        return view;
    }

    public void setService(FxService service) {
        this.service = service;
    }

    /**
     * Each row follows the same order: find the widgets, attach listeners only when the effect is
     * supported, then restore progress and checked state. Because listeners are attached first, a
     * restored value that differs from the widget's current one fires the listener and is also
     * sent to the service.
     */
    private void setupAdvancedSliders(View view) {
        bassBoostSwitch = view.findViewById(R.id.bass_boost_switch);
        bassBoostSlider = view.findViewById(R.id.bass_boost_slider);
        bassBoostValueText = view.findViewById(R.id.bass_boost_value_text);
        if (EffectValues.supportsBassBoost) {
            bassBoostSwitch.setOnCheckedChangeListener(this);
            bassBoostSlider.setOnSeekBarChangeListener(this);
            // Without support the slider keeps its layout progress and has no listener to report
            // changes.
            bassBoostSlider.setProgress(EffectValues.bassBoostSliderValue);
        }
        // Applied even when the effect is unsupported, so the switch still shows the saved flag
        // although nothing listens to it.
        bassBoostSwitch.setChecked(EffectValues.useBassBoost);
        // Read back from the slider rather than from EffectValues, so an unsupported row shows the
        // layout's own progress.
        bassBoostValueText.setText(String.valueOf(bassBoostSlider.getProgress()));

        loudnessEnhancerSwitch = view.findViewById(R.id.loudness_enhancer_switch);
        loudnessEnhancerSlider = view.findViewById(R.id.loudness_enhancer_slider);
        loudnessEnhancerValueText = view.findViewById(R.id.loudness_enhancer_value_text);
        if (EffectValues.supportsLoudnessEnhancer) {
            loudnessEnhancerSwitch.setOnCheckedChangeListener(this);
            loudnessEnhancerSlider.setOnSeekBarChangeListener(this);
            loudnessEnhancerSlider.setProgress(EffectValues.loudnessEnhancerSliderValue);
        }
        loudnessEnhancerSwitch.setChecked(EffectValues.useLoudnessEnhancer);
        loudnessEnhancerValueText.setText(String.valueOf(loudnessEnhancerSlider.getProgress()));

        virtualizerSwitch = view.findViewById(R.id.virtualizer_switch);
        virtualizerSlider = view.findViewById(R.id.virtualizer_slider);
        virtualizerValueText = view.findViewById(R.id.virtualizer_value_text);
        if (EffectValues.supportsVirtualizer) {
            virtualizerSwitch.setOnCheckedChangeListener(this);
            virtualizerSlider.setOnSeekBarChangeListener(this);
            virtualizerSlider.setProgress(EffectValues.virtualizerSliderValue);
        }
        virtualizerSwitch.setChecked(EffectValues.useVirtualizer);
        virtualizerValueText.setText(String.valueOf(virtualizerSlider.getProgress()));
    }

    /**
     * Only enables or disables the widgets; EffectValues and the service are left unchanged. Must
     * run after onCreateView, since the widget fields are set there.
     */
    public void switchEffectsUI(boolean use){
        bassBoostSwitch.setEnabled(use);
        bassBoostSlider.setEnabled(use);
        loudnessEnhancerSwitch.setEnabled(use);
        loudnessEnhancerSlider.setEnabled(use);
        virtualizerSwitch.setEnabled(use);
        virtualizerSlider.setEnabled(use);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        // The assignment inside each call stores the new switch state in EffectValues and passes
        // it on in one step, together with the current slider value times ten, e.g. a stored 50 is
        // sent as 500.
        switch (compoundButton.getId()) {
            case R.id.bass_boost_switch:
                // While useEqualizer is false nothing is stored or sent, and only the switch
                // itself shows the new state.
                if (EffectValues.useEqualizer) {
                    service.editBassBoost(EffectValues.useBassBoost = state, EffectValues.bassBoostSliderValue * 10);
                }
                break;
            case R.id.loudness_enhancer_switch:
                if (EffectValues.useEqualizer) {
                    service.editLoudnessEnhancer(EffectValues.useLoudnessEnhancer = state, EffectValues.loudnessEnhancerSliderValue * 10);
                }
                break;
            case R.id.virtualizer_switch:
                if(EffectValues.useEqualizer) {
                    service.editVirtualizer(EffectValues.useVirtualizer = state, EffectValues.virtualizerSliderValue * 10);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
        // Stores the new level in EffectValues and sends level times ten with the effect's current
        // on/off flag, so moving a slider changes strength without toggling the effect; e.g. level
        // 30 is sent as 300. The value label is refreshed after the service call.
        switch (seekBar.getId()) {
            case R.id.bass_boost_slider:
                if (EffectValues.supportsBassBoost) {
                    service.editBassBoost(EffectValues.useBassBoost, (EffectValues.bassBoostSliderValue = level) * 10);
                    bassBoostValueText.setText(String.valueOf(seekBar.getProgress()));
                }
                break;
            case R.id.loudness_enhancer_slider:
                if (EffectValues.supportsLoudnessEnhancer) {
                    service.editLoudnessEnhancer(EffectValues.useLoudnessEnhancer, (EffectValues.loudnessEnhancerSliderValue = level) * 10);
                    loudnessEnhancerValueText.setText(String.valueOf(seekBar.getProgress()));
                }
                break;
            case R.id.virtualizer_slider:
                if (EffectValues.supportsVirtualizer) {
                    service.editVirtualizer(EffectValues.useVirtualizer, (EffectValues.virtualizerSliderValue = level) * 10);
                    virtualizerValueText.setText(String.valueOf(seekBar.getProgress()));
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
