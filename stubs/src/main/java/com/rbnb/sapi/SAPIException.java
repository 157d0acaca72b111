/*
 * Stand-in for the RBNB client API's SAPIException, written for this project; see README.md.
 */
package com.rbnb.sapi;

public class SAPIException extends Exception {
    private static final long serialVersionUID = 1L;

    public SAPIException(String message) {
        super(message);
    }
}
