package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts input values between units: Celsius or Fahrenheit to Kelvin,
 * and PSI to Pascals.
 */
public final class UnitsConversion extends AlgorithmImpl {

	/*************************** Constants ****************************/
	
	
	/**
	 * Conversion factors.
	 */
	private static final double[][] CONVERSION_FACTORS =  {
	  { 273.15, 1.0 },            // Celcius to Kelvin
	  { 255.372, 0.55556 },       // Fahrenheit to Kelvin
	  { 0.0, 6894.75728 }         // PSI to Pascal
		};
	/**
	 * This property defines the type of conversion done in this algorithm,
	 * must be one of {PSItoPASCAL, CtoK, FtoK}
	 */
    private static final String CONVERSION_STRING = "UnitsConversion";
    
    /**
	 * Converts Celcius to Kelvin
	 */
    public static final String CtoK = "CtoK";

    /**
	 * Convert Fahrenheit to Kelvin
	 */
    public static final String FtoK = "FtoK";
    
    /**
	 * Converts PSI to Pascals
	 */
    public static final String PSItoPASCAL = "PSItoPASCAL";
	//////////////////////////// variables //////////////////////
    
    // Declare  channels.
    
    /** Algorithm's input channel metadata. */
    private static final String[] inputChannelDefaults = {"input/Input"};
    private static final String[] inputChannelInformation = {"Input channel."};
    private static final String[] inputChannelNames = {"Input"};
    
    /** Algorithm's output channel metadata. */
    private static final String[] outputChannelDefaults = {"Output"};
    private static final String[] outputChannelInformation = {"Converted sensor value."};
    private static final String[] outputChannelNames = {"Output"};
    
    /** Algorithm's property metadata. */
    private static final String[] propertyDefaults = {CtoK};
    private static final String[] propertyInformation =
        {"The conversion, one of " + PSItoPASCAL + ", "+ CtoK + ", or " + FtoK + "."};
    private static final String[] propertyNames = {CONVERSION_STRING};

    /**
     * CtoK until validateProperties stores the matched CONVERSIONS entry in its canonical
     * spelling.
     */
    private String conversion = CtoK;
    private UnitsConversionSlave unitsConversionSlave = new UnitsConversionSlave();

    /** Private internal class to perform conversion. */
    private final class UnitsConversionSlave extends AlgorithmImpl.AlgorithmSlaveImpl {
    
	    private byte latchedStatus = 0;
	    
	    /**
	     * Identity defaults, offset 0 and scale 1.
	     */
	    private double offset = 0.0;
	    private double scale = 1.0;
	    
	    UnitsConversionSlave() { }
	    protected final void cleanup() {}
	    
	    protected final void init() throws SAPIException {
	    	// The matched index selects a CONVERSION_FACTORS row, so CONVERSIONS must list
	    	// conversions in row order. With no match the previous offset and scale stay in
	    	// effect.
	    	for (int idx=0; idx < CONVERSIONS.length; ++idx) {
	    		if ( conversion.equalsIgnoreCase( CONVERSIONS[idx] )) {
	    			// Each row is offset then scale; output = offset + scale * input.
	    			offset = CONVERSION_FACTORS[idx][0];
	    			scale = CONVERSION_FACTORS[idx][1]; 
	    			break;
	    		}
	    	}
	    }
	    
	    
	    //////////////////////////// methods ///////////////////////
	    
	    /************** The processing slave method. Take control and examine the 
	     * values and status arrays. ***/
	    protected final boolean process(final ChannelMap inputMap,
	                                    final ChannelMap synchMap,
	                                    final ChannelMap outputMap)
	    throws SAPIException {
	        // Get handles for values
	        // This algorithm has a single input channel, pick it out by name.
	        String inputChanHandle = ((Map)getPropHandle().get("InputChannels")).get(inputChannelNames[0]).toString();
	        // Both indices are -1 when the channel is absent from their map.
	        final int iIdx = inputMap.GetIndex(inputChanHandle);
	        
	        // Input status array index.
	        final int sIdx = synchMap.GetIndex(getInputStatusMap().get(inputChanHandle).toString());
	        
	        // Verify data exists
	        if(iIdx == -1) {
	            // No data for the input, so nothing is written.
	            return false;
	        }
	        
	        final double[] times = inputMap.GetTimes(iIdx);
	        
	        // Get values and perform conversion
	        
	        double[] data = null;
	        StatusTracker stat = null;
	        // With no input status channel, a status of 1 is made up at the first time stamp,
	        // seeded with latchedStatus.
	        if (sIdx<0) {
	            stat = new StatusTracker(latchedStatus);
	            stat.add( times[0], STATUS_GOOD );
	        }
	        
	        // 16- and 32-bit integers and 32- and 64-bit floats are each widened to double.
	        switch (inputMap.GetType(iIdx)) {
	            case ChannelMap.TYPE_INT16:
	                final short[] sData = inputMap.GetDataAsInt16(iIdx);
	                // Sized by the time count, so data shorter than the times leaves trailing
	                // zeros.
	                data = new double[times.length];
	                for (int idx1=0; idx1<sData.length; ++idx1) data[idx1] = sData[idx1];
	                break;
	            case ChannelMap.TYPE_INT32:
	                final int[] iData = inputMap.GetDataAsInt32(iIdx);
	                data = new double[times.length];
	                for (int idx1=0; idx1<iData.length; ++idx1) data[idx1] = iData[idx1];
	                break;
	            case ChannelMap.TYPE_FLOAT32:
	                final float[] fData = inputMap.GetDataAsFloat32(iIdx);
	                data = new double[times.length];
	                for (int idx1=0; idx1<fData.length; ++idx1) data[idx1] = fData[idx1];
	                break;
	            case ChannelMap.TYPE_FLOAT64:
	                // The float64 array is used as returned, with no copy.
	                data = inputMap.GetDataAsFloat64(iIdx);
	                break;
	            default: // Other types are not converted, so nothing is written.
	                return false;
	        }
	        
	        // perform conversion.
	        final int dataPoints = times.length;
	        final double[] output = new double[dataPoints];
	        for (int point=0; point<dataPoints; ++point) {
	            // CtoK: 20 gives 293.15. FtoK: 32 gives 255.372 + 17.778 = 273.15. PSItoPASCAL: 1
	            // gives 6894.75728.
	            output[point] = offset + (scale*data[point]);
	        }
	        
	        // Output data
	        outputMap.PutTimes(times);
	        
	        // Output keeps the input's type, but Pascals leave the int16 range (10 psi is 68947.57
	        // Pa), so PSItoPASCAL on int16 falls through to int32. Casts truncate toward zero:
	        // 293.15 becomes 293.
	        switch (inputMap.GetType(iIdx)) {
	            case ChannelMap.TYPE_INT16:
	                if (!PSItoPASCAL.equals(conversion)) {
	                    final short[] sData = new short[output.length];
	                    for (int idx1=0; idx1<output.length; ++idx1) sData[idx1] = (short)output[idx1];
	                    // Converted values go to output channel 0; status uses getOutputStatusIndex.
	                    outputMap.PutDataAsInt16(0, sData);
	                    break;
	                }
	            case ChannelMap.TYPE_INT32:
	                final int[] iData = new int[output.length];
	                for (int idx1=0; idx1<output.length; ++idx1) iData[idx1] = (int)output[idx1];
	                outputMap.PutDataAsInt32(0, iData);
	                break;
	            case ChannelMap.TYPE_FLOAT32:
	                final float[] fData = new float[output.length];
	                for (int idx1=0; idx1<output.length; ++idx1) fData[idx1] = (float)output[idx1];
	                outputMap.PutDataAsFloat32(0, fData);
	                break;
	            case ChannelMap.TYPE_FLOAT64:
	                outputMap.PutDataAsFloat64(0, output);
	                break;
	        }
	        
	        // An input status channel is passed through unchanged; otherwise the made-up status is
	        // written.
	        if (sIdx!=-1) {
	            // Status keeps the input status timing instead of the data times set above.
	            outputMap.PutTimeRef(synchMap, sIdx);
	            outputMap.PutDataAsInt8(getOutputStatusIndex(), synchMap.GetDataAsInt8(sIdx));
	        } else if (stat!=null) {
	            // Replaces the data times so the made-up status is stamped only at the first data
	            // time.
	            outputMap.PutTimes(stat.getTimeArray());
	            outputMap.PutDataAsInt8(getOutputStatusIndex(), stat.getStatusArray());
	        }
	        return true;
	        
	    }
	}
	
	//////////////////////////// methods ///////////////////////
	
    /**
	 * Construct with no parameters.
	 */
	public UnitsConversion() {
		super();
	}

	/** Get the icon. */
    protected final InputStream getIcon(){
        return getClass().getClassLoader().getResourceAsStream("images/convert.gif");
    }
    
    /** Get the slave. */
    protected final AlgorithmSlave getSlave() { 
        return unitsConversionSlave; 
    }
    
    /** for initialization */
    protected void initProperties (Map props, Map info){
        mapAll(props, propertyNames, propertyDefaults);
        mapAll(info, propertyNames, propertyInformation);
        
        // Load up suggested channel names and defaults.
        List l;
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
    
    /** needed for validation */
    protected boolean validateProperties(Map props, Map info, Set used){
    	final String tempConv = props.get(CONVERSION_STRING).toString(); 
    	// binarySearch needs CONVERSIONS sorted under CASE_INSENSITIVE_ORDER (CtoK, FtoK,
    	// PSItoPASCAL); a new entry must keep that sort and also the CONVERSION_FACTORS row order.
    	final int idx = Collections.binarySearch( Arrays.asList(CONVERSIONS), tempConv, String.CASE_INSENSITIVE_ORDER );
    	// An unsupported name throws rather than returning false; case is ignored, so "ctok" is
    	// accepted.
    	if ( idx <0 ) 
    		throw new IllegalArgumentException("Conversion type " + tempConv + " is not supported.");
    
        // Make a note of properties used by this method then return
    	used.add(CONVERSION_STRING);
    	// Stores the canonical spelling that init matches against.
    	conversion = CONVERSIONS[idx];
        return true;
    }

    /* Look up table; order matches the rows of CONVERSION_FACTORS and is sorted for binary search */
    private static final String[] CONVERSIONS = new String[] {CtoK,FtoK,PSItoPASCAL};
}
