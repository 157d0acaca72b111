/*
 * Raises a latched alarm status from three inputs by reading each sample of the first input and
 * failing it when its status is not good or its value reaches MaxLimit. Otherwise each other input
 * is aligned to that sample's time, by exact match or linear interpolation, and tested the same
 * way. initProperties and validateProperties publish the channel tables and parse the limits, then
 * the slave's three-map process does the per-sample work and writes one Int8 status per primary
 * time. The latched part of the status is held in the slave, so it carries over from one process
 * call to the next.
 */
package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BearingHealthCheck
  extends AlgorithmImpl
{

  /**
   * The icon is read from the classpath, so the stream is null when the image resource is not
   * packaged.
   */
  protected final InputStream getIcon() {
    return getClass().getClassLoader().
      getResourceAsStream("images/fusion.gif");
  }

  protected final String[] getInputChannelDefaults() { return inputChannelDefaults; }

  protected final String[] getInputChannelInformation() { return inputChannelInformation; }

  protected final String[] getInputChannelNames() { return inputChannelNames; }

  protected final String[] getOutputChannelDefaults() { return outputChannelDefaults; }

  protected final String[] getOutputChannelInformation() { return outputChannelInformation; }

  protected final String[] getOutputChannelNames() { return outputChannelNames; }

  protected final String[] getPropertyDefaults() { return propertyDefaults; }

  protected final String[] getPropertyInformation() { return propertyInformation; }

  protected final String[] getPropertyNames() { return propertyNames; }

  protected final AlgorithmSlave getSlave() { return bearingHealthCheckSlave; }

  /**
   * Names, defaults and information are parallel arrays, so entry i of each describes the same
   * property or channel; the six lists fetched below must already exist in the maps, and entries
   * are appended to them.
   */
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
   * Both limits arrive as strings and are recorded in usage only after they parse; if MaxLimit
   * fails to parse, maxDelta has already taken its new value while maxLimit keeps its old one, and
   * the caller gets IllegalArgumentException.
   */
  protected final boolean validateProperties(Map myProps, Map info,
                                             Set usage)
  {
    try {
      maxDelta = Double.parseDouble((String)(myProps.get(MAXDELTA_STRING)));
      usage.add(MAXDELTA_STRING);

      maxLimit = Double.parseDouble((String)(myProps.get(MAXLIMIT_STRING)));
      usage.add(MAXLIMIT_STRING);

      return true;
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException("Unable to parse property value.");
    }
  }

  private final class BearingHealthCheckSlave
    extends AlgorithmImpl.AlgorithmSlaveImpl
  {
    /**
     * Highest status seen so far; Math.max below only ever raises it and nothing here lowers it,
     * so one failure stays in the high nibble of every later output.
     */
    private byte latchedStatus = 0;

    protected final void cleanup() {}

    protected final void init() throws SAPIException {}

    /**
     * Only the three-map form below is supported; calling this form always fails.
     */
    protected final boolean process(ChannelMap inputMap,
                                    ChannelMap outputMap)
                   throws SAPIException
    {
      throw new SAPIException("Wrong form of process.");
    }

    /**
     * Inputs are read in order: the first from inputMap and the rest from secondaryMap, each
     * input's status channel from secondaryMap.
     */
    protected final boolean process(ChannelMap inputMap,
                                    ChannelMap secondaryMap,
                                    ChannelMap outputMap)
                   throws SAPIException
    {
      // The order of getInputChannelNames fixes which input is primary; each logical name is
      // looked up in the InputChannels property map to find the actual channel to read.
      String[] inputNames = getInputChannelNames();
      String[] chanNames = new String[inputNames.length];
      Map chans = (Map)getPropHandle().get("InputChannels");
      for (int idx = 0; idx < chanNames.length; ++idx)
        chanNames[idx] = chans.get(inputNames[idx]).toString();
      // One slot per input.
      double[][] data = new double[inputNames.length][];
      double[][] times = new double[inputNames.length][];
      byte[][] inStatus  = new byte[inputNames.length][];

      for (int idx = 0; idx < data.length; ++idx) {
        int aIdx;
        ChannelMap useMap;
        if (idx == 0) useMap = inputMap;
        else useMap = secondaryMap;

        // A channel absent from its map leaves its times, data and status slots null.
        if ((aIdx = useMap.GetIndex(chanNames[idx])) != -1) {
          times[idx] = useMap.GetTimes(aIdx);
          // An input without a status channel leaves inStatus[idx] null, read as good. A status
          // channel holds change points, so each reading takes the newest status at or before its
          // time, 1 (good) when there is none.
          int sIdx = secondaryMap.GetIndex(getInputStatusMap().get(chanNames[idx]).toString());
          if (sIdx != -1) {
            double[] statusTimes = secondaryMap.GetTimes(sIdx);
            byte[] statusData = secondaryMap.GetDataAsInt8(sIdx);
            inStatus[idx] = new byte[times[idx].length];
            for (int point = 0, sPoint = -1; point < times[idx].length; ++point) {
              sPoint = latestAtOrBefore(statusTimes, sPoint, times[idx][point]);
              inStatus[idx][point] = sPoint == -1 ? STATUS_GOOD : statusData[sPoint];
            }
          }
          // Unconverted types (unknown, int64, string) leave data[idx] null, and channels with
          // null data are skipped.
          switch (useMap.GetType(aIdx)) {
            case ChannelMap.TYPE_UNKNOWN :
              break;

            // Each numeric type is widened into a double array so the comparison below handles all
            // inputs alike; float64 data is used as returned.
            case ChannelMap.TYPE_FLOAT32 :
              float[] fData = useMap.GetDataAsFloat32(aIdx);
              data[idx] = new double[fData.length];
              for (int idx1 = 0; idx1 < fData.length; ++idx1)
                data[idx][idx1] = fData[idx1];
              break;

            case ChannelMap.TYPE_FLOAT64 :
              data[idx] = useMap.GetDataAsFloat64(aIdx);
              break;

            case ChannelMap.TYPE_INT16 :
              short[] sData = useMap.GetDataAsInt16(aIdx);
              data[idx] = new double[sData.length];
              for (int idx1 = 0; idx1 < sData.length; ++idx1)
                data[idx][idx1] = sData[idx1];
              break;

            case ChannelMap.TYPE_INT32 :
              int[] iData = useMap.GetDataAsInt32(aIdx);
              data[idx] = new double[iData.length];
              for (int idx1 = 0; idx1 < iData.length; ++idx1)
                data[idx][idx1] = iData[idx1];
              break;

            case ChannelMap.TYPE_INT64 :
              break;

            case ChannelMap.TYPE_STRING :
              break;


          }
        }

      }

      // indexes[c] is a cursor into channel c that only moves forward, so the loop over primary
      // samples is a single merge pass that relies on every time array ascending.
      int[] indexes = new int[data.length];
      // One output status is produced per primary sample, stamped with the primary's times.
      int dataPoints = times[0].length;

      byte status[] = new byte[dataPoints];

      double value = 0;
      for (int point = 0; point < dataPoints; ++point) {
        // Only the low nibble of an input status is compared, matching the layout written to this
        // algorithm's own output.
        byte currentStatus = STATUS_GOOD;
        if ((inStatus[0] != null) &&
            ((inStatus[0][point] & 0xf) != STATUS_GOOD))
          currentStatus = STATUS_FAILURE;
        else
          if (data[0] != null && data[0][point] >= maxLimit)
            currentStatus = STATUS_FAILURE;

        // The loop condition stops at the first failure, so each continue after setting
        // STATUS_FAILURE ends the scan of the remaining channels.
        for (int channel = 1;
             currentStatus == 1 &&
             channel < data.length; ++channel) {

          if (data[channel] == null) continue;

          boolean isEqual = false;

          // Advance to the first sample at or after the primary time, stopping early on an exact
          // match.
          for (; indexes[channel] < data[channel].length; ++indexes[channel])
            if (times[channel][indexes[channel]] > times[0][point])
              break;
            else if (times[channel][indexes[channel]] == times[0][point]) {
              isEqual = true;
              break;
            }

          // The channel ran out before this time, e.g. its last sample is at 4.0 and the primary
          // time is 5.0, so there is no value to test; the cursor stays at the end, so every later
          // point fails as well.
          if (indexes[channel] == data[channel].length) {
            currentStatus = STATUS_FAILURE;
            continue;
          }
          else if (inStatus[channel] != null && (inStatus[channel][indexes[channel]] & 0xf) != STATUS_GOOD) {
            currentStatus = STATUS_FAILURE;
            continue;
          }

          // An exact match uses that sample; when the channel's first sample already lies after
          // the primary time, that first sample is used without extrapolation.
          if (isEqual)
            value = data[channel][indexes[channel]];
          else if (indexes[channel] == 0)
            value = data[channel][indexes[channel]];
          else if (inStatus[channel] != null && (inStatus[channel][indexes[channel] - 1] & 0xf) != STATUS_GOOD) {
            currentStatus = STATUS_FAILURE;
            continue;
          }
          else
            // Linear interpolation between the neighbouring samples
            value = data[channel][indexes[channel] - 1] +
              (times[0][point] - times[channel][indexes[channel] - 1]) *
              (data[channel][indexes[channel]] - data[channel][indexes[channel] - 1]) /
              (times[channel][indexes[channel]] - times[channel][indexes[channel] - 1]);

          // Interpolated example: primary time 1.5, channel samples 100 at 1.0 and 200 at 2.0 give
          // 100 + 0.5 * 100 / 1.0 = 150, which is then compared with MaxLimit.
          if (value >= maxLimit) {
            currentStatus = STATUS_FAILURE;
          }
        }

        // Taking the maximum keeps the worst status reached, so a later good sample cannot clear
        // an earlier failure.
        latchedStatus = (byte)Math.max(latchedStatus, currentStatus);

        // High nibble holds the latched status, low nibble the current one
        status[point] = (byte)((latchedStatus << 4) | currentStatus);

      }

      // Times are set before the data so the status samples carry the primary input's timestamps;
      // with STATUS_GOOD at 1 both now and latched, a point is written as (1 << 4) | 1 = 17.
      outputMap.PutTimes(times[0]);
      outputMap.PutDataAsInt8(0,status);
      return true;
    }

  }


  /**
   * The first entry is the primary input; the order matches inputChannelNames.
   */
  private static final String[] inputChannelDefaults = {
    "primary/Output", "secondary/Output", "tertiary/Output"
  };


  private static final String[] inputChannelInformation = {
    "Temp1 input channel.",
    "Temp2 input channel.",
    "Temp3 input channel."
  };

  private static final String[] inputChannelNames = {
    "Temp1", "Temp2","Temp3"
  };


  private static final String outputChannelDefaults[] = {"Status"};

  private static final String[] outputChannelInformation = {
    "Bearing health status."
  };

  private static final String[] outputChannelNames = {"Status"};


  /**
   * Parsed by validateProperties in propertyNames order; they match the initial values of maxDelta
   * and maxLimit.
   */
  private static final String[] propertyDefaults = {"10", "500"};

  private static final String[] propertyInformation = {
    "The maximum delta.",
    "The maximum limit."
  };
  private static final String MAXDELTA_STRING = "MaxDelta";
  private static final String MAXLIMIT_STRING = "MaxLimit";

  private static final String[] propertyNames =  {
    MAXDELTA_STRING, MAXLIMIT_STRING
  };

  private double maxDelta = 10;

  private double maxLimit = 500.0;

  /**
   * A single slave serves this algorithm, so its latchedStatus is shared by every process call.
   */
  private BearingHealthCheckSlave bearingHealthCheckSlave =
    new BearingHealthCheckSlave();

}
