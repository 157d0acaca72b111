/*
 * Computes turbine efficiency and turbine inlet and exit temperatures from five pressure,
 * temperature and compressor-work inputs, one data point at a time. initProperties appends the
 * channel names, defaults and descriptions to the framework's lists in a fixed order, and that
 * order matches the array slots the calculation reads and writes. validateProperties copies the
 * configured input channel handles into chanNames, and the one slave made in the constructor does
 * the arithmetic through calculateOutputs. The algorithm defines no properties of its own.
 */
package com.tormerel.algorithms.server;

import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** The generic Turbine calculation.
 */
public final class Turbine extends AlgorithmImpl {

    /////////////////////// variables /////////////////////

    /** Turbine Slave */
    private TurbineSlave turbineSlave;

    /** Channel name cache */
    private String[] chanNames;

    /** Algorithm's input channel metadata. */
    private static final String[] inputChannelDefaults = {"P6","P1","P4","T7","wcomp"};
    /**
     * The three input arrays are parallel: index i describes the same channel in each, and that
     * index is the dataPt slot used by calculateOutputs (0 is P6 through 4 for wcomp).
     */
    private static final String[] inputChannelInformation =
    {"Low pressure turbine exit total pressure, Pa.","Inlet total pressure, Pa.","Burner static pressure, Pa.","Exhaust gas total temperature, K.","Compressor Specific Work."};
    private static final String[] inputChannelNames = {"LowPressureTurbineExitTotalPressure","InletTotalPressure","BurnerStaticPressure","ExhaustGasTotalTemperature","CompressorSpecificWork"};

    /** Algorithm's output channel metadata. */
    private static final String[] outputChannelDefaults = {"Efficiency","TurbineInletTemp","TurbineExitTemp"};
    /**
     * Output arrays follow the outputs slots written by calculateOutputs: efficiency at 0, inlet
     * temperature at 1, exit temperature at 2.
     */
    private static final String[] outputChannelInformation = {"Efficiency.", "Turbine Inlet Temperature.", "Turbine Exit Temperature."};
    private static final String[] outputChannelNames = {"Efficiency","TurbineInletTemp","TurbineExitTemp"};

    /** Algorithm's property metadata.  There are none. */
    private static final String[] propertyDefaults = {};
    private static final String[] propertyInformation = {};
    private static final String[] propertyNames = {};

    //////////////////////////// methods /////////////////////

    /** Construct with no parameters. */
    Turbine () {
        super();
        turbineSlave = new TurbineSlave();
        // Sized to the five inputs; validateProperties fills it only when exactly that many input
        // channels are configured.
        chanNames = new String[5];
    }

    /** Get the icon. */
    protected final InputStream getIcon(){
        // Resolved from the class loader's resource path; getResourceAsStream yields null when the
        // image is not found.
        return getClass().getClassLoader().getResourceAsStream("images/turbine.gif");
    }

    /** Get the slave. */
    protected final AlgorithmSlave getSlave() {
        return turbineSlave;
    }

    /** for initialization */
    protected void initProperties (Map props, Map info){
        mapAll(props, propertyNames, propertyDefaults);
        mapAll(info, propertyNames, propertyInformation);

        // Load up suggested channel names and defaults.
        List l;
        // Entries are appended with addAll, not replaced, so they land after anything the lists
        // already hold.
        l = (List)props.get("InputChannelNames");
        l.addAll(Arrays.asList(inputChannelNames));
        l = (List)props.get("InputChannels");
        l.addAll(Arrays.asList(inputChannelDefaults));
        // Load up channel information.
        l = (List)info.get("InputChannels");
        l.addAll(Arrays.asList(inputChannelInformation));

        l = (List)props.get("OutputChannelNames");
        l.addAll(Arrays.asList(outputChannelNames));
        l = (List)props.get("OutputChannels");
        l.addAll(Arrays.asList(outputChannelDefaults));
        // Load up channel information.
        l = (List)info.get("OutputChannels");
        l.addAll(Arrays.asList(outputChannelInformation));
    }

    /** A handy method to validate the properties. */
    protected final boolean validateProperties(Map props, Map info, Set usage){
        // With any other number of inputs chanNames is left as it was, and the method still
        // reports the properties valid.
        Vector inv = (Vector) props.get("InputChannels");
        if(inv.size() == chanNames.length) {
            for(int i = 0; i < chanNames.length; i++) {
                chanNames[i] = (String)inv.elementAt(i);
            }
        }
        return true;
    }


    /****************** The algorithm execution slave class. ********************/

    private final class TurbineSlave extends AlgorithmImpl.AlgorithmSlaveImpl2 {

        /**
         * GAMMA_RATIO is derived from this: 1 - 1/1.333 = 0.24981.
         */
        private static final double GAMMA_G = 1.333;
        /** 1 - 1/GAMMA_G */
        private static final double GAMMA_RATIO = (GAMMA_G - 1) / GAMMA_G;
        /**
         * Specific heat that turns compressor specific work into a temperature rise when T04 is
         * formed.
         */
        private static final double CP_G = 1148.0;

        //////////////////////// methods ///////////////////////

        TurbineSlave() {}
        protected final void cleanup() {}
        protected final void init() throws SAPIException {}

        /**
         * T06 must be computed first because T04 is built from it, and the efficiency needs both.
         */
        protected final int calculateOutputs(double currTime,double[] dataPt,byte[] statusPt,double[] outputs)  {

            final int P06 = 0;
            final int P01 = 1;
            final int P04 = 2;
            final int T07 = 3;
            final int WCOMP = 4;
            final int NTURB = 0;
            final int T04 = 1;
            final int T06 = 2;
            // Example: with P01 equal to P06 the power term is 1, so T06 equals T07; a wcomp of
            // 114800 then adds 100 K to give T04.
            outputs[T06] = (dataPt[T07] / (1.0 - 0.95 * (1.0 -
                          Math.pow(dataPt[P01] / dataPt[P06], GAMMA_RATIO))));
            outputs[T04] = (outputs[T06] + dataPt[WCOMP] / CP_G);
            // When P06 equals P04 the denominator is zero, so the double result is infinite or NaN
            // rather than an exception.
            outputs[NTURB] = ((outputs[T04] - outputs[T06]) / (outputs[T04] * (1.0 -
                          Math.pow(dataPt[P06] / dataPt[P04], GAMMA_RATIO))));
            // The default processing status is returned for every point, whatever the input
            // values.
            return DEFAULT_STATUS_PROCESSING;
        }
    }
}
