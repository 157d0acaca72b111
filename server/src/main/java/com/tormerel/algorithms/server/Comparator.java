/*
 * Merges several redundant readings of one quantity into a single Merged output with a status. The
 * number of inputs is itself a property: when the parsed nInputs disagrees with the configured
 * channel list, rebuildProperties regenerates the input tables and trims or pads that list. At
 * each time the slave's calculateOutputs receives one value and status per input, drops inputs
 * whose low-nibble status reaches Threshold Status, and averages those that agree within
 * Tolerance.
 */
package com.tormerel.algorithms.server;

import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Comparator extends AlgorithmImpl {

  Comparator() {}

  protected final InputStream getIcon() {
    return getClass().getClassLoader().getResourceAsStream(
        "images/fusion.gif");
  }

  protected final AlgorithmSlave getSlave() {
    return comparatorSlave;
  }

  protected void initProperties(final Map props, final Map info) {
    mapAll(props, propertyNames, propertyDefaults);
    mapAll(info, propertyNames, propertyInformation);
    rebuildProperties(props, info);
  }

  /**
   * Values are parsed via toString, so any stored object type works; a false return tells the
   * caller that the input channel lists were reshaped to match nInputs, which is itself kept as
   * parsed.
   */
  protected final boolean validateProperties(final Map myProps, final Map info,
      final Set usage) {
    boolean propsNeedReload = false;
    try {
      tolerance = Double.parseDouble(myProps.get(TOLERANCE_STRING).toString());
      usage.add(TOLERANCE_STRING);

      defaultValue = Double.parseDouble(myProps.get(DEFAULTVALUE_STRING)
          .toString());
      usage.add(DEFAULTVALUE_STRING);

      thresholdStatus = Integer.parseInt(myProps.get(THRESHOLDSTATUS_STRING)
          .toString());
      usage.add(THRESHOLDSTATUS_STRING);

      nInputs = Integer.parseInt(myProps.get(NINPUTS_STRING).toString());
      usage.add(NINPUTS_STRING);
      int inputLength = ((List) myProps.get("InputChannels")).size();
      if (nInputs != inputLength) {
        propsNeedReload = true;
        rebuildProperties(myProps, info);
      }
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("Unable to parse property value.");
    }
    return !propsNeedReload;
  }

  /**
   * Names and information are regenerated from scratch, but existing InputChannels entries are
   * kept: with nInputs 3 and two channels configured, only rbnbSource/c2 is appended, and with
   * nInputs 1 the second entry is removed.
   */
  private void rebuildProperties(final Map myProps, final Map info) {

    inputChannelNames = new String[nInputs];
    inputChannelDefaults = new String[nInputs];
    inputChannelInformation = new String[nInputs];

    for (int ii = 0; ii < nInputs; ii++) {
      inputChannelNames[ii] = "Input" + (ii + 1);
      inputChannelInformation[ii] = "Input #" + (ii + 1);
      inputChannelDefaults[ii] = "rbnbSource/c" + ii;
    }

    List l = (List) myProps.get("InputChannelNames");
    l.clear();
    l.addAll(Arrays.asList(inputChannelNames));

    l = (List) myProps.get("InputChannels");

    if (l.size() > nInputs) {
      l.subList(nInputs, l.size()).clear();
    } else {
      l.addAll(Arrays.asList(inputChannelDefaults).subList(l.size(), nInputs));
    }

    l = (List) info.get("InputChannels");
    l.clear();

    l.addAll(Arrays.asList(inputChannelInformation));

    l = (List) myProps.get("OutputChannelNames");
    l.clear();
    l.addAll(Arrays.asList(outputChannelNames));

    l = (List) myProps.get("OutputChannels");
    l.clear();
    l.addAll(Arrays.asList(outputChannelDefaults));

    l = (List) info.get("OutputChannels");
    l.clear();
    l.addAll(Arrays.asList(outputChannelInformation));

  }

  private final class ComparatorSlave extends AlgorithmImpl.AlgorithmSlaveImpl2 {

    protected final void cleanup() {
    }

    protected final void init() throws SAPIException {
    }

    /**
     * Writes the merged value to out[0] and returns its status; an input counts as acceptable only
     * when its low-nibble status is below thresholdStatus.
     */
    protected final int calculateOutputs(final double currTime, final double[] values,
        final byte[] status, final double[] out) {
      int resultStatus;
      if (values.length == 1) {
        // With a single input there is nothing to compare against, so it is checked against
        // defaultValue instead, and an unacceptable input's own status is passed through.
        if ((status[0] & 0xf) >= thresholdStatus) {
          out[0] = defaultValue;
          resultStatus = status[0];
        } else {
          if (Math.abs(values[0] - defaultValue) > tolerance) {
            out[0] = defaultValue;
            resultStatus = STATUS_MEDIUM_FAULT;
          } else {
            out[0] = values[0];
            resultStatus = STATUS_GOOD;
          }
        }
      } else {
        // First pass: plain mean of the acceptable inputs.
        double sum = 0.0;
        int goodCount = 0;

        for (int ii = 0; ii < values.length; ii++) {
          if ((status[ii] & 0xf) < thresholdStatus) {
            sum += values[ii];
            ++goodCount;
          }
        }

        // With no acceptable input, the default is output and the threshold itself becomes the
        // status.
        if (goodCount == 0) {
          out[0] = defaultValue;
          resultStatus = thresholdStatus;
        } else if (goodCount == 1) {
          // Exactly one acceptable input leaves sum equal to its value.
          out[0] = sum;
          resultStatus = STATUS_GOOD;
        } else {
          // Second pass keeps only inputs within tolerance of the first mean, e.g. 10, 10.2 and
          // 10.4 with tolerance 0.5 give a mean of 10.2, all three agree, and 10.2 is output with
          // good status.
          final double meanAllGood = sum / goodCount;
          sum = 0.0;
          goodCount = 0;
          for (int ii = 0; ii < values.length; ii++) {
            if (((status[ii] & 0xf) < thresholdStatus)
                && (Math.abs(values[ii] - meanAllGood) <= tolerance)) {
              sum += values[ii];
              ++goodCount;
            }
          }

          // Fewer than two agreeing inputs, e.g. 10 and 11 with tolerance 0.4 (both 0.5 from the
          // mean 10.5), output the first-pass mean of 10.5 with a medium fault.
          if (goodCount < 2) {
            out[0] = meanAllGood;
            resultStatus = STATUS_MEDIUM_FAULT;
          } else {
            out[0] = sum / goodCount;
            resultStatus = STATUS_GOOD;
          }
        }
      }
      return resultStatus;
    }
  }

  private static final String[] outputChannelDefaults = { "Merged", };

  private static final String[] outputChannelInformation = { "Merged sensor value.", };

  private static final String[] outputChannelNames = { "Merged", };

  /**
   * Defaults are in propertyNames order: tolerance, input count, default value, threshold.
   */
  private static final String[] propertyDefaults = { "0", "2", "0",
    String.valueOf(STATUS_MEDIUM_FAULT), };

  private static final String[] propertyInformation = {
    "The tolerance within which the two values compare as equal.",
    "The number of inputs to compare.",
    "The value output when all inputs are unacceptable.",
    "The minimum status value which marks an input as unacceptable, from 2 to 15.", };

  private static final String TOLERANCE_STRING = "Tolerance";
  private static final String NINPUTS_STRING = "nInputs";
  private static final String DEFAULTVALUE_STRING = "Default Value";
  private static final String THRESHOLDSTATUS_STRING = "Threshold Status";

  private static final String[] propertyNames = { TOLERANCE_STRING,
    NINPUTS_STRING, DEFAULTVALUE_STRING, THRESHOLDSTATUS_STRING, };

  private double tolerance = 0.0;

  private int nInputs = 2;

  private double defaultValue = 0.0;

  private int thresholdStatus = STATUS_MEDIUM_FAULT;

  /**
   * Sized and filled by rebuildProperties to hold nInputs entries.
   */
  private String[] inputChannelNames;

  private String[] inputChannelDefaults;

  private String[] inputChannelInformation;

  private ComparatorSlave comparatorSlave = new ComparatorSlave();

}
