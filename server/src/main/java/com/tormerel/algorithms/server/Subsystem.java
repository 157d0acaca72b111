package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This algorithm takes an arbitrary number of status input
 * channels from other algorithms and subsystems and consolidates them into a 
 * single output.
 */
public class Subsystem extends AlgorithmImpl {

   /** This algorithm's properties */
   private String[] propNames = {"nInputs"};
   /** This algorithm's property defaults */
   private String[] propDefaults = {"2"};
   /** This algorithm's property descriptions */
   private String[] propInfo = {"Number of inputs and components in this subsystem"};
   
   /** This algorithm's input channels */
   private String[] inputChanNames = null;
   /** This algorithm's input defaults */
   private String[] inputChanDefaults = null;
   /** This algorithm's input descriptions */
   private String[] inputChanInfo = null;
   
   /** This algorithm's output channels */
   private String[] outputChanName = {"status"};
   /** This algorithm's output channel defaults */
   private String[] outputChanDefault = {"status"};
   /** This algorithm's output channel descriptions */
   private String[] outputChanInfo = {"Status of subsystem"};
   
   /** This algorithm's slave. */
   private AlgorithmSlave slave = null;

   /** empty, does nothing. */
   public Subsystem() {}

   /** Initialize properties. @see AlgorithmImpl#initProperties */
   protected void initProperties(Map props, Map info) {
      // Property and channel lists start sized for two inputs, matching the "nInputs" default.
      AlgorithmImpl.mapAll(props, propNames, propDefaults);
      AlgorithmImpl.mapAll(info, propNames, propInfo);
      updateProperties(props, info, 2);
   }

   /** Validate properties. @see AlgorithmImpl#validateProperties */
   protected boolean validateProperties(Map prop, Map info, Set used) {
      // A non-numeric "nInputs" throws NumberFormatException here.
      int nInputs = Integer.parseInt((String) prop.get("nInputs"));
      used.add("nInputs");
      List inchans = (List)prop.get("InputChannels");
      // Accept only when the configured input list already has exactly nInputs entries.
      if(inchans.size() == nInputs) {
         return true;
      }
      // Otherwise resize the channel lists to nInputs and report invalid, so a second validation
      // of the unchanged lists succeeds.
      updateProperties(prop, info, nInputs);
      return false;
   }
   
   /** Update properties when the number of channels changes. */
   private void updateProperties(Map props, Map info, int numChan) {
      String[] propDefaults = {Integer.toString(numChan)};
      inputChanNames    =  new String[numChan];
      inputChanDefaults =  new String[numChan];
      inputChanInfo =      new String[numChan];

      for(int i = 0; i < numChan; i++) {
         // Inputs are numbered from 1: nInputs 3 gives status1, status2 and status3 as name,
         // default and description alike.
         inputChanNames[i] = new StringBuffer().append("status").append((i+1)).toString();
         inputChanDefaults[i] = new StringBuffer().append("status").append((i+1)).toString();
         inputChanInfo[i] = new StringBuffer().append("status").append((i+1)).toString();
      }

      // These lists must already exist in the maps; each is cleared and refilled in place, so no
      // entry from an earlier count survives.
      List l = (List)props.get("InputChannelNames");
      l.clear();
      l.addAll(Arrays.asList(inputChanNames));
      l = (List)props.get("InputChannels");
      l.clear();
      l.addAll(Arrays.asList(inputChanDefaults));
      l = (List)info.get("InputChannels");
      l.clear();
      l.addAll(Arrays.asList(inputChanInfo));

      // Outputs never depend on the count but are rewritten on every rebuild.
      l = (List)props.get("OutputChannelNames");
      l.clear();
      l.addAll(Arrays.asList(outputChanName));
      l = (List)props.get("OutputChannels");
      l.clear();
      l.addAll(Arrays.asList(outputChanDefault));
      l = (List)info.get("OutputChannels");
      l.clear();
      l.addAll(Arrays.asList(outputChanInfo));
   }

   /** Get the subsystem's slave. */
   protected AlgorithmSlave getSlave() {
      // Created once, on first use; later calls return the same slave and its latched status.
      if(slave == null) {
         slave = new SubsystemSlave();
      }
      return slave;
   }

   /** The subsystem's slave class. */
   private class SubsystemSlave extends AlgorithmImpl.AlgorithmSlaveImpl {

      /** The previous call's status. */
      private byte latchedStatus = 0;

      /** Initialization method. Does nothing */
      protected void init() {}

      /** The processing slave method. Take control and apply our status list
          to the values array. */
      protected boolean process(ChannelMap inputMap, ChannelMap synchMap, ChannelMap outputMap) {
         // The first channel of inputMap seeds the tracker along with the status latched from the
         // previous call; every synchMap channel is then merged in.
         StatusTracker stat = new StatusTracker(latchedStatus, inputMap.GetTimes(0),
                                                inputMap.GetDataAsInt8(0));
         for(int i = 0; i < synchMap.NumberOfChannels(); i++) {
            stat.add(synchMap.GetTimes(i), synchMap.GetDataAsInt8(i));
         }
         // get status data and set us up for the next subscribe
         byte[] status = stat.getStatusArray();
         // With no status samples nothing is written, false is returned and the latch keeps its
         // old value.
         if(status.length > 0) {
            // latch the last status value of this frame
            latchedStatus = StatusTracker.oldStatusFromFullStatus(status[status.length-1]);
            // output the results and we are done
            try {
               outputMap.PutTimes(stat.getTimeArray());
               outputMap.PutDataAsInt8(0, status);
            } catch(Exception e) {
               System.err.println("Subsystem exception writing output status");
               e.printStackTrace();
               return false;
            }
            return true;
         }
         return false;   // we didn't actually process the data
      }

      protected void cleanup() {}
   }
}
