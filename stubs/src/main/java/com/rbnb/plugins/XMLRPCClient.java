/*
 * Stand-in for the RBNB plug-in library's XMLRPCClient, written for this project; see README.md.
 * invoke encodes an XML-RPC request with Apache XML-RPC, sends it through a Sink as a request of
 * "<plug-in name>/<plug-in channel>" (or of the channel alone, which reaches the plug-in offering
 * it), and decodes the plug-in's answer; a fault comes back as an XMLRPCException.
 */
package com.rbnb.plugins;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;
import com.rbnb.sapi.Sink;

import org.apache.xmlrpc.XmlRpcClientRequestProcessor;
import org.apache.xmlrpc.XmlRpcClientResponseProcessor;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.Vector;

public class XMLRPCClient {
    /** How long an answer may take, in milliseconds. */
    private static final long ANSWER_TIMEOUT = 60000;

    private Sink sink;
    private String address;
    private String user;
    private String plugInChannel;
    private String plugInName;

    public XMLRPCClient(String address, String user) {
        this.address = address;
        this.user = user;
    }

    public XMLRPCClient(Sink sink) {
        this.sink = sink;
    }

    public void setPlugInChannel(String channel) {
        plugInChannel = channel;
    }

    public void setPlugInName(String name) {
        plugInName = name;
    }

    public synchronized Object invoke(String method, Vector args) throws RPCException {
        String target = plugInName == null ? plugInChannel : plugInName + "/" + plugInChannel;
        try {
            if (sink == null) {
                Sink s = new Sink();
                s.OpenRBNBConnection(address, user);
                sink = s;
            }
            byte[] request = new XmlRpcClientRequestProcessor(TimeZone.getDefault())
                .encodeRequestBytes(new XmlRpcRequest(method, args), "UTF-8");
            ChannelMap map = new ChannelMap();
            map.PutDataAsString(map.Add(target), new String(request, StandardCharsets.UTF_8));
            sink.Request(map, 0, 0, "absolute");
            ChannelMap answer = sink.Fetch(ANSWER_TIMEOUT);
            if (answer.NumberOfChannels() == 0 || answer.GetType(0) != ChannelMap.TYPE_STRING) {
                throw new XMLRPCException("No answer from " + target + " to " + method + ".");
            }
            byte[] response = answer.GetDataAsString(0)[0].getBytes(StandardCharsets.UTF_8);
            Object result = new XmlRpcClientResponseProcessor(TimeZone.getDefault())
                .decodeResponse(new ByteArrayInputStream(response));
            if (result instanceof XmlRpcException) {
                throw new XMLRPCException(((XmlRpcException) result).getMessage(), (XmlRpcException) result);
            }
            return result;
        } catch (SAPIException | XmlRpcException e) {
            throw new XMLRPCException(e.getMessage(), e);
        }
    }
}
