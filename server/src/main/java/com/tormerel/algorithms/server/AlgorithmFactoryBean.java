/*
 * Runs the executive as one eagerly built instance. serve loads each class named in ALGORITHMS
 * into a map from simple name to class, registers a plug-in channel with the RBNB server and then
 * loops: each string request goes to the XML-RPC server, and the reply is flushed back in the same
 * map. The handler under FACTORY_HANDLE reaches this factory. createAlgorithmRemote adds one more
 * handler per created algorithm under a generated id, and deleteAlgorithm removes that handler and
 * stops the algorithm. Handler finds methods by reflection, and Fault passes the cause's message
 * on to the caller.
 */
package com.tormerel.algorithms.server;

import com.rbnb.plugins.RPCException;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.PlugIn;
import com.rbnb.sapi.PlugInChannelMap;
import com.rbnb.sapi.SAPIException;
import com.tormerel.algorithms.Algorithm;
import com.tormerel.algorithms.AlgorithmFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The executive: the singleton AlgorithmFactory of the server program. Its main connects to the
 * RBNB server as a plug-in offering the channel "AlgorithmToolbox" and answers the XML-RPC
 * requests that AlgorithmFactoryClient sends there: "factory.<method>" goes to the factory and
 * "<id>.<method>" to the algorithm created under that id.
 *
 * Start: AlgorithmFactoryBean [rbnbAddress [executiveName]]
 */
public class AlgorithmFactoryBean implements AlgorithmFactory {

  public static final String CHANNEL = "AlgorithmToolbox";

  /**
   * These are simple names; serve prefixes each with this class's package, and if one cannot be
   * found serve stops with an IllegalStateException before it connects.
   */
  private static final String[] ALGORITHMS = {
    "BearingHealthCheck", "ChatHost", "Comparator", "Compressor", "External", "FFT", "Mean",
    "Model", "RMS", "SlewRail", "Subsystem", "Turbine", "Turbo", "UnitsConversion"
  };

  private static final AlgorithmFactoryBean instance = new AlgorithmFactoryBean();

  /**
   * Keyed by simple name in load order, which is the order getAlgorithmList returns; loading a
   * second class with the same simple name replaces the first.
   */
  private final Map algorithms = new LinkedHashMap();
  /**
   * Holds only algorithms made through createAlgorithmRemote, so deleteAlgorithm cannot reach one
   * made by createAlgorithm directly.
   */
  private final Map created = new Hashtable();
  private final XmlRpcServer rpcServer = new XmlRpcServer();
  private String rbnbAddress = "localhost:3333";
  private String executiveName = "AlgorithmExecutive";
  /**
   * Counts across all remote creations and is never reused, even after a delete.
   */
  private int idCount = 0;

  private AlgorithmFactoryBean() {
    rpcServer.addHandler(FACTORY_HANDLE, new Handler(this));
  }

  public static AlgorithmFactoryBean getInstance() {
    return instance;
  }

  public synchronized Vector getAlgorithmList() {
    return new Vector(algorithms.keySet());
  }

  public synchronized boolean loadAlgorithm(String fullyQualifiedName) throws ClassNotFoundException {
    Class c = Class.forName(fullyQualifiedName);
    algorithms.put(c.getSimpleName(), c);
    return true;
  }

  public synchronized Algorithm createAlgorithm(String algName) throws RPCException {
    Class c = (Class) algorithms.get(algName);
    if (c == null) throw new RPCException("Unknown algorithm \"" + algName + "\".");
    try {
      // Looks up the no-argument constructor, even a non-public one; a class that does not extend
      // AlgorithmImpl fails the cast, and the failure is wrapped in an RPCException.
      Constructor constructor = c.getDeclaredConstructor();
      constructor.setAccessible(true);
      AlgorithmImpl algorithm = (AlgorithmImpl) constructor.newInstance();
      // Passes on the address that serve stored, so the new algorithm's default "RBNB" property
      // names the server this executive is connected to.
      algorithm.rbnbAddress = rbnbAddress;
      return algorithm;
    } catch (Exception e) {
      throw new RPCException("Cannot create algorithm \"" + algName + "\": " + e, e);
    }
  }

  public synchronized String createAlgorithmRemote(String algName) throws RPCException {
    Algorithm algorithm = createAlgorithm(algName);
    // For example, the third remote creation of a Mean under the default name gives
    // "AlgorithmExecutive:Mean:3".
    String id = executiveName + ":" + algName + ":" + (++idCount);
    created.put(id, algorithm);
    rpcServer.addHandler(id, new Handler(algorithm));
    return id;
  }

  public boolean deleteAlgorithm(String id) throws RPCException {
    Algorithm algorithm;
    synchronized (this) {
      algorithm = (Algorithm) created.remove(id);
      // An unknown or already deleted id returns false and does nothing else.
      if (algorithm == null) return false;
      rpcServer.removeHandler(id);
    }
    // stop runs after the lock is released, so other factory calls are not held while it waits up
    // to two seconds for the slave thread.
    algorithm.stop();
    return true;
  }

  /**
   * Serves the requests to the plug-in channel until the connection to the RBNB server ends.
   */
  public void serve(String address, String name) throws SAPIException {
    // Stored before any algorithm can be created, so every algorithm created afterwards takes this
    // address.
    synchronized (this) {
      rbnbAddress = address;
      executiveName = name;
    }
    for (String algorithm : ALGORITHMS) {
      try {
        loadAlgorithm(AlgorithmFactoryBean.class.getPackage().getName() + "." + algorithm);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    PlugIn plugIn = new PlugIn();
    plugIn.OpenRBNBConnection(address, name);
    ChannelMap offered = new ChannelMap();
    offered.Add(CHANNEL);
    plugIn.Register(offered);
    System.out.println("Executive " + name + " serving " + name + "/" + CHANNEL + " on " + address);
    while (true) {
      PlugInChannelMap request = plugIn.Fetch(-1);
      // An empty or non-string request is neither answered nor flushed.
      if (request.NumberOfChannels() == 0 || request.GetType(0) != ChannelMap.TYPE_STRING) continue;
      // Only the first string of the first channel is read as the XML-RPC call.
      byte[] xml = request.GetDataAsString(0)[0].getBytes(StandardCharsets.UTF_8);
      byte[] answer = rpcServer.execute(new ByteArrayInputStream(xml));
      // The reply is written into the request's own map, so the flush answers the requester that
      // asked.
      request.PutDataAsString(0, new String(answer, StandardCharsets.UTF_8));
      plugIn.Flush(request);
    }
  }

  public static void main(String[] args) throws SAPIException {
    getInstance().serve(args.length > 0 ? args[0] : "localhost:3333",
                        args.length > 1 ? args[1] : "AlgorithmExecutive");
  }

  /**
   * Calls the public method of the target named by the request, and turns what it throws into a
   * fault that carries the exception's own message.
   */
  private static final class Handler implements XmlRpcHandler {
    private final Object target;

    Handler(Object target) {
      this.target = target;
    }

    public Object execute(String method, Vector params) throws Exception {
      // Keeps only the text after the last dot; "factory.getAlgorithmList" becomes
      // "getAlgorithmList".
      method = method.substring(method.lastIndexOf('.') + 1);
      // Matches on name and argument count only; among public methods with the same name and
      // count, the first one returned by reflection is used.
      for (Method m : target.getClass().getMethods()) {
        if (!m.getName().equals(method) || m.getParameterCount() != params.size()) continue;
        try {
          return m.invoke(target, params.toArray());
        } catch (InvocationTargetException e) {
          // Unwraps the target's own exception, so the caller sees its message rather than the
          // reflection wrapper's.
          throw new Fault(e.getCause());
        } catch (IllegalArgumentException e) {
          throw new Fault(e);
        }
      }
      throw new Fault(new NoSuchMethodException(method));
    }
  }

  private static final class Fault extends XmlRpcException {
    Fault(Throwable cause) {
      // Uses fault code 0, and falls back to the cause's toString when the cause has no message.
      super(0, cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    public String toString() {
      return getMessage();
    }
  }
}
