/*
 * Stand-in for the RBNB client API's RequestOptions, written for this project; see README.md.
 * It only keeps the longest wait a request may take (-1: no limit).
 */
package com.rbnb.sapi;

public class RequestOptions {
    private long maxWait = -1;

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }
}
