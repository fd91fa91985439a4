/*
 * Lets the user pick an app color theme from a radio group and stores it as a style resource in
 * the default shared preferences under "appTheme". onCreate reads the stored style through
 * getThemeFromSettings, applies it and checks the matching radio button. The radio listener then
 * keeps the checked button's id in the theme field. Leaving through back or the toolbar home
 * button calls saveTheme, which maps that id back to a style, and then restarts MainActivity.
 */
package com.melsalio.eq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ThemeActivity extends AppCompatActivity {

    // Holds the style resource loaded from settings until a radio button is checked, then the checked button's id
    int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated layout and toolbar pick up
        // its attributes; this call also updates MainActivity.lightTheme, which is read further
        // down.
        theme = getThemeFromSettings();
        setTheme(theme);

        setContentView(R.layout.activity_theme);

        Toolbar toolbar = findViewById(R.id.theme_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TypedValue tv = new TypedValue();
            // The action bar background is resolved from the applied theme's colorPrimary
            // attribute, following references because the last argument is true, so the bar
            // matches the chosen style.
            getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
            int toolbarBackgroundColor = tv.data;
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbarBackgroundColor));
        }
        // lightTheme was just set by getThemeFromSettings, so the blue, green and pink themes get
        // a white title.
        if (MainActivity.lightTheme) toolbar.setTitleTextColor(Color.WHITE);

        RadioGroup options = findViewById(R.id.theme_options_list);
        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                theme = checkedId;
            }
        });
        // Checking a button fires the listener registered above, so theme changes from a style id
        // to a button id here. The listener must be set before this switch, or saveTheme would see
        // a style id and fall back to the default.
        switch (theme) {
            case R.style.AppThemeRed:
                RadioButton themeButtonRed = options.findViewById(R.id.theme_red_button);
                themeButtonRed.setChecked(true);
                break;
            case R.style.AppThemeBlue:
                RadioButton themeButtonBlue = options.findViewById(R.id.theme_blue_button);
                themeButtonBlue.setChecked(true);
                break;
            case R.style.AppThemeGreen:
                RadioButton themeButtonGreen = options.findViewById(R.id.theme_green_button);
                themeButtonGreen.setChecked(true);
                break;
            case R.style.AppThemePurple:
                RadioButton themeButtonPurple = options.findViewById(R.id.theme_purple_button);
                themeButtonPurple.setChecked(true);
                break;
            case R.style.AppThemePink:
                RadioButton themeButtonPink = options.findViewById(R.id.theme_pink_button);
                themeButtonPink.setChecked(true);
                break;
            case R.style.AppThemeDefault:
                RadioButton themeButtonDefault = options.findViewById(R.id.theme_default_button);
                themeButtonDefault.setChecked(true);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; instead MainActivity is started with CLEAR_TOP, which
        // removes activities above an existing MainActivity, this one included.
        saveTheme();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed saves and navigates as well, so the home button and the back key
                // end the same way.
                saveTheme();
                onBackPressed();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Turns the checked button id in theme back into a style resource. Any other value goes to the
     * default case and stores AppThemeDefault. apply() writes in the background, so the value is
     * already in memory for the next reader.
     */
    private void saveTheme() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        int appTheme;
        switch (theme) {
            case R.id.theme_red_button:
                appTheme = R.style.AppThemeRed;
                break;
            case R.id.theme_blue_button:
                appTheme = R.style.AppThemeBlue;
                break;
            case R.id.theme_green_button:
                appTheme = R.style.AppThemeGreen;
                break;
            case R.id.theme_purple_button:
                appTheme = R.style.AppThemePurple;
                break;
            case R.id.theme_pink_button:
                appTheme = R.style.AppThemePink;
                break;
            default:
                appTheme = R.style.AppThemeDefault;
        }
        editor.putInt("appTheme", appTheme);
        editor.apply();
    }

    /**
     * Stored values that match no case keep AppThemeDefault. Red sets lightTheme false, while
     * blue, green and pink set it true. Purple and default leave it unchanged. For example, a
     * stored AppThemeRed returns AppThemeRed with lightTheme false.
     */
    int getThemeFromSettings() {
        int selectedTheme = R.style.AppThemeDefault;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int appTheme = preferences.getInt("appTheme", R.style.AppThemeDefault);
        switch (appTheme) {
            case R.style.AppThemeRed:
                MainActivity.lightTheme = false;
                selectedTheme = R.style.AppThemeRed;
                break;
            case R.style.AppThemeBlue:
                MainActivity.lightTheme = true;
                selectedTheme = R.style.AppThemeBlue;
                break;
            case R.style.AppThemeGreen:
                MainActivity.lightTheme = true;
                selectedTheme = R.style.AppThemeGreen;
                break;
            case R.style.AppThemePurple:
                selectedTheme = R.style.AppThemePurple;
                break;
            case R.style.AppThemePink:
                MainActivity.lightTheme = true;
                selectedTheme = R.style.AppThemePink;
                break;
        }
        return selectedTheme;
    }
}
