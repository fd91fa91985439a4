/*
 * Hosts the equalizer screen. It applies the theme saved in default shared preferences, builds a
 * toolbar with an options popup, a two-tab pager and an equalizer on/off switch, and saves effect
 * state back to preferences on pause. The options popup leads to the preset create, load and
 * remove dialogs, gated first by the premium flag and then by the external storage write
 * permission. When that permission is missing, a request runs, and onRequestPermissionsResult
 * opens the matching dialog once it is granted. getStoredPresets gives the preset dialogs the file
 * names to show.
 */
package com.melsalio.eq;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult. Each
     * must differ from the other two so that a result reopens the right dialog;
     * hasStoragePermission picks one from its function string.
     */
    int REQUEST_STORAGE_NEW_PRESET = 0;
    int REQUEST_STORAGE_LOAD_PRESET = 1;
    int REQUEST_STORAGE_REMOVE_PRESET = 2;

    /**
     * Set to this in onCreate before any listener can run. The anonymous listeners use it as their
     * Context and cast it back to MainActivity for the service.
     */
    Activity activity;
    /**
     * Created in initiateUI. onEffectsSwitch and onConfigurationChanged call into it, so they rely
     * on initiateUI having run.
     */
    MainTabAdapter mainTabAdapter;

    /**
     * Handed to the tab adapter and to the equalizer switch listener when the UI is built in
     * onCreate, and read by the tab fragments when their views are created.
     */
    static FxService fxService;

    /**
     * Loaded from preferences in onCreate, possibly overwritten later by the billing callback, and
     * written back in onPause. Menu handlers read it at click time, so a billing result that
     * arrives after the screen opens takes effect on the next click.
     */
    static boolean hasPremiumFeatures;

    /**
     * Set as a side effect of getThemeFromSettings and read right after in onCreate to decide
     * whether the toolbar title is drawn white.
     */
    static boolean lightTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme must be chosen before setContentView, because the layout is inflated with the
        // theme's attributes. getThemeFromSettings also sets lightTheme, which is read a few lines
        // below.
        int theme = getThemeFromSettings();

        setTheme(theme);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Resolves colorPrimary from the theme just applied, so the action bar background
            // matches the chosen theme; tv.data holds the resolved color as an int.
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
            int toolbarBackgroundColor = tv.data;
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbarBackgroundColor));
        }

        if (lightTheme) {
            toolbar.setTitleTextColor(Color.WHITE);
        }

        ImageButton optionsButton = findViewById(R.id.options_menu_button);
        activity = this;
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The menus are built anew on each click and anchored to the options button. The
                // presets item opens a second popup anchored to the same view.
                final PopupMenu menu = new PopupMenu(activity, v);
                menu.inflate(R.menu.options_menu);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        boolean clicked = true;

                        switch (menuItem.getItemId()) {

                            case R.id.options_presets:

                                // Without premium, the presets item shows an upgrade alert instead
                                // of the preset menu; its positive button opens BillingActivity.
                                if (hasPremiumFeatures) {

                                    PopupMenu presetMenu = new PopupMenu(activity, v);
                                    presetMenu.inflate(R.menu.preset_options_menu);
                                    presetMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem presetMenuItem) {

                                            boolean presetClicked = true;

                                            switch (presetMenuItem.getItemId()) {

                                                case R.id.options_create_preset:

                                                    // When permission is missing, hasStoragePermission
                                                    // returns false and shows its own explanation
                                                    // dialog. The preset dialog then opens from
                                                    // onRequestPermissionsResult after the user grants
                                                    // the permission.
                                                    if (hasStoragePermission("createPreset")) {
                                                        CreatePresetDialog dialog = new CreatePresetDialog();
                                                        dialog.setActivity(activity);
                                                        dialog.show(getFragmentManager(), "createPresetDialog");
                                                    }
                                                    break;
                                                case R.id.options_load_preset:

                                                    if (hasStoragePermission("loadPreset")) {

                                                        // An empty or missing preset folder gives a
                                                        // zero-length array, so the user sees a toast
                                                        // instead of a dialog with an empty list.
                                                        if (getStoredPresets().length > 0) {
                                                            LoadPresetDialog dialog = new LoadPresetDialog();
                                                            dialog.setActivity(activity);
                                                            dialog.show(getFragmentManager(), "loadPresetDialog");
                                                        } else {
                                                            Toast.makeText(activity, R.string.no_presets_saved, Toast.LENGTH_SHORT).show();
                                                        }

                                                    }

                                                    break;
                                                case R.id.options_remove_preset:

                                                    if (hasStoragePermission("removePreset")) {

                                                        if (getStoredPresets().length > 0) {
                                                            RemovePresetDialog dialog = new RemovePresetDialog();
                                                            dialog.setActivity(activity);
                                                            dialog.show(getFragmentManager(), "removePresetDialog");
                                                        } else {
                                                            Toast.makeText(activity, R.string.no_presets_saved, Toast.LENGTH_SHORT).show();
                                                        }

                                                    }

                                                    break;
                                                default:
                                                    // Returning false tells the popup that the click was
                                                    // not handled here.
                                                    presetClicked = false;
                                                    break;
                                            }

                                            return presetClicked;
                                        }
                                    });

                                    presetMenu.show();

                                } else {
                                    AlertDialog.Builder premiumAlert = new AlertDialog.Builder(activity);
                                    premiumAlert.setNegativeButton(R.string.alert_negative_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    premiumAlert.setPositiveButton(R.string.premium_upgrade_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(activity, BillingActivity.class));
                                        }
                                    });

                                    premiumAlert.setMessage(R.string.premium_alert_text);
                                    premiumAlert.show();
                                }
                                break;
                            case R.id.options_app_theme:

                                // A theme saved under appTheme only takes effect the next time
                                // onCreate runs, since getThemeFromSettings is called only there.
                                if (hasPremiumFeatures) {
                                    startActivity(new Intent(activity, ThemeActivity.class));

                                } else {
                                    AlertDialog.Builder premiumAlert = new AlertDialog.Builder(activity);
                                    premiumAlert.setNegativeButton(R.string.alert_negative_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    premiumAlert.setPositiveButton(R.string.premium_upgrade_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(activity, BillingActivity.class));
                                        }
                                    });

                                    premiumAlert.setMessage(R.string.premium_alert_text);
                                    premiumAlert.show();
                                }
                                break;
                            default:
                                clicked = false;
                                break;
                        }

                        return clicked;

                    }
                });

                menu.show();
            }
        });

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag defaults to false. While it is false, billing setup runs to check for a
        // purchase.
        hasPremiumFeatures = settings.getBoolean("hasPremiumFeatures", false);

        if (!hasPremiumFeatures) {

            BillingManager billingManager = new BillingManager(this);

            // Runs after setupServiceConnection finishes and overwrites the static flag with its
            // result, which onPause then saves.
            billingManager.finishedListener = new IABFinishedListener() {

                @Override
                public void onSetupFinished(boolean manager) {
                    hasPremiumFeatures = manager;
                }
            };

            billingManager.setupServiceConnection(true);
        }

        // The static service is passed as it stands when onCreate runs. The adapter and the switch
        // listener keep that reference.
        initiateUI(fxService);
    }

    public void onEffectsSwitch(boolean effects) {

        // Only disabling shows a toast; both directions are forwarded to the tab fragments.
        if (!effects) {
            Toast.makeText(activity, R.string.effects_disabled, Toast.LENGTH_SHORT).show();
        }

        // Needs both tab fragments to exist already, because MainTabAdapter.switchUIEffects calls
        // into each one.
        mainTabAdapter.switchUIEffects(effects);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hands the service to both tab fragments again after a configuration change.
        mainTabAdapter.screenOrientationChanged();
    }

    @Override
    protected void onPause() {

        // Effect state lives in static EffectValues fields. It is written on every pause so the
        // next onCreate and the fragments can read it back from preferences.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("hasPremiumFeatures", hasPremiumFeatures);
        editor.putBoolean("useEqualizer", EffectValues.useEqualizer);
        editor.putBoolean("useBassBoost", EffectValues.useBassBoost);
        editor.putBoolean("useLoudnessEnhancer", EffectValues.useLoudnessEnhancer);
        editor.putBoolean("useVirtualizer", EffectValues.useVirtualizer);

        // When the array is present it must hold at least eight entries, one per slider key; a
        // shorter array throws at the first missing index.
        if (EffectValues.eqSliderValues != null) {
            editor.putInt("slider1Value", EffectValues.eqSliderValues[0]);
            editor.putInt("slider2Value", EffectValues.eqSliderValues[1]);
            editor.putInt("slider3Value", EffectValues.eqSliderValues[2]);
            editor.putInt("slider4Value", EffectValues.eqSliderValues[3]);
            editor.putInt("slider5Value", EffectValues.eqSliderValues[4]);
            editor.putInt("slider6Value", EffectValues.eqSliderValues[5]);
            editor.putInt("slider7Value", EffectValues.eqSliderValues[6]);
            editor.putInt("slider8Value", EffectValues.eqSliderValues[7]);
        }

        editor.putInt("bassBoostSliderValue", EffectValues.bassBoostSliderValue);
        editor.putInt("loudnessEnhancerSliderValue", EffectValues.loudnessEnhancerSliderValue);
        editor.putInt("virtualizerSliderValue", EffectValues.virtualizerSliderValue);

        // apply writes the edits in the background and reports no failure.
        editor.apply();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first grant result is checked, since each request asks for the single storage
        // permission. A denial, or an empty result when the request is interrupted, opens nothing.
        if (requestCode == REQUEST_STORAGE_NEW_PRESET) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CreatePresetDialog dialog = new CreatePresetDialog();
                dialog.setActivity(this);
                dialog.show(getFragmentManager(), "createPresetDialog");
            }
        }

        if (requestCode == REQUEST_STORAGE_LOAD_PRESET) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This path does not repeat the empty-folder check done in the menu, so the dialog
                // can open with an empty list.
                LoadPresetDialog dialog = new LoadPresetDialog();
                dialog.setActivity(activity);
                dialog.show(getFragmentManager(), "loadPresetDialog");
            }
        }

        if (requestCode == REQUEST_STORAGE_REMOVE_PRESET) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                RemovePresetDialog dialog = new RemovePresetDialog();
                dialog.setActivity(activity);
                dialog.show(getFragmentManager(), "removePresetDialog");
            }
        }

    }

    /**
     * Builds the tab pager and the equalizer switch around the given service; onCreate calls it
     * once.
     */
    public void initiateUI(final FxService service) {

        final TabLayout tabLayout = findViewById(R.id.main_tab_layout);
        final ViewPager viewPager = findViewById(R.id.main_view_pager);
        mainTabAdapter = new MainTabAdapter(getSupportFragmentManager(), this, service);
        viewPager.setAdapter(mainTabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Each callback sets the pager to the position of the tab it receives.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        Switch eqSwitch = findViewById(R.id.equalizer_switch);
        // The initial state is set before the listener is attached, so restoring it does not call
        // switchEq.
        eqSwitch.setChecked(EffectValues.useEqualizer);
        eqSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each toggle updates the shared EffectValues flag before telling the service, so
                // the value saved in onPause matches the switch.
                if (!isChecked) {
                    EffectValues.useEqualizer = false;
                    service.switchEq(false, (MainActivity) activity);

                } else {
                    EffectValues.useEqualizer = true;
                    service.switchEq(true, (MainActivity) activity);
                }
            }
        });

    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it returns false
     * at once and shows a dialog whose positive button requests the permission with the request
     * code for function; for example, loadPreset gives REQUEST_STORAGE_LOAD_PRESET, 1. A function
     * string other than the three known names requests nothing.
     */
    private boolean hasStoragePermission(final String function) {

        boolean hasPermission;
        int storagePermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        } else {
            hasPermission = false;

            final AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this);

            permissionDialog.setPositiveButton(R.string.alert_positive_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (function.equals("createPreset")) {
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_NEW_PRESET);
                    }

                    if (function.equals("loadPreset")) {
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_LOAD_PRESET);
                    }

                    if (function.equals("removePreset")) {
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_REMOVE_PRESET);
                    }

                    dialog.dismiss();
                }
            });

            permissionDialog.setNegativeButton(R.string.alert_negative_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            permissionDialog.setMessage(R.string.permission_alert_text);
            AlertDialog permissionAlert = permissionDialog.create();
            permissionAlert.show();

        }
        return hasPermission;
    }

    /**
     * Returns bare file names, not paths. Callers join them to the same AudioFx folder path.
     */
    static String[] getStoredPresets() {

        // Presets are files in the AudioFx folder at the root of external storage.
        // LoadPresetDialog and RemovePresetDialog call this.
        File presetDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioFx");
        String[] presets = presetDirectory.list();
        // list() gives null when the preset folder doesn't exist yet
        return presets != null ? presets : new String[0];
    }

    /**
     * Maps the stored appTheme value, a style resource id, to the theme to apply and sets
     * lightTheme. A value matching none of the cases, including the default, gives AppThemeDefault
     * with lightTheme false. For example, a stored AppThemePink gives theme AppThemePink and
     * lightTheme true, so the toolbar title is drawn white.
     */
    int getThemeFromSettings() {
        int theme = R.style.AppThemeDefault;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int appTheme = settings.getInt("appTheme", R.style.AppThemeDefault);
        // Reset first because the static flag outlives the activity; without this, switching from
        // a light theme to a dark one would keep the old value.
        lightTheme = false;

        switch (appTheme) {

            case R.style.AppThemeBlue:
                theme = R.style.AppThemeBlue;
                lightTheme = true;
                break;
            case R.style.AppThemeGreen:
                theme = R.style.AppThemeGreen;
                lightTheme = true;
                break;
            case R.style.AppThemePink:
                theme = R.style.AppThemePink;
                lightTheme = true;
                break;
            case R.style.AppThemePurple:
                theme = R.style.AppThemePurple;
                break;
            case R.style.AppThemeRed:
                theme = R.style.AppThemeRed;
                lightTheme = false;
                break;
        }

        return theme;
    }
}
