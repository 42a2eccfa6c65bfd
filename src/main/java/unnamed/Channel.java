package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Transport to NetworkManager.serverHost: one TCP connection, made on the first exchange and
 * reused until close; the next exchange after a close connects again. Each message is a frame:
 * a 4-byte big-endian length, then that many bytes (a serialized TxNode). The server answers
 * each request frame with one reply frame, in order.
 */
public final class Channel {
    /** Runs the queued requests one at a time, so replies come back in order. */
    public ThreadPool queue;
    private SocketConnection connection;
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Only creates the queue: the server is not known yet when NetworkManager is built.
     */
    public final void open() {
        // Built only once; later calls keep the same single-worker queue.
        if (queue == null) {
            queue = new ThreadPool(1);
        }
    }

    /**
     * Each close is tried on its own, so one failure cannot leave the others open.
     */
    public final synchronized void close() {
        try {
            if (input != null) input.close();
        } catch (IOException e) {}
        try {
            if (output != null) output.close();
        } catch (IOException e) {}
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {}
        input = null;
        output = null;
        connection = null;
    }

    /**
     * Sends one request frame and returns the bytes of the reply frame.
     */
    public final synchronized byte[] exchange(byte[] request, int id, PendingRequest call) throws IOException {
        // The server may have closed a reused connection while it was idle: that failure is
        // retried once on a new connection.
        boolean reused = connection != null;
        try {
            return transfer(request);
        } catch (IOException e) {
            // A failure on a fresh connection, or on a call already done, goes to the caller
            // without a retry.
            if (!reused || call.isDone()) {
                throw e;
            }
        }
        // transfer has already closed the broken connection, so this attempt connects anew.
        return transfer(request);
    }

    private byte[] transfer(byte[] request) throws IOException {
        if (connection == null) {
            connect();
        }
        try {
            output.writeInt(request.length);
            output.write(request);
            output.flush();
            int length = input.readInt();
            // A negative length is reported as an IOException, so the catch below drops the
            // connection.
            if (length < 0) {
                throw new IOException("frame length " + length);
            }
            byte[] reply = new byte[length];
            input.readFully(reply);
            return reply;
        } catch (IOException e) {
            // After a failure in a frame the stream is out of step with the frames, so the
            // connection is dropped and the next exchange reconnects.
            close();
            throw e;
        }
    }

    /**
     * Connects to the first configured port (Session.connect puts it in fallbackPort), and to the
     * backup port (secondaryPort) when that fails.
     */
    private void connect() throws IOException {
        String address = "socket://" + NetworkManager.serverHost + ":";
        SocketConnection socket;
        try {
            socket = (SocketConnection) Connector.open(address + NetworkManager.fallbackPort);
        } catch (IOException e) {
            // If the backup port fails too, that error goes to the caller.
            socket = (SocketConnection) Connector.open(address + NetworkManager.secondaryPort);
        }
        connection = socket;
        try {
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();
        } catch (IOException e) {
            // Closes the socket, so connection is never left set without its streams.
            close();
            throw e;
        }
    }
}
