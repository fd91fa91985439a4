/*
 * Drives the basic equalizer screen by mapping each slider onto one band of the FxService
 * equalizer. setupSliders looks up the eight label, value-text and slider triples, asks the
 * service for the band level range and band count, labels and wires the bands that exist and hides
 * the rest. restoreSliderValues then pushes the saved positions from EffectValues onto the
 * sliders. Each slider change converts its progress, read as a percentage, into a band level
 * within the service's range, sends it, and stores the progress back into EffectValues.
 */
package com.melsalio.eq;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/*
Defines behaviour for the Equalizer's basic mode.
Contains 8 Sliders to control the operation of the 8 frequency bands of the equalizer
*/

public class BasicEqFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Band level bounds from service.getEqBandLevelRange; they stay zero when the equalizer is
     * unsupported.
     */
    private int minLevel;
    private int maxLevel;

    /**
     * Indexed by band number, so slider i drives band i; the slider, value-text and label arrays
     * each hold eight entries in the same order.
     */
    private SeekBar[] eqSliders;
    private TextView[] eqSliderValueTexts;
    private FxService service;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment that the system recreates gets no setService call from MainTabAdapter.
        service = MainActivity.fxService;
        View view = inflater.inflate(R.layout.frag_basic_eq, container, false);
        setupSliders(view);
        restoreSliderValues();
        return view;
    }

    public void setService(FxService service) {
        this.service = service;
    }

    /**
     * Runs after setupSliders, so listeners are already attached, and a restored value that
     * differs from the current progress fires onProgressChanged and reaches the service. Index i
     * of eqSliderValues feeds slider i, so that array needs at least eight entries.
     */
    private void restoreSliderValues() {
        for (int i = 0 ; i < eqSliders.length ; i++) {
            if (eqSliders[i] != null) {
                eqSliders[i].setProgress(EffectValues.eqSliderValues[i]);
            }
        }
    }

    private void setupSliders(View view) {
        TextView[] bandLabels = new TextView[]{
                view.findViewById(R.id.slider_1_layout).findViewById(R.id.band_label_1),
                view.findViewById(R.id.slider_2_layout).findViewById(R.id.band_label_2),
                view.findViewById(R.id.slider_3_layout).findViewById(R.id.band_label_3),
                view.findViewById(R.id.slider_4_layout).findViewById(R.id.band_label_4),
                view.findViewById(R.id.slider_5_layout).findViewById(R.id.band_label_5),
                view.findViewById(R.id.slider_6_layout).findViewById(R.id.band_label_6),
                view.findViewById(R.id.slider_7_layout).findViewById(R.id.band_label_7),
                view.findViewById(R.id.slider_8_layout).findViewById(R.id.band_label_8)
        };
        eqSliderValueTexts = new TextView[]{
                view.findViewById(R.id.slider_1_layout).findViewById(R.id.eq_slider_value_text_1),
                view.findViewById(R.id.slider_2_layout).findViewById(R.id.eq_slider_value_text_2),
                view.findViewById(R.id.slider_3_layout).findViewById(R.id.eq_slider_value_text_3),
                view.findViewById(R.id.slider_4_layout).findViewById(R.id.eq_slider_value_text_4),
                view.findViewById(R.id.slider_5_layout).findViewById(R.id.eq_slider_value_text_5),
                view.findViewById(R.id.slider_6_layout).findViewById(R.id.eq_slider_value_text_6),
                view.findViewById(R.id.slider_7_layout).findViewById(R.id.eq_slider_value_text_7),
                view.findViewById(R.id.slider_8_layout).findViewById(R.id.eq_slider_value_text_8)
        };
        eqSliders = new SeekBar[]{
                view.findViewById(R.id.slider_1_layout).findViewById(R.id.eq_slider_1),
                view.findViewById(R.id.slider_2_layout).findViewById(R.id.eq_slider_2),
                view.findViewById(R.id.slider_3_layout).findViewById(R.id.eq_slider_3),
                view.findViewById(R.id.slider_4_layout).findViewById(R.id.eq_slider_4),
                view.findViewById(R.id.slider_5_layout).findViewById(R.id.eq_slider_5),
                view.findViewById(R.id.slider_6_layout).findViewById(R.id.eq_slider_6),
                view.findViewById(R.id.slider_7_layout).findViewById(R.id.eq_slider_7),
                view.findViewById(R.id.slider_8_layout).findViewById(R.id.eq_slider_8)
        };
        // Without equalizer support nothing is wired or hidden, and all eight sliders stay visible
        // but send nothing.
        if (EffectValues.supportsEqualizer) {
            short[] range = service.getEqBandLevelRange();
            minLevel = range[0];
            maxLevel = range[1];
            for (int i = 0; i < bandLabels.length; i++) {
                // The device band count may be below eight; e.g. with five bands, slots 5 to 7 are
                // hidden together with their value texts and get no listener.
                if (i < service.getEqBands()) {
                    int[] frequencyRange = service.getEqBandFreqRange((short) i);
                    bandLabels[i].setText(getBandLabel(frequencyRange));
                    eqSliders[i].setOnSeekBarChangeListener(this);
                } else {
                    bandLabels[i].setVisibility(View.GONE);
                    eqSliders[i].setVisibility(View.GONE);
                    eqSliderValueTexts[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Touches all eight sliders, hidden ones included; EffectValues and the service are left as
     * they are.
     */
    public void switchEffects(boolean use){
        for (SeekBar seekbar : eqSliders) {
            seekbar.setEnabled(use);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int level, boolean changedByUser) {

        // Treats progress as a percentage of the level range: with a range of -1500 to 1500 and
        // progress 50, -1500 + 3000 * 50 / 100 = 0, and progress 100 gives maxLevel. Integer
        // division truncates toward zero, so progress 33 gives 990 and a level of -510.
        int newLevel = minLevel + (maxLevel - minLevel) * level / 100;
        if (EffectValues.supportsEqualizer) {
            // Searching only up to the band count means a slider in a hidden slot is never
            // matched; returning on the first match avoids further band calls.
            for (int band = 0; band < service.getEqBands(); band++) {
                if (eqSliders[band] == seekBar) {
                    service.editEqBand((short) band, (short) newLevel);
                    EffectValues.eqSliderValues[band] = seekBar.getProgress();
                    eqSliderValueTexts[band].setText(String.valueOf(seekBar.getProgress()));
                    return;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    //returns a band label for the given frequency range.
    //if the range has only one value, returns that frequency,
    //otherwise returns a frequency range for the band (e.g. 60Hz - 250Hz)
    public String getBandLabel(int[] bandRange) {
        // A one-element array is shown as a single frequency; otherwise elements 0 and 1 form the
        // range.
        return bandRange.length == 1
                ? milliHzToString(bandRange[0])
                : milliHzToString(bandRange[0]) + " - " + milliHzToString(bandRange[1]);
    }

    //converts milliHz to a string in Hz or kHz (empty below 1Hz)
    public String milliHzToString(int milliHz) {
        // Integer division truncates: 60000 gives "60Hz", 999999 gives "999Hz", and 1500000 gives
        // "1kHz".
        return milliHz < 1000
                ? ""
                : milliHz < 1000000
                ? milliHz / 1000 + "Hz"
                : milliHz / 1000000 + "kHz";
    }
}
