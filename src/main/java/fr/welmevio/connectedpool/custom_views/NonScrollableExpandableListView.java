/*
 * An ExpandableListView that measures itself at the full height of all its rows, so everything
 * shows at once and the list has nothing left to scroll.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

public class NonScrollableExpandableListView extends ExpandableListView {

    public NonScrollableExpandableListView(Context context) {
        super(context);
    }

    public NonScrollableExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calling super with specific heightMeasureSpec we do not wrap our list.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        // Integer.MAX_VALUE >> 2 (2^29 - 1) fits in MeasureSpec's size bits, so AT_MOST lets every
        // row count toward the height; that measured height is then fixed in the layout params.
        getLayoutParams().height = getMeasuredHeight();
    }
}
