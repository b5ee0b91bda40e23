/*
 * A ListView that measures itself at the full height of all its rows, so it shows every row and
 * never scrolls by itself.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NonScrollableListView extends ListView {

    public NonScrollableListView(Context context) {
        super(context);
    }

    public NonScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calling super with specific heightMeasureSpec we do not wrap our list.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        // The AT_MOST bound of Integer.MAX_VALUE >> 2 fits the MeasureSpec size field, so all rows
        // are measured; the result is then written into the layout params.
        getLayoutParams().height = getMeasuredHeight();
    }
}
