/*
 * Collects a preset name in a dialog, turns the shared effect settings in EffectValues into
 * newline-separated text and writes that text as a new file in an AudioFx folder at the root of
 * external storage. onCreateView inflates the layout and sends both button clicks to onClick.
 * onClick builds the text and hands it to savePreset. savePreset creates the folder if needed,
 * refuses a name already in it and reports each outcome with a toast. The activity field is the
 * toast context for both methods.
 */
package com.melsalio.eq;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the current effect values as a file named after the entered preset, under AudioFx on
 * external storage. The toasts use the activity given by setActivity or, once the view is created,
 * the attached one.
 */
public class CreatePresetDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Set in onCreateView and read in onClick to get the name the user typed.
     */
    EditText presetNameEdit;
    Activity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View view = inflater.inflate(R.layout.create_preset_dialog, container, false);
        presetNameEdit = view.findViewById(R.id.preset_name_edit);

        view.findViewById(R.id.create_preset_confirm_button).setOnClickListener(this);
        view.findViewById(R.id.create_preset_cancel_button).setOnClickListener(this);

        return view;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_preset_confirm_button:
                String presetName = presetNameEdit.getText().toString();

                // Only a completely empty field is rejected, so a name made of spaces passes and
                // becomes a file name exactly as typed.
                if (presetName.equals("")) {
                    Toast.makeText(activity, R.string.no_name_entered, Toast.LENGTH_SHORT).show();
                } else {
                    // The text holds one value per line: every equalizer slider value in array
                    // order, then bass boost level and flag, loudness level and flag, and
                    // virtualizer level and flag, with no newline after the last. For two bands
                    // {300, -150}, with bass 500/true, loudness 0/false and virtualizer 200/true,
                    // the text is "300\n-150\n500\ntrue\n0\nfalse\n200\ntrue".
                    String presetValues = "";

                    // Equalizer values
                    for (int value : EffectValues.eqSliderValues) {
                        presetValues += value + "\n";
                    }
                    presetValues += EffectValues.bassBoostSliderValue + "\n";
                    presetValues += EffectValues.useBassBoost + "\n";
                    presetValues += EffectValues.loudnessEnhancerSliderValue + "\n";
                    presetValues += EffectValues.useLoudnessEnhancer + "\n";
                    presetValues += EffectValues.virtualizerSliderValue + "\n";
                    presetValues += EffectValues.useVirtualizer;

                    File presetDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioFx");

                    // The dialog stays open here, because savePreset decides whether it closes.
                    savePreset(activity, presetDirectory, presetName, presetValues);
                }

                break;
            case R.id.create_preset_cancel_button:
                // Cancel closes the dialog without writing anything.
                this.getDialog().dismiss();
                break;
        }
    }

    /**
     * The two main branches repeat the same steps. An existing folder is scanned at once. A
     * missing folder is first created by mkdir, which makes only that last level, and is then
     * scanned the same way. If mkdir fails, the method goes straight to the storage error toast.
     */
    private void savePreset(Activity activity, File presetDirectory, String presetName, String values) {

        try {
            if (presetDirectory.exists()) {
                boolean presetExists = false;
                File file;

                // Names are compared exactly, so a name that differs only in case counts as a new
                // preset. If list() returns null on an I/O error, this loop throws and the catch
                // below handles it.
                for (String preset : presetDirectory.list()) {

                    if (preset.equals(presetName)) {
                        presetExists = true;
                    }
                }

                if (!presetExists) {
                    file = new File(presetDirectory + "/" + presetName);

                    // createNewFile returns false if the file already exists or could not be made,
                    // and that case shows the storage error instead of writing.
                    if (file.createNewFile()) {
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(values.getBytes());
                        }

                        Toast.makeText(activity, R.string.preset_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
                    }

                    // The dialog closes after either write outcome, while a duplicate name keeps
                    // it open so another name can be typed.
                    this.getDialog().dismiss();
                } else {
                    Toast.makeText(activity, R.string.preset_already_exists, Toast.LENGTH_SHORT).show();
                }
            }
            else if (presetDirectory.mkdir()) {
                boolean presetExists = false;
                File file;

                for (String preset : presetDirectory.list()) {

                    if (preset.equals(presetName)) {
                        presetExists = true;
                    }
                }

                if (!presetExists) {
                    file = new File(presetDirectory + "/" + presetName);

                    if (file.createNewFile()) {
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(values.getBytes());
                        }

                        Toast.makeText(activity, R.string.preset_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
                    }

                    this.getDialog().dismiss();
                } else {
                    Toast.makeText(activity, R.string.preset_already_exists, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception from the checks, file creation or write ends here with the storage
            // error toast.
            Toast.makeText(activity, activity.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
