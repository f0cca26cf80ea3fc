/*
 * Ties an engine core to a Service, which it gets both in onCreate and in onDestroy.
 */
package com.belmeno.mgpa.bgdownload.strategy;

import android.app.Service;

/**
 * A core that drives an outside download engine, which lives as long as the service does.
 */
public interface DownloadStrategy {
    void onCreate(Service service);

    void onDestroy(Service service);
}
