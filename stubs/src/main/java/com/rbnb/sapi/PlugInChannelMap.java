/*
 * Stand-in for the RBNB client API's PlugInChannelMap, written for this project; see README.md.
 * A plug-in fetches one as a request (the channels asked for, with the data the request carried)
 * and flushes it back as the answer: the first data put into a channel replaces the request's.
 */
package com.rbnb.sapi;

import java.util.HashSet;
import java.util.Set;

public class PlugInChannelMap extends ChannelMap {
    private static final long serialVersionUID = 1L;

    /** The server's number for the request this map answers. */
    long requestId;

    private final Set<Integer> answered = new HashSet<Integer>();

    @Override
    void put(int index, int type, Object data) {
        if (answered.add(index)) clear(index);
        super.put(index, type, data);
    }
}
