/*
 * Stand-in for the RBNB client API's PlugIn, written for this project; see README.md.
 * Requests of "name/channel" reach the plug-in connected as "name"; Register offers channels to
 * requests that name no plug-in. Fetch returns one waiting request, Flush answers it.
 */
package com.rbnb.sapi;

public class PlugIn extends Client {
    String kind() {
        return "plugin";
    }

    public void Register(ChannelMap map) throws SAPIException {
        call("register", map);
    }

    public PlugInChannelMap Fetch(long timeout) throws SAPIException {
        return (PlugInChannelMap) call("fetch", timeout);
    }

    public void Flush(PlugInChannelMap map) throws SAPIException {
        call("answer", map);
    }
}
