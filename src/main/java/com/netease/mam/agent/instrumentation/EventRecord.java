/*
 * Holds a host name and the IP list it resolved to, as parsed from native request-record events
 * and kept in RecentEventCache for lookup by IP.
 */
package com.netease.mam.agent.instrumentation;

import java.util.ArrayList;
import java.util.List;

public class EventRecord {
  private String name;
  private List<String> ips;

  public EventRecord(String name) {
    this.name = name;
    // The initial capacity of 5 is only a sizing hint; handleRequestRecord replaces this list
    // through setIps.
    this.ips = new ArrayList<>(5);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getIps() {
    return ips;
  }

  public void setIps(List<String> ips) {
    this.ips = ips;
  }

  public void addIp(String ip) {
    ips.add(ip);
  }

  public boolean containsIp(String ip) {
    for (String i : ips) {
      // Compares with ip.equals, so a null argument is not accepted here.
      if (ip.equals(i)) return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode depend only on the name, so RecentEventCache treats a new record for
    // the same host as a duplicate of the old one, whatever its IPs.
    if (obj instanceof EventRecord) {
        EventRecord r = (EventRecord) obj;
      return this.name.equals(r.name);
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return this.name.hashCode();
  }
}
