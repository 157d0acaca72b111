package com.tormerel.algorithms.server;

import com.rbnb.plugins.RPCException;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;
import com.rbnb.sapi.Sink;
import com.rbnb.sapi.Source;
import com.tormerel.algorithms.Algorithm;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The framework every algorithm extends. It keeps the property bag (props, and the read-only info
 * beside it), validates it through the algorithm, and runs the algorithm's slave on a thread of
 * its own while the algorithm is started. The slave reads the input channels from the RBNB server
 * named by "RBNB" and publishes the outputs, plus a "status" channel, under the source "Name".
 */
public abstract class AlgorithmImpl implements Algorithm {

  /**
   * Returned by calculateOutputs to take the worst current status among the inputs.
   */
  public static final int DEFAULT_STATUS_PROCESSING = -1;

  /** How long the slave waits for a frame before it looks whether it was stopped, in ms. */
  private static final long FETCH_TIMEOUT = 500;

  private static int instanceCount = 0;

  /** The RBNB server the defaults name; the executive sets its own. */
  String rbnbAddress = "localhost:3333";

  private final String defaultName;
  private Hashtable props;
  private Hashtable info;
  private Thread thread;
  private boolean running = false;

  protected AlgorithmImpl() {
    synchronized (AlgorithmImpl.class) {
      defaultName = getClass().getSimpleName() + "_" + (++instanceCount);
    }
  }

  protected abstract void initProperties(Map props, Map info);

  /**
   * @return true when the properties are accepted as they are, false when they were adjusted
   * and must be read again.
   */
  protected abstract boolean validateProperties(Map props, Map info, Set usage);

  protected abstract AlgorithmSlave getSlave();

  protected InputStream getIcon() {
    return AlgorithmImpl.class.getClassLoader().getResourceAsStream("images/algorithm.gif");
  }

  /** Puts names[i] -> values[i] into the map. */
  protected static void mapAll(Map map, String[] names, String[] values) {
    for (int i = 0; i < names.length; i++) {
      map.put(names[i], values[i]);
    }
  }

  /** Builds the default properties, once, before they are first used. */
  private synchronized void buildProperties() {
    if (props != null) return;
    Hashtable p = new Hashtable();
    Hashtable i = new Hashtable();
    p.put("RBNB", rbnbAddress);
    p.put("Name", defaultName);
    p.put("InputChannelNames", new Vector());
    p.put("InputChannels", new Vector());
    p.put("OutputChannelNames", new Vector());
    p.put("OutputChannels", new Vector());
    i.put("InputChannels", new Vector());
    i.put("OutputChannels", new Vector());
    initProperties(p, i);
    props = p;
    info = i;
  }

  private boolean validate() throws RPCException {
    buildProperties();
    try {
      return validateProperties(props, info, new HashSet());
    } catch (RuntimeException e) {
      throw new RPCException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
  }

  public boolean start() throws RPCException {
    synchronized (this) {
      if (running) return true;
    }
    validate();
    final AlgorithmSlave slave = getSlave();
    try {
      slave.connect();
    } catch (SAPIException e) {
      throw new RPCException(e.getMessage(), e);
    }
    synchronized (this) {
      running = true;
      thread = new Thread(slave, getPropHandle().get("Name").toString());
      thread.setDaemon(true);
      thread.start();
    }
    return true;
  }

  public boolean stop() throws RPCException {
    Thread t;
    synchronized (this) {
      if (!running) return true;
      running = false;
      t = thread;
    }
    getSlave().cease();
    try {
      t.join(2000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return true;
  }

  public synchronized boolean isRunning() {
    return running;
  }

  public boolean reset() throws RPCException {
    stop();
    synchronized (this) {
      props = null;
      info = null;
    }
    buildProperties();
    return true;
  }

  public Hashtable getProperties() throws RPCException {
    buildProperties();
    Hashtable copy = new Hashtable();
    for (Object key : props.keySet()) {
      Object value = props.get(key);
      copy.put(key, value instanceof Vector ? new Vector((Vector) value) : value);
    }
    return copy;
  }

  public boolean setProperties(Hashtable newProperties) throws RPCException {
    buildProperties();
    props.putAll(newProperties);
    return validate();
  }

  public Hashtable getPropertiesInfo() throws RPCException {
    buildProperties();
    return info;
  }

  /**
   * The properties as a running slave reads them: "InputChannels" and "OutputChannels" map each
   * channel's name to its configured channel.
   */
  protected Map getPropHandle() {
    buildProperties();
    Hashtable handle = new Hashtable(props);
    handle.put("InputChannels", byName("InputChannelNames", "InputChannels"));
    handle.put("OutputChannels", byName("OutputChannelNames", "OutputChannels"));
    return handle;
  }

  private Hashtable byName(String namesKey, String channelsKey) {
    List names = (List) props.get(namesKey);
    List channels = (List) props.get(channelsKey);
    Hashtable table = new Hashtable();
    for (int i = 0; i < Math.min(names.size(), channels.size()); i++) {
      table.put(names.get(i), channels.get(i));
    }
    return table;
  }

  protected double getPropertyDouble(String name) {
    buildProperties();
    return Double.parseDouble(props.get(name).toString());
  }

  /** Maps each configured input channel "src/chan" to its status channel "src/status". */
  protected Map getInputStatusMap() {
    buildProperties();
    Hashtable map = new Hashtable();
    for (Object channel : (List) props.get("InputChannels")) {
      String name = channel.toString();
      map.put(name, name.substring(0, name.lastIndexOf('/') + 1) + "status");
    }
    return map;
  }

  /** What runs an algorithm while it is started. */
  public interface AlgorithmSlave extends Runnable {
    void connect() throws SAPIException;

    void cease();
  }

  /**
   * A slave that subscribes to the first input channel and, for each frame of it, requests the
   * other inputs and the inputs' status channels over the frame's time span, hands the three maps
   * to process, and flushes the output map when process returns true.
   */
  public abstract class AlgorithmSlaveImpl implements AlgorithmSlave {
    private Sink sink;
    private Source source;
    private volatile boolean active;
    /** The other inputs and the inputs' status channels, requested for each frame. */
    private ChannelMap synchRequest;
    /** The configured inputs, and each one's status channel, as connect found them. */
    String[] inputChannels;
    String[] statusChannels;
    private String[] outputChannels;
    private int outputStatusIndex;

    protected abstract void init() throws SAPIException;

    protected abstract void cleanup();

    protected abstract boolean process(ChannelMap inputMap, ChannelMap synchMap, ChannelMap outputMap)
      throws SAPIException;

    public void connect() throws SAPIException {
      Map handle = getPropHandle();
      String address = handle.get("RBNB").toString();
      String name = handle.get("Name").toString();
      List inputs = (List) props.get("InputChannels");
      Map statusNames = getInputStatusMap();
      inputChannels = new String[inputs.size()];
      statusChannels = new String[inputs.size()];
      for (int i = 0; i < inputChannels.length; i++) {
        inputChannels[i] = inputs.get(i).toString();
        statusChannels[i] = statusNames.get(inputChannels[i]).toString();
      }
      Set synch = new LinkedHashSet(Arrays.asList(inputChannels));
      synch.addAll(Arrays.asList(statusChannels));
      if (inputChannels.length > 0) synch.remove(inputChannels[0]);
      synchRequest = new ChannelMap();
      for (Object channel : synch) synchRequest.Add(channel.toString());
      ChannelMap outputs = new ChannelMap();
      for (Object output : (List) props.get("OutputChannels")) outputs.Add(output.toString());
      outputStatusIndex = outputs.Add("status");
      outputChannels = new String[outputs.NumberOfChannels()];
      for (int i = 0; i < outputChannels.length; i++) outputChannels[i] = outputs.GetName(i);

      sink = new Sink();
      sink.OpenRBNBConnection(address, name + "_input");
      source = new Source();
      source.OpenRBNBConnection(address, name);
      if (!inputs.isEmpty()) {
        ChannelMap subscription = new ChannelMap();
        subscription.Add(inputs.get(0).toString());
        sink.Subscribe(subscription);
      }
      active = true;
      init();
    }

    public void cease() {
      active = false;
      sink.CloseRBNBConnection();
      source.CloseRBNBConnection();
      cleanup();
    }

    public void run() {
      while (active) {
        try {
          ChannelMap inputMap = sink.Fetch(FETCH_TIMEOUT);
          if (inputMap.NumberOfChannels() == 0) continue;
          ChannelMap synchMap = new ChannelMap();
          if (synchRequest.NumberOfChannels() > 0) {
            sink.Request(synchRequest, inputMap.GetTimeStart(0), inputMap.GetTimeDuration(0), "absolute");
            synchMap = sink.Fetch(FETCH_TIMEOUT);
          }
          ChannelMap outputMap = new ChannelMap();
          for (String channel : outputChannels) outputMap.Add(channel);
          if (process(inputMap, synchMap, outputMap)) source.Flush(outputMap);
        } catch (SAPIException e) {
          if (active) e.printStackTrace();
          return;
        } catch (RuntimeException e) {
          // A frame the algorithm cannot handle is dropped; the next one is tried.
          e.printStackTrace();
        }
      }
    }

    protected int getOutputStatusIndex() {
      return outputStatusIndex;
    }

    /** A channel's data as the array of its own type. */
    protected Object getArrayFromMap(ChannelMap map, int index) {
      switch (map.GetType(index)) {
        case ChannelMap.TYPE_INT8: return map.GetDataAsInt8(index);
        case ChannelMap.TYPE_INT16: return map.GetDataAsInt16(index);
        case ChannelMap.TYPE_INT32: return map.GetDataAsInt32(index);
        case ChannelMap.TYPE_INT64: return map.GetDataAsInt64(index);
        case ChannelMap.TYPE_FLOAT32: return map.GetDataAsFloat32(index);
        case ChannelMap.TYPE_FLOAT64: return map.GetDataAsFloat64(index);
        default: return map.GetDataAsString(index);
      }
    }

    /**
     * The index of the last time at or before t, searching forward from the index found for an
     * earlier t; -1 when every time is later.
     */
    protected int latestAtOrBefore(double[] times, int from, double t) {
      while (from + 1 < times.length && times[from + 1] <= t) from++;
      return from;
    }
  }

  /**
   * A slave that computes the outputs point by point: for each time of the first input it hands
   * calculateOutputs every input's newest value at or before that time, with that input's status.
   */
  public abstract class AlgorithmSlaveImpl2 extends AlgorithmSlaveImpl {
    private byte latchedStatus = 0;

    protected abstract int calculateOutputs(double currTime, double[] values, byte[] status, double[] out);

    /** The form without statuses, used where the other one throws AbstractMethodError. */
    protected int calculateOutputs(double currTime, double[] values, double[] out) {
      throw new AbstractMethodError();
    }

    protected boolean process(ChannelMap inputMap, ChannelMap synchMap, ChannelMap outputMap)
      throws SAPIException {
      int nIn = inputChannels.length;
      double[][] data = new double[nIn][];
      double[][] dataTimes = new double[nIn][];
      byte[][] status = new byte[nIn][];
      double[][] statusTimes = new double[nIn][];
      for (int i = 0; i < nIn; i++) {
        ChannelMap map = i == 0 ? inputMap : synchMap;
        int index = i == 0 ? 0 : map.GetIndex(inputChannels[i]);
        if (index == -1) return false;
        Object array = getArrayFromMap(map, index);
        data[i] = new double[Array.getLength(array)];
        for (int k = 0; k < data[i].length; k++) data[i][k] = Array.getDouble(array, k);
        dataTimes[i] = map.GetTimes(index);
        int statusIndex = synchMap.GetIndex(statusChannels[i]);
        if (statusIndex != -1) {
          status[i] = synchMap.GetDataAsInt8(statusIndex);
          statusTimes[i] = synchMap.GetTimes(statusIndex);
        }
      }

      double[] times = dataTimes[0];
      int nOut = getOutputStatusIndex();
      double[][] outputs = new double[nOut][times.length];
      byte[] outStatus = new byte[times.length];
      double[] values = new double[nIn];
      byte[] inStatus = new byte[nIn];
      double[] out = new double[nOut];
      // Per input, the index of its newest data and status point so far (-1: none yet).
      int[] dataAt = new int[nIn];
      int[] statusAt = new int[nIn];
      Arrays.fill(dataAt, -1);
      Arrays.fill(statusAt, -1);
      for (int k = 0; k < times.length; k++) {
        int worst = 0;
        for (int i = 0; i < nIn; i++) {
          dataAt[i] = latestAtOrBefore(dataTimes[i], dataAt[i], times[k]);
          values[i] = data[i][Math.max(dataAt[i], 0)];
          if (status[i] != null) statusAt[i] = latestAtOrBefore(statusTimes[i], statusAt[i], times[k]);
          inStatus[i] = statusAt[i] == -1 ? STATUS_GOOD : status[i][statusAt[i]];
          worst = Math.max(worst, inStatus[i] & 0xf);
        }
        int result;
        try {
          result = calculateOutputs(times[k], values, inStatus, out);
        } catch (AbstractMethodError e) {
          result = calculateOutputs(times[k], values, out);
        }
        int current = result == DEFAULT_STATUS_PROCESSING ? worst : result & 0xf;
        latchedStatus = (byte) Math.max(latchedStatus, current);
        outStatus[k] = (byte) ((latchedStatus << 4) | current);
        for (int o = 0; o < nOut; o++) outputs[o][k] = out[o];
      }
      outputMap.PutTimes(times);
      for (int o = 0; o < nOut; o++) outputMap.PutDataAsFloat64(o, outputs[o]);
      outputMap.PutDataAsInt8(getOutputStatusIndex(), outStatus);
      return true;
    }
  }
}
