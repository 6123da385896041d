/*
 * Stand-in for a FastDFS tracker and storage server, which no package serves. Tracker and storage
 * share one port on 127.0.0.1 and files are kept in memory, so that the served org.csource client
 * uploads and downloads through it unchanged. Run: java stubs/FastDfsServer.java PORT
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FastDfsServer {
    static final byte RESP = 100, QUERY_STORE = 101, QUERY_FETCH = 102, UPLOAD = 11, DOWNLOAD = 14, QUIT = 82,
            ACTIVE_TEST = 111;
    static final byte NO_SUCH_FILE = 2, NOT_SUPPORTED = 22;
    static final String GROUP = "group1", IP = "127.0.0.1";

    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    static final AtomicLong SEQUENCE = new AtomicLong();
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(IP))) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                long length = in.readLong();
                byte command = in.readByte();
                in.readByte();
                byte[] body = new byte[(int) length];
                in.readFully(body);
                if (command == QUIT) {
                    return;
                }
                answer(out, command, ByteBuffer.wrap(body));
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.err.println("connection failed: " + e);
        }
    }

    static void answer(OutputStream out, byte command, ByteBuffer body) throws IOException {
        switch (command) {
            case QUERY_STORE:
                // This stub always offers itself as the storage server, with path index 0, whereas
                // a FastDFS tracker picks among its registered storage servers.
                send(out, 0, ByteBuffer.allocate(40).put(fixed(GROUP, 16)).put(fixed(IP, 15)).putLong(port)
                        .put((byte) 0).array());
                break;
            case QUERY_FETCH:
                send(out, 0, ByteBuffer.allocate(39).put(fixed(GROUP, 16)).put(fixed(IP, 15)).putLong(port).array());
                break;
            case UPLOAD: {
                // The store path index byte is ignored here, whereas FastDFS storage uses it to
                // choose a store path.
                body.get();
                byte[] content = new byte[(int) body.getLong()];
                String extension = text(body, 6);
                body.get(content);
                // Names here come from a counter that restarts at 1 on each run, unlike the
                // encoded names a FastDFS storage server generates.
                String name = "M00/00/00/" + SEQUENCE.incrementAndGet() + (extension.isEmpty() ? "" : "." + extension);
                FILES.put(name, content);
                byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                send(out, 0, ByteBuffer.allocate(16 + nameBytes.length).put(fixed(GROUP, 16)).put(nameBytes).array());
                break;
            }
            case DOWNLOAD: {
                long offset = body.getLong();
                long count = body.getLong();
                text(body, 16);
                byte[] content = FILES.get(text(body, body.remaining()));
                if (content == null || offset > content.length) {
                    send(out, NO_SUCH_FILE, new byte[0]);
                } else {
                    int end = count == 0 ? content.length : (int) Math.min(content.length, offset + count);
                    send(out, 0, Arrays.copyOfRange(content, (int) offset, end));
                }
                break;
            }
            case ACTIVE_TEST:
                send(out, 0, new byte[0]);
                break;
            default:
                // Other commands, such as delete, get an error status here, where a FastDFS server
                // would carry them out.
                send(out, NOT_SUPPORTED, new byte[0]);
        }
    }

    static void send(OutputStream out, int status, byte[] body) throws IOException {
        out.write(ByteBuffer.allocate(10 + body.length).putLong(body.length).put(RESP).put((byte) status).put(body)
                .array());
        out.flush();
    }

    static byte[] fixed(String value, int size) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), size);
    }

    static String text(ByteBuffer buffer, int size) {
        byte[] bytes = new byte[size];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
    }
}
