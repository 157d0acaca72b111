/*
 * Covers the signal-processing and checking algorithms FFT, RMS, SlewRail, Comparator, Subsystem
 * and UnitsConversion, plus StatusTracker used directly. Most tests go through the executive with
 * flush and await. windowSum instead drives the FFT's slave in-process with init and then process,
 * so window shapes are checked without the server.
 */
package com.tormerel.algorithms.server;

import static com.tormerel.algorithms.server.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.rbnb.plugins.RPCException;
import com.rbnb.sapi.ChannelMap;
import com.tormerel.algorithms.Algorithm;

import org.junit.jupiter.api.Test;

class SignalTest {

  @Test
  void fftBuffersBlocksIntoTransforms() throws Exception {
    String src = unique("wave"), name = unique("fft");
    Algorithm fft = started(client().createAlgorithm("FFT"), "Name", name, "NumPoints", "4",
        "Window", "rectangular", "InputChannels", new String[] {src + "/x"});
    // Frames of 3, 3 and 2 points are buffered into two 4-point blocks, [1,0,-1,0] at 0–3 and
    // [1,0,-1,0] at 4–7.
    flush(src, new double[] {0, 1, 2}, "x", new double[] {1, 0, -1});
    flush(src, new double[] {3, 4, 5}, "x", new double[] {0, 1, 0});
    flush(src, new double[] {6, 7}, "x", new double[] {-1, 0});
    ChannelMap out = await(8, name + "/Magnitude");
    assertArrayEquals(new double[] {0, 1, 2, 3, 4, 5, 6, 7}, times(out, name + "/Magnitude"), 1e-9);
    // The DFT of [1,0,-1,0] is X0 = 0, X1 = 1+1 = 2, X2 = 0, X3 = 2, so each block gives
    // magnitudes 0, 2, 0, 2, stamped with the block's input times.
    assertArrayEquals(new double[] {0, 2, 0, 2, 0, 2, 0, 2}, doubles(out, name + "/Magnitude"), 1e-9);
    fft.stop();
  }

  /** The sum of an FFT's window is the magnitude at frequency 0 of a constant 1. */
  private static double windowSum(String window, String sampling) throws Exception {
    FFT fft = new FFT();
    fft.setProperties(props("NumPoints", "4", "Window", window, "WindowSamplingType", sampling));
    // The slave is reached through a cast and must be initialized before process is called.
    AlgorithmImpl.AlgorithmSlaveImpl slave = (AlgorithmImpl.AlgorithmSlaveImpl) fft.getSlave();
    slave.init();
    ChannelMap in = new ChannelMap();
    in.PutTimes(new double[] {0, 1, 2, 3});
    in.PutDataAsFloat64(in.Add("x"), new double[] {1, 1, 1, 1});
    ChannelMap out = new ChannelMap();
    out.Add("Magnitude");
    out.Add("Phase");
    assertTrue(slave.process(in, new ChannelMap(), out));
    // Channel 0 is Magnitude, and index 0 is frequency 0.
    return out.GetDataAsFloat64(0)[0];
  }

  @Test
  void fftWindowShapes() throws Exception {
    assertEquals(4, windowSum("boxcar", "symmetric"), 1e-9);
    // Bartlett over 4 points is 0, 2/3, 2/3, 0, which sums to 4/3. triang is 0.25, 0.75, 0.75,
    // 0.25, which sums to 2.
    assertEquals(4.0 / 3, windowSum("bartlett", "symmetric"), 1e-9);
    assertEquals(2, windowSum("triang", "symmetric"), 1e-9);
    // Symmetric Hamming, 0.54 − 0.46cos(2πn/3), gives 0.08, 0.77, 0.77, 0.08, summing to 1.7. The
    // periodic form uses 2πn/4 and gives 0.08, 0.54, 1, 0.54, summing to 2.16. "Hamming" and
    // "hamming" are both accepted.
    assertEquals(1.7, windowSum("Hamming", "symmetric"), 1e-9);
    assertEquals(2.16, windowSum("hamming", "periodic"), 1e-9);
    // 2.5 is the sum of 0.5(1 − cos(2πn/5)) for n = 1 to 4, that is 0.3455, 0.9045, 0.9045,
    // 0.3455, a form without the zero endpoints. Blackman's symmetric points 0, 0.63, 0.63, 0 sum
    // to 1.26.
    assertEquals(2.5, windowSum("hanning", "symmetric"), 1e-9);
    assertEquals(1.26, windowSum("blackman", "symmetric"), 1e-9);
  }

  @Test
  void fftRejectsUnknownWindowSettings() {
    FFT fft = new FFT();
    RPCException e = assertThrows(RPCException.class, () -> fft.setProperties(props("Window", "square")));
    // The Window message quotes the property name and the WindowSamplingType message does not, so
    // the two are matched differently.
    assertTrue(e.getMessage().startsWith("Illegal value for \"Window\", which must be one of:"), e.getMessage());
    e = assertThrows(RPCException.class,
        () -> fft.setProperties(props("Window", "hanning", "WindowSamplingType", "odd")));
    assertEquals("Illegal value for WindowSamplingType, which must be one of:\n - symmetric\n - periodic",
        e.getMessage());
  }

  @Test
  void rmsOfEachBlockLatchesTheInputStatus() throws Exception {
    String src = unique("vib"), name = unique("rms");
    Algorithm rms = started(client().createAlgorithm("RMS"), "Name", name, "InputChannels", new String[] {src + "/x"});
    // The status is 8 at time 1 and 1 at time 3, one value per x frame.
    flush(src, new double[] {1, 3}, "status", new byte[] {8, 1});
    flush(src, new double[] {1, 2}, "x", new double[] {3, 4});
    flush(src, new double[] {3, 4}, "x", new double[] {1, 1});
    ChannelMap out = await(2, name + "/Output", name + "/status");
    assertArrayEquals(new double[] {1, 3}, times(out, name + "/Output"), 1e-9);
    // One output per frame, at its first time: sqrt((9+16)/2) = sqrt(12.5) at 1, and sqrt((1+1)/2)
    // = 1 at 3.
    assertArrayEquals(new double[] {Math.sqrt(12.5), 1}, doubles(out, name + "/Output"), 1e-9);
    // The bad 8 gives 0x88. The next block is good but keeps the latched 8, giving 0x81.
    assertArrayEquals(new byte[] {(byte) 0x88, (byte) 0x81}, status(out, name + "/status"));
    rms.stop();
  }

  @Test
  void slewRailHoldsTheLastGoodValue() throws Exception {
    String src = unique("sensor"), name = unique("slewrail");
    Algorithm check = started(client().createAlgorithm("SlewRail"), "Name", name, "HighRail", "10",
        "LowRail", "0", "HighSlew", "5", "LowSlew", "-5", "Failure Duration", "1",
        "InputChannels", new String[] {src + "/x"});
    // 20 is over the rail, 3 after 9 slews at -12 per second; the last 20 comes 2 s after 9.
    flush(src, new double[] {0, 1, 1.5, 2, 2.5, 4}, "x", new double[] {5, 6, 20, 9, 3, 20});
    ChannelMap out = await(6, name + "/Output", name + "/status");
    assertArrayEquals(new double[] {5, 6, 6, 9, 9, 9}, doubles(out, name + "/Output"), 1e-9);
    // The first point gives 0x00. 20 at 1.5 is over the rail, so 6 is held with 0x88. 9 at 2 is 3
    // per second from 6 and passes with 0x81. 3 at 2.5 slews too fast, giving 0x88. 20 at 4 comes
    // more than the failure duration after the last good 9, giving 0xff.
    assertArrayEquals(new byte[] {0x00, 0x11, (byte) 0x88, (byte) 0x81, (byte) 0x88, (byte) 0xff},
        status(out, name + "/status"));
    check.stop();
    RPCException e = assertThrows(RPCException.class,
        () -> new SlewRail().setProperties(props("LowRail", "2", "HighRail", "1")));
    assertEquals("The low rail (2.0) must be no larger than the high rail (1.0).", e.getMessage());
  }

  @Test
  void comparatorMergesAgreeingInputs() throws Exception {
    String id = unique("redundant"), name = id + "out";
    Algorithm cmp = client().createAlgorithm("Comparator");
    // false because nInputs rebuilds the channel list.
    assertFalse(cmp.setProperties(props("nInputs", "3", "Tolerance", "5", "Default Value", "-1")));
    started(cmp, "Name", name, "InputChannels", new String[] {id + "a/x", id + "b/x", id + "c/x"});
    double[] t = {1, 2};
    byte[] bad = {1, 8};
    flush(id + "b", t, "x", new double[] {10.5, 10.5}, "status", bad);
    flush(id + "c", t, "x", new double[] {20, 20}, "status", bad);
    // a drives the output, so its status goes first and its readings last.
    flush(id + "a", t, "status", bad);
    flush(id + "a", t, "x", new double[] {10, 10});
    ChannelMap out = await(2, name + "/Merged", name + "/status");
    // At 1 every status is good: a's 10 and b's 10.5 agree within 5 and average to 10.25, while
    // c's 20 is left out. At 2 every status is 8, so the default −1 is written with 0x88.
    assertArrayEquals(new double[] {10.25, -1}, doubles(out, name + "/Merged"), 1e-9);
    assertArrayEquals(new byte[] {0x11, (byte) 0x88}, status(out, name + "/status"));
    cmp.stop();
  }

  @Test
  void subsystemMergesStatusChannels() throws Exception {
    String id = unique("part"), name = id + "sub";
    Algorithm sub = started(client().createAlgorithm("Subsystem"), "Name", name,
        "InputChannels", new String[] {id + "a/status", id + "b/status"});
    flush(id + "b", new double[] {1.5}, "status", new byte[] {8});
    flush(id + "a", new double[] {1, 2}, "status", new byte[] {1, 1});
    ChannelMap out = await(3, name + "/status");
    assertArrayEquals(new double[] {1, 1.5, 2}, times(out, name + "/status"), 1e-9);
    // The output has a point at each input time, 1 and 2 from a and 1.5 from b. b's 8 gives 0x88
    // and is latched, so a's 1 at 2 gives 0x81.
    assertArrayEquals(new byte[] {0x11, (byte) 0x88, (byte) 0x81}, status(out, name + "/status"));
    sub.stop();
  }

  @Test
  void channelCountRebuildsReturnFalseThenTrue() throws Exception {
    Algorithm sub = new Subsystem();
    // The same rule as Mean: a changed count returns false and an unchanged one returns true.
    assertFalse(sub.setProperties(props("nInputs", "3")));
    assertEquals(3, ((java.util.List) sub.getProperties().get("InputChannels")).size());
    assertTrue(sub.setProperties(props("nInputs", "3")));
  }

  /** Runs a UnitsConversion on one frame at times 1 and 2; status null flushes no status channel. */
  private static ChannelMap convert(String conversion, Object data, byte[] status) throws Exception {
    String src = unique("units"), name = unique("convert");
    Algorithm units = started(client().createAlgorithm("UnitsConversion"), "Name", name,
        "UnitsConversion", conversion, "InputChannels", new String[] {src + "/x"});
    // Status is flushed before the data so that each value finds its status.
    if (status != null) flush(src, new double[] {1, 2}, "status", status);
    flush(src, new double[] {1, 2}, "x", data);
    // Output comes back as channel 0 and status as channel 1, and the tests below index them in
    // that order.
    ChannelMap out = await(1, name + "/Output", name + "/status");
    units.stop();
    return out;
  }

  @Test
  void unitsConversionConvertsAndKeepsTheType() throws Exception {
    ChannelMap out = convert("CtoK", new double[] {20, 30}, null);
    // CtoK adds 273.15.
    assertArrayEquals(new double[] {293.15, 303.15}, out.GetDataAsFloat64(0), 1e-9);
    // Without an input status, 1 is stamped at the first time only.
    assertArrayEquals(new double[] {1}, times(out, out.GetName(1)), 1e-9);
    assertArrayEquals(new byte[] {0x11}, out.GetDataAsInt8(1));

    out = convert("ftok", new double[] {32, 212}, new byte[] {1, 8});
    assertEquals(273.15, out.GetDataAsFloat64(0)[0], 1e-3);
    assertEquals(373.15, out.GetDataAsFloat64(0)[1], 1e-3);
    // With an input status, the output status carries the input bytes 1 and 8 through unchanged.
    assertArrayEquals(new byte[] {1, 8}, out.GetDataAsInt8(1));

    out = convert("PSItoPASCAL", new double[] {1, 2}, null);
    // One PSI is 6894.75728 Pa.
    assertEquals(6894.75728, out.GetDataAsFloat64(0)[0], 1e-9);

    out = convert("CtoK", new short[] {20, 30}, null);
    // int16 input gives int16 output, with 293.15 and 303.15 written as 293 and 303.
    assertArrayEquals(new short[] {293, 303}, out.GetDataAsInt16(0));
    // Pascals leave the int16 range, so they are written as int32.
    out = convert("PSItoPASCAL", new short[] {10, 20}, null);
    // 10 and 20 PSI are about 68947.6 and 137895.1 Pa, above the int16 limit of 32767.
    assertArrayEquals(new int[] {68947, 137895}, out.GetDataAsInt32(0));

    RPCException e = assertThrows(RPCException.class,
        () -> new UnitsConversion().setProperties(props("UnitsConversion", "KtoC")));
    assertEquals("Conversion type KtoC is not supported.", e.getMessage());
  }

  @Test
  void statusTrackerKeepsChangePointsAndLatches() {
    StatusTracker tracker = new StatusTracker((byte) 0);
    // Time 2 repeats the status of time 1 and is not kept. 0x38 counts by its new nibble 8.
    tracker.add(new double[] {1, 2, 3, 4}, new byte[] {1, 1, (byte) 0x38, 1});
    // The point at 0.5 comes before the first kept time and changes neither the times nor the
    // latched status.
    tracker.add(0.5, (byte) 15);
    assertArrayEquals(new double[] {1, 3, 4}, tracker.getTimeArray(), 0);
    assertEquals(8, tracker.getNewStatusAt(3.5));
    // A time before the first change point reads the first status, 1.
    assertEquals(1, tracker.getNewStatusAt(0));
    assertArrayEquals(new byte[] {0x11, (byte) 0x88, (byte) 0x81}, tracker.getStatusArray());
    // The old status is the latched worst, 8.
    assertEquals(8, tracker.getOldStatus());
    assertEquals(3, StatusTracker.oldStatusFromFullStatus((byte) 0x38));
    assertEquals(8, StatusTracker.newStatusFromFullStatus((byte) 0x38));
  }
}
