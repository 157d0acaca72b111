/*
 * Runs algorithms inside the test process instead of over RPC. new Mean() and new FFT() exercise
 * property handling directly, while local(...) creates algorithms through the executive's factory
 * in this process and still feeds them through the shared server with flush and await. The tests
 * cover validation and reset, compressor outputs, time alignment of several inputs, and latching
 * of input status.
 */
package com.tormerel.algorithms.server;

import static com.tormerel.algorithms.server.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.rbnb.plugins.RPCException;
import com.rbnb.sapi.ChannelMap;
import com.tormerel.algorithms.Algorithm;

import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrameworkTest {

  @Test
  void propertyBagValidatesAndResets() throws Exception {
    Algorithm mean = new Mean();
    Hashtable p = mean.getProperties();
    assertEquals("5", p.get("nInputs"));
    assertEquals(5, ((List) p.get("InputChannels")).size());
    // Going from 5 to 3 inputs resizes InputChannels and returns false. The same value a second
    // time returns true.
    assertFalse(mean.setProperties(props("nInputs", "3")));
    assertEquals(3, ((List) mean.getProperties().get("InputChannels")).size());
    assertTrue(mean.setProperties(props("nInputs", "3")));
    // A non-numeric count is an error, not a false return.
    assertThrows(RPCException.class, () -> mean.setProperties(props("nInputs", "x")));
    // reset restores both the count and the five-entry channel list.
    mean.reset();
    assertEquals("5", mean.getProperties().get("nInputs"));
    assertEquals(5, ((List) mean.getProperties().get("InputChannels")).size());
  }

  @Test
  void compressorRunsOnTheServer() throws Exception {
    String src = unique("engine"), name = unique("compressor");
    Algorithm c = started(local("Compressor"), "Name", name,
        "InputChannels", new String[] {src + "/p01", src + "/t01", src + "/p04", src + "/t03"});
    assertTrue(c.isRunning());
    flush(src, new double[] {1, 2}, "p01", new double[] {100000, 100000}, "t01", new double[] {300, 300},
        "p04", new double[] {800000, 800000}, "t03", new double[] {600, 600});
    ChannelMap out = await(2, name + "/ncomp", name + "/wcomp", name + "/status");
    // Each output point keeps its input frame's time.
    assertArrayEquals(new double[] {1, 2}, times(out, name + "/ncomp"));
    assertEquals(0.811, doubles(out, name + "/ncomp")[1], 0.001);
    assertArrayEquals(new double[] {301500, 301500}, doubles(out, name + "/wcomp"), 1e-9);
    // No input status channel exists, and both outputs are still good (0x11).
    assertArrayEquals(new byte[] {0x11, 0x11}, status(out, name + "/status"));
    c.stop();
    assertFalse(c.isRunning());
  }

  @Test
  void fftRejectsNumPointsThatAreNoPowerOfTwo() throws Exception {
    Algorithm fft = new FFT();
    // Called directly, the same rule throws an RPCException that the client sees as an
    // XMLRPCException.
    RPCException e = assertThrows(RPCException.class, () -> fft.setProperties(props("NumPoints", "12")));
    assertTrue(e.getMessage().contains("power of two"), e.getMessage());
    assertEquals("256", fft.getProperties().get("NumPoints"));
  }

  /** Mean takes each input's newest point at or before each time of the first input. */
  @Test
  void synchronizedInputsAlignByTimeAndMeanFallsBack() throws Exception {
    String src = unique("signals"), name = unique("mean");
    Algorithm mean = local("Mean");
    // nInputs is set before started so that InputChannels has three slots to fill. The false that
    // this rebuild returns is ignored.
    mean.setProperties(props("nInputs", "3"));
    started(mean, "Name", name, "InputChannels", new String[] {src + "/a", src + "/b", src + "/c"});
    flush(src, new double[] {1.5, 2.5}, "b", new double[] {2, 5}, "c", new double[] {6, 9});
    // a is flushed after b and c, so their points exist when a's arrive. The means are (1+2+6)/3 =
    // 3 at 1 and at 2, and (1+5+9)/3 = 5 at 3.
    flush(src, new double[] {1, 2, 3}, "a", new double[] {1, 1, 1});
    ChannelMap out = await(3, name + "/Output", name + "/status");
    // t=1: no b or c yet, so their first points; t=2: b 2 and c 6; t=3: b 5 and c 9.
    assertArrayEquals(new double[] {3, 3, 5}, doubles(out, name + "/Output"), 1e-9);
    // Mean's status-free form returns 0.
    assertArrayEquals(new byte[] {0, 0, 0}, status(out, name + "/status"));
    mean.stop();
  }

  /** DEFAULT_STATUS_PROCESSING takes the worst input status; the worst so far is latched. */
  @Test
  void inputStatusIsLatched() throws Exception {
    String src = unique("engine"), name = unique("compressor");
    Algorithm c = started(local("Compressor"), "Name", name,
        "InputChannels", new String[] {src + "/p01", src + "/t01", src + "/p04", src + "/t03"});
    // All readings are 1, since only the status output is checked.
    double[] same = {1, 1, 1};
    // The status channel is shared by all four inputs of the source and is flushed before the
    // readings.
    flush(src, new double[] {1, 2, 3}, "status", new byte[] {1, 8, 1});
    flush(src, new double[] {1, 2, 3}, "t01", same, "p04", same, "t03", same, "p01", same);
    ChannelMap out = await(3, name + "/status");
    // The 8 at time 2 gives 0x88. At time 3 the new nibble is 1 but the latched 8 remains, giving
    // 0x81.
    assertArrayEquals(new byte[] {0x11, (byte) 0x88, (byte) 0x81}, status(out, name + "/status"));
    c.stop();
  }
}
