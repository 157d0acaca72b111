package com.tormerel.algorithms;

import com.rbnb.plugins.RPCException;

import java.util.Vector;

/**
 * This interface defines a class that creates and keeps track of all the
 * algorithms that have been instantiated.  This class must be a Singleton.
 * Algorithms may be gotten by name, in which case the factory will load (and
 * instantiate) the algorithm class from a .jar file.  Name based algorithms
 * are published by adding the algorithm to the AlgorithmToolbox/AvailableAlgorithms
 * channel.
 */
public interface AlgorithmFactory {
	/**
	 * Prefix for factory calls sent over the wire, e.g. "factory.getAlgorithmList" or
	 * "factory.deleteAlgorithm".
	 */
	public static final String FACTORY_HANDLE = "factory";
	
	public Vector getAlgorithmList() throws RPCException;
	
	/**
	 * Unlike createAlgorithmRemote, this returns a usable Algorithm. Over remote calls it is a
	 * local proxy that forwards each call to the remote instance.
	 */
	public Algorithm createAlgorithm(String algName) throws RPCException;

	/**
	 * This method instantiates an algorithm and returns a <i>reference</i> 
	 * to the algorithm (rather than the algorithm object itself as is done
	 * by createAlgorithm(String)).  The returned string contains both the
	 * name of the algorithm and an id number: 
	 *   factory_id:algorithm_id:unique_id_number
	 * From this string, a reference to this specific algorithm may be
	 * located.  Note that the string is this id string is also the reference
	 * to the algorithm bean supported by AlgorithmFactoryBean.
	 */
	public String createAlgorithmRemote(String algName) throws RPCException;

	/**
	 * This method stops, removes/deletes the algorithm from the system, 
	 * invalidating any algorithm references that may exists.
	 */
 public boolean deleteAlgorithm(String algName) throws RPCException;

	/**
	 * Takes a fully qualified class name; implementations may narrow the throws list to
	 * RPCException alone.
	 */
	public boolean loadAlgorithm(String fullyQualifiedName) throws RPCException, ClassNotFoundException;
 
}
