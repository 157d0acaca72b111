package com.tormerel.algorithms;

import com.rbnb.plugins.RPCException;

import java.util.Hashtable;

/**
 * This interface specifies the methods (both management-related and
 * functional) that an algorithm must support to work with the client/server
 * code.  All the functional methods are invoked through
 * this one interface, to simplify the underlying mechanics.  Therefore, an
 * algorithm will look and act the same, whether accessed locally or through
 * remote procedure calls.
 */
public interface Algorithm {
	/**
	 * Status codes are single bytes whose values, as written, run from 0x0 to 0xf, so each fits in
	 * four bits.
	 */
	public static final byte STATUS_STARTUP = (byte)0x0;
	public static final byte STATUS_GOOD = (byte)0x1;
	public static final byte STATUS_MEDIUM_FAULT = (byte)0x8;
	public static final byte STATUS_FAILURE = (byte)0xf;

	// Functional MaintenanceMethods
	public boolean start() throws RPCException;

	/**
	 * Every method declares RPCException so one interface serves both local and remote algorithms,
	 * and local callers must handle it too.
	 */
	public boolean stop() throws RPCException;

	public boolean isRunning() throws RPCException;

	public boolean reset() throws RPCException;

	// Property-bag methods
	public Hashtable getProperties() throws RPCException;

	/**
	 * The whole table is passed in one call; the boolean reports the algorithm's answer.
	 */
	public boolean setProperties(Hashtable newProperties) throws RPCException;


	/**
	 * Return a hash table containing read-only mappings: property_name -> info.
	 * The content/purpose of the info section is subject to the determination
	 * of the algorithm designer.  A good use of this info, however, may
	 * be to use the object returned by getProperties as the template to
	 * define min, max, startup values, etc. for a property.  Most likely the
	 * object in the info section will be a hashtable also, but that is up to
	 * the algorithm designer.
	 */
	public Hashtable getPropertiesInfo() throws RPCException;

}
