package com.tormerel.algorithms.examples;

import com.rbnb.sapi.ChannelMap;
import com.tormerel.algorithms.server.AlgorithmFactoryBean;
import com.tormerel.algorithms.server.External;

import java.util.List;

/**
 * Starts the executive in this JVM and plays the external side of its External algorithms (their
 * queues are static, so both must share one JVM): each External gets one input channel "Input"
 * and one output channel "Output", accepts the AlgorithmType "doubler" (or none), and publishes
 * its input values doubled. Runs until stopped.
 *
 * Arguments: [rbnbAddress [executiveName]]   (localhost:3333 AlgorithmExecutive when left out)
 */
public class ExternalExample {
  public static void main(String[] args) {
    Thread executive = new Thread(() -> {
      try {
        AlgorithmFactoryBean.main(args);
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(1);
      }
    });
    executive.start();

    while (true) {
      External ext = External.popInitializing();
      if (ext != null) {
        External.Initialization init = ext.getInitialization();
        ((List) init.props.get("InputChannelNames")).add("Input");
        ((List) init.props.get("InputChannels")).add("rbnbSource/c0");
        ((List) init.info.get("InputChannels")).add("Values to double.");
        ((List) init.props.get("OutputChannelNames")).add("Output");
        ((List) init.props.get("OutputChannels")).add("Output");
        ((List) init.info.get("OutputChannels")).add("The input values doubled.");
        ext.initComplete();
      }
      ext = External.popPropertiesSet();
      if (ext != null) {
        String type = ext.getAlgorithmType();
        System.out.println("Validating an External of AlgorithmType \"" + type + "\"");
        if (!type.equals("") && !type.equals("doubler")) {
          ext.setValidationException(new IllegalArgumentException("Unsupported AlgorithmType \"" + type + "\"."));
        }
        ext.propertiesSetComplete(false);
      }
      ext = External.popDataReady();
      if (ext != null) {
        ChannelMap in = ext.getSubscribeInput();
        double[] values = in.GetDataAsFloat64(0);
        for (int i = 0; i < values.length; i++) values[i] *= 2;
        ext.getOutput().PutTimeRef(in, 0);
        ext.getOutput().PutDataAsFloat64(0, values);
        ext.processComplete(true);
      }
    }
  }
}
