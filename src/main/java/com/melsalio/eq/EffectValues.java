package com.melsalio.eq;

import android.app.Application;

// This class will save and share the vital effect values as global variables.
public class EffectValues extends Application {
    /**
     * The use flags say whether each effect is switched on; the supports flags record whether
     * FxService could create it.
     */
    static boolean useEqualizer;
    static boolean useBassBoost;
    static boolean useLoudnessEnhancer;
    static boolean useVirtualizer;

    static boolean supportsEqualizer;
    static boolean supportsBassBoost;
    static boolean supportsLoudnessEnhancer;
    static boolean supportsVirtualizer;

    static int[] eqSliderValues;
    static int bassBoostSliderValue;
    static int loudnessEnhancerSliderValue;
    static int virtualizerSliderValue;
}
