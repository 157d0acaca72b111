/*
 * Checks the remote path. Rig.client returns an AlgorithmFactoryClient that talks to the executive
 * started by Rig. The tests list, create, configure, run, reset and delete algorithms through it,
 * and check that server-side errors arrive as exceptions carrying their messages. Echo is loaded
 * by class name at run time to show that the factory accepts a class that is not in its built-in
 * list.
 */
package com.tormerel.algorithms.server;

import static com.tormerel.algorithms.server.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.rbnb.plugins.RPCException;
import com.rbnb.plugins.XMLRPCException;
import com.rbnb.sapi.ChannelMap;
import com.tormerel.algorithms.Algorithm;
import com.tormerel.algorithms.client.AlgorithmFactoryClient;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExecutiveTest {

  @Test
  void clientRunsAMeanThroughTheExecutive() throws Exception {
    AlgorithmFactoryClient factory = client();
    List list = factory.getAlgorithmList();
    // The executive is shared, so Echo may already be loaded by factoryErrorsReachTheClient. It is
    // removed so that only the 14 built-in names are counted.
    list.remove("Echo");
    assertEquals(14, list.size());
    Algorithm mean = factory.createAlgorithm("Mean");
    // Changing nInputs rebuilds the channel list and returns false. Setting the names afterwards
    // leaves the count unchanged and returns true.
    assertFalse(mean.setProperties(props("nInputs", "2")));
    String src = unique("client"), name = unique("mean");
    assertTrue(mean.setProperties(props("Name", name, "InputChannels", new String[] {src + "/x", src + "/y"})));
    assertEquals(2, ((List) mean.getPropertiesInfo().get("InputChannels")).size());
    assertTrue(mean.start());
    assertTrue(mean.isRunning());
    // x and y go in one frame, and the means are (1+3)/2 = 2 and (5+7)/2 = 6.
    flush(src, new double[] {1, 2}, "x", new double[] {1, 5}, "y", new double[] {3, 7});
    ChannelMap out = await(2, name + "/Output");
    assertArrayEquals(new double[] {2, 6}, doubles(out, name + "/Output"), 1e-9);
    assertTrue(mean.stop());
    assertFalse(mean.isRunning());
    assertTrue(mean.reset());
    // reset brings nInputs back to its default of 5.
    assertEquals("5", mean.getProperties().get("nInputs"));
    // The algorithm's toString is the id the factory deletes by, and after deletion any call on it
    // throws.
    assertTrue(factory.deleteAlgorithm(mean.toString()));
    assertThrows(XMLRPCException.class, mean::isRunning);
  }

  @Test
  void factoryErrorsReachTheClient() throws Exception {
    AlgorithmFactoryClient factory = client();
    Algorithm fft = factory.createAlgorithm("FFT");
    XMLRPCException e = assertThrows(XMLRPCException.class, () -> fft.setProperties(props("NumPoints", "12")));
    assertEquals("Illegal value for NumPoints, which must be an integer power of two greater than zero.",
        e.getMessage());
    // The rejected value is not stored, so NumPoints keeps its default of 256.
    assertEquals("256", fft.getProperties().get("NumPoints"));
    assertThrows(RPCException.class, () -> factory.createAlgorithm("NoSuchAlgorithm"));
    // An unknown id gives false rather than an exception.
    assertFalse(factory.deleteAlgorithm("no:such:id"));
    assertThrows(XMLRPCException.class, () -> factory.loadAlgorithm("com.example.Missing"));
    assertTrue(factory.loadAlgorithm(Echo.class.getName()));
    assertTrue(factory.getAlgorithmList().contains("Echo"));
    assertNotNull(factory.createAlgorithm("Echo").getProperties());
  }

  /** An algorithm that only the tests' class path holds. */
  public static class Echo extends AlgorithmImpl {
    protected void initProperties(Map props, Map info) {}

    protected boolean validateProperties(Map props, Map info, Set usage) {
      return true;
    }

    protected AlgorithmSlave getSlave() {
      return null;
    }
  }
}
