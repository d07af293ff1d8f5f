/*
 * Vertical LinearLayout that places every row of an ArrayAdapter as a direct child instead of in a
 * scrolling list, and animates changes through a LayoutTransition. setAdapter and refreshView
 * rebuild the children the same way: each position's view is fetched from the adapter, with the
 * current child at that index offered for reuse, and stored in a SparseArray. Then all children
 * are removed and re-added in position order. refresh only redraws and lays out again without
 * asking the adapter for anything.
 */
package lt.dalrazo.loto.app.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class CustomExpandLayout extends LinearLayout {

    /**
     * Maps each position to its view during a rebuild; it is cleared first so entries from a
     * longer previous adapter do not survive.
     */
    private SparseArray<View> cachedViewList = new SparseArray<>();
    private View view;
    private ArrayAdapter list;

    public CustomExpandLayout(Context context) {
        super(context);
        init();
    }

    public CustomExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomExpandLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called by every constructor. A parent that adds this view with its own layout params
     * replaces the match-parent/wrap-content params set here.
     */
    private void init() {
        setLayoutTransition(new LayoutTransition());
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null adapter clears only the cache and leaves the current children in place.
     */
    public void setAdapter(ArrayAdapter adapter) {
        list = adapter;
        cachedViewList.clear();
        if (list != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // getChildAt(i) returns null past the current child count, so new positions make
                // the adapter create a row, while existing children are offered as convertView.
                view = adapter.getView(i, getChildAt(i), this);
                cachedViewList.put(i, view);
            }
            // Children are removed only after every row has been collected, so getChildAt still
            // returns the old views while getView runs; a reused view is then re-added at its
            // index.
            removeAllViews();
            for (int i = 0; i < cachedViewList.size(); i++) {
                addView(cachedViewList.get(i), i);
            }
            invalidate();
        }
    }

    public void refresh() {
        invalidate();
        requestLayout();
    }

    /**
     * Same rebuild as setAdapter but using the stored adapter, followed by refresh; it does
     * nothing if no adapter has been set.
     */
    public void refreshView() {
        if (list != null) {
            cachedViewList.clear();
            for (int i = 0; i < list.getCount(); i++) {
                view = list.getView(i, getChildAt(i), this);
                cachedViewList.put(i, view);
            }
            removeAllViews();
            for (int i = 0; i < cachedViewList.size(); i++) {
                addView(cachedViewList.get(i), i);
            }
            invalidate();
            refresh();
        }
    }

}
