// Stand-in for SmartRefreshLayout 1.0.x (no registry serves it), small but working: a layout
// around one list; a pull down while the list is at its top, or autoRefresh(), starts a refresh;
// with auto load-more on, reaching the list's last row starts a load-more. Each state lasts until
// its finish call's delay has passed.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Unlike the library, this draws no header or footer and moves nothing during a pull: its only
 * effects are the listener calls and the refreshing and loading flags.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean autoLoadmore;
    private boolean refreshing;
    private boolean loading;
    private float downY;
    private boolean pulling;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableAutoLoadmore(boolean enabled) {
        autoLoadmore = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
    }

    public void autoRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    @Override
    public void finishRefresh(int delayed) {
        handler.postDelayed(() -> refreshing = false, delayed);
    }

    @Override
    public void finishLoadmore(int delayed) {
        handler.postDelayed(() -> loading = false, delayed);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getChildAt(0);
        // Load-more works here only when the first child is an AbsListView, and this takes over
        // that list's scroll listener; the library also handles other scrolling content.
        if (content instanceof AbsListView) {
            ((AbsListView) content).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    if (total > 0 && first + visible >= total) {
                        loadmore();
                    }
                }
            });
        }
    }

    private void loadmore() {
        if (!autoLoadmore || loading || refreshing || loadmoreListener == null) {
            return;
        }
        loading = true;
        loadmoreListener.onLoadmore(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            View content = getChildAt(0);
            pulling = event.getY() - downY > touchSlop && content != null && !content.canScrollVertically(-1);
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            pulling = false;
            autoRefresh();
        }
        return true;
    }
}
