/*
 * Stand-in for the RBNB plug-in library's RPCException, written for this project; see README.md.
 */
package com.rbnb.plugins;

public class RPCException extends Exception {
    private static final long serialVersionUID = 1L;

    public RPCException(String message) {
        super(message);
    }

    public RPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
