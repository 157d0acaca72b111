package com.tormerel.algorithms.server;

import com.rbnb.sapi.RequestOptions;
import com.rbnb.sapi.SAPIException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Mean extends AlgorithmImpl {
    
    protected AlgorithmSlave getSlave() { return slave; }
    
    protected void initProperties(Map props, Map info) {
        // Matches the "5" default of nInputs, so the channel arrays are built for the default
        // count.
        NCHAN = 5;
    	mapAll(props, propNames,   propDefaults);
        mapAll(info,  propNames,   propInfo);
        rebuildChannelProperties(props, info);
    }
    
    /**
     * Reads the number of input channels and rebuilds the channel properties
     * to match it.
     * @param props A Map of new values for properties
     * @return Whether or not the channel lists already matched the channel count
     */
    protected boolean validateProperties(Map props, Map info, Set usedPropNames) {
        // A non-integer nInputs throws NumberFormatException out of validation.
        NCHAN = Integer.parseInt( props.get(propNames[0]).toString() );
        usedPropNames.add( propNames[0] );
        return rebuildChannelProperties(props, info);
    }
    
    private class MeanSlave extends AlgorithmSlaveImpl2 {
        
        protected void init() throws SAPIException {}
        
        protected void cleanup() {}

        /**
         * Calculate the output channel values.
         * @param currTime the current time
         * @param values the current values (one element in the array for each channel currently active in the input)
         * @param out the output array for the values (one element per output)
         * @return the status of the calculated value
         */        
        protected final int calculateOutputs(double currTime, double[] values, double[] out) {
        	double sum = 0;
        	for (int ii = 0; ii < values.length; ii++)
        		sum += values[ii];
        	// Unweighted mean across channels at one instant; with no values this is 0/0, which
        	// gives NaN.
        	out[0] = sum / values.length;
            return STATUS_STARTUP;
        }
        
        protected int calculateOutputs(double currTime, double[] values, byte[] status, double[] out) {
        	throw new AbstractMethodError();
        }
    }
    
    private boolean rebuildChannelProperties(Map props, Map info) {
        boolean toReturn = true;
        List l;
        // The name, info and default arrays are regenerated only when the channel count changes.
        if (iChanNames == null || iChanNames.length != NCHAN) {
            iChanNames = new String[NCHAN];
            iChanInfo = new String[NCHAN];
            iChanDefaults = new String[NCHAN];
            for (int ii = 0; ii < NCHAN; ii++) {
                iChanNames[ii] = "Input" + (ii+1);
                iChanInfo[ii] = "Input #" + (ii+1);
                iChanDefaults[ii] = "rbnbSource/c" + ii;
            }
        }
        l = (List) props.get("InputChannelNames");
        l.clear();
        l.addAll(Arrays.asList(iChanNames));
        // Existing channel selections are kept. Shrinking from 5 to 3 drops the last two; growing
        // from 3 to 5 appends rbnbSource/c3 and rbnbSource/c4. Any size change makes the result
        // false.
        l = (List) props.get("InputChannels");
        if (l.size() != NCHAN) toReturn = false;
        if (l.size() > NCHAN)
            l.subList(NCHAN, l.size()).clear();
        else
            l.addAll(Arrays.asList(iChanDefaults).subList(l.size(), NCHAN));
        l = (List) info.get("InputChannels");
        l.clear();
        l.addAll(Arrays.asList(iChanInfo));
        l = (List) props.get("OutputChannelNames");
        l.clear();
        l.addAll(Arrays.asList(oChanNames));
        l = (List) props.get("OutputChannels");
        // Output selections are reset to the defaults only when their count differs.
        if (l.size() != oChanDefaults.length) {
            toReturn = false;
            l.clear();
            l.addAll(Arrays.asList(oChanDefaults));
        }
        l = (List) info.get("OutputChannels");
        l.clear();
        l.addAll(Arrays.asList(oChanInfo));
        return toReturn;
    }
    
    private final MeanSlave slave = new MeanSlave();
    private int NCHAN = 5;
    private String[] iChanNames;
    private String[] iChanInfo;
    private String[] iChanDefaults;
    private static final RequestOptions requestOptions = new RequestOptions();
    static {
        requestOptions.setMaxWait(-1);
    }
    
    private static final String propNames[] = {
        "nInputs"
    };
    
    private static final String propDefaults[] =  {
        "5"
    };
    
    private static final String propInfo[] = {
        "Number of channels to average."
    };
    
    private static final String oChanNames[] = {
        "Output",
    };
    
    private static final String oChanInfo[] = {
        "The instantaneous mean of the input channels.",
    };
    
    private static final String[] oChanDefaults = {
        "Output"
    };
}
