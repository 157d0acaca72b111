/*
 * Shared fixture for every test. address() starts one RBNB server on a free port and the executive
 * on a daemon thread the first time it is called, then waits until the executive answers. Every
 * other helper goes through address(), so whichever test runs first pays the startup cost. flush
 * writes one frame from a fresh source connection, await polls a sink until each requested channel
 * has enough points, and unique keeps names apart on the shared server.
 */
package com.tormerel.algorithms.server;

import com.rbnb.plugins.RPCException;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;
import com.rbnb.sapi.Server;
import com.rbnb.sapi.Sink;
import com.rbnb.sapi.Source;
import com.tormerel.algorithms.Algorithm;
import com.tormerel.algorithms.client.AlgorithmFactoryClient;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/** One RBNB stand-in and one executive, started once for the whole test run, and helpers. */
final class Rig {
  /**
   * Name under which the executive serves. Clients must pass the same name to reach it.
   */
  static final String EXECUTIVE = "TestExecutive";
  /**
   * Stays null until the executive has answered a probe.
   */
  private static String address;
  private static int count;

  /**
   * Synchronized so that simultaneous first calls start only one server and executive. If startup
   * throws, address stays null and the next call starts again.
   */
  static synchronized String address() throws Exception {
    if (address == null) {
      // Port 0 lets the server pick a free port, and getPort reports the one it took.
      String a = "localhost:" + Server.start(0).getPort();
      Thread executive = new Thread(() -> {
        try {
          AlgorithmFactoryBean.getInstance().serve(a, EXECUTIVE);
        } catch (SAPIException e) {
          e.printStackTrace();
        }
      });
      // As a daemon thread, the executive does not keep the JVM alive after the tests finish.
      executive.setDaemon(true);
      executive.start();
      AlgorithmFactoryClient probe = new AlgorithmFactoryClient(a, "probe", EXECUTIVE);
      // Retries every 50 ms. After 202 failed attempts, about 10 s, the last RPCException is
      // thrown.
      for (int i = 0; ; i++) {
        try {
          probe.getAlgorithmList();
          break;
        } catch (RPCException e) {
          if (i > 200) throw e;
          Thread.sleep(50);
        }
      }
      address = a;
    }
    return address;
  }

  static AlgorithmFactoryClient client() throws Exception {
    return new AlgorithmFactoryClient(address(), "testClient", EXECUTIVE);
  }

  /** An algorithm created by the executive's factory in this process. */
  static Algorithm local(String name) throws Exception {
    // Called only to make sure the server and executive are running before the singleton factory
    // is used.
    address();
    return AlgorithmFactoryBean.getInstance().createAlgorithm(name);
  }

  /**
   * Appends a run-wide counter, so two calls with "turbo" give, say, turbo3 and turbo4.
   */
  static synchronized String unique(String prefix) {
    return prefix + (++count);
  }

  /** A property table: String[] values become Vectors. */
  static Hashtable props(Object... keysAndValues) {
    // Keys and values alternate, so an odd-length argument list throws
    // ArrayIndexOutOfBoundsException. String[] values become Vectors, and getProperties hands them
    // back as Lists.
    Hashtable t = new Hashtable();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object v = keysAndValues[i + 1];
      t.put(keysAndValues[i], v instanceof String[] ? new Vector(Arrays.asList((String[]) v)) : v);
    }
    return t;
  }

  /** Sets the properties and starts the algorithm. */
  static Algorithm started(Algorithm alg, Object... keysAndValues) throws Exception {
    // The boolean results of setProperties and start are ignored. Tests that care check isRunning
    // or call setProperties themselves.
    alg.setProperties(props(keysAndValues));
    alg.start();
    return alg;
  }

  /** Flushes channels (name, then double[], byte[] or short[] data) at the given times. */
  static void flush(String source, double[] times, Object... channelsAndData) throws Exception {
    ChannelMap map = new ChannelMap();
    // Every channel in the frame shares these times, so each data array should have one value per
    // time.
    map.PutTimes(times);
    for (int i = 0; i < channelsAndData.length; i += 2) {
      int index = map.Add((String) channelsAndData[i]);
      Object data = channelsAndData[i + 1];
      if (data instanceof byte[]) map.PutDataAsInt8(index, (byte[]) data);
      else if (data instanceof short[]) map.PutDataAsInt16(index, (short[]) data);
      else map.PutDataAsFloat64(index, (double[]) data);
    }
    Source s = new Source();
    // The source name becomes the channel prefix, so channel "x" of source "wave3" is read as
    // "wave3/x".
    s.OpenRBNBConnection(address(), source);
    s.Flush(map);
    s.CloseRBNBConnection();
  }

  /** Waits until each channel holds at least the given number of points, and returns them. */
  static ChannelMap await(int points, String... channels) throws Exception {
    Sink sink = new Sink();
    // A new sink for each call, closed in the finally block even when the wait times out.
    sink.OpenRBNBConnection(address(), "testSink");
    try {
      ChannelMap request = new ChannelMap();
      for (String c : channels) request.Add(c);
      for (int tries = 0; tries < 200; tries++) {
        // Requests the whole stored range, from time 0 to 1e12, on every poll.
        sink.Request(request, 0, 1e12, "absolute");
        ChannelMap got = sink.Fetch(1000);
        // A channel that has not appeared yet fails the check before its point count is read.
        boolean all = got.NumberOfChannels() == channels.length;
        for (int i = 0; all && i < channels.length; i++) {
          all = got.GetTimes(got.GetIndex(channels[i])).length >= points;
        }
        if (all) return got;
        Thread.sleep(50);
      }
      // Thrown after 200 polls so that JUnit reports a test failure rather than an error.
      throw new AssertionError("No data on " + Arrays.toString(channels));
    } finally {
      sink.CloseRBNBConnection();
    }
  }

  static double[] doubles(ChannelMap map, String channel) {
    return map.GetDataAsFloat64(map.GetIndex(channel));
  }

  static byte[] status(ChannelMap map, String channel) {
    return map.GetDataAsInt8(map.GetIndex(channel));
  }

  static double[] times(ChannelMap map, String channel) {
    return map.GetTimes(map.GetIndex(channel));
  }
}
