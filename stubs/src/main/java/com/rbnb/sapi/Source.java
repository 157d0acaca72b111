/*
 * Stand-in for the RBNB client API's Source, written for this project; see README.md.
 * Flush stores every channel of the map on the server as "name/channel".
 */
package com.rbnb.sapi;

public class Source extends Client {
    String kind() {
        return "source";
    }

    public void Flush(ChannelMap map) throws SAPIException {
        call("flush", map);
    }
}
