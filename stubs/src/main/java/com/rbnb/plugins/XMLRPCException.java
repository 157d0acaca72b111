/*
 * Stand-in for the RBNB plug-in library's XMLRPCException, written for this project; see
 * README.md.
 */
package com.rbnb.plugins;

public class XMLRPCException extends RPCException {
    private static final long serialVersionUID = 1L;

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
