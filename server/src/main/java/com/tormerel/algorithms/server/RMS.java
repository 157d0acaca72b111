/*
 * Computes the root mean square of each batch of samples on one input channel and emits it as a
 * single output point that spans the batch, together with a status byte. The inner slave does this
 * work in its three-map process. validateProperties copies the configured input channel into
 * chanNames when exactly one is given. No properties are declared.
 */
package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class RMS
    extends
        AlgorithmImpl
{
    private RMSslave rmsSlave = new RMSslave();
    /**
     * Sized for the single input, so only a one-entry InputChannels list is copied into it.
     */
    private String[] chanNames = new String[1];
    private static final String[] inputChannelDefaults = {"Input"};
    private static final String[] inputChannelInformation = {"Input channel, typically high rate"};
    private static final String[] inputChannelNames = {"Input"};
    private static final String[] outputChannelDefaults = {"Output"};
    private static final String[] outputChannelInformation = {"Output."};
    private static final String[] outputChannelNames = {"Output"};
    private static final String[] propertyDefaults = new String[] {};
    private static final String[] propertyInformation = new String[] {};
    private static final String[] propertyNames = new String[] {};
    
    protected final InputStream getIcon() {
        return getClass().getClassLoader().getResourceAsStream("images/mean.gif");
    }
    
    protected final AlgorithmSlave getSlave() {
        return rmsSlave;
    }
    
    protected void initProperties(
        final Map props,
        final Map info)
    {
        AlgorithmImpl.mapAll(props, propertyNames, propertyDefaults);
        AlgorithmImpl.mapAll(info, propertyNames, propertyInformation);
        List l;
        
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
        // props must hold a Vector under InputChannels. A list of any other size leaves chanNames
        // unchanged, and the method still returns true.
        final Vector inv = (Vector) props.get("InputChannels");
        if (inv.size() == chanNames.length) {
            for (int i = 0; i < chanNames.length; i++) {
                chanNames[i] = (String) inv.elementAt(i);
            }
        }
        return true;
    }
    
    private final class RMSslave
        extends
            AlgorithmImpl.AlgorithmSlaveImpl
    {
        /**
         * Highest status seen across calls; it only rises, and it supplies the high nibble of each
         * status byte emitted.
         */
        private byte oldStat = 0;
        
        RMSslave() {
            super();
        }
        
        protected final void cleanup() {
        }
        
        protected final void init()
            throws SAPIException
        {
        }
        
        protected final boolean process(
            final ChannelMap input,
            final ChannelMap status,
            final ChannelMap output)
        {
            // Only channel 0 of input is read. An empty map, or a type other than float32 or
            // float64, returns false with nothing written.
            if (input.NumberOfChannels() == 0) {
                return false;
            }
            double[] data = null;
            switch (input.GetType(0)) {
            case ChannelMap.TYPE_FLOAT32:
                final float[] fdata = input.GetDataAsFloat32(0);
                data = new double[fdata.length];
                for (int i = 0; i < fdata.length; i++) {
                    data[i] = fdata[i];
                }
                break;
            case ChannelMap.TYPE_FLOAT64:
                data = input.GetDataAsFloat64(0);
                break;
            }
            if (data == null) {
                return false;
            }
            try {
                final double[] rms = new double[1];
                rms[0] = 0;
                for (int i = 0; i < data.length; i++) {
                    rms[0] += data[i] * data[i];
                }
                // Takes the mean of the squares and then its square root: samples 3 and 4 give
                // (9+16)/2 = 12.5, whose root is about 3.536. An empty array divides 0 by 0 and
                // yields NaN.
                rms[0] /= data.length;
                rms[0] = Math.sqrt(rms[0]);
                // The single result is timed with the start and duration of the input's channel 0,
                // so it covers the whole batch.
                output.PutTime(input.GetTimeStart(0), input.GetTimeDuration(0));
                output.PutDataAsFloat64(0, rms);
                byte[] statA = null;
                // With no status channel the batch counts as STATUS_GOOD; otherwise only the last
                // status byte of channel 0 is used.
                if (status.NumberOfChannels() < 1) {
                    statA = new byte[1];
                    statA[0] = STATUS_GOOD;
                } else {
                    statA = status.GetDataAsInt8(0);
                }
                final byte[] stat = new byte[1];
                // Keeps only the low nibble, the current status; 0x23 gives 3.
                stat[0] = (byte) (statA[statA.length - 1] & 0xf);
                if (oldStat < stat[0]) {
                    oldStat = stat[0];
                }
                // With oldStat 0 and current 3 the byte is 0x33; a later batch with current 1
                // gives 0x31, because oldStat stays 3.
                stat[0] = (byte) ((oldStat << 4) | stat[0]);
                output.PutDataAsInt8(getOutputStatusIndex(), stat);
                return true;
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
