/*
 * Keeps the 50 most recently remembered EventRecords, newest first, so an IP can be mapped back to
 * the host record it came from. Both methods lock the instance, so callers on different threads
 * see a consistent deque.
 */
package com.netease.mam.agent.instrumentation;

import java.util.ArrayDeque;

public final class RecentEventCache {

  private final ArrayDeque<EventRecord> records = new ArrayDeque<>();

  public void remember(EventRecord record) {
    synchronized (this) {
        // Removal uses EventRecord.equals, which compares names only, so a host appears at most
        // once and its newer record moves to the front.
        records.remove(record);
        records.addFirst(record);
        // Adding a 51st record evicts the oldest one from the tail.
        if (records.size() > 50) {
            records.removeLast();
        }
    }
  }

  public EventRecord findByIp(String ip) {
      synchronized (this) {
          // The search starts at the newest record, so when several hosts share an IP, the most
          // recent one is returned.
          for (EventRecord r : records) {
              if (r.getIps().contains(ip)) {
                return r;
              }
          }
      }
    return null;
  }
}
