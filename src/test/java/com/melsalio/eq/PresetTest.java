/*
 * Exercises the preset features behind the premium gate: the storage permission request, and
 * creating, loading and removing preset files in the AudioFx folder of external storage. Each test
 * launches with a billing service that owns premium, opens Presets from the options menu and picks
 * one of three items. The dialog that item opens is then found by its fragment tag after the main
 * looper has run. A preset file holds fourteen lines: the eight equalizer slider values, then a
 * value and a use flag for bass boost, the loudness enhancer and the virtualizer, in that order.
 * Permission results are handed to the activity directly, with the item index as the request code.
 */
package com.melsalio.eq;

import android.Manifest;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Storage permission, and creating, loading and removing presets. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {

    /**
     * Indexed in step with ITEMS (0 create, 1 load, 2 remove); the same index serves as the
     * permission request code.
     */
    private static final String[] TAGS = {"createPresetDialog", "loadPresetDialog", "removePresetDialog"};
    private static final String[] ITEMS = {"Create preset", "Load preset", "Remove preset"};

    /**
     * Set when the test instance is built, from the external storage directory at that moment.
     */
    private final File presetDirectory = new File(Environment.getExternalStorageDirectory(), "AudioFx");

    /**
     * Premium is owned so that Presets opens its item list; the permission is granted only when
     * asked for, otherwise each item goes to the explanation alert.
     */
    private static MainActivity launchWithPremium(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        StartExample.installBillingService(new PaidBillingService(true));
        return StartExample.launch().get();
    }

    /**
     * Returns the dialog fragment the item opened, or null when the item shows a toast or an alert
     * instead.
     */
    private static DialogFragment openPresetItem(MainActivity main, int item) {
        UserActions.click(main.findViewById(R.id.options_menu_button));
        UserActions.clickPopupMenuItem("Presets");
        UserActions.clickPopupMenuItem(ITEMS[item]);
        return shownDialog(main, item);
    }

    private static DialogFragment shownDialog(MainActivity main, int item) {
        // Runs pending main-thread work, such as the fragment transaction that shows the dialog,
        // so the lookup by tag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(TAGS[item]);
    }

    /**
     * Lines are joined with newlines and no trailing newline, then written as UTF-8; mkdirs
     * creates the folder if it is not there yet.
     */
    private void storePreset(String name, String... lines) throws Exception {
        presetDirectory.mkdirs();
        Files.write(new File(presetDirectory, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withoutStorageAccessEachItemExplainsAndRequestsIt() {
        MainActivity main = launchWithPremium(false);
        for (int item = 0; item < ITEMS.length; item++) {
            // Without the permission no dialog fragment appears; an explanation alert does, and
            // its positive button asks for the write permission with the item index as the request
            // code.
            assertNull(openPresetItem(main, item));
            AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.permission_alert_text), ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
            UserActions.click(explanation.getButton(DialogInterface.BUTTON_POSITIVE));
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(item, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        }
    }

    @Test
    public void grantOpensAskedDialogAndRefusalOpensNothing() throws Exception {
        // A stored preset lets the load and remove dialogs open once permission is granted, since
        // without presets those items toast instead.
        storePreset("rock", "1");
        MainActivity main = launchWithPremium(false);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (int item = 0; item < ITEMS.length; item++) {
            // A denial opens nothing, while a grant under the same code opens that item's dialog.
            main.onRequestPermissionsResult(item, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(shownDialog(main, item));
            main.onRequestPermissionsResult(item, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertNotNull(TAGS[item], shownDialog(main, item));
        }
    }

    /**
     * Returns the create dialog so a caller can check whether it stayed open after a refused name.
     */
    private static DialogFragment createPreset(MainActivity main, String name) {
        DialogFragment dialog = openPresetItem(main, 0);
        ((EditText) dialog.getView().findViewById(R.id.preset_name_edit)).setText(name);
        UserActions.click(dialog.getView().findViewById(R.id.create_preset_confirm_button));
        return dialog;
    }

    @Test
    public void createPresetSavesCurrentValuesAsFile() throws Exception {
        MainActivity main = launchWithPremium(true);
        // The folder does not exist before the first save; creating a preset makes it.
        assertFalse(presetDirectory.exists());
        ((SeekBar) main.findViewById(R.id.eq_slider_2)).setProgress(80);
        ((SeekBar) main.findViewById(R.id.virtualizer_slider)).setProgress(30);
        createPreset(main, "rock");
        assertEquals(main.getString(R.string.preset_saved), ShadowToast.getTextOfLatestToast());
        createPreset(main, "jazz");

        // In line order: the eight slider values with slider 2 at 80, then bass boost 50 and off,
        // loudness enhancer 50 and off, and virtualizer 30 and off; the virtualizer value is saved
        // even though its switch is off.
        assertEquals(Arrays.asList("50", "80", "50", "50", "50", "50", "50", "50", "50", "false", "50", "false", "30", "false"),
                Files.readAllLines(new File(presetDirectory, "rock").toPath()));
        assertTrue(new File(presetDirectory, "jazz").isFile());
    }

    @Test
    public void createPresetToastsWhenFolderCannotBeMade() throws Exception {
        MainActivity main = launchWithPremium(true);
        // External storage now points at a path that does not exist, and saving must end in the
        // storage error toast rather than a file.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage").resolve("missing"));
        createPreset(main, "rock");
        assertEquals(main.getString(R.string.storage_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createPresetRefusesEmptyAndStoredNames() throws Exception {
        storePreset("rock", "1");
        MainActivity main = launchWithPremium(true);

        // An empty name is refused with a toast and writes no file; the dialog is closed before
        // the next attempt, so the tag lookup finds the dialog that attempt opens.
        DialogFragment dialog = createPreset(main, "");
        assertEquals(main.getString(R.string.no_name_entered), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("rock"), Arrays.asList(presetDirectory.list()));
        dialog.dismiss();

        // An existing name is refused, the dialog stays open for another name, and the stored file
        // keeps its content.
        dialog = createPreset(main, "rock");
        assertEquals(main.getString(R.string.preset_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(Arrays.asList("1"), Files.readAllLines(new File(presetDirectory, "rock").toPath()));
    }

    @Test
    public void loadPresetReadsChosenFileAndReopensMainScreen() throws Exception {
        // Fourteen values: sliders 1 to 8, then bass boost 90 and on, loudness enhancer 80 and
        // off, virtualizer 70 and on.
        storePreset("jazz", "1", "2", "3", "4", "5", "6", "7", "8", "90", "true", "80", "false", "70", "true");
        storePreset("rock", "0");
        MainActivity main = launchWithPremium(true);
        DialogFragment dialog = openPresetItem(main, 1);
        Spinner spinner = dialog.getView().findViewById(R.id.load_preset_spinner);
        assertEquals(2, spinner.getCount());
        // The test does not fix the spinner order, so the position of jazz is looked up among the
        // two items.
        spinner.setSelection(Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1)).indexOf("jazz"));
        UserActions.click(dialog.getView().findViewById(R.id.load_preset_confirm_button));

        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, EffectValues.eqSliderValues);
        assertEquals(90, EffectValues.bassBoostSliderValue);
        assertTrue(EffectValues.useBassBoost);
        assertEquals(80, EffectValues.loudnessEnhancerSliderValue);
        assertFalse(EffectValues.useLoudnessEnhancer);
        assertEquals(70, EffectValues.virtualizerSliderValue);
        assertTrue(EffectValues.useVirtualizer);
        // The toast appends the preset name after a space.
        assertEquals(main.getString(R.string.preset_loaded) + " jazz", ShadowToast.getTextOfLatestToast());

        // Loading starts MainActivity again; a screen built from that intent shows the loaded
        // values.
        Intent reopen = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        assertEquals(3, ((SeekBar) reopened.findViewById(R.id.eq_slider_3)).getProgress());
        assertEquals(70, ((SeekBar) reopened.findViewById(R.id.virtualizer_slider)).getProgress());
        // Loaded values are also stored in preferences, the eighth slider under slider8Value.
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(main).getInt("slider8Value", 0));
    }

    @Test
    public void loadPresetStopsAtLineThatIsNoNumber() throws Exception {
        storePreset("broken", "10", "20", "x", "40");
        MainActivity main = launchWithPremium(true);
        DialogFragment dialog = openPresetItem(main, 1);
        UserActions.click(dialog.getView().findViewById(R.id.load_preset_confirm_button));
        // Reading stops at the first line that is not a number: sliders 1 and 2 take 10 and 20,
        // the rest keep 50, and the later 40 is never read.
        assertArrayEquals(new int[]{10, 20, 50, 50, 50, 50, 50, 50}, EffectValues.eqSliderValues);
    }

    @Test
    public void loadGrantedWithoutPresetFolderConfirmsNothing() {
        // No presets exist and the permission arrives through the callback, which still opens the
        // load dialog; confirming then toasts and closes it.
        MainActivity main = launchWithPremium(false);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        DialogFragment dialog = shownDialog(main, 1);
        UserActions.click(dialog.getView().findViewById(R.id.load_preset_confirm_button));
        assertEquals(main.getString(R.string.no_presets_saved), ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog(main, 1));
    }

    @Test
    public void loadAndRemoveWithoutPresetsToastInstead() {
        MainActivity main = launchWithPremium(true);
        // Only load and remove are tried, since creating needs no stored presets; both show a
        // toast instead of a dialog.
        for (int item = 1; item < ITEMS.length; item++) {
            assertNull(openPresetItem(main, item));
            assertEquals(main.getString(R.string.no_presets_saved), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void removePresetDeletesTickedFiles() throws Exception {
        storePreset("jazz", "1");
        storePreset("pop", "1");
        storePreset("rock", "1");
        MainActivity main = launchWithPremium(true);
        DialogFragment dialog = openPresetItem(main, 2);
        RecyclerView list = dialog.getView().findViewById(R.id.remove_preset_dialog_list);
        // Each of the three stored presets gets a row; rows are matched by their text, not by
        // their position.
        assertEquals(3, list.getChildCount());
        for (int row = 0; row < 3; row++) {
            TextView name = list.getChildAt(row).findViewById(R.id.remove_list_item_name);
            CheckBox box = list.getChildAt(row).findViewById(R.id.remove_list_item_checkbox);
            if (!name.getText().toString().equals("pop")) {
                // Clicking the name ticks the row's checkbox, so jazz and rock are ticked and pop
                // is left alone.
                name.performClick();
                assertTrue(box.isChecked());
            }
        }
        UserActions.click(dialog.getView().findViewById(R.id.remove_preset_delete_button));

        assertEquals(Arrays.asList("pop"), Arrays.asList(presetDirectory.list()));
        // Exactly two toasts are shown in this test, and the latest reports a successful deletion.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.preset_deleted_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removePresetDeletesOnlyTickedPresetWhenRowsAreReused() throws Exception {
        // Thirty presets, more than the list shows at once, so scrolling makes the RecyclerView
        // reuse row views.
        for (int i = 10; i < 40; i++) {
            storePreset("preset" + i, "1");
        }
        MainActivity main = launchWithPremium(true);
        DialogFragment dialog = openPresetItem(main, 2);
        RecyclerView list = dialog.getView().findViewById(R.id.remove_preset_dialog_list);
        TextView first = list.getChildAt(0).findViewById(R.id.remove_list_item_name);
        String ticked = first.getText().toString();
        first.performClick();
        for (int step = 0; step < 10; step++) {
            // Scrolling moves the ticked row away and hands its view to other presets; the tick
            // must stay with its preset.
            list.scrollBy(0, 100);
        }
        UserActions.click(dialog.getView().findViewById(R.id.remove_preset_delete_button));

        // Only the one ticked preset is gone, so 29 of the 30 remain.
        assertEquals(29, presetDirectory.list().length);
        assertFalse(new File(presetDirectory, ticked).exists());
    }

    @Test
    public void removeDialogRecreatedBySystemStillDeletes() throws Exception {
        storePreset("rock", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartExample.installBillingService(new PaidBillingService(true));
        ActivityController<MainActivity> controller = StartExample.launch();
        openPresetItem(controller.get(), 2);
        // The remove dialog is still open when the activity is recreated, so the fragment manager
        // rebuilds it on the new activity.
        controller.recreate();

        DialogFragment dialog = shownDialog(controller.get(), 2);
        RecyclerView list = dialog.getView().findViewById(R.id.remove_preset_dialog_list);
        list.getChildAt(0).findViewById(R.id.remove_list_item_name).performClick();
        UserActions.click(dialog.getView().findViewById(R.id.remove_preset_delete_button));
        // The rebuilt dialog still lists the preset and deletes it once ticked.
        assertEquals(0, presetDirectory.list().length);
        assertEquals(controller.get().getString(R.string.preset_deleted_success), ShadowToast.getTextOfLatestToast());
    }
}
