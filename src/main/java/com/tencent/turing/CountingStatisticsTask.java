/*
 * Adds a delta to one counter slot of the cached statistics, then writes the collector's full
 * joined counter string under its session id, all while holding the cache's monitor.
 */
package com.tencent.turing;

import android.text.TextUtils;

/**
 * 计数器功能实现
 *
 */
class CountingStatisticsTask extends SafeTask {

  final StatsCache statsCache;
  final int statIndex;
  final int delta;

  CountingStatisticsTask(final StatsCache statsCache, int statIndex, int delta) {
    super();
    this.statsCache = statsCache;
    this.statIndex = statIndex;
    this.delta = delta;
  }

  @Override
  public void doRun() {
    synchronized (statsCache) { // 使用同步锁保证线程安全
      final StatsCache.Statistics statistics = statsCache.getStatistics();
      CounterStoreImpl collector = statistics == null ? null : statistics.collector;

      if (collector != null) {
        // 当前计数
        String curCount = collector.getCounter(statIndex);
        int newValue;
        if (TextUtils.isEmpty(curCount)) {
          newValue = delta;
        } else {
          // An absent or empty counter starts at delta; e.g. a stored "4" with delta 2 becomes
          // "6". A non-numeric stored value makes Integer.valueOf throw.
          newValue = Integer.valueOf(curCount) + delta;
        }

        // 重新设置计数
        collector.setCounter(statIndex, String.valueOf(newValue));
        String sessionId = collector.generateSessionId();
        String joinedCounters = collector.joinCounters();

        // The entry carries all ten slots, not only the one just changed.
        statsCache.writeEntry(sessionId, joinedCounters);
      }
    }

  }

  @Override
  public void handleCatchException(Throwable t) {
    // Reports the throwable under the tag "countingStatistics" only when both the context and its
    // handler exist; otherwise it is dropped.
    if (statsCache.mContext != null && statsCache.mContext.getExceptionHandler() != null) {
      statsCache.mContext.getExceptionHandler().handleCatchException(t, "countingStatistics");
    }
  }
}
