/*
 * Row callback; isLongClick tells a long press from a plain tap.
 */
package com.quamefen.quamefen.Presentation.ui.chats;

import android.view.View;

public interface ChatItemClickListener {
    void onItemClick(View view, int position, boolean isLongClick);
}
