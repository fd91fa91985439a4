/*
 * Shows the stored preset file names with checkboxes and, when the delete button is pressed,
 * deletes the checked files from the AudioFx folder on external storage. The list comes from
 * MainActivity.getStoredPresets when the view is created, and the adapter records the ticks.
 * onClick then walks the adapter's positions and deletes each ticked preset, showing one toast per
 * file.
 */
package com.melsalio.eq;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;

public class RemovePresetDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set through setActivity, and from the attached activity when the view is created, since a
     * dialog that the system recreates gets no setActivity call. It is used for the list layout
     * manager and for the toasts.
     */
    Activity activity;
    /**
     * Created in onCreateView. onClick reads it, so the buttons work only after the view exists.
     */
    RemovePresetAdapter adapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        View view = inflater.inflate(R.layout.remove_preset_dialog, container, false);
        view.findViewById(R.id.remove_preset_delete_button).setOnClickListener(this);
        view.findViewById(R.id.remove_preset_cancel_button).setOnClickListener(this);

        RecyclerView list = view.findViewById(R.id.remove_preset_dialog_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter = new RemovePresetAdapter(MainActivity.getStoredPresets()));

        return view;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.remove_preset_delete_button:
                // Every ticked preset is deleted in list order, each with its own success or error
                // toast. The dialog closes afterwards even if some deletions failed.
                for (int i = 0; i < adapter.getItemCount(); i++){
                    if (adapter.isChecked(i)){
                        removePreset(adapter.getPresetName(i));
                    }
                }
                dismiss();
                break;
            case R.id.remove_preset_cancel_button:
                dismiss();
                break;
        }

    }

    private void removePreset(String name){

        File presetDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioFx");
        // The name is appended to the folder path. File.delete returns false when the file is
        // absent or cannot be removed, which shows the error toast.
        File presetFile = new File(presetDirectory + "/" + name);

        if (presetFile.delete()){
            Toast.makeText(activity, R.string.preset_deleted_success, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(activity, R.string.preset_deleted_error, Toast.LENGTH_SHORT).show();
        }
    }
}
