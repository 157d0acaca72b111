/*
 * Defines an algorithm with one input, one output and no settable properties, and runs it through
 * an inner slave. initProperties appends the channel names, defaults and help text to lists the
 * caller has already placed in the property maps. The slave's three-map process then looks up each
 * input's channel by name and reads its times, status bytes and samples. It writes one output
 * value and one status byte for each time of the first input. The value written is always 0.75,
 * and the status carries a latched maximum that lasts for the life of the slave.
 */
package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Model
    extends
        AlgorithmImpl
{
    /**
     * The single slave instance that getSlave hands out, so its latched status carries across
     * every process call made on this Model.
     */
    private ModelSlave modelSlave = new ModelSlave();
    
    /**
     * The three input arrays are parallel: position i in each describes the same input, and
     * process reads position 0 from inputMap and the rest from secondaryMap.
     */
    private static final String[] inputChannelDefaults = {
        "primary/Output"};
    private static final String[] inputChannelInformation = {
        "Speed input channel."};
    private static final String[] inputChannelNames = {
        "Speed"};
    private static final String[] outputChannelDefaults = {"ModelEfficiency"};
    private static final String[] outputChannelInformation = {"Model efficiency."};
    private static final String[] outputChannelNames = {"ModelEfficiency"};
    private static final String[] propertyDefaults = new String[] {};
    private static final String[] propertyInformation = new String[] {};
    private static final String[] propertyNames = new String[] {};
    
    protected final InputStream getIcon() {
        return getClass().getClassLoader().getResourceAsStream("images/fusion.gif");
    }
    
    protected final String[] getInputChannelDefaults() {
        return inputChannelDefaults;
    }
    
    protected final String[] getInputChannelInformation() {
        return inputChannelInformation;
    }
    
    protected final String[] getInputChannelNames() {
        return inputChannelNames;
    }
    
    protected final String[] getOutputChannelDefaults() {
        return outputChannelDefaults;
    }
    
    protected final String[] getOutputChannelInformation() {
        return outputChannelInformation;
    }
    
    protected final String[] getOutputChannelNames() {
        return outputChannelNames;
    }
    
    protected final String[] getPropertyDefaults() {
        return propertyDefaults;
    }
    
    protected final String[] getPropertyInformation() {
        return propertyInformation;
    }
    
    protected final String[] getPropertyNames() {
        return propertyNames;
    }
    
    protected final AlgorithmSlave getSlave() {
        return modelSlave;
    }
    
    protected void initProperties(
        final Map props,
        final Map info)
    {
        AlgorithmImpl.mapAll(props, propertyNames, propertyDefaults);
        AlgorithmImpl.mapAll(info, propertyNames, propertyInformation);
        List l;
        
        // Each list fetched here must already exist under its key in props or info; a missing one
        // casts to null and addAll throws NullPointerException. Entries are appended, so a second
        // call on the same maps duplicates them.
        l = (List) props.get("InputChannelNames");
        l.addAll(Arrays.asList(inputChannelNames));
        l = (List) props.get("InputChannels");
        l.addAll(Arrays.asList(inputChannelDefaults));
        l = (List) info.get("InputChannels");
        l.addAll(Arrays.asList(inputChannelInformation));
        
        l = (List) props.get("OutputChannelNames");
        l.addAll(Arrays.asList(outputChannelNames));
        l = (List) props.get("OutputChannels");
        l.addAll(Arrays.asList(outputChannelDefaults));
        l = (List) info.get("OutputChannels");
        l.addAll(Arrays.asList(outputChannelInformation));
    }
    
    protected final boolean validateProperties(
        final Map props,
        final Map info,
        final Set usage)
    {
        // Any property set is accepted, and nothing is added to usage.
        return true;
    }
    
    private final class ModelSlave
        extends
            AlgorithmImpl.AlgorithmSlaveImpl
    {
        /**
         * Highest status seen since construction; init leaves it alone, so it only ever rises.
         */
        private byte latchedStatus = 0;
        
        ModelSlave() {
            super();
        }
        
        protected final void cleanup() {
        }
        
        protected final void init()
            throws SAPIException
        {
        }
        
        /**
         * Only the three-map form is supported; a call to this form fails with SAPIException.
         */
        protected final boolean process(
            final ChannelMap inputMap,
            final ChannelMap outputMap)
            throws SAPIException
        {
            throw new SAPIException("Wrong form of process.");
        }
        
        /**
         * Resolves each declared input to its configured channel name and gathers that channel's
         * times, status bytes and samples as doubles, then emits one output point per time of
         * input 0.
         */
        protected final boolean process(
            final ChannelMap inputMap,
            final ChannelMap secondaryMap,
            final ChannelMap outputMap)
            throws SAPIException
        {
            final String[] inputChannelNameList = Model.this.getInputChannelNames();
            final String[] chanNames = new String[inputChannelNameList.length];
            final Map myProps = Model.this.getPropHandle();
            // At process time InputChannels is read as a Hashtable from input name to channel
            // name; if it is absent, processing stops with SAPIException.
            final Hashtable myChans = (Hashtable) myProps.get("InputChannels");
            if (myChans == null) {
                throw new SAPIException("No input channels found.");
            }
            for (int idx = 0; idx < chanNames.length; idx++) {
                // toString turns the stored value into the channel name that is searched for in
                // the maps below.
                chanNames[idx] = myChans.get(inputChannelNameList[idx]).toString();
            }
            
            // One slot per input: the first input is read from inputMap and later ones from
            // secondaryMap; each input's status channel comes from secondaryMap.
            final double[][] data = new double[inputChannelNameList.length][];
            final double[][] times = new double[inputChannelNameList.length][];
            final byte[][] inStatus = new byte[inputChannelNameList.length][];
            for (int idx = 0; idx < data.length; idx++) {
                ChannelMap useMap;
                if (idx == 0) {
                    useMap = inputMap;
                } else {
                    useMap = secondaryMap;
                }
                final int channelIdx = useMap.GetIndex(chanNames[idx]);
                // A data channel not found in its map leaves that input's slots null.
                if (channelIdx != -1) {
                    times[idx] = useMap.GetTimes(channelIdx);
                    // An input without a status channel leaves its status slot null.
                    final int statusIdx = secondaryMap.GetIndex(getInputStatusMap().get(chanNames[idx]).toString());
                    if (statusIdx != -1) inStatus[idx] = secondaryMap.GetDataAsInt8(statusIdx);
                    // Float and integer samples are widened to double. Any other type leaves the
                    // data slot null.
                    switch (useMap.GetType(channelIdx)) {
                    case ChannelMap.TYPE_FLOAT32: {
                        final float[] fData = useMap.GetDataAsFloat32(channelIdx);
                        data[idx] = new double[fData.length];
                        for (int idx1 = 0; idx1 < fData.length; idx1++) {
                            data[idx][idx1] = fData[idx1];
                        }
                        break;
                    }
                    case ChannelMap.TYPE_FLOAT64:
                        data[idx] = useMap.GetDataAsFloat64(channelIdx);
                        break;
                    case ChannelMap.TYPE_INT16: {
                        final short[] sData = useMap.GetDataAsInt16(channelIdx);
                        data[idx] = new double[sData.length];
                        for (int idx1 = 0; idx1 < sData.length; idx1++) {
                            data[idx][idx1] = sData[idx1];
                        }
                        break;
                    }
                    case ChannelMap.TYPE_INT32: {
                        final int[] iData = useMap.GetDataAsInt32(channelIdx);
                        data[idx] = new double[iData.length];
                        for (int idx1 = 0; idx1 < iData.length; idx1++) {
                            data[idx][idx1] = iData[idx1];
                        }
                        break;
                    }
                    }
                }
            }
            
            // The output length follows input 0's times alone, so 5 times yield 5 values and 5
            // status bytes whatever the other inputs hold.
            final int dataPoints = times[0].length;
            final double[] model = new double[dataPoints];
            final byte[] status = new byte[dataPoints];
            byte currentStatus = 0;
            
            for (int point = 0; point < dataPoints; point++) {
                // Every point gets the same current status, so the latched nibble exceeds it only
                // if a higher value was latched in an earlier call.
                currentStatus = STATUS_GOOD;
                latchedStatus = (byte) Math.max(latchedStatus, currentStatus);
                model[point] = 0.75;
                // The status byte packs the latched status into the high nibble and the current
                // status into the low nibble; latched 3 and current 1 give 0x31.
                status[point] = (byte) ((latchedStatus << 4) | (currentStatus));
            }
            
            // Output channel 0 carries the values and channel 1 the status, both timed by the
            // first input's times.
            outputMap.PutTimes(times[0]);
            outputMap.PutDataAsFloat64(0, model);
            outputMap.PutDataAsInt8(1, status);
            return true;
        }
    }
}
