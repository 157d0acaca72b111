/*
 * Computes a windowed discrete Fourier transform of one input channel in blocks of npts samples
 * and emits the magnitude and phase of each block on two output channels. validateProperties sets
 * npts, windowType and isSymmetric, and FFTSlave.init builds its window and buffers from whatever
 * values those fields hold at that point. process appends each arriving chunk to dataList.
 * Whenever at least npts samples are buffered, doFFT takes exactly npts of them from the front,
 * splitting a chunk if needed, and process writes one output frame stamped from start with
 * duration dT*npts.
 */
package com.tormerel.algorithms.server;

import ORG.netlib.math.complex.Complex;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FFT extends AlgorithmImpl {
    
    /**
     * Appends this algorithm's channel names, default channels and descriptions to the lists
     * already stored under these keys, so those lists must already be present in both maps.
     */
    protected void initProperties(Map props, Map info) {
    	mapAll(props, propNames,   propDefaults);
        mapAll(info,  propNames,   propInfo);
	List l;
        l = (List) props.get("InputChannelNames");
        l.addAll(Arrays.asList(iChanNames));
        l = (List) props.get("InputChannels");
        l.addAll(Arrays.asList(iChanDefaults));
        l = (List) info.get("InputChannels");
        l.addAll(Arrays.asList(iChanInfo));
        l = (List) props.get("OutputChannelNames");
        l.addAll(Arrays.asList(oChanNames));
        l = (List) props.get("OutputChannels");
        l.addAll(Arrays.asList(oChanDefaults));
        l = (List) info.get("OutputChannels");
        l.addAll(Arrays.asList(oChanInfo));
    }
    
    protected boolean validateProperties(Map props, Map info, Set usedPropNames) {
	boolean doThrow = false;
	try {
	    npts = Integer.parseInt(props.get(NUMPOINTS_STR).toString());
	} catch (NumberFormatException nfe) {
	    doThrow = true;
	}
	usedPropNames.add(NUMPOINTS_STR);
	// The log ratio is log2(npts), and the remainder by 1 is zero only when it is a whole number.
	// For example, 300 gives about 8.23 and is rejected. Before throwing, npts and the stored
	// property are reset to 256, so the property is left holding a legal value.
	if ( npts <= 0 || doThrow || Math.IEEEremainder(Math.log(npts)/Math.log(2), 1) != 0 ) {
	    npts = nptDefault;
	    props.put(NUMPOINTS_STR, String.valueOf(npts));
	    throw new IllegalArgumentException(
		"Illegal value for " + NUMPOINTS_STR + ", which must be an integer " +
		"power of two greater than zero."
	    );
	}
	String newWin = props.get(WINDOW_STR).toString();
	usedPropNames.add(WINDOW_STR);
	if ( "boxcar".equalsIgnoreCase(newWin) ) windowType = RECT;
	else {
	    // The binary search relies on windows being in case-insensitive alphabetical order, with
	    // each index constant equal to its name's position. A name that is not in the array gives
	    // a negative result.
	    windowType = Arrays.binarySearch(windows, newWin, String.CASE_INSENSITIVE_ORDER);
	    if (windowType < 0) {
		StringBuffer sb = new StringBuffer("Illegal value for \"" + WINDOW_STR + "\", which must be one of:");
		for (int ii = 0; ii < windows.length; ii++) sb.append("\n - ").append(windows[ii]);
		throw new IllegalArgumentException(sb.toString());
	    }
	}
	props.put(WINDOW_STR, windows[windowType]);
	String newSampling = props.get(WINSAMPLING_STR).toString();
	// The match ignores case, and the lower-case form is written back to the property.
	if ( "symmetric".equalsIgnoreCase(newSampling) ) {
	    isSymmetric = true;
	    props.put(WINSAMPLING_STR, "symmetric");
	} else if ( "periodic".equalsIgnoreCase(newSampling) ) {
	    isSymmetric = false;
	    props.put(WINSAMPLING_STR, "periodic");
	} else {
	    throw new IllegalArgumentException(
		"Illegal value for " + WINSAMPLING_STR + ", which must be " +
		"one of:\n - symmetric\n - periodic"
	    );
	}
	// True is returned on every path that does not throw.
	return true;
    }
    
    protected AlgorithmSlave getSlave() {
        return fftSlave;
    }
    
    /**
     * Builds npts weights for windowType. For Blackman and Hamming, symmetric sampling divides by
     * npts-1 and periodic sampling divides by npts. For Bartlett with npts=5, f=0.5: the first
     * loop fills 0, 0.5, 1, and the mirror loop then fills 0.5, 0. For Triang with npts=4, f=0.5
     * and bias=-0.25, giving 0.25, 0.75, 0.75, 0.25.
     */
    private double[] createWindow() {
	double f, f1, f2;
	double[] w = new double[npts];
	switch(windowType) {
	case BARTLETT: {
	    f = 2. / (npts - 1);
	    int ii = 0;
	    for (; ii <= (npts-1)/2; ii++) w[ii] = f * ii;
	    for (; ii < npts; ii++) w[ii] = w[npts-ii-1];
	    break;
	}
	case BLACKMAN:
	    f1 = TWO_PI / (npts+(isSymmetric ? -1 : 0));
	    f2 = 2 * f1;
	    for (int ii = 0; ii < npts; ii++) w[ii] = ( .42 - .5 * Math.cos(f1 * ii) + .08 * Math.cos(f2 * ii) );
	    break;
	case HAMMING:
	    f = TWO_PI / (npts+(isSymmetric ? -1 : 0));
	    for (int ii = 0; ii < npts; ii++) w[ii] = ( .54 - .46 * Math.cos(f * ii) );
	    break;
	case HANNING:
	    // Hanning divides by npts+1 or npts+2 and evaluates at ii+1, so neither end weight is
	    // zero.
	    f = TWO_PI / (npts+(isSymmetric ? 1 : 2));
	    for (int ii = 0; ii < npts; ii++) w[ii] = ( .5 * (1 - Math.cos(f * (ii+1))) );
	    break;
	case RECT:
	    for (int ii = 0; ii < npts; ii++) w[ii] = 1;
	    break;
	case TRIANG:
	    f = 2. / npts;
	    final double bias = -1. / npts;
	    int ii = 0;
	    for (; ii < (npts+1)/2; ii++) w[ii] = f * (ii+1) + bias;
	    for (; ii < npts; ii++) w[ii] = w[npts-ii-1];
	    break;
	default:
	    throw new IllegalArgumentException("Invalid window type!");
	}
	return w;
    }
    
    private int npts = nptDefault;
    private int windowType = RECT;
    private boolean isSymmetric = true;
    private final FFTSlave fftSlave = new FFTSlave();
    
    private class FFTSlave extends AlgorithmSlaveImpl {
        
        /**
         * Queues chunks in arrival order. ptsIn counts the samples not yet transformed, and
         * startIndex is how many samples of the first queued chunk are already used.
         */
        private LinkedList dataList = new LinkedList();
        private int ptsIn;
	private int startIndex;
	private double start;
	private double dT;
        
        private double magnitude[];
        private double phase[];
        
        private Complex[] X;
	
	private double[] window;
        
        protected void init() throws SAPIException {
	    window = createWindow();
            dataList.clear();
	    startIndex = 0;
            ptsIn = 0;
            X = new Complex[npts];
            for (int ii = 0; ii < npts; ii++)
        	X[ii] = new Complex();
            magnitude = new double[npts];
            phase     = new double[npts];
	    // A dT of -1 marks the sample spacing as not yet known.
	    start = -100;
	    dT = -1;
        }
        
        protected boolean process(ChannelMap inputMap, ChannelMap synchInput, ChannelMap outputMap) throws SAPIException {
            int inIndex, outIndexMag, outIndexPhase;
            double[] data;
            
            if (inputMap.NumberOfChannels() != 1) return false;
            inIndex = 0;
	    final int type = inputMap.GetType(inIndex);
	    // When the buffer is empty, start is taken from the chunk's first timestamp and dT from
	    // its first two timestamps. If the chunk held one sample, the next chunk fixes dT. For
	    // example, a start of 10.0 followed by a next first time of 10.5 gives dT=0.5.
	    if (ptsIn == 0) {
		double[] times = inputMap.GetTimes(inIndex);
		start = times[0];
		if (times.length > 1) dT = times[1] - start;
		else dT = -1;
	    } else if (dT == -1) {
		double[] times = inputMap.GetTimes(inIndex);
		dT = times[0] - start;
	    }
	    // Only float32 and float64 data are buffered. Any other type adds no samples and leaves
	    // ptsIn unchanged.
	    if (type == ChannelMap.TYPE_FLOAT32) {
		float[] fdata = inputMap.GetDataAsFloat32(inIndex);
		ptsIn += fdata.length;
		data = new double[fdata.length];
		for (int ii = 0; ii < fdata.length; ii++) data[ii] = fdata[ii];
		dataList.add(data);
	    } else if (type == ChannelMap.TYPE_FLOAT64) {
		data = inputMap.GetDataAsFloat64(inIndex);
		ptsIn += data.length;
		dataList.add(data);
	    }
	    boolean toFlush = false;
            outIndexMag     = 0;
            outIndexPhase   = 1;
            // Emits one frame per npts buffered samples. With npts=256 and 600 buffered, two
            // frames are produced, 88 samples remain, and start advances by 256*dT for each frame.
            while (ptsIn >= npts) {
        	ptsIn -= npts;
        	doFFT();
		outputMap.PutTime(start, dT*npts);
		outputMap.PutDataAsFloat64(outIndexMag, magnitude);
		outputMap.PutDataAsFloat64(outIndexPhase, phase);
		start += dT*npts;
		toFlush = true;
            }
	    // After at least one frame, the output takes its time reference and status byte from the
	    // first synch channel.
	    if (toFlush && synchInput.NumberOfChannels() >= 1) {
		outputMap.PutTimeRef(synchInput, 0);
		outputMap.PutDataAsInt8(getOutputStatusIndex(), synchInput.GetDataAsInt8(0));
	    }
	    return toFlush;
        }
        
        protected void cleanup() {
	    window = null;
            dataList.clear();
        }
        
        /**
         * Evaluates the DFT by direct summation, X[k] = sum of x[n]*w[n]*e^(-2*pi*i*k*n/npts). It
         * consumes chunks from the front of dataList until npts samples are used.
         */
        private void doFFT() {
            int index = 0;
            int LL;
	    Complex temp = new Complex();
        
	    // X persists between frames, so every bin is cleared before the sum starts.
	    for (int k = 0; k < npts; k++) X[k].set(0,0); //zeroize the sum
            while (index != npts) {
                double[] data = (double[]) dataList.removeFirst();
                // LL is the number of samples taken from this chunk. For example, with npts=4 and
                // 3-sample chunks, the first chunk gives all 3. The second chunk gives 1 and is
                // put back with startIndex=1, so the next frame resumes at its second sample.
                LL = Math.min(data.length-startIndex, npts-index);
                for (int ii = startIndex; ii < LL+startIndex; ii++) {
                    for (int k = 0; k < npts; k++) {
                        // The sample's position within the frame is index+ii-startIndex, and exp
                        // of this purely imaginary value gives the unit phasor for bin k.
                        temp.set(0, -TWO_PI * k * (index+ii-startIndex)/npts);
                        X[k] = X[k].add((temp.exp()).scale(data[ii]*window[index+ii-startIndex]));
                    }
                }
		if (data.length != LL+startIndex) {
		    startIndex += LL;
		    dataList.addFirst(data);
		} else startIndex = 0;
                index   += LL;
            }
            
            // magnitude and phase are the same arrays on every call, so each frame overwrites the
            // previous one's values.
            for(int ii=0; ii<npts; ii++) {
                magnitude[ii] = X[ii].abs();
                phase[ii] = X[ii].arg();
            }
        }
		
    }
    
    private static final String NUMPOINTS_STR = "NumPoints";
    private static final String WINDOW_STR = "Window";
    private static final String WINSAMPLING_STR = "WindowSamplingType";
    
    private static final String propNames[] = {
        NUMPOINTS_STR,
        WINDOW_STR,
        WINSAMPLING_STR
    };
    
    private static final int nptDefault = 256;
    
    private static final int BARTLETT = 0;
    private static final int BLACKMAN = 1;
    private static final int HAMMING = 2;
    private static final int HANNING = 3;
    private static final int RECT = 4;
    private static final int TRIANG = 5;
    
    private static final String[] windows = new String[]{
	"bartlett", "blackman", "hamming", "hanning", "rectangular", "triang"
    };
    
    private static final String propDefaults[] =  {
        String.valueOf(nptDefault),
        windows[RECT],
	"symmetric"
    };
    
    private static final String propInfo[] = {
        "Number of samples to use to perform FFT; should be a power of 2.",
        "Window type.  One of \"bartlett\", \"blackman\", \"hamming\", " +
	    "\"hanning\", \"rectangular\", \"triang\".",
	"One of \"symmetric\" or \"periodic\".  Only valid for " +
	    "\"blackman\", \"hamming\", or \"hanning\" window types."
    };
    
    private static final String iChanNames[] = {
        "Input",
    };
    
    private static final String iChanInfo[] = {
        "Input waveform.",
    };
    
    private static final String iChanDefaults[] = {
	"rbnbSource/c0",
    };
    
    private static final String oChanNames[] = {
        "Magnitude",
        "Phase",
    };
    
    private static final String oChanInfo[] = {
        "Amplitude of the input at each frequency.",
        "Phase of the input at each frequency.",
    };
    
    private static final String[] oChanDefaults = {
        "Magnitude",
        "Phase",
    };
	
	private static final double TWO_PI = 2 * Math.PI;
}
