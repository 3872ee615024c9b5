/*
 * Static sizing helpers. fitGridColumns sets a NoScrollGridView's column count and fixes its width
 * to the summed measured widths of one row of items, caching that width per column count. The
 * other two helpers convert dp and sp to pixels using the display metrics.
 */
package com.alibaba.aliedu.message;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public final class ViewSizeUtils {

    static SparseIntArray cache = new SparseIntArray();

    public static void fitGridColumns(NoScrollGridView gridView, int columnSpace) {
        int count = gridView.getAdapter().getCount();

        if (count <= 0) {

            return;
        }

        // With fewer items than columns, count % columnSpace equals count, so 3 items with 5
        // columns gives 3 columns. Otherwise the requested column count stays.
        if (count < columnSpace) {
            columnSpace = count % columnSpace;
        }

        gridView.setNumColumns(columnSpace);

        // width of one row is cached per column count
        int width = cache.get(columnSpace);
        // A cached 0 counts as missing, so rows are measured only on the first call for a column
        // count. Each item is measured with spec 0 (unspecified) and the widths are summed: three
        // items of 100 px give 300.
        if (width == 0) {
            if (count < columnSpace) {
                columnSpace = count;
            }

            for (int i = 0; i < columnSpace; i++) {
                View layoutItem = gridView.getAdapter().getView(i, null, gridView);
                if (null != layoutItem) {
                    layoutItem.measure(0, 0);
                    width += layoutItem.getMeasuredWidth();
                }
            }
        }

        ViewGroup.LayoutParams clps = gridView.getLayoutParams();

        clps.width = width;

        gridView.setLayoutParams(clps);

        // The cache key is only the column count, so a later grid with the same column count
        // reuses this width even if its items differ.
        if (cache.get(columnSpace) == 0) {
            cache.append(columnSpace, width);
        }

    }

    public static float dpToPx(Resources resources, float dp) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Adding 0.5 rounds to the nearest pixel once the caller truncates to int: 10 dp at
        // density 1.5 gives 15.5, which truncates to 15. spToPx has no such offset.
        return dp * displayMetrics.density + 0.5f;
    }

    public static float spToPx(Resources resources, float sp) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        return sp * displayMetrics.scaledDensity;
    }
}
