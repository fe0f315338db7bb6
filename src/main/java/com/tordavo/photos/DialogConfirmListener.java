package com.tordavo.photos;

import android.content.DialogInterface;

/**
 * Runs the given action when the dialog button is clicked.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final Runnable onClick;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.onClick.run();
    }

    public DialogConfirmListener(Runnable onClick) {
        this.onClick = onClick;
    }
}
