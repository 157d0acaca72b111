/*
 * Keeps a time-ordered record of a channel's 4-bit status values. It turns that record back into
 * arrays whose bytes pack a running maximum in the high nibble over the current status in the low
 * nibble. Entries arrive through the constructors or add, and leave through getNewStatusAt,
 * getTimeArray and getStatusArray. oldStatus is the starting value of the running maximum.
 */
package com.tormerel.algorithms.server;

import java.util.TreeMap;

/**
 * StatusTracker stores the status information for a channel and offers
 * functionality for validating and synchronizing status to other channels.
 */
public class StatusTracker {
  private TreeMap map = new TreeMap();
  private byte oldStatus = 0;

  public static byte oldStatusFromFullStatus(byte fullStatus) {
    return ((byte) (((fullStatus & 0xf0) >>> 4)));
  }

  public static byte newStatusFromFullStatus(byte fullStatus) {
    return ((byte) (fullStatus & 0x0F));
  }

  /**
   * Uses the first value of fullStatus as the Old Status value.
   */
  public StatusTracker(double[] times, byte[] fullStatus) {
    this(oldStatusFromFullStatus(fullStatus[0]), times, fullStatus);
  }

  public StatusTracker(byte initialStatus, double[] times, byte[] fullStatus) {
    // Unlike add, this stores every sample, even one whose status repeats the previous entry;
    // fullStatus needs at least times.length elements.
    for (int i = 0; i < times.length; i++) {
      map.put(new Double(times[i]),
              new Byte((byte) (fullStatus[i] & 0x0F)));
    }
    this.oldStatus = initialStatus;
  }

  public StatusTracker(byte initialStatus) {
    this.oldStatus = initialStatus;
  }

  public void add(double[] time, byte[] fullStatus) {
    for (int i = 0; i < time.length; i++) {
      this.add(time[i], (byte) (fullStatus[i] & 0x0F));
    }
  }

  public void add(double time, byte newStatus) {
    Double timeD = new Double(time);
    Byte newStatusB = new Byte(newStatus);

    if (map.size() == 0) {
      map.put(timeD, newStatusB);
    } else if (!((Double) map.firstKey() > time)) {
      if (map.containsKey(timeD)) {
        map.put(timeD, newStatusB);
      } else {
        Byte lastStatusB = (Byte) map.get(map.headMap(timeD).lastKey());
        if (lastStatusB.equals(newStatusB)) {
          // Do nothing
        } else {
          map.put(timeD, newStatusB);
        }

      }
    }
  }

  public byte getNewStatusAt(double time) {
    Double timeD = new Double(time);

    if (map.containsKey(timeD)) {
      return ((Byte) map.get(timeD)).byteValue();
    } else if ((Double) map.firstKey() > time) {
      return ((Byte) map.get(map.firstKey())).byteValue();
    } else {
      return ((Byte) map.get(map.headMap(timeD).lastKey())).byteValue();
    }
  }

  public byte getOldStatus() {
    return oldStatus;
  }

  public double[] getTimeArray() {
    if (map.size() == 0) {
      return new double[0];
    }
    Double[] timesD = (Double[]) map.keySet().toArray(new Double[0]);
    double[] times = new double[timesD.length];
    for (int i = timesD.length - 1; i >= 0; i--) {
      times[i] = timesD[i].doubleValue();
    }
    return times;
  }

  public byte[] getStatusArray() {
    if (map.size() == 0) {
      return new byte[0];
    }
    Byte[] statusB = (Byte[]) map.values().toArray(new Byte[0]);
    byte[] status = new byte[statusB.length];
    for (int i = 0; i < statusB.length; i++) {
      status[i] = statusB[i].byteValue();
      // oldStatus is raised by this call and keeps the raised value, so a later call starts from
      // it; oldStatus 0 with statuses 1,3,2 gives 0x11,0x33,0x32.
      if (status[i] > oldStatus) {
        oldStatus = status[i];
      }
      status[i] = (byte) ((oldStatus << 4) | status[i]);
    }
    return status;
  }
}
