/*
 * Part of the stand-in for the RBNB client API, written for this project; see README.md.
 * The TCP link that Source, Sink and PlugIn keep to the stand-in server: each call sends a command
 * as a serialized Object[] and waits for its answer.
 */
package com.rbnb.sapi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

abstract class Client {
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    /** "source", "sink" or "plugin". */
    abstract String kind();

    public void OpenRBNBConnection(String address, String name) throws SAPIException {
        String host = address;
        int port = Server.DEFAULT_PORT;
        int colon = address.lastIndexOf(':');
        if (colon >= 0) {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }
        try {
            socket = new Socket(host, port);
            out = new ObjectOutputStream(socket.getOutputStream());
            in = new ObjectInputStream(socket.getInputStream());
        } catch (IOException e) {
            throw new SAPIException("Cannot connect to the RBNB server at " + address + ": " + e);
        }
        call("open", kind(), name);
    }

    public void CloseRBNBConnection() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    synchronized Object call(Object... command) throws SAPIException {
        if (socket == null) throw new SAPIException("Not connected.");
        try {
            out.writeObject(command);
            out.reset();
            out.flush();
            Object answer = in.readObject();
            if (answer instanceof SAPIException) throw (SAPIException) answer;
            return answer;
        } catch (IOException | ClassNotFoundException e) {
            throw new SAPIException("Lost the RBNB server: " + e);
        }
    }
}
