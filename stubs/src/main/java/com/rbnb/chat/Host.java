/*
 * Stand-in for the RBNB chat host, written for this project; see README.md. It serves as a
 * plug-in named after the host: a request of "<name>/<room>" carrying a line of text adds the line
 * to that room (the newest cacheFrames lines are kept) and is answered with the room's lines; a
 * request with no data only reads them.
 */
package com.rbnb.chat;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.PlugIn;
import com.rbnb.sapi.PlugInChannelMap;
import com.rbnb.sapi.SAPIException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Host {
    private final Map<String, LinkedList<String>> rooms = new HashMap<String, LinkedList<String>>();
    private PlugIn plugIn;
    private long cacheFrames;
    private volatile boolean running;

    public void open(String address, String name, String password, long cacheFrames, String mode,
                     long archiveFrames) throws SAPIException {
        PlugIn p = new PlugIn();
        p.OpenRBNBConnection(address, name);
        plugIn = p;
        this.cacheFrames = cacheFrames;
        running = true;
    }

    /** Serves requests until stop() is called. */
    public void start() {
        try {
            while (running) {
                PlugInChannelMap request = plugIn.Fetch(200);
                for (int i = 0; i < request.NumberOfChannels(); i++) {
                    LinkedList<String> lines = rooms.computeIfAbsent(request.GetName(i), k -> new LinkedList<String>());
                    if (request.GetType(i) == ChannelMap.TYPE_STRING) {
                        for (String line : request.GetDataAsString(i)) lines.add(line);
                    }
                    while (lines.size() > cacheFrames) lines.removeFirst();
                    for (String line : lines) request.PutDataAsString(i, line);
                }
                if (request.NumberOfChannels() > 0) plugIn.Flush(request);
            }
        } catch (SAPIException e) {
            if (running) e.printStackTrace();
        } finally {
            plugIn.CloseRBNBConnection();
        }
    }

    public void stop() {
        running = false;
    }
}
