package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The Java adaptor for the Solver model.
 */
public class Turbo extends AlgorithmImpl {

   /** A handle to the slave */
   private AlgorithmSlave slave = new AlgorithmImpl.AlgorithmSlaveImpl() {
      
      // One Solver per slave; values set through its setters persist across samples and across
      // calls.
      final Solver solver = new Solver();
      
      /** The initialization method. Set the solver efficiencies from the properties. */
      protected void init() throws SAPIException {
         // Keys must match propNames exactly; the efficiencies are read once here, not on every
         // call.
         solver.setInletEfficiency(getPropertyDouble("Inlet Efficiency"));
         solver.setFanEfficiency(getPropertyDouble("Fan Efficiency"));
         solver.setBurnerEfficiency(getPropertyDouble("Burner Efficiency"));
         solver.setTurbineEfficiency(getPropertyDouble("Turbine Efficiency"));
         solver.setNozzleEfficiency(getPropertyDouble("Nozzle Efficiency"));
      }
      
      /** The processing slave method. Take control and examine the values and
      status arrays. */
      protected boolean process(ChannelMap inputMap, ChannelMap outputMap) throws SAPIException {
         // Only the three-map form is supported; this one always throws.
         throw new UnsupportedOperationException("Use process(ChannelMap, ChannelMap, ChannelMap); that is, do not subscribe to all channels.");
      }
      
      /** Run the solver for each time of the first input channel. */
      protected boolean process(ChannelMap inputMap, ChannelMap synchMap, ChannelMap outputMap) throws SAPIException {
         Map props = getPropHandle();
         Hashtable inputs = (Hashtable)props.get("InputChannels");
         // get the index of the channel to sync to
         int index = inputMap.GetIndex(inputs.get(iChanNames[0]).toString());
         // The first input, EngineSpeed, sets the output time base; without it nothing is
         // produced.
         if(index == -1) {
            return false;
         }
         final Object[] arrays = new Object[iChanNames.length];
         final double[][] times = new double[iChanNames.length][];
         arrays[0] = getArrayFromMap(inputMap, index);
         times[0] = inputMap.GetTimes(index);

         // get the rest of the arrays and times
         for(int ii = 1; ii < iChanNames.length; ii++) {
            // The remaining inputs come from synchMap and may carry their own time stamps.
            index = synchMap.GetIndex(inputs.get(iChanNames[ii]).toString());
            arrays[ii] = getArrayFromMap(synchMap, index);
            times[ii] = synchMap.GetTimes(index);
         }
         Object[] params = new Object[1];

         // now do the processing
         final int n = Array.getLength(arrays[0]);
         // One cursor per input, never reset within a call, so each time array is walked forward
         // once; input times must be ascending.
         final int[] timeI = new int[iChanNames.length];
         final double[][] out = new double[oChanNames.length][n];
         try {
            for(int ii = 0; ii < n; ii++) {
               // do the processing for each time value
               for(int iii = 0; iii < iChanNames.length; iii++) {
                  // get the time vector index
                  while(timeI[iii] < times[iii].length - 1 && times[iii][timeI[iii] + 1] <= times[0][ii]) {
                     // Advance to the last sample at or before the current time, holding that
                     // value until the next one. Times {0,2,4} at t=3 give index 1; before every
                     // sample the cursor stays at 0.
                     timeI[iii] += 1;
                  }
                  // call the input method for this element
                  final double val = Array.getDouble(arrays[iii], timeI[iii]);
                  params[0] = new Double(val);
                  // inputMethods[i] is the setter for iChanNames[i], so the two orders must match.
                  inputMethods[iii].invoke(solver, params);
               }
               // Runs only after all four inputs are set for this time.
               solver.comPute();
               for(int iii = 0; iii < oChanNames.length; iii++) {
                  // Getters return boxed Double; out[i] belongs to oChanNames[i].
                  out[iii][ii] = ((Double)outputMethods[iii].invoke(solver, null)).doubleValue();
               }
            }
         
            // set the output
            outputMap.PutTimes(times[0]);
            final Hashtable outputs = (Hashtable)props.get("OutputChannels");
            for(int iii = 0; iii < oChanNames.length; iii++) {
               // Each result row goes to the output channel configured under that output name.
               outputMap.PutDataAsFloat64(outputMap.GetIndex(
                  outputs.get(oChanNames[iii]).toString()), out[iii]);
            }
         } catch(IllegalAccessException iae) {
            // Reflection failures surface as RuntimeException carrying only the message.
            iae.printStackTrace();
            throw new RuntimeException(iae.getMessage());
         } catch(InvocationTargetException ite) {
            ite.printStackTrace();
            throw new RuntimeException(ite.getMessage());
         }
                  return true;
      }
   
      protected void cleanup() {}
   };

   /** The method used to set inputs */
   private static final Method[] inputMethods = new Method[4];

   /** The method used to get outputs */
   private static final Method[] outputMethods = new Method[12];

   /** This algorithm's properties */
   private static final String[] propNames;

   /** This algorithm's property defaults */
   private static final String[] propDefaults;
   
   /** This algorithm's property descriptions */
   private static final String[] propInfo;

   /** This algorithm's input channel names */
   private static final String[] iChanNames;

   /** This algorithm's input channel descriptions */
   private static final String[] iChanInfo;

   /** This algorithm's input channel defaults. */
   private static final String[] iChanDefaults;

   /** This algorithm's output channel names */
   private static final String[] oChanNames;

   /** This algorithm's output channel descriptions */
   private static final String[] oChanInfo;
   
   /** This algorithm's output channel defaults */
   private static final String[] oChanDefaults;

   static  {
      // initialize the default input and output constants
      final String[] iNames = {"setSpeed","setAltitude","setThrottle","setCompressorEfficiency"};
      // Getter order must match oChanNames.
      final String[] oNames = {"getMachNumber","getPressure","getTemperature","getThrustToWeight",
         "getSpecificFuelConsumption","getEPR","getETR","getFuelToAirRatio","getThrust","getFuelRate","getWeight",
         "getAirRate"};
      // Setters are matched on a primitive double parameter, which is why each value is boxed
      // before invoke.
      final Class[] param = new Class[] {double.class};
      try {
         for(int ii = 0; ii < iNames.length; ii++) {
            inputMethods[ii] = Solver.class.getMethod(iNames[ii], param);
         }
         for(int ii = 0; ii < oNames.length; ii++) {
            outputMethods[ii] = Solver.class.getMethod(oNames[ii], null);// by convention these all start with "get"
         }
      } catch(Exception e) {
         // A failed lookup is only printed; entries not yet filled stay null and the class still
         // loads.
         e.printStackTrace();
      }
   
      propNames = new String[] {"Inlet Efficiency","Fan Efficiency","Burner Efficiency","Turbine Efficiency",
         "Nozzle Efficiency"};
      propDefaults = new String[] {"1.0","1.0","0.984","0.982","1.0"};
      propInfo = new String[] {"Efficiency of inlet.",
         "Efficiency of fan.",
         "Efficiency of burner.",
         "Efficiency of turbine.",
         "Efficiency of nozzle."};
      // Order must match iNames: EngineSpeed to setSpeed, Altitude to setAltitude, Throttle to
      // setThrottle, CompressorEfficiency to setCompressorEfficiency.
      iChanNames = new String[] {"EngineSpeed","Altitude","Throttle","CompressorEfficiency"};
      iChanInfo = new String[] {"Engine speed.","Altitude.","Throttle.","Compressor efficiency."};
      iChanDefaults = new String[] {"rbnbSource/c0","rbnbSource/c0","rbnbSource/c0",
         "rbnbSource/c0"};
      oChanNames = new String[] {"MachNumber","Pressure","Temperature","ThrustToWeightRatio",
         "SpecificFuelConsumption","EPR","ETR","FuelToAirRatio","Thrust","FuelRate","Weight",
         "AirRate"};
      oChanInfo = new String[] {"Mach Number.","Pressure.","Temperature.","Ratio of thrust to weight.",
         "Normalized fuel rate.","Engine Pressure Ratio","Engine Temperature Ratio",
         "Ratio of fuel to air by mass in turbine.","Thrust.","Rate of fuel consumption.",
         "Current weight of aircraft.","Rate of air consumption."};
      // Output defaults are the output names themselves.
      oChanDefaults = oChanNames.clone();
   }
  
   /** for initialization */
   protected void initProperties (Map props, Map info){
      mapAll(props, propNames, propDefaults);
      mapAll(info, propNames, propInfo);
      
      List l;
      l = (List)props.get("InputChannelNames");
      l.addAll(Arrays.asList(iChanNames));
      l = (List)props.get("InputChannels");
      l.addAll(Arrays.asList(iChanDefaults));
      l = (List)info.get("InputChannels");
      l.addAll(Arrays.asList(iChanInfo));
      
      l = (List)props.get("OutputChannelNames");
      l.addAll(Arrays.asList(oChanNames));
      l = (List)props.get("OutputChannels");
      l.addAll(Arrays.asList(oChanDefaults));
      l = (List)info.get("OutputChannels");
      l.addAll(Arrays.asList(oChanInfo));
   }

   /** needed for validation */
   protected boolean validateProperties(Map props, Map info, Set usage){
      // All five properties are marked used without checking their values.
      usage.addAll(Arrays.asList(propNames));
      return true;
   }

   /** Get the slave */
   protected AlgorithmSlave getSlave() {return slave;}
}
