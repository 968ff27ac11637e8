// Stand-in for the ActionBar-PullToRefresh library, which is not served: the refresh callback.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
