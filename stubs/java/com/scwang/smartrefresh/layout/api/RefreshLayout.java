// Stand-in for SmartRefreshLayout 1.0.x (no registry serves it): ends a refresh or a load-more.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    void finishRefresh(int delayed);

    void finishLoadmore(int delayed);
}
