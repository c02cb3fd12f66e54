// Stand-in for the host library's NetworkWarmingDialogFragment: asks whether to go on over a
// mobile network and reports the answer to the hosting activity.
package com.alvilin.base.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Builds an AlertDialog whose OK and Cancel buttons report to the hosting activity through
 * NetworkWarmingListener; when the activity does not implement it, getListener gives null and the
 * click is dropped.
 */
@SuppressWarnings("deprecation")
public class NetworkWarmingDialogFragment extends DialogFragment {

    /** Implemented by the activity that shows the dialog. */
    public interface NetworkWarmingListener {
        void onOkClick(DialogFragment dialog);

        void onCancelClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Mobile network")
                .setMessage("You are on a mobile network. Playing music may use your data plan. Continue?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkWarmingListener listener = getListener();
                        if (listener != null) {
                            listener.onOkClick(NetworkWarmingDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkWarmingListener listener = getListener();
                        if (listener != null) {
                            listener.onCancelClick(NetworkWarmingDialogFragment.this);
                        }
                    }
                })
                .create();
    }

    private NetworkWarmingListener getListener() {
        Activity activity = getActivity();
        return activity instanceof NetworkWarmingListener ? (NetworkWarmingListener) activity : null;
    }
}
