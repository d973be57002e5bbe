package com.quamefen.quamefen.Presentation.ui.home;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A NewsPaginationListener for lists paged by 20: asks for the next page once the list is
 * scrolled to its end, while the subclass reports it is neither loading nor on its last page.
 */
public abstract class PaginationListener extends NewsPaginationListener {

    public PaginationListener(GridLayoutManager layoutManager) {
        super(layoutManager, 20);
    }
}
