/*
 * Computes compressor efficiency and specific work at each time from four inputs: inlet total
 * pressure and temperature, burner static pressure and compressor exit total temperature.
 * initProperties publishes the fixed channel tables, and validateProperties copies the configured
 * input channel names into chanNames when exactly four are given. The slave's calculateOutputs
 * reads the values in inputChannelNames order and writes the two outputs in outputChannelNames
 * order.
 */
package com.tormerel.algorithms.server;

import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class Compressor
  extends AlgorithmImpl
{

  Compressor() {}

  protected final InputStream getIcon() {
    return getClass().getClassLoader().
      getResourceAsStream("images/compres.gif");
  }

  protected final AlgorithmSlave getSlave() { return compressorSlave; }

  protected void initProperties(Map props, Map info) {
    mapAll(props,propertyNames,propertyDefaults);
    mapAll(info,propertyNames,propertyInformation);

    List l = (List)props.get("InputChannelNames");
    l.addAll(Arrays.asList(inputChannelNames));

    l = (List)props.get("InputChannels");
    l.addAll(Arrays.asList(inputChannelDefaults));

    l = (List)info.get("InputChannels");
    l.addAll(Arrays.asList(inputChannelInformation));

    l = (List)props.get("OutputChannelNames");
    l.addAll(Arrays.asList(outputChannelNames));

    l = (List)props.get("OutputChannels");
    l.addAll(Arrays.asList(outputChannelDefaults));

    l = (List)info.get("OutputChannels");
    l.addAll(Arrays.asList(outputChannelInformation));

  }

  /**
   * The configured input names are copied only when there are exactly four; any other count keeps
   * the previous names, and the check always passes.
   */
  protected final boolean validateProperties(Map props, Map info,
                                             Set usage)
  {
    Vector inv = (Vector)props.get("InputChannels");

    if (inv.size() == chanNames.length)
      for (int i = 0; i < chanNames.length; ++i)
        chanNames[i] = (String)inv.elementAt(i);

    return true;
  }

  private final class CompressorSlave
    extends AlgorithmImpl.AlgorithmSlaveImpl2
  {
    protected final void cleanup() {}

    protected final void init() throws SAPIException {}

    /**
     * Worked example: P01 100000, P04 1000000, T01 288 and T03 650 give 288 / 362 * (10^0.2857 -
     * 1) = 0.7956 * 0.9307 = 0.740 for efficiency and 1005 * 362 = 363810 for specific work.
     */
    protected final int calculateOutputs(double currTime,
                                         double[] values,
                                         byte[] status,
                                         double[] out)
    {
      // Positions in values follow inputChannelNames, and positions in out follow
      // outputChannelNames.
      int P01 = 0;
      int T01 = 1;
      int P04 = 2;
      int T03 = 3;
      int NCOMP = 0;
      int WCOMP = 1;
      // Ideal temperature rise over actual temperature rise; equal T03 and T01 divide by zero and
      // yield an infinite or NaN result under double arithmetic.
      out[NCOMP] = values[T01] / (values[T03] - values[T01]) *
        (Math.pow(values[P04] / values[P01], GAMMA_RATIO) - 1);

      out[WCOMP] = CP_AIR * (values[T03] - values[T01]);
      // The same status is returned whatever the input statuses are.
      return AlgorithmImpl.DEFAULT_STATUS_PROCESSING;
    }
  }

  private double[] lastData = new double[]{0, 0, 0, 0};

  private byte[] lastStatus = new byte[]{0, 0, 0, 0};

  private double[] lastTime = new double[]{-1, -1, -1, -1};

  /**
   * Specific heat of air at constant pressure, in J/(kg K), so specific work comes out in J/kg
   * from temperatures in K.
   */
  private static final double CP_AIR = 1005; // Heat capacity of air
  private static final double GAMMA_AIR = 1.4; // Ratio of specific heats
  /**
   * (1.4 - 1) / 1.4, about 0.2857, the exponent of the pressure ratio in the efficiency formula.
   */
  private static final double GAMMA_RATIO =
    (GAMMA_AIR - 1) / GAMMA_AIR;

  /**
   * Holds the configured input channel names, in inputChannelNames order.
   */
  private String[] chanNames = new String[4];

  //-------------------------------------------------------------------
  // Constants
  //-------------------------------------------------------------------
  private static final String inputChannelDefaults[] = {
    "p01", "t01", "p04", "t03"
  };

  private static final String[] inputChannelInformation = {
    "Inlet total pressure, Pa.",
    "Inlet total temperature, K.",
    "Burner static pressure, Pa.",
    "High pressure compressor exit total temperature, K."
  };

  private static final String[] inputChannelNames = {
    "InletTotalPressure",
    "InletTotalTemperature",
    "BurnerStaticPressure",
    "HighPressureCompressorExitTotalTemperature"
  };

  private static final String[] outputChannelDefaults = {
    "ncomp", "wcomp"
  };

  private static final String[] outputChannelInformation = {
    "Compressor efficiency.",
    "Specific work required by the compressor and fan."
  };

  private static final String[] outputChannelNames = {
    "CompressorEfficiency", "SpecificWork"
  };

  private static final String[] propertyDefaults = {};

  private static final String[] propertyInformation = {};

  private static final String[] propertyNames = {};
  //-------------------------------------------------------------------

  private CompressorSlave compressorSlave = new CompressorSlave();

}
