/*
 * Turns every factory and algorithm call into an XML-RPC request on one shared XMLRPCClient aimed
 * at the "AlgorithmToolbox" plug-in channel. Factory requests are named with the FACTORY_HANDLE
 * prefix, while createAlgorithm asks the remote factory for a new instance and wraps the returned
 * id string in an AlgorithmClient, whose requests are named with that id instead. Arguments travel
 * as a Vector, with NO_ARGS when there are none. RPCExceptions pass through unchanged, and any
 * other exception, such as a bad cast of the result, is wrapped in an XMLRPCException.
 */
package com.tormerel.algorithms.client;

import com.tormerel.algorithms.Algorithm;
import com.tormerel.algorithms.AlgorithmFactory;
import com.rbnb.plugins.RPCException;
import com.rbnb.plugins.XMLRPCClient;
import com.rbnb.plugins.XMLRPCException;
import com.rbnb.sapi.Sink;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides an AlgorithmFactory interface on a remote system, by 
 * communicating with an AlgorithmFactoryBean running on that system.  Therefore,
 * all the work done by the factory is actually being executed remote.  In
 * addition, any algorithm references returned from this factory will also
 * be operating on the remote system.
 */
public class AlgorithmFactoryClient implements AlgorithmFactory {

	/**
	 * Shared with every AlgorithmClient made by this factory, so algorithm calls reach the same
	 * plug-in channel and name as factory calls.
	 */
	private final XMLRPCClient client;

	public AlgorithmFactoryClient(String rbnbHost, String rbnbUser) {
		client = new XMLRPCClient(rbnbHost, rbnbUser);
		// Must be set before any invoke, since it selects where requests go.
		client.setPlugInChannel("AlgorithmToolbox");
	}

	public AlgorithmFactoryClient(Sink s) {
		client = new XMLRPCClient(s);
		client.setPlugInChannel("AlgorithmToolbox");
	}

	/**
	 * Chains to the Sink constructor first so the channel is set, then narrows requests to the
	 * named plug-in.
	 */
	public AlgorithmFactoryClient(Sink s, String executiveName) {
		this(s);
		client.setPlugInName(executiveName);
	}

	public AlgorithmFactoryClient(String host, String rbnbUser, String executiveName) {
		this(host, rbnbUser);
		client.setPlugInName(executiveName);
	}

	public Vector getAlgorithmList() throws RPCException {
		try {
			// The remote result must be a Vector; anything else raises a ClassCastException, which
			// the general catch below wraps.
			return (Vector)client.invoke(FACTORY_HANDLE + ".getAlgorithmList", NO_ARGS);
		} catch (RPCException xre) {
			// This catch has to come before the Exception catch, or RPCExceptions would be wrapped
			// a second time.
			throw (xre);
		} catch (Exception e) {
			throw new XMLRPCException("Failed to fetch algorithm list.", e);
		}
	}

	/**
	 * Creates and returns an Algorithm object (locally!) that will call the
	 * methods of this new algorithm instance on a remote system.
	 */
	public Algorithm createAlgorithm(String algName) throws RPCException {
		Vector v = new Vector();
		v.add(algName);
		try {
			// For algName "X" this sends "factory.createAlgorithmRemote" with ["X"], and the
			// returned id string becomes the new proxy's handle. A null result fails in toString
			// and gets wrapped below.
			String invokedAlg = client.invoke(FACTORY_HANDLE + ".createAlgorithmRemote", v).toString();
			return new AlgorithmClient(invokedAlg);
		} catch (RPCException xre) {
			throw (xre);
		} catch (Exception e) {
			throw new XMLRPCException("Failed to instantiate new algorithm, \""+algName+"\".", e);
		}
	}

	/**
	 * Not offered locally because createAlgorithm already makes this remote call and returns a
	 * usable proxy instead of a bare id.
	 */
	public String createAlgorithmRemote(String algName) {
		throw new UnsupportedOperationException("Not implemented; call createAlgorithm() instead.");
	}

	public boolean deleteAlgorithm(String algName) throws RPCException {
		try {
			Vector v = new Vector();
			v.add(algName);
			// A null or non-Boolean reply makes the cast or booleanValue throw, and that is
			// wrapped as an XMLRPCException.
			Boolean val = (Boolean) client.invoke(FACTORY_HANDLE + ".deleteAlgorithm", v);
			return val.booleanValue();
		} catch (RPCException xre) {
			throw (xre);
		} catch (Exception e) {
			throw new XMLRPCException("Failed to delete algorithm, \""+algName+"\".", e);
		}
	}

	public boolean loadAlgorithm(String fullyQualifiedName) throws RPCException {
		Vector v = new Vector();
		v.add(fullyQualifiedName);
		try {
			Boolean response = (Boolean)client.invoke(FACTORY_HANDLE + ".loadAlgorithm", v);
			return response.booleanValue();
		} catch (RPCException xre) {
			throw (xre);
		} catch (Exception e) {
			throw new XMLRPCException("Failed to load algorithm \""+fullyQualifiedName+"\".", e);
		}
	}
	

	/**
	 * Inner rather than static so it can reach the outer client. Each method prefixes its request
	 * with the handle, so a handle "f:a:3" sends "f:a:3.start".
	 */
	class AlgorithmClient implements Algorithm {
		private final String handle;

		public AlgorithmClient(String handle) {
			this.handle = handle;
		}

		/**
		 * The remote algorithm's id string, which deleteAlgorithm takes.
		 */
		public String toString() {
			return handle;
		}

		public boolean start() throws RPCException {
			try {
				Boolean response = (Boolean)client.invoke(handle + ".start", NO_ARGS);
				return response.booleanValue();
			} catch (RPCException rpce) {
				throw rpce;
			} catch (Exception e) {
				throw new XMLRPCException("Failed to start algorithm \"" + handle + "\".", e);
			}
		}

		public boolean reset() throws RPCException {
			try {
				Boolean response = (Boolean)client.invoke(handle + ".reset", NO_ARGS);
				return response.booleanValue();
			} catch (RPCException rpce) {
				throw rpce;
			} catch (Exception e) {
				throw new XMLRPCException("Failed to reset algorithm \"" + handle + "\".", e);
			}
		}

		public boolean stop() throws RPCException {
			try {
				Boolean response = (Boolean)client.invoke(handle + ".stop", NO_ARGS);
				return response.booleanValue();
			} catch (RPCException rpce) {
				throw rpce;
			} catch (Exception e) {
				throw new XMLRPCException("Failed to stop algorithm \"" + handle + "\".", e);
			}
		}

		public boolean isRunning() throws RPCException {
			try {
				Boolean response = (Boolean)client.invoke(handle + ".isRunning", NO_ARGS);
				return response.booleanValue();
			} catch (RPCException rpce) {
				throw rpce;
			} catch (Exception e) {
				throw new XMLRPCException("IsRunning failed on algorithm \"" + handle + "\".", e);
			}
		}

		public Hashtable getProperties() throws RPCException {
			try {
				return (Hashtable) client.invoke(handle + ".getProperties", NO_ARGS);
			} catch (RPCException rpce) {
				throw rpce;
			} catch (Exception e) {
				throw new XMLRPCException("GetProperties failed on algorithm \"" + handle + "\".", e);
			}
		}

		public boolean setProperties(Hashtable newProps)
				throws RPCException  {
			// The whole table goes as one argument, so the remote setProperties receives a single
			// map parameter.
			Vector v = new Vector();
			v.add(newProps);
			try {
				Boolean response = (Boolean)client.invoke(handle + ".setProperties", v);
				return response.booleanValue();
			} catch (RPCException rpce) {
				throw rpce;
			} catch (Exception e) {
				throw new XMLRPCException("SetProperties failed on algorithm \"" + handle + "\".", e);
			}
		}


		public Hashtable getPropertiesInfo() throws RPCException {
			try {
				return (Hashtable) client.invoke(handle + ".getPropertiesInfo", NO_ARGS);
			} catch (RPCException rpce) {
				throw rpce;
			} catch (Exception e) {
				throw new XMLRPCException("GetPropertiesInfo failed on algorithm \"" + handle + "\".", e);
			}
		}
	}

	/**
	 * One empty argument list, reused by every call that takes no parameters.
	 */
	private static final Vector NO_ARGS = new Vector(0);
}
