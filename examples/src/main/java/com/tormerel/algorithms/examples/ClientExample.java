package com.tormerel.algorithms.examples;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.Sink;
import com.rbnb.sapi.Source;
import com.tormerel.algorithms.Algorithm;
import com.tormerel.algorithms.AlgorithmFactory;
import com.tormerel.algorithms.client.AlgorithmFactoryClient;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a Mean of two channels through a running executive: lists the algorithms, creates and
 * configures the Mean, flushes (1, 3) at time 1 and (5, 7) at time 2, prints the means and their
 * status, then stops and deletes the Mean.
 *
 * Arguments: [rbnbAddress]   (localhost:3333 when left out)
 */
public class ClientExample {
  public static void main(String[] args) throws Exception {
    String address = args.length > 0 ? args[0] : "localhost:3333";
    AlgorithmFactory factory = new AlgorithmFactoryClient(address, "ClientExample");
    System.out.println("Algorithms: " + factory.getAlgorithmList());

    Algorithm mean = factory.createAlgorithm("Mean");
    Hashtable props = new Hashtable();
    props.put("nInputs", "2");
    // False: the channel lists were rebuilt for two inputs.
    mean.setProperties(props);
    props.put("Name", "ExampleMean");
    props.put("InputChannels", new Vector(Arrays.asList("ExampleSource/x", "ExampleSource/y")));
    mean.setProperties(props);
    mean.start();

    ChannelMap data = new ChannelMap();
    data.PutTimes(new double[] {1, 2});
    data.PutDataAsFloat64(data.Add("x"), new double[] {1, 5});
    data.PutDataAsFloat64(data.Add("y"), new double[] {3, 7});
    Source source = new Source();
    source.OpenRBNBConnection(address, "ExampleSource");
    source.Flush(data);
    source.CloseRBNBConnection();

    Sink sink = new Sink();
    sink.OpenRBNBConnection(address, "ClientExampleSink");
    ChannelMap request = new ChannelMap();
    request.Add("ExampleMean/Output");
    request.Add("ExampleMean/status");
    ChannelMap result = new ChannelMap();
    for (int tries = 0; tries < 100 && result.NumberOfChannels() < 2; tries++) {
      Thread.sleep(100);
      sink.Request(request, 1, 1, "absolute");
      result = sink.Fetch(1000);
    }
    sink.CloseRBNBConnection();
    if (result.NumberOfChannels() < 2) throw new IllegalStateException("The Mean published nothing.");

    double[] times = result.GetTimes(result.GetIndex("ExampleMean/Output"));
    double[] means = result.GetDataAsFloat64(result.GetIndex("ExampleMean/Output"));
    byte[] status = result.GetDataAsInt8(result.GetIndex("ExampleMean/status"));
    for (int i = 0; i < means.length; i++) {
      System.out.printf("t=%s mean=%s status=0x%02x%n", times[i], means[i], status[i]);
    }

    mean.stop();
    System.out.println("Deleted: " + factory.deleteAlgorithm(mean.toString()));
  }
}
