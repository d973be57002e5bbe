package com.quamefen.quamefen.Presentation.ui.utilities.helpers;

import android.content.Context;

/**
 * BitmapHelper bean bound to the context and the fragment that asked for it. Create instances
 * through getInstance_.
 */
public final class BitmapHelper_
    extends BitmapHelper
{

    private Context context_;
    private Object rootFragment_;

    private BitmapHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static BitmapHelper_ getInstance_(Context context, Object rootFragment) {
        return new BitmapHelper_(context, rootFragment);
    }

    private void init_() {
    }

}
