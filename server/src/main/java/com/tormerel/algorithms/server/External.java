package com.tormerel.algorithms.server;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets an external process act as the slave of this algorithm.  The properties
 * and their handling and validation are not exposed to the developer as there
 * is no good/standard way to do this over an arbitrary interprocess
 * communication.  Instead properties are handled as name-value pairs using
 * maps, and the generic configuration utility can be used to edit the
 * properties.
 */
public class External extends AlgorithmImpl {
    /**
     * Initialization data that must be handled by an external process to ensure
     * that the routine is properly set up.  Specifically, it contains the
     * property values and InputChannel/OutputChannel metadata.  This metadata
     * contained in these can change (mercifully) over the course of an External
     * controller's lifetime.
     */
    public static class Initialization {

        /*
         * NB: Our model here is that this information is coming in via RPC; so
         * it is not in the form of a database with associative look-up.
         * Instead, it is one item after the other.  We can simply provide maps
         * for them to wade through.
         */

        /**
         * Property values.
         */
        public final Map props;
        /**
         * Property info
         */
        public final Map info;
        
        Initialization(Map props, Map info) {
            this.props = props;
            this.info = info;
        }
    }
    
    /**
     * Validation data that can be handled by a client external process.
     * Contents of this class provide information regarding what properties were
     * even used during validation, as well as properties to update.  In all
     * other respects it is equal to its parent class, Initialization.
     */
    public static class Validation extends Initialization {

        /*
         * NB: Our model here is that this information is coming in via RPC; so
         * it is not in the form of a database with associative look-up.
         * Instead, it is one item after the other.  We can simply provide sets
         * for them to wade through.
         */

        /**
         * Properties used by the external during the validation process.
         */
        public final Set usage;
        
        Validation(Map props, Map info, Set usage) {
            super(props, info);
            this.usage = usage;
        }
    }

    /**
     * For use on the client (external) side of things.
     * 
     * @return the instance that has data ready for the external process to
     * handle, so long as there is at least one.  Be sure to poll this function
     * repeatedly to insure quick handling of new data.
     */
    public static External popDataReady() {
        try {
            synchronized (dataReadyStack) {
                // Waits at most 100 ms for process() to notify. The size is checked again because
                // the wait can also end on timeout or spuriously with nothing queued.
                if (dataReadyStack.size() == 0) {
                    dataReadyStack.wait(100);
                }
                if (dataReadyStack.size() == 0) return null;
                return (External) dataReadyStack.removeLast();
            }
        } catch (InterruptedException ie) {
            // An interrupt is reported the same way as an empty queue.
            return  null;
        }
        
    }
    
    /**
     * For use on the client (external) side of things.
     * 
     * @return the instance that requires initialization the external process to
     * handle, so long as there is at least one.  Be sure to poll this function
     * repeatedly to ensure quick handling of new instances requiring
     * initialization.  Calling instances should block during this period; they
     * will be awoken by a call to External.initComplete().
     * 
     * @see External#initComplete
     */
    public static External popInitializing() {
        // Unlike popDataReady, this never waits. Null means nothing is queued at this moment.
        synchronized (initializingStack) {
            if (initializingStack.size() == 0) return null;
            return (External) initializingStack.removeLast();
        }
    }
    
    /**
     * For use on the client (external) side of things.
     * 
     * @return the instance that requires validation FOLLOWING the setting of
     * properties.  If there is at least one such instance, thre return is not
     * null.  Be sure to poll this function repeatedly to ensure quick handling
     * of instances that require handling.  Calling instances should block
     * during this period; they will be awoken by a call to
     * External.propertiesSetComplete().
     * 
     * @see External#propertiesSetComplete
     */
    public static External popPropertiesSet() {
        synchronized (propertiesSetStack) {
            if (propertiesSetStack.size() == 0) return null;
            return (External) propertiesSetStack.removeLast();
        }
    }
    
    /**
     * For use on the client (external) side of things -- a hook for the
     * property managing code to be established/altered by an external process.
     */
    public void setValidationException(RuntimeException e) {
        this.validationException = e;
    }
    
    /**
     * For use on the client (external) side of things.  Provides accessors to
     * the data that needs to be handled prior to calling processComplete on
     * this instance.
     * 
     * @see ChannelMap
     */
    public ChannelMap getSubscribeInput() {
        return subscribeInput;
    }
    
    /**
     * For use on the client (external) side of things.  Provides accessors to
     * the data that needs to be handled prior to calling processComplete on
     * this instance.
     * 
     * @see ChannelMap
     */
    public ChannelMap  getSynchInput() {
        return synchInput;
    }
    
    /**
     * For use on the client (external) side of things.  Provides accessors to
     * the data that needs to be handled prior to calling processComplete on
     * this instance.
     * 
     * @see ChannelMap
     */
    public ChannelMap getOutput() {
        return output;
    }
    
    /**
     * For use on the client (external) side of things.  Provides accessors to
     * the status that needs to be communicated and stored in AlgorithmImpl.
     */
    public int getOutputStatusIndex() {
        // The slave field holds an anonymous AlgorithmSlaveImpl subclass, so this cast holds.
        return ((AlgorithmSlaveImpl) slave).getOutputStatusIndex();
    }
    
    /**
     * For use on the client (external) side of things.  Provides accessors to
     * the algorithm type.
     */
    public String getAlgorithmType() {
        return algType;
    }
    
    /**
     * For use on the client (external) side of things.  Returns null if not in
     * the external initializing stack.
     */
    public Initialization getInitialization() {
        return initialization;
    }
    
    /**
     * For use on the client (external) side of things.  Returns null if not in
     * the external validating stack.
     */
    public Validation getValidation() {
        return validation;
    }
        
    /**
     * For use on the client (external) side of things.  Sets the icon, which is
     * serialized for the external client.  We need to store the IS, rather than
     * the image, to prevent a problem with having to render the icon too early.
     */
    public void setIcon(InputStream ico) {
        if(!ico.markSupported())
          ico = new BufferedInputStream(ico);
        // Marking with the largest read limit lets getIcon() rewind over the whole stream. Streams
        // without mark support are wrapped first so that mark() is available.
        ico.mark(Integer.MAX_VALUE);
        this.iconStream = ico;
    }
    
    /**
     * For use on the client (external) side of things.  Returns the serialized
     * form of the icon.
     */
    public InputStream getIcon() {
        try {
          // Rewinds to the mark so each caller reads the icon from its start. The same stream
          // object is returned every time, so callers share its read position.
          iconStream.reset();
        } catch(IOException ioe) {
          throw new RuntimeException(ioe);
        }
        return iconStream;
    }
    
    /**
     * The return is an External class AlgorithmSlave.  Only client classes
     * would probably be using this method.
     * 
     * @return the slave assoicated with this external instance in some trivial
     * way.
     */
    protected AlgorithmSlave getSlave() {
        return slave;
    }
    
    protected void initProperties(Map props, Map info) {
        // External's properties are intentionally VERY simple, and not
        // dictated by this class at all.  Currently, this only specifies the
        // type of algorithm the external software implements.
        mapAll(props, propNames, propDefaults);
        mapAll(info,  propNames, propInfo);
        List l;
        // Update input names
        l = (List) props.get("InputChannelNames");
        l.addAll(Arrays.asList(iChanNames));
        l = (List) props.get("InputChannels");
        l.addAll(Arrays.asList(iChanDefaults));
        l = (List) info.get("InputChannels");
        l.addAll(Arrays.asList(iChanInfo));
        // Update output names
        l = (List) props.get("OutputChannelNames");
        l.addAll(Arrays.asList(oChanNames));
        l = (List) props.get("OutputChannels");
        l.addAll(Arrays.asList(oChanDefaults));
        l = (List) info.get("OutputChannels");
        l.addAll(Arrays.asList(oChanInfo));
        // Make available to the client
        initialization = new Initialization(props, info);
        // Layer closure.  We must perform this informing of the remote client
        // first.
        synchronized (initializingStack) {
            initializingStack.addFirst(this);
        }
        // NB:  This blocking call must block until getting called back through
        // a call to initComplete()
        if (!initialized.waitForSignal())
            throw new IllegalStateException("Interrupted before the external side initialized.");
        // NB No call to super.initProperties -- everything that needs to be
        // done will be done by the client
        initialization = null;
    }
    
    protected boolean validateProperties(Map props, Map info, Set usage) {
        // Make properties available to the client
        validation = new Validation(props, info, usage);
        // Layer closure.  We must perform this informing of the remote client
        // first.
        String _algType = (String) props.get("AlgorithmType");
        if (_algType !=  null) {
            algType = _algType;
            usage.add("AlgorithmType");
        }
        synchronized (propertiesSetStack) {
            propertiesSetStack.addFirst(this);
        }
        // NB:  This blocking call must block until getting called back through a call to
        // propertiesSetComplete()
        if (!propertiesReady.waitForSignal())
            throw new IllegalStateException("Interrupted before the external side validated.");
        // NB No call to super.validateProperties -- everything that needs to
        // be done will be done by the client
        validation = null;
        // validationException is what the client uses to signal specific
        // problems with any properties.
        if (validationException != null) {
            // The exception is read and cleared, so one set by the client fails only this
            // validation and not later ones.
            RuntimeException e = validationException;
            validationException = null;
            throw e;
        }
        // True unless the client passed needReload to propertiesSetComplete().
        return !propReload;
    }
    
    public External() {
        // This smells awfully hackish, but for now....
        setIcon(super.getIcon());
    }
    
    public void processComplete(boolean toFlush) {
        // NB -- this must be called!
        this.toFlush = toFlush;
        responseReady.signal();
    }
    
    public void initComplete() {
        // NB -- this must be called!
        initialized.signal();
    }

    public void propertiesSetComplete(boolean needReload) {
        // NB Yes this must be called!
        propReload = needReload;
        propertiesReady.signal();
    }
    
    /**
     * These are volatile because they are written on the client thread and read on the algorithm
     * thread after a Signal wakes it.
     */
    private volatile boolean propReload = false;
    private volatile boolean toFlush = false;
    private InputStream iconStream;
      
    private String propNames[] = {
        "AlgorithmType"
    };

    private String propDefaults[] = {
        ""
    };
    
    private String propInfo[] = {
        "Type of algorithm for external software to implement."
    };
   
    private String[] iChanNames = ZERO_SIZE_STRING_ARRAY;
    private String[] iChanDefaults = ZERO_SIZE_STRING_ARRAY;
    private String[] iChanInfo = ZERO_SIZE_STRING_ARRAY;
    
    private String[] oChanNames = ZERO_SIZE_STRING_ARRAY;
    private String[] oChanDefaults = ZERO_SIZE_STRING_ARRAY;
    private String[] oChanInfo = ZERO_SIZE_STRING_ARRAY;  
    
    private ChannelMap subscribeInput;
    private ChannelMap synchInput;
    private ChannelMap output;
    private Initialization initialization = null;
    private Validation validation = null;
    private RuntimeException validationException;
    private String algType = "";
    
    /**
     * One-shot handoff between the algorithm thread and the client. The flag keeps a signal() that
     * arrives before the wait from being lost, and each successful wait consumes it. notify()
     * wakes a single waiter, so each Signal pairs one waiting thread with one signaller.
     */
    private static class Signal {
        private volatile boolean state;
        
        public synchronized void signal() {
            state = true;
            notify();
        }
        
        public synchronized boolean waitForSignal() {
            boolean toReturn = false;
            try {
                while (!state) wait();
                state = false;
                toReturn = true;
            } catch (Throwable th) {
            } finally {
                return toReturn;
            }
        }
        
        public synchronized boolean waitForSignal(double sec) {
            boolean toReturn = false;
            try {
                if (!state) {
                    // Splits seconds into whole milliseconds plus nanoseconds for wait(long, int).
                    // IEEEremainder rounds to the nearest multiple and can go negative, hence the
                    // correction. For example, sec = 0.0017 gives a remainder of -0.0003,
                    // corrected to 0.0007, so the call is wait(1 ms, 700000 ns).
                    double rem = Math.IEEEremainder(sec, 1e-3);
                    if (rem < 0) rem += 1e-3;
                    wait( (long) Math.floor(sec*1000.), (int) (rem*1000000.) );
                }
                // Reports whether the signal came rather than the timeout; in both cases the flag
                // is cleared.
                toReturn = state;
                state = false;
            } catch (Throwable th) {
            } finally {
                return toReturn;
            }
        }
    }
    
    private final Signal responseReady = new Signal();
    private final Signal initialized = new Signal();
    private final Signal propertiesReady = new Signal();

    private AlgorithmSlave slave = new AlgorithmSlaveImpl() {
        
        protected void cleanup() {}
        
        protected void init() throws SAPIException {}
        
        // Runs on the algorithm's thread. It publishes the maps, wakes a client waiting in
        // popDataReady, blocks until processComplete(), and then returns the flush flag the client
        // chose.
        protected boolean process(ChannelMap subscribeInput, ChannelMap synchInput, ChannelMap output) throws SAPIException {
            // This data needs to be stored for our external process(es),
            // and then we need to wait to be signalled that the data is
            // ready.  Once it is ready, this code will resume execution.
            External.this.subscribeInput = subscribeInput;
            External.this.synchInput     = synchInput;
            External.this.output         = output;
            synchronized (dataReadyStack) {
                dataReadyStack.addFirst(External.this);
                dataReadyStack.notify();
            }
            // An interrupted wait flushes nothing, not the flag of an earlier frame.
            if (!responseReady.waitForSignal()) return false;
            return External.this.toFlush;
        }
    };
    
    /**
     * These are used as FIFO queues: producers addFirst and the pop methods removeLast, so the
     * oldest waiting instance is handed out first. They are static, so every External in the
     * process shares them.
     */
    private static final LinkedList dataReadyStack = new LinkedList();
    private static final LinkedList initializingStack = new LinkedList();
    private static final LinkedList propertiesSetStack = new LinkedList();
    private static final String[] ZERO_SIZE_STRING_ARRAY = new String[0];
    public static final String ALGORITHM_TYPE_STR = "AlgorithmType";
}
