/*
 * End-to-end checks of the turbine, turbo, model and bearing-check algorithms. Each test creates
 * an algorithm through the executive's client, sets its properties and starts it with Rig.started,
 * writes input frames to its own sources with Rig.flush, then polls the outputs with Rig.await and
 * compares them with expected numbers. Names come from Rig.unique, so tests sharing the one server
 * never read each other's channels. When inputs are split over several flushes, the first input
 * channel's data is flushed last, after the other inputs and after any status channel, because
 * outputs follow the first input's times.
 */
package com.tormerel.algorithms.server;

import static com.tormerel.algorithms.server.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.rbnb.sapi.ChannelMap;
import com.tormerel.algorithms.Algorithm;

import org.junit.jupiter.api.Test;

class EngineTest {
  /**
   * Times 1, 2 and 3 shared by the three-point bearing frames.
   */
  private static final double[] T3 = {1, 2, 3};

  @Test
  void turbineComputesTemperaturesAndEfficiency() throws Exception {
    // Both names start with "turbine", but each unique call adds a new counter, so the source and
    // the output differ.
    String src = unique("turbine"), name = unique("turbine");
    // P6 is the first input, so it drives the output times.
    Algorithm t = started(client().createAlgorithm("Turbine"), "Name", name, "InputChannels",
        new String[] {src + "/P6", src + "/P1", src + "/P4", src + "/T7", src + "/wcomp"});
    flush(src, new double[] {1}, "P1", new double[] {100000}, "P4", new double[] {800000},
        "T7", new double[] {800}, "wcomp", new double[] {114800}, "P6", new double[] {100000});
    // Blocks until each of the three outputs holds at least one point, or fails after the retries
    // in Rig.await.
    ChannelMap out = await(1, name + "/Efficiency", name + "/TurbineInletTemp", name + "/TurbineExitTemp");
    // The exit temperature equals the T7 input of 800, while the inlet temperature and the
    // efficiency are the model's results for these inputs.
    assertEquals(800, doubles(out, name + "/TurbineExitTemp")[0], 1e-9);
    assertEquals(900, doubles(out, name + "/TurbineInletTemp")[0], 1e-9);
    assertEquals(0.27424, doubles(out, name + "/Efficiency")[0], 1e-5);
    t.stop();
  }

  /**
   * speed comes first, so speed's times drive every Turbo output.
   */
  private static String[] turboInputs(String src) {
    return new String[] {src + "/speed", src + "/altitude", src + "/throttle", src + "/ce"};
  }

  @Test
  void turboRunsTheEngineModel() throws Exception {
    String src = unique("turbo"), name = unique("turbo");
    Algorithm t = started(client().createAlgorithm("Turbo"), "Name", name, "InputChannels", turboInputs(src));
    flush(src, new double[] {1}, "altitude", new double[] {3000}, "throttle", new double[] {80},
        "ce", new double[] {0.85}, "speed", new double[] {200});
    String o = name + "/";
    ChannelMap out = await(1, o + "MachNumber", o + "Pressure", o + "Temperature", o + "Thrust",
        o + "ThrustToWeightRatio", o + "SpecificFuelConsumption", o + "FuelRate", o + "FuelToAirRatio",
        o + "AirRate", o + "Weight", o + "EPR", o + "ETR");
    // 268.65 at 3000 m and 288.15 at 0 m, as in turboHoldsSlowerInputs, differ by 19.5 over 3 km.
    assertEquals(0.609, doubles(out, o + "MachNumber")[0], 0.001);
    assertEquals(70108, doubles(out, o + "Pressure")[0], 1);
    assertEquals(268.65, doubles(out, o + "Temperature")[0], 1e-9);
    double thrust = doubles(out, o + "Thrust")[0];
    assertEquals(29770, thrust, 100);
    assertEquals(20000, doubles(out, o + "Weight")[0], 1e-9);
    // Checks the ratio against the measured thrust, not the rounded 29770, so only the division is
    // tested here.
    assertEquals(thrust / 20000, doubles(out, o + "ThrustToWeightRatio")[0], 1e-9);
    assertEquals(0.01764, doubles(out, o + "FuelToAirRatio")[0], 1e-5);
    assertEquals(44.40, doubles(out, o + "AirRate")[0], 0.01);
    // Fuel rate is the product of fuel-to-air ratio and air rate: 0.01764 * 44.40 is about 0.783.
    assertEquals(0.01764 * 44.40, doubles(out, o + "FuelRate")[0], 1e-3);
    // Specific fuel consumption is fuel rate per unit thrust, both taken from the same output
    // frame.
    assertEquals(doubles(out, o + "FuelRate")[0] / thrust, doubles(out, o + "SpecificFuelConsumption")[0], 1e-12);
    assertEquals(3.737, doubles(out, o + "EPR")[0], 0.001);
    assertEquals(3.493, doubles(out, o + "ETR")[0], 0.001);
    t.stop();
  }

  /** Slower inputs hold their last value until their next sample. */
  @Test
  void turboHoldsSlowerInputs() throws Exception {
    String src = unique("turbo"), name = unique("turbo");
    Algorithm t = started(client().createAlgorithm("Turbo"), "Name", name, "InputChannels", turboInputs(src));
    // altitude is flushed first, so its second point at 3 is already present when speed's points
    // arrive.
    flush(src, new double[] {1, 3}, "altitude", new double[] {3000, 0});
    flush(src, new double[] {1}, "throttle", new double[] {80}, "ce", new double[] {0.85});
    // Four speed points give four outputs. At 1 and 2 the held altitude is 3000 (268.65), and at 3
    // and 4 it is 0 (288.15). throttle and ce keep their single value from time 1.
    flush(src, new double[] {1, 2, 3, 4}, "speed", new double[] {200, 200, 200, 200});
    ChannelMap out = await(4, name + "/Temperature");
    assertArrayEquals(new double[] {268.65, 268.65, 288.15, 288.15}, doubles(out, name + "/Temperature"), 1e-9);
    t.stop();
  }

  @Test
  void modelGivesItsEfficiencyForEachSpeed() throws Exception {
    String src = unique("speed"), name = unique("model");
    Algorithm m = started(client().createAlgorithm("Model"), "Name", name, "InputChannels", new String[] {src + "/Output"});
    // The status channel sits in the same source as Output and is flushed first, so each reading
    // finds its status.
    flush(src, new double[] {1, 2}, "status", new byte[] {1, 1});
    flush(src, new double[] {1, 2}, "Output", new double[] {3000, 3100});
    ChannelMap out = await(2, name + "/ModelEfficiency", name + "/status");
    assertArrayEquals(new double[] {0.75, 0.75}, doubles(out, name + "/ModelEfficiency"), 1e-12);
    // The high nibble of a status byte is the latched status and the low nibble the new one (see
    // StatusTracker's decoders in SignalTest), so 0x11 means good throughout.
    assertArrayEquals(new byte[] {0x11, 0x11}, status(out, name + "/status"));
    m.stop();

    // An input without a status channel is read all the same.
    String bare = unique("speed"), name2 = unique("model");
    // A second instance on a source that has no status channel still gives 0x11.
    m = started(client().createAlgorithm("Model"), "Name", name2, "InputChannels", new String[] {bare + "/Output"});
    flush(bare, new double[] {1}, "Output", new double[] {3000});
    assertArrayEquals(new byte[] {0x11}, status(await(1, name2 + "/status"), name2 + "/status"));
    m.stop();
  }

  /** Starts a BearingHealthCheck on the channels T of sources id + a, b and c. */
  private static Algorithm bearingCheck(String id) throws Exception {
    // Outputs go to source id + "out". Input a is listed first, so a's times drive the check.
    return started(client().createAlgorithm("BearingHealthCheck"), "Name", id + "out",
        "InputChannels", new String[] {id + "a/T", id + "b/T", id + "c/T"});
  }

  /** Waits for the check's three Status points, and stops it. */
  private static byte[] bearingStatus(Algorithm check, String id) throws Exception {
    // Three points, one per time in T3, and the check is stopped before the bytes are returned.
    byte[] status = status(await(3, id + "out/Status"), id + "out/Status");
    check.stop();
    return status;
  }

  /** Runs a BearingHealthCheck on sources a, b and c; a is flushed last, at times 1, 2 and 3. */
  private static byte[] bearing(double[] bTimes, double[] b, byte[] bStatus, double[] a, byte[] aStatus)
      throws Exception {
    // Flushes c, then b, then a's status, then a's readings, so every other input and every status
    // is present before the driving readings arrive.
    String id = unique("bearing");
    Algorithm check = bearingCheck(id);
    flush(id + "c", T3, "status", new byte[] {1, 1, 1}, "T", new double[] {100, 100, 100});
    flush(id + "b", bTimes, "status", bStatus, "T", b);
    flush(id + "a", T3, "status", aStatus);
    flush(id + "a", T3, "T", a);
    return bearingStatus(check, id);
  }

  @Test
  void bearingCheckLatchesAReadingAtTheLimit() throws Exception {
    // Inputs b and c stay at 100 and every status is good. a's 500 at time 2 is at the limit and
    // gives 0xff. At 3 the new nibble returns to 1 but the latched f stays, giving 0xf1.
    byte[] good = {1, 1, 1};
    assertArrayEquals(new byte[] {0x11, (byte) 0xff, (byte) 0xf1},
        bearing(T3, new double[] {100, 100, 100}, good, new double[] {100, 500, 100}, good));
  }

  /** Temp2's samples at 1 and 3 give 450 at 2 (under the limit) and 600 at 3. */
  @Test
  void bearingCheckInterpolatesBetweenSamples() throws Exception {
    byte[] good = {1, 1, 1};
    // Expected statuses are 0x11, 0x11, 0xff, so the interpolated 450 passes and only the sample
    // at 3 fails.
    assertArrayEquals(new byte[] {0x11, 0x11, (byte) 0xff},
        bearing(new double[] {1, 3}, new double[] {300, 600}, new byte[] {1, 1}, new double[] {100, 100, 100}, good));
  }

  /** Without status channels every temperature is checked; the third is at the limit at 2. */
  @Test
  void bearingCheckReadsEveryInputWithoutStatusChannels() throws Exception {
    String id = unique("bearing");
    Algorithm check = bearingCheck(id);
    // The failing reading is on c, not the driving input, and is still caught.
    flush(id + "c", T3, "T", new double[] {100, 500, 100});
    flush(id + "b", T3, "T", new double[] {100, 100, 100});
    flush(id + "a", T3, "T", new double[] {100, 100, 100});
    assertArrayEquals(new byte[] {0x11, (byte) 0xff, (byte) 0xf1}, bearingStatus(check, id));
  }

  /** Status channels that hold only their change points, as StatusTracker publishes them. */
  @Test
  void bearingCheckReadsEachStatusAtTheReadingsTime() throws Exception {
    String id = unique("bearing");
    Algorithm check = bearingCheck(id);
    flush(id + "c", T3, "T", new double[] {100, 100, 100});
    // b's status changes to 8 at 2.5, between readings. The reading at 3 takes that 8, so only
    // time 3 fails. a's single status point at 1 holds for all three readings.
    flush(id + "b", new double[] {1, 2.5}, "status", new byte[] {1, 8});
    flush(id + "b", T3, "T", new double[] {100, 100, 100});
    flush(id + "a", new double[] {1}, "status", new byte[] {1});
    flush(id + "a", T3, "T", new double[] {100, 100, 100});
    assertArrayEquals(new byte[] {0x11, 0x11, (byte) 0xff}, bearingStatus(check, id));
  }

  /**
   * A bad status of 8 gives 0xff, the same byte as a reading at the limit, and the latched f stays
   * once the input is good again.
   */
  @Test
  void bearingCheckFailsOnBadInputStatus() throws Exception {
    // Temp2 is bad at 1, so 2 cannot be interpolated either; it is good again at 3.
    assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xf1},
        bearing(new double[] {1, 3}, new double[] {100, 100}, new byte[] {8, 1}, new double[] {100, 100, 100},
            new byte[] {1, 1, 1}));
    // The first input's own status.
    assertArrayEquals(new byte[] {0x11, (byte) 0xff, (byte) 0xf1},
        bearing(T3, new double[] {100, 100, 100}, new byte[] {1, 1, 1}, new double[] {100, 100, 100},
            new byte[] {1, 8, 1}));
  }
}
