// Stand-in for the ActionBar-PullToRefresh library, which is not served: a small working layout.
// A downward drag past a threshold, begun while the child under the finger is at its top, starts
// a refresh (header shown, listener called); setRefreshComplete ends it.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Unlike the library, which shows its header over the action bar and fills a progress bar as the
 * user pulls, this adds the header view as the layout's last child and shows it only once a
 * refresh starts; the children present when setup runs are the only pullable ones, so views added
 * later never start a refresh.
 */
public class PullToRefreshLayout extends FrameLayout {

    private final int touchSlop;
    private final List<View> pullableViews = new ArrayList<>();
    private DefaultHeaderTransformer headerTransformer;
    private OnRefreshListener listener;
    private boolean refreshing;
    private View pulledView;
    private float startY;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Called by ActionBarPullToRefresh: the children present now become pullable. */
    public void setup(DefaultHeaderTransformer headerTransformer, OnRefreshListener listener) {
        pullableViews.clear();
        for (int i = 0; i < getChildCount(); i++) {
            pullableViews.add(getChildAt(i));
        }
        this.headerTransformer = headerTransformer;
        this.listener = listener;
        addView(headerTransformer.getHeaderView());
    }

    public DefaultHeaderTransformer getHeaderTransformer() {
        return headerTransformer;
    }

    public void setRefreshComplete() {
        refreshing = false;
        if (headerTransformer != null) {
            headerTransformer.hideHeaderView();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackPull(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean pull = trackPull(event);
        // A down that no child took is kept, so that the pull can follow it.
        boolean keep = event.getActionMasked() == MotionEvent.ACTION_DOWN && pulledView != null;
        return pull || keep || super.onTouchEvent(event);
    }

    /** Returns true while a pull is under way, so that the layout takes the events. */
    private boolean trackPull(MotionEvent event) {
        if (headerTransformer == null || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulledView = pullableViewAt(event.getX(), event.getY());
                startY = event.getY();
                pulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pulledView == null) {
                    return false;
                }
                float dy = event.getY() - startY;
                if (!pulling && dy > touchSlop && isAtTop(pulledView)) {
                    pulling = true;
                }
                if (pulling && dy > refreshDistance()) {
                    startRefresh();
                    return true;
                }
                return pulling;
            default:
                boolean wasPulling = pulling;
                pulling = false;
                pulledView = null;
                return wasPulling;
        }
    }

    private void startRefresh() {
        View view = pulledView;
        refreshing = true;
        pulling = false;
        pulledView = null;
        headerTransformer.showHeaderView();
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }

    private float refreshDistance() {
        float minimum = 48 * getResources().getDisplayMetrics().density;
        return Math.max(minimum, getHeight() / 4f);
    }

    private View pullableViewAt(float x, float y) {
        for (View view : pullableViews) {
            if (view.getParent() == this && view.getVisibility() == VISIBLE
                    && x >= view.getLeft() && x < view.getRight()
                    && y >= view.getTop() && y < view.getBottom()) {
                return view;
            }
        }
        return null;
    }

    private static boolean isAtTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0
                    && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return !view.canScrollVertically(-1);
    }
}
