/*
 * Robolectric tests of the theme picker, reached as a user reaches it: the main screen's options
 * button is tapped, "App theme" is picked from the popup, and the activity started by that intent
 * is built. Tests seed or read the "appTheme" integer in default preferences and check which radio
 * button starts checked. They leave through back or the up button and then check the stored style
 * and the intent that leads back to MainActivity. The toolbar colour of a rebuilt main screen
 * shows which theme took effect.
 */
package com.melsalio.eq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App themes. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /**
     * Default preferences of the Robolectric application. Seeding "appTheme" here before
     * openThemes decides which button starts checked, so writes use commit to be in place before
     * the screen is built.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static ThemeActivity openThemes() {
        StartExample.installBillingService(new PaidBillingService(true));
        MainActivity main = StartExample.launch().get();
        UserActions.click(main.findViewById(R.id.options_menu_button));
        UserActions.clickPopupMenuItem("App theme");
        return Robolectric.buildActivity(ThemeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The cast assumes a plain colour background and throws ClassCastException if the toolbar has
     * any other drawable.
     */
    private static int toolbarColor(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.main_toolbar).getBackground()).getColor();
    }

    @Test
    public void pickedThemeIsStoredAndMainScreenReopensInIt() {
        preferences.edit().putInt("appTheme", R.style.AppThemeGreen).commit();
        ThemeActivity themes = openThemes();
        RadioGroup options = themes.findViewById(R.id.theme_options_list);
        // The stored green style must map back to its own button when the picker opens.
        assertEquals(R.id.theme_green_button, options.getCheckedRadioButtonId());

        ((RadioButton) themes.findViewById(R.id.theme_purple_button)).setChecked(true);
        themes.onBackPressed();
        assertEquals(R.style.AppThemePurple, preferences.getInt("appTheme", 0));
        Intent reopen = shadowOf(themes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // CLEAR_TOP brings an existing main screen forward and closes the picker above it, instead
        // of stacking a second main screen.
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The main screen is rebuilt from the reopen intent, so its toolbar shows the stored
        // purple style, expected as this opaque colour.
        assertEquals(0xFF6A1B9A, toolbarColor(Robolectric.buildActivity(MainActivity.class, reopen).setup().get()));
    }

    @Test
    public void upButtonStoresPickedTheme() {
        ThemeActivity themes = openThemes();
        assertEquals(R.id.theme_default_button, ((RadioGroup) themes.findViewById(R.id.theme_options_list)).getCheckedRadioButtonId());
        ((RadioButton) themes.findViewById(R.id.theme_red_button)).setChecked(true);
        // android.R.id.home is the up button, a second exit that must store the pick just as back
        // does.
        shadowOf(themes).clickMenuItem(android.R.id.home);
        assertEquals(R.style.AppThemeRed, preferences.getInt("appTheme", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedValueThatIsNoThemeFallsBackToDefault() {
        // 12345 is an arbitrary integer that matches no theme style.
        preferences.edit().putInt("appTheme", 12345).commit();
        ThemeActivity themes = openThemes();
        assertEquals(R.id.theme_default_button, ((RadioGroup) themes.findViewById(R.id.theme_options_list)).getCheckedRadioButtonId());
        // A fresh launch checks that the bad stored value does not break the main screen, whose
        // toolbar shows the default theme's colour.
        MainActivity main = StartExample.launch().get();
        assertEquals(0xFF37474F, toolbarColor(main));
    }
}
