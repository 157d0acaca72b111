package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RailSlew Algorithm performs two functions on the data: 1: Checks to see if a
 * signal has reached the maximum or minimum rails, and passes the value to a
 * status channel 2: Checks to see if a signal has exceeded the slew rate (rate
 * a which the signal is changing over time). Again, if an error occurs, an
 * error value is written to the status channel. If the signal has an error, the
 * previous valid value is passed forward.
 */
public final class SlewRail
    extends
        AlgorithmImpl
{
    /**
     * The rail and slew defaults of ±Double.MAX_VALUE let every finite value pass until properties
     * are parsed.
     */
    private double highRail = Double.MAX_VALUE;
    private double highSlew = Double.MAX_VALUE;
    
    private final static String HIGH_RAIL_STRING = "HighRail";
    private final static String HIGH_SLEW_STRING = "HighSlew";
    
    private static final String[] inputChannelDefaults = {"rbnbSource/c0"};
    private static final String[] inputChannelInformation = {"Input channel."};
    
    private static final String[] inputChannelNames = {"Input"};
    private double lowRail = -Double.MAX_VALUE;
    private double lowSlew = -Double.MAX_VALUE;
    private double FAILURE_DURATION = 1.0;
    private final static String LOW_RAIL_STRING = "LowRail";
    private final static String LOW_SLEW_STRING = "LowSlew";
    private final static String FAILURE_DURATION_STRING = "Failure Duration";
    private static final String[] outputChannelDefaults = {"Output"};
    private static final String[] outputChannelInformation = {"Checked sensor value."};
    private static final String[] outputChannelNames = {"Output"};
    private static final String[] propertyNames = new String[] {
        HIGH_RAIL_STRING,
        LOW_RAIL_STRING,
        HIGH_SLEW_STRING,
        LOW_SLEW_STRING,
        FAILURE_DURATION_STRING};
    /**
     * Built from the instance fields declared above, so the defaults show their initial values,
     * not values parsed later.
     */
    private final String[] propertyDefaults = new String[] {
        Double.toString(highRail),
        Double.toString(lowRail),
        Double.toString(highSlew),
        Double.toString(lowSlew),
        String.valueOf(FAILURE_DURATION)};
    private static final String[] propertyInformation = new String[] {
        "Maximum allowed value",
        "Minimum allowed value",
        "Maximum allowed rate",
        "Minimum allowed rate",
        "Number of seconds before an out of tolerance value triggers a failure."};
    private SlewRailSlave railSlewSlave = new SlewRailSlave();
    
    SlewRail() {
    }
    
    protected final InputStream getIcon() {
        return getClass().getClassLoader().getResourceAsStream("images/check.gif");
    }
    
    protected final AlgorithmSlave getSlave() {
        return railSlewSlave;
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
        final Map myProps,
        final Map info,
        final Set usage)
    {
        // Extract and store local Properties
        try {
            // Fields are assigned as each value parses. A later failure leaves the earlier fields
            // already changed. A missing value makes parseDouble or toString throw
            // NullPointerException, which is not converted. Equal low and high limits are allowed.
            highRail = Double.parseDouble((String) myProps.get(HIGH_RAIL_STRING));
            usage.add(HIGH_RAIL_STRING);
            lowRail = Double.parseDouble((String) myProps.get(LOW_RAIL_STRING));
            usage.add(LOW_RAIL_STRING);
            if (lowRail > highRail) {
                throw new IllegalArgumentException(
                    "The low rail ("
                        + lowRail
                        + ") must be no larger than "
                        + "the high rail ("
                        + highRail
                        + ").");
            }
            highSlew = Double.parseDouble((String) myProps.get(HIGH_SLEW_STRING));
            usage.add(HIGH_SLEW_STRING);
            lowSlew = Double.parseDouble((String) myProps.get(LOW_SLEW_STRING));
            usage.add(LOW_SLEW_STRING);
            if (lowSlew > highSlew) {
                throw new IllegalArgumentException(
                    "The low slew ("
                        + lowSlew
                        + ") must be no larger than "
                        + "the high slew ("
                        + highSlew
                        + ").");
            }
            FAILURE_DURATION = Double.parseDouble(myProps.get(FAILURE_DURATION_STRING).toString());
            usage.add(FAILURE_DURATION_STRING);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Unable to parse property value.");
        }
        
        return true;
    }
    
    private final class SlewRailSlave
        extends
            AlgorithmImpl.AlgorithmSlaveImpl
    {
        private double startTime = 0.0;
        /**
         * Evaluated when the slave is built, before any properties are parsed. With the default
         * rails this is (-MAX + MAX) / 2 = 0.0.
         */
        private double heldData = (lowRail + highRail) / 2.0;
        private double heldTime = 0.0;
        private boolean latched = false;
        private byte latchedStatus;
        
        SlewRailSlave() {
            super();
        }
        
        protected final void cleanup() {
            // Nothing we need to do.
        }
        
        protected final void init()
            throws SAPIException
        {
            // Resets the latched status only. latched, heldData and heldTime carry over.
            startTime = System.currentTimeMillis() / 1000.0;
            latchedStatus = 0;
        }
        
        protected final boolean process(
            final ChannelMap inputMap,
            final ChannelMap synchMap,
            final ChannelMap outputMap)
            throws SAPIException
        {
            double[] data = null;
            // Check for data
            if (inputMap.NumberOfChannels() == 0) {
                return false;
            }
            final double[] time = inputMap.GetTimes(0);
            // Check data types
            float[] fdata = null;
            // Seeded with the latched status so the packed output keeps the worst status from
            // earlier calls.
            final StatusTracker stat = new StatusTracker(latchedStatus);
            switch (inputMap.GetType(0)) {
            case ChannelMap.TYPE_FLOAT32:
                fdata = inputMap.GetDataAsFloat32(0);
                data = new double[fdata.length];
                for (int idx = 0; idx < fdata.length; idx++) {
                    data[idx] = fdata[idx];
                }
                break;
            case ChannelMap.TYPE_FLOAT64:
                data = inputMap.GetDataAsFloat64(0);
                break;
            }
            if (data != null) {
                // Set up a few local variables;
                double slew;
                byte currentStatus;
                double lastData = heldData;
                double lastTime = heldTime;
                
                // Check rails and slew rates
                for (int idx = 0; idx < data.length; idx++) {
                    // A sample is good when it lies within the rails and its slew against the last
                    // good point lies within the slew limits. Steps under 1e-9 s skip the slew
                    // test, which avoids dividing by zero. NaN always fails. Example: last good
                    // 10.0 at t=1.0, now 12.0 at t=1.5, gives slew 4.0.
                    if (!(data[idx] >= lowRail && data[idx] <= highRail
                        && ((time[idx] - lastTime < 1e-9)
                            || ((slew =
                                (data[idx] - lastData) / (time[idx] - lastTime)) >= lowSlew
                                && slew <= highSlew)))) {
                        // Set value to the last good data point
                        data[idx] = lastData;
                        // The very first sample ever processed gets status 0 whether it is good or
                        // bad.
                        if (!latched) {
                            currentStatus = STATUS_STARTUP;
                        } else if (time[idx] - lastTime < FAILURE_DURATION) {
                            // If we're not in qualification mode, the data must be suspect
                            // If we're in an ongoing period of bad data, we only want to report
                            // transient bad data
                            currentStatus = STATUS_MEDIUM_FAULT;
                        } else {
                            // Failing for at least the failure duration: not transient
                            currentStatus = STATUS_FAILURE;
                        }
                    } else {
                        // In the case of a good value, store it
                        lastData = data[idx];
                        lastTime = time[idx];
                        currentStatus = (latched
                            ? STATUS_GOOD
                            : STATUS_STARTUP);
                    }
                    latched = true;
                    latchedStatus = (byte) Math.max(latchedStatus, currentStatus);
                    // The tracker keeps only status changes, so the status channel may hold fewer
                    // points than the data.
                    stat.add(time[idx], currentStatus);
                }
                // Put the processed data to the output ChannelMap
                outputMap.PutTimes(stat.getTimeArray());
                outputMap.PutDataAsInt8(getOutputStatusIndex(), stat.getStatusArray());
                outputMap.PutTimeRef(inputMap, 0);
                // Data goes back out in the input's type. fdata is reused and is set only for
                // float32 input.
                switch (inputMap.GetType(0)) {
                case ChannelMap.TYPE_FLOAT32:
                    for (int idx = 0; idx < data.length; idx++) {
                        fdata[idx] = (float) data[idx];
                    }
                    outputMap.PutDataAsFloat32(0, fdata);
                    break;
                case ChannelMap.TYPE_FLOAT64:
                    outputMap.PutDataAsFloat64(0, data);
                    break;
                }
                // The last good point carries into the next call, so the slew check spans block
                // boundaries.
                heldData = lastData;
                heldTime = lastTime;
            }
            return (data != null);
        }
    }
}
