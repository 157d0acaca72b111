/*
 * Stand-in for the RBNB client API's ChannelMap, written for this project from the calls its code
 * makes; see README.md. Each channel holds points (a time and a value of one type); data put into
 * a channel takes the times set last by PutTime, PutTimes or PutTimeRef.
 */
package com.rbnb.sapi;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ChannelMap implements Serializable {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT8 = 3;
    public static final int TYPE_INT16 = 4;
    public static final int TYPE_INT32 = 5;
    public static final int TYPE_INT64 = 6;
    public static final int TYPE_FLOAT32 = 7;
    public static final int TYPE_FLOAT64 = 8;

    private static final long serialVersionUID = 1L;

    /** One channel's points: its times and a primitive (or String) array of values. */
    static final class Channel implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        int type = TYPE_UNKNOWN;
        double[] times = new double[0];
        Object data;

        Channel(String name) {
            this.name = name;
        }
    }

    final List<Channel> channels = new ArrayList<Channel>();

    /** Times for the next data: an explicit array, or a start and duration spread over the points. */
    private double[] nextTimes;
    private double nextStart;
    private double nextDuration;
    private boolean timed;

    public int Add(String name) {
        int index = GetIndex(name);
        if (index != -1) return index;
        channels.add(new Channel(name));
        return channels.size() - 1;
    }

    public int GetIndex(String name) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).name.equals(name)) return i;
        }
        return -1;
    }

    public String GetName(int index) {
        return channels.get(index).name;
    }

    public int NumberOfChannels() {
        return channels.size();
    }

    public int GetType(int index) {
        return channels.get(index).type;
    }

    public double[] GetTimes(int index) {
        return channels.get(index).times.clone();
    }

    public double GetTimeStart(int index) {
        double[] t = channels.get(index).times;
        return t.length == 0 ? 0 : t[0];
    }

    public double GetTimeDuration(int index) {
        double[] t = channels.get(index).times;
        return t.length == 0 ? 0 : t[t.length - 1] - t[0];
    }

    public void PutTime(double start, double duration) {
        nextTimes = null;
        timed = true;
        nextStart = start;
        nextDuration = duration;
    }

    public void PutTimes(double[] times) {
        nextTimes = times.clone();
    }

    public void PutTimeRef(ChannelMap source, int index) {
        nextTimes = source.GetTimes(index);
    }

    public void PutDataAsInt8(int index, byte[] data) { put(index, TYPE_INT8, data.clone()); }
    public void PutDataAsInt16(int index, short[] data) { put(index, TYPE_INT16, data.clone()); }
    public void PutDataAsInt32(int index, int[] data) { put(index, TYPE_INT32, data.clone()); }
    public void PutDataAsInt64(int index, long[] data) { put(index, TYPE_INT64, data.clone()); }
    public void PutDataAsFloat32(int index, float[] data) { put(index, TYPE_FLOAT32, data.clone()); }
    public void PutDataAsFloat64(int index, double[] data) { put(index, TYPE_FLOAT64, data.clone()); }
    public void PutDataAsString(int index, String data) { put(index, TYPE_STRING, new String[] {data}); }

    public byte[] GetDataAsInt8(int index) { return (byte[]) get(index, TYPE_INT8); }
    public short[] GetDataAsInt16(int index) { return (short[]) get(index, TYPE_INT16); }
    public int[] GetDataAsInt32(int index) { return (int[]) get(index, TYPE_INT32); }
    public long[] GetDataAsInt64(int index) { return (long[]) get(index, TYPE_INT64); }
    public float[] GetDataAsFloat32(int index) { return (float[]) get(index, TYPE_FLOAT32); }
    public double[] GetDataAsFloat64(int index) { return (double[]) get(index, TYPE_FLOAT64); }
    public String[] GetDataAsString(int index) { return (String[]) get(index, TYPE_STRING); }

    private Object get(int index, int type) {
        Channel c = channels.get(index);
        if (c.type != type) {
            throw new IllegalStateException("Channel " + c.name + " holds type " + c.type
                + ", not " + type + ".");
        }
        Object copy = Array.newInstance(c.data.getClass().getComponentType(), Array.getLength(c.data));
        System.arraycopy(c.data, 0, copy, 0, Array.getLength(copy));
        return copy;
    }

    /** Appends the points of an array to a channel, under the current times. */
    void put(int index, int type, Object data) {
        int n = Array.getLength(data);
        double[] times = new double[n];
        if (nextTimes != null) {
            if (nextTimes.length != n) {
                throw new IllegalArgumentException("Channel " + GetName(index) + ": " + n
                    + " points for " + nextTimes.length + " times.");
            }
            times = nextTimes;
        } else {
            double start = timed ? nextStart : System.currentTimeMillis() / 1000.0;
            for (int i = 0; i < n; i++) times[i] = start + i * nextDuration / n;
        }
        append(index, type, times, data);
    }

    /** Appends points with their own times; the server builds fetched maps with it. */
    void append(int index, int type, double[] times, Object data) {
        Channel c = channels.get(index);
        if (c.data == null) {
            c.type = type;
            c.times = times.clone();
            c.data = data;
            return;
        }
        if (c.type != type) {
            throw new IllegalStateException("Channel " + c.name + " holds type " + c.type
                + ", not " + type + ".");
        }
        c.times = (double[]) concat(c.times, times);
        c.data = concat(c.data, data);
    }

    /** Empties a channel of its points, keeping its name. */
    void clear(int index) {
        Channel c = channels.get(index);
        c.type = TYPE_UNKNOWN;
        c.times = new double[0];
        c.data = null;
    }

    private static Object concat(Object a, Object b) {
        int na = Array.getLength(a), nb = Array.getLength(b);
        Object out = Array.newInstance(a.getClass().getComponentType(), na + nb);
        System.arraycopy(a, 0, out, 0, na);
        System.arraycopy(b, 0, out, na, nb);
        return out;
    }
}
