package com.quamefen.quamefen.Presentation.ui.utilities;

import android.content.res.Resources;

/**
 * Resources of an activity, wrapped once in its getResources(). It reads the same assets, display
 * metrics and configuration as the platform resources it wraps.
 */
public class Res extends Resources {

    public Res(Resources original) {
        super(original.getAssets(), original.getDisplayMetrics(), original.getConfiguration());
    }
}
