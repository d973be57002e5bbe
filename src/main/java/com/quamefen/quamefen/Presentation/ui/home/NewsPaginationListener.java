/*
 * Scroll listener that asks its subclass for the next page once the grid has been scrolled to its
 * last item. On each scroll it reads the layout manager's counts and calls loadMoreItems only when
 * the subclass reports it is neither loading nor on the last page and the list already holds at
 * least one page.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class NewsPaginationListener extends RecyclerView.OnScrollListener {

    private GridLayoutManager layoutManager;

    public static final int PAGE_START = 1;

    /**
     * The default is always replaced by the constructor's pageSize.
     */
    private int PAGE_SIZE = 20;

    public NewsPaginationListener(GridLayoutManager layoutManager, int pageSize) {
        this.layoutManager = layoutManager;
        this.PAGE_SIZE = pageSize;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (layoutManager!=null){
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (!isLoading() && !isLastPage()) {
                // With 20 items and 4 visible from position 16, 4 + 16 >= 20, so the next page
                // loads; a list shorter than PAGE_SIZE never requests more, and -1 (no visible
                // item) is excluded.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= PAGE_SIZE) {
                    loadMoreItems();
                }
            }
        }
    }
    protected abstract void loadMoreItems();
    public abstract boolean isLastPage();
    public abstract boolean isLoading();

}
