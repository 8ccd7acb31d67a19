/*
 * Sets each grid cell's offsets from its span position in a GridLayoutManager. A side that touches
 * the first or last column gets the edge value, and every inner side gets half the spacing, so the
 * halves of two neighbouring cells add up to one gap.
 */
package photogrid;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps between the cells of a grid whose cells span several columns. With includeEdge the
 * outer edges get the full gap too. Each cell's span is read from the grid's layout manager, so
 * smallSpanSize (the caller's half-row span) only documents the layout.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount, spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int smallSpanSize, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The cast requires the RecyclerView to use a GridLayoutManager.
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int start = params.getSpanIndex();
        int end = start + params.getSpanSize();
        // Integer half: a spacing of 15 gives 7, so inner gaps are 14.
        int half = spacing / 2;
        outRect.left = start == 0 ? (includeEdge ? spacing : 0) : half;
        // With spanCount 4, a cell at span index 2 of size 2 ends at 4 and so is treated as
        // touching the right edge.
        outRect.right = end == spanCount ? (includeEdge ? spacing : 0) : half;
        outRect.top = parent.getChildAdapterPosition(view) == 0 && includeEdge ? spacing : half;
        outRect.bottom = half;
    }
}
