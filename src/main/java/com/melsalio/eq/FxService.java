/*
 * Runs as a started service that owns one equalizer, one bass boost, one loudness enhancer and one
 * virtualizer, all attached to audio session 0, the global output mix. onCreate publishes the
 * instance to MainActivity.fxService, which is how the activity reaches the edit and query
 * methods. onStartCommand builds every effect from the use flags in EffectValues and then opens
 * MainActivity. Each initiate method records in EffectValues whether its effect could be created,
 * and the edit methods call it again when their effect is null. onDestroy releases whatever
 * effects exist.
 */
package com.melsalio.eq;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

public class FxService extends Service{

    /**
     * Each effect field stays null if its constructor threw. The methods below check for null
     * before use, except the three equalizer queries.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private LoudnessEnhancer loudnessEnhancer;

    @Override
    public void onCreate() {
        // Set before any start command arrives, so the activity can call into this object once it
        // runs.
        MainActivity.fxService = this;
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // The four effects are created in this order on each start command, each enabled or
        // disabled from its stored flag.
        initiateEq(EffectValues.useEqualizer);
        initiateBassBoost(EffectValues.useBassBoost);
        initiateLoudnessEnhancer(EffectValues.useLoudnessEnhancer);
        initiateVirtualizer(EffectValues.useVirtualizer);

        Intent startMainActIntent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, because there
        // is no calling task to join.
        startMainActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMainActIntent);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and rebuilds the effects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // release() frees each effect's engine on the global mix; an effect that failed is null.
        if (equalizer != null) {
            equalizer.release();
        }
        if (bassBoost != null) {
            bassBoost.release();
        }
        if (virtualizer != null) {
            virtualizer.release();
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }
        // With the fields set to null, a later edit call creates the effect again instead of
        // touching a released one.
        equalizer = null;
        bassBoost = null;
        virtualizer = null;
        loudnessEnhancer = null;

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the activity reaches the service through the static
        // reference set in onCreate.
        return null;
    }

    private void initiateBassBoost(boolean useBassBoost) {

        try {
            // Priority 0 on session 0. If the device cannot provide the effect, the constructor
            // throws and the catch reports it.
            bassBoost = new BassBoost(0, 0);
            // The assignment stores the requested flag in EffectValues and passes the same value
            // to setEnabled.
            bassBoost.setEnabled(EffectValues.useBassBoost = useBassBoost);
            // Set only after both construction and setEnabled succeed.
            EffectValues.supportsBassBoost = true;

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.bass_boost_not_supported, Toast.LENGTH_LONG).show();
            EffectValues.supportsBassBoost = false;
        }
    }

    private void initiateLoudnessEnhancer(boolean useLoudnessEnhancer) {
        try {
            loudnessEnhancer = new LoudnessEnhancer(0);
            loudnessEnhancer.setEnabled(EffectValues.useLoudnessEnhancer = useLoudnessEnhancer);
            EffectValues.supportsLoudnessEnhancer = true;

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.loudness_enhancer_not_supported, Toast.LENGTH_LONG).show();
            EffectValues.supportsLoudnessEnhancer = false;
        }
    }

    private void initiateVirtualizer(boolean useVirtualizer) {
        try {
            virtualizer = new Virtualizer(0, 0);
            virtualizer.setEnabled(EffectValues.useVirtualizer = useVirtualizer);
            EffectValues.supportsVirtualizer = true;

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.virtualizer_not_supported, Toast.LENGTH_LONG).show();
            EffectValues.supportsVirtualizer = false;
        }
    }

    private void initiateEq(boolean useEqualizer) {
        try {
            equalizer = new Equalizer(0, 0);
            equalizer.setEnabled(EffectValues.useEqualizer = useEqualizer);
            EffectValues.supportsEqualizer = true;

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.eq_not_supported, Toast.LENGTH_LONG).show();
            EffectValues.supportsEqualizer = false;
        }
    }

    /**
     * Master switch: the equalizer always follows enabled, and the other effects follow only when
     * their use flag is set, so an effect left off stays off. An effect that failed to be created
     * is skipped.
     */
    public void switchEq(boolean enabled, MainActivity mainActivity) {
        if (equalizer != null) {
            equalizer.setEnabled(enabled);
        }
        if (EffectValues.useBassBoost && bassBoost != null) {
            bassBoost.setEnabled(enabled);
        }
        if (EffectValues.useLoudnessEnhancer && loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(enabled);
        }
        if (EffectValues.useVirtualizer && virtualizer != null) {
            virtualizer.setEnabled(enabled);
        }

        // The activity is told the new state only after every effect has been switched.
        mainActivity.onEffectsSwitch(enabled);
    }

    /**
     * Turning on sets the gain in millibels; turning off keeps the last gain. If the effect was
     * never created, it is created with the given flag first, and the gain is set only if that
     * succeeds.
     */
    public void editLoudnessEnhancer(boolean useLoudnessEnhancer, int loudnessEnhancerAmount) {
        if (useLoudnessEnhancer && loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(true);
            loudnessEnhancer.setTargetGain(loudnessEnhancerAmount);
        } else if (loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(false);
        } else {
            // This also writes the flag to EffectValues.useLoudnessEnhancer and sets
            // supportsLoudnessEnhancer. If creation fails, its toast shows again and the effect
            // stays null.
            initiateLoudnessEnhancer(useLoudnessEnhancer);
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setTargetGain(loudnessEnhancerAmount);
            }
        }
    }

    /**
     * Turning on sets the strength, and turning off keeps the last strength. If the effect is
     * missing, it is created with the given flag and then given the strength if creation
     * succeeded.
     */
    public void editBassBoost(boolean useBassBoost, int bassBoostAmount) {
        if (useBassBoost && bassBoost != null) {
            bassBoost.setEnabled(true);
            // The cast keeps only the low 16 bits, so an amount of 40000 becomes -25536.
            bassBoost.setStrength((short) bassBoostAmount);
        } else if (bassBoost != null) {
            bassBoost.setEnabled(false);
        } else {
            initiateBassBoost(useBassBoost);
            if (bassBoost != null) {
                bassBoost.setStrength((short) bassBoostAmount);
            }
        }
    }

    /**
     * Follows the same three cases as editBassBoost, with the strength cast to short in the same
     * way.
     */
    public void editVirtualizer(boolean useVirtualizer, int virtualizerAmount) {
        if (useVirtualizer && virtualizer != null) {
            virtualizer.setEnabled(true);
            virtualizer.setStrength((short) virtualizerAmount);
        } else if (virtualizer != null) {
            virtualizer.setEnabled(false);
        } else {
            initiateVirtualizer(useVirtualizer);
            if (virtualizer != null) {
                virtualizer.setStrength((short) virtualizerAmount);
            }
        }
    }

    public short getEqBands() {
        // Precondition: the equalizer exists, that is, EffectValues.supportsEqualizer is true.
        // These three queries have no null check and throw NullPointerException otherwise.
        return equalizer.getNumberOfBands();
    }

    public int[] getEqBandFreqRange(short band) {
        return equalizer.getBandFreqRange(band);
    }

    public short[] getEqBandLevelRange() {
        // Returns {min, max} band level in millibels, which is the range editEqBand expects for
        // level.
        return equalizer.getBandLevelRange();
    }

    /**
     * level is in millibels, and band runs from 0 to getEqBands() - 1. A missing equalizer is
     * first created with the stored useEqualizer flag.
     */
    public void editEqBand(short band, short level) {
        if (equalizer != null) {
            equalizer.setBandLevel(band, level);
        } else {
            initiateEq(EffectValues.useEqualizer);
            if (equalizer != null) {
                equalizer.setBandLevel(band, level);
            }
        }
    }
}
