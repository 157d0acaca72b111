/*
 * Stand-in for an RBNB data server, written for this project; see README.md. Source, Sink and
 * PlugIn reach it over TCP on this machine, one connection each, with serialized commands. It
 * keeps the newest frames flushed to each channel "source/channel", hands later frames to the
 * sinks that subscribed to them, answers requests over a time span from what it keeps, and passes
 * requests of a plug-in's channels to that plug-in and its answers back.
 *
 * Start: java com.rbnb.sapi.Server [port]   (3333 when left out)
 */
package com.rbnb.sapi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Server {
    public static final int DEFAULT_PORT = 3333;

    /** The newest frames kept per channel. */
    private static final int FRAME_LIMIT = 10000;

    private final ServerSocket serverSocket;
    private final Map<String, LinkedList<ChannelMap.Channel>> frames = new HashMap<>();
    private final List<Connection> connections = new ArrayList<>();
    private final Map<Long, Connection> waitingRequests = new HashMap<>();
    private long requestCount;

    private Server(int port) throws IOException {
        // The server listens on the loopback address only, so clients on other machines cannot
        // connect. An RBNB server, unlike this stub, takes connections over the network.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "rbnb-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on this machine; port 0 takes a free one. */
    public static Server start(int port) throws IOException {
        return new Server(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("RBNB stand-in listening on localhost:" + server.getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> new Connection(socket).serve(), "rbnb-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One client's link: a source, a sink or a plug-in. */
    private final class Connection {
        private final Socket socket;
        private String kind;
        private String name;
        private final List<String> subscribed = new ArrayList<>();
        private final List<String> registered = new ArrayList<>();
        /** Subscribed frames of a sink, or requests waiting for a plug-in. */
        private final LinkedBlockingQueue<ChannelMap> queue = new LinkedBlockingQueue<>();
        /** Answers to a sink's requests. */
        private final LinkedBlockingQueue<ChannelMap> answers = new LinkedBlockingQueue<>();
        private int pendingRequests;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try (Socket s = socket) {
                ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                while (true) {
                    Object[] command = (Object[]) in.readObject();
                    Object answer;
                    try {
                        answer = execute(command);
                    } catch (RuntimeException | SAPIException e) {
                        answer = e instanceof SAPIException ? e : new SAPIException(e.toString());
                    }
                    out.writeObject(answer);
                    out.reset();
                    out.flush();
                }
            } catch (IOException | ClassNotFoundException e) {
                // the client went away
            } finally {
                disconnect(this);
            }
        }

        private Object execute(Object[] c) throws SAPIException {
            switch ((String) c[0]) {
            case "open":
                kind = (String) c[1];
                name = (String) c[2];
                synchronized (Server.this) {
                    connections.add(0, this);
                }
                return Boolean.TRUE;
            case "flush":
                flush(name, (ChannelMap) c[1]);
                return Boolean.TRUE;
            case "subscribe":
                synchronized (Server.this) {
                    subscribed.addAll(names((ChannelMap) c[1]));
                }
                return Boolean.TRUE;
            case "register":
                synchronized (Server.this) {
                    registered.addAll(names((ChannelMap) c[1]));
                }
                return Boolean.TRUE;
            case "request":
                request(this, (ChannelMap) c[1], (Double) c[2], (Double) c[3]);
                return Boolean.TRUE;
            case "answer":
                answer(this, (PlugInChannelMap) c[1]);
                return Boolean.TRUE;
            case "fetch":
                return fetch((Long) c[1]);
            default:
                throw new SAPIException("Unknown command " + c[0]);
            }
        }

        private ChannelMap fetch(long timeout) {
            LinkedBlockingQueue<ChannelMap> from = queue;
            if ("sink".equals(kind)) {
                synchronized (Server.this) {
                    if (pendingRequests > 0) from = answers;
                }
            }
            ChannelMap map = null;
            try {
                map = timeout < 0 ? from.take() : from.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (map == null) return "plugin".equals(kind) ? new PlugInChannelMap() : new ChannelMap();
            if (from == answers) {
                synchronized (Server.this) {
                    pendingRequests--;
                }
            }
            return map;
        }
    }

    private static List<String> names(ChannelMap map) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < map.NumberOfChannels(); i++) names.add(map.GetName(i));
        return names;
    }

    private synchronized void flush(String source, ChannelMap map) {
        Map<Connection, ChannelMap> delivered = new HashMap<>();
        for (ChannelMap.Channel c : map.channels) {
            if (c.data == null) continue;
            ChannelMap.Channel frame = new ChannelMap.Channel(source + "/" + c.name);
            frame.type = c.type;
            frame.times = c.times;
            frame.data = c.data;
            LinkedList<ChannelMap.Channel> kept = frames.computeIfAbsent(frame.name, k -> new LinkedList<>());
            kept.add(frame);
            if (kept.size() > FRAME_LIMIT) kept.removeFirst();
            for (Connection sink : connections) {
                if (!sink.subscribed.contains(frame.name)) continue;
                ChannelMap out = delivered.computeIfAbsent(sink, k -> new ChannelMap());
                out.append(out.Add(frame.name), frame.type, frame.times, frame.data);
            }
        }
        for (Map.Entry<Connection, ChannelMap> e : delivered.entrySet()) e.getKey().queue.add(e.getValue());
    }

    /** The plug-in that serves a channel: by its name before the first "/", or by registration. */
    private Connection plugInFor(String channel) {
        int slash = channel.indexOf('/');
        for (Connection c : connections) {
            if (!"plugin".equals(c.kind)) continue;
            if (slash > 0 && c.name.equals(channel.substring(0, slash))) return c;
            if (c.registered.contains(channel)) return c;
        }
        return null;
    }

    /**
     * The span is always read as absolute times, because the Sink stub drops its reference
     * argument. An RBNB Sink also takes references such as "newest" and "oldest", which count back
     * from the newest or the oldest stored data.
     */
    private synchronized void request(Connection sink, ChannelMap map, double start, double duration) {
        sink.pendingRequests++;
        for (ChannelMap.Channel c : map.channels) {
            Connection plugIn = plugInFor(c.name);
            if (plugIn == null) continue;
            PlugInChannelMap forward = new PlugInChannelMap();
            forward.requestId = ++requestCount;
            String channel = c.name.startsWith(plugIn.name + "/") ? c.name.substring(plugIn.name.length() + 1) : c.name;
            int index = forward.Add(channel);
            if (c.data != null) forward.append(index, c.type, c.times, c.data);
            waitingRequests.put(forward.requestId, sink);
            plugIn.queue.add(forward);
            return;
        }
        ChannelMap out = new ChannelMap();
        for (ChannelMap.Channel c : map.channels) {
            LinkedList<ChannelMap.Channel> kept = frames.get(c.name);
            if (kept == null) continue;
            for (ChannelMap.Channel frame : kept) {
                int n = frame.times.length;
                int[] picked = new int[n];
                int count = 0;
                for (int i = 0; i < n; i++) {
                    if (frame.times[i] >= start && frame.times[i] <= start + duration) picked[count++] = i;
                }
                if (count == 0) continue;
                double[] times = new double[count];
                Object data = Array.newInstance(frame.data.getClass().getComponentType(), count);
                for (int i = 0; i < count; i++) {
                    times[i] = frame.times[picked[i]];
                    Array.set(data, i, Array.get(frame.data, picked[i]));
                }
                out.append(out.Add(c.name), frame.type, times, data);
            }
        }
        sink.answers.add(out);
    }

    private synchronized void answer(Connection plugIn, PlugInChannelMap map) {
        Connection sink = waitingRequests.remove(map.requestId);
        if (sink == null) return;
        ChannelMap out = new ChannelMap();
        for (ChannelMap.Channel c : map.channels) {
            int index = out.Add(plugIn.name + "/" + c.name);
            if (c.data != null) out.append(index, c.type, c.times, c.data);
        }
        sink.answers.add(out);
    }

    private synchronized void disconnect(Connection gone) {
        connections.remove(gone);
        for (ChannelMap request : gone.queue) {
            if (request instanceof PlugInChannelMap) {
                Connection sink = waitingRequests.remove(((PlugInChannelMap) request).requestId);
                if (sink != null) sink.answers.add(new ChannelMap());
            }
        }
    }
}
