/*
 * Stand-in for the RBNB client API's Sink, written for this project; see README.md.
 * Subscribe hands out each later frame of the named channels; Request asks for the stored points
 * of a time span, or passes the request to the plug-in that serves the channel. Fetch returns the
 * next of these, or an empty map when nothing came in time.
 */
package com.rbnb.sapi;

public class Sink extends Client {
    String kind() {
        return "sink";
    }

    public void Subscribe(ChannelMap map) throws SAPIException {
        call("subscribe", map);
    }

    public void Request(ChannelMap map, double start, double duration, String reference)
            throws SAPIException {
        call("request", map, start, duration);
    }

    public ChannelMap Fetch(long timeout) throws SAPIException {
        return (ChannelMap) call("fetch", timeout);
    }
}
