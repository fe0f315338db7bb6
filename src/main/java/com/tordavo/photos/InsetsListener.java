package com.tordavo.photos;

import android.view.View;
import android.view.WindowInsets;

/**
 * Hands window insets to the activity, then lets the view apply them.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    @Override
    public final WindowInsets onApplyWindowInsets(View pane, WindowInsets initial) {
        this.activity.applyWindowInsets(initial);
        return pane.onApplyWindowInsets(initial);
    }

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }
}
