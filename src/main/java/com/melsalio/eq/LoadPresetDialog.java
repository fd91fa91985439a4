/*
 * Shows the saved preset names in a spinner. On confirm, it reads the chosen file line by line
 * into the shared fields of EffectValues and then relaunches MainActivity through an intent.
 * onCreateView must set activity before building the adapter, since the adapter and every toast
 * use it as their context. Cancel, an empty list and a finished or failed load all dismiss the
 * dialog.
 */
package com.melsalio.eq;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Lists preset files from AudioFx and loads the chosen one into EffectValues. The spinner adapter
 * is built with the activity, which is taken from the attached one when the view is created.
 */
public class LoadPresetDialog extends DialogFragment implements View.OnClickListener {
    Spinner loadPresetSpinner;
    Activity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Must run before setAdapter below, because getStoredPresets builds the adapter with this
        // context.
        activity = getActivity();
        View view = inflater.inflate(R.layout.load_preset_dialog, container, false);
        loadPresetSpinner = view.findViewById(R.id.load_preset_spinner);
        loadPresetSpinner.setAdapter(getStoredPresets());

        view.findViewById(R.id.load_preset_confirm_button).setOnClickListener(this);
        view.findViewById(R.id.load_preset_cancel_button).setOnClickListener(this);

        return view;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.load_preset_confirm_button:
                // An empty preset folder leaves nothing selected.
                if (loadPresetSpinner.getSelectedItem() == null) {
                    Toast.makeText(activity, R.string.no_presets_saved, Toast.LENGTH_SHORT).show();
                    this.dismiss();
                    break;
                }
                String selectedItem = loadPresetSpinner.getSelectedItem().toString();

                // The spinner text is the file name, matching how CreatePresetDialog names the
                // files it writes.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioFx/" + selectedItem);

                // try-with-resources closes the reader on every path, including a parse failure.
                try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    String input;
                    // i counts value lines only, because the flag lines are consumed inside the
                    // loop body.
                    int i = 0;

                    while ((input = buffer.readLine()) != null) {
                        // A line that is not an integer throws NumberFormatException, which ends
                        // the load in the catch with the earlier values already stored.
                        int value = Integer.valueOf(input);

                        if (i < 8) {
                            // eqSliderValues must already hold at least eight entries, or this
                            // index throws into the catch below.
                            EffectValues.eqSliderValues[i] = value;
                        } else if (i == 8) {
                            EffectValues.bassBoostSliderValue = value;
                            // The on/off flag follows on its own line.
                            EffectValues.useBassBoost =  Boolean.valueOf(buffer.readLine());
                        } if (i == 9) {
                            EffectValues.loudnessEnhancerSliderValue = value;
                            // Boolean.valueOf gives true only for "true" in any letter case. Any
                            // other text, or null when the file has ended, gives false.
                            EffectValues.useLoudnessEnhancer =  Boolean.valueOf(buffer.readLine());
                        } if (i == 10) {
                            EffectValues.virtualizerSliderValue = value;
                            EffectValues.useVirtualizer =  Boolean.valueOf(buffer.readLine());
                        }

                        i++;
                    }

                    // Refresh activity.
                    ((MainActivity) activity).onPause();

                    Intent mainActivityIntent = new Intent(activity, MainActivity.class);
                    // CLEAR_TOP removes any activities above an existing MainActivity in its task
                    // instead of stacking another copy on top.
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainActivityIntent);

                    String textToToast = activity.getString(R.string.preset_loaded) + " " + selectedItem;
                    Toast.makeText(activity, textToToast, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // A failed load prints the stack trace without a toast, and the dialog is
                    // still dismissed below.
                    e.printStackTrace();
                }

                this.dismiss();
                break;
            case R.id.load_preset_cancel_button:
                this.dismiss();
                break;
        }
    }

    private ArrayAdapter<String> getStoredPresets() {
        // The names come from MainActivity.getStoredPresets, and each one is shown with the
        // dropdown item layout.
        return new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item, MainActivity.getStoredPresets());
    }
}
