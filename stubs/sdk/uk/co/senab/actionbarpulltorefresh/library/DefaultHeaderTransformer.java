// Stand-in for the ActionBar-PullToRefresh library, which is not served: the header is a thin
// coloured bar along the top of the layout, shown while a refresh runs.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DefaultHeaderTransformer {

    private final View headerView;

    DefaultHeaderTransformer(Context context) {
        headerView = new View(context);
        int height = (int) (4 * context.getResources().getDisplayMetrics().density);
        headerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        headerView.setBackgroundColor(Color.GRAY);
        headerView.setVisibility(View.GONE);
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setProgressBarColor(int color) {
        headerView.setBackgroundColor(color);
    }

    public void showHeaderView() {
        headerView.setVisibility(View.VISIBLE);
    }

    public void hideHeaderView() {
        headerView.setVisibility(View.GONE);
    }
}
