/*
 * Tests two algorithms through the executive using the static Rig helpers. A daemon thread plays
 * External's outside half through External's static queues, and ChatHost is exercised by posting
 * lines through a Sink request.
 */
package com.tormerel.algorithms.server;

import static com.tormerel.algorithms.server.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.rbnb.plugins.XMLRPCException;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.Sink;
import com.tormerel.algorithms.Algorithm;

import java.util.List;

import org.junit.jupiter.api.Test;

class BridgeTest {

  /** Plays the external side: one input, one output, values doubled; AlgorithmType "bad" fails. */
  private static void externalSide() {
    while (true) {
      External ext = External.popInitializing();
      if (ext != null) {
        ((List) ext.getInitialization().props.get("InputChannelNames")).add("Input");
        ((List) ext.getInitialization().props.get("InputChannels")).add("rbnbSource/c0");
        ((List) ext.getInitialization().props.get("OutputChannelNames")).add("Output");
        ((List) ext.getInitialization().props.get("OutputChannels")).add("Output");
        ext.initComplete();
      }
      ext = External.popPropertiesSet();
      if (ext != null) {
        // Setting the exception here is what makes the client's setProperties throw, carrying this
        // message.
        if (ext.getAlgorithmType().equals("bad")) ext.setValidationException(new IllegalArgumentException("bad type"));
        ext.propertiesSetComplete(false);
      }
      ext = External.popDataReady();
      if (ext != null) {
        double[] values = ext.getSubscribeInput().GetDataAsFloat64(0);
        for (int i = 0; i < values.length; i++) values[i] *= 2;
        // Copies the timestamps of input 0, so each doubled value keeps its input's time.
        ext.getOutput().PutTimeRef(ext.getSubscribeInput(), 0);
        ext.getOutput().PutDataAsFloat64(0, values);
        ext.processComplete(true);
      }
    }
  }

  @Test
  void externalSideActsAsTheSlave() throws Exception {
    Thread side = new Thread(BridgeTest::externalSide);
    // The thread loops forever, so marking it as a daemon lets the JVM exit when the tests finish.
    side.setDaemon(true);
    side.start();
    String src = unique("outside"), name = unique("external");
    Algorithm ext = client().createAlgorithm("External");
    // The message equals "bad type" exactly because Fault takes the cause's message as its own.
    XMLRPCException e = assertThrows(XMLRPCException.class, () -> ext.setProperties(props("AlgorithmType", "bad")));
    assertEquals("bad type", e.getMessage());
    started(ext, "AlgorithmType", "doubler", "Name", name, "InputChannels", new String[] {src + "/x"});
    assertEquals("doubler", ext.getProperties().get("AlgorithmType"));
    flush(src, new double[] {1, 2}, "x", new double[] {1.5, 2.5});
    // The inputs 1.5 and 2.5, doubled by externalSide, give 3 and 5.
    assertArrayEquals(new double[] {3, 5}, doubles(await(2, name + "/Output"), name + "/Output"), 1e-12);
    ext.stop();
  }

  private static ChannelMap post(Sink sink, String channel, String line) throws Exception {
    ChannelMap request = new ChannelMap();
    int index = request.Add(channel);
    // A null line adds no data, so the request only reads the room.
    if (line != null) request.PutDataAsString(index, line);
    sink.Request(request, 0, 0, "absolute");
    return sink.Fetch(5000);
  }

  @Test
  void chatHostAnswersWithTheRoomsLines() throws Exception {
    String name = unique("chat");
    Algorithm chat = started(client().createAlgorithm("ChatHost"), "Name", name);
    Sink sink = new Sink();
    sink.OpenRBNBConnection(address(), "chatter");
    // Each post adds its line and returns the whole room: after "world" it holds both lines, and
    // the null post reads them back unchanged.
    assertArrayEquals(new String[] {"hello"}, post(sink, name + "/room", "hello").GetDataAsString(0));
    assertArrayEquals(new String[] {"hello", "world"}, post(sink, name + "/room", "world").GetDataAsString(0));
    assertArrayEquals(new String[] {"hello", "world"}, post(sink, name + "/room", null).GetDataAsString(0));
    chat.stop();
    assertFalse(chat.isRunning());
    ChannelMap after = post(sink, name + "/room", "late");
    // Posts again up to 20 times, 50 ms apart, until the reply has no channels, then checks that
    // the stopped host's room has gone.
    for (int i = 0; i < 20 && after.NumberOfChannels() > 0; i++) {
      Thread.sleep(50);
      after = post(sink, name + "/room", "late");
    }
    assertEquals(0, after.NumberOfChannels());
    sink.CloseRBNBConnection();
  }
}
