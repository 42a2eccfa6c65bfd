/*
 * Drives real requests through the program's network stack to a loopback socket that plays the
 * server, then checks both what arrived there and what the session made of the reply. A daemon
 * thread accepts one connection at a time, reads length-prefixed frames, queues each request whose
 * header tag is 209 in received, and writes back answer whenever it is set. The test thread sets
 * answer before sending, then polls received and told, each with a ten second limit. The model's
 * callbacks put their calls in told, so each test sees the node and result code the session
 * reported.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through NetworkManager and Channel to a listener on loopback that answers in the
 * framing of the server: a 4-byte big-endian length, then the TxNode bytes, each way.
 */
public class NetworkTest {

    /**
     * Bound to a free loopback port; that port is the one AppInfo.connect is given below.
     */
    static ServerSocket listener;
    /**
     * Holds up to ten parsed requests; only frames whose header's first value is 209 are queued,
     * so any other traffic is read but not kept.
     */
    static final BlockingQueue<TxNode> received = new ArrayBlockingQueue<TxNode>(10);
    /**
     * The reply to every frame while set; null makes the listener read and stay silent, which is
     * how the timeout case is produced.
     */
    static volatile TxNode answer;
    /**
     * The connection accepted last, kept so a test can drop it from outside the listener thread.
     */
    static volatile Socket client;

    /** The session's listener: the calls it gets as [request, code] pairs. */
    static final BlockingQueue<Object[]> told = new ArrayBlockingQueue<Object[]>(10);

    /**
     * Both callbacks record their arguments the same way, so a test sees one [node, code] pair
     * whichever path the session takes to report.
     */
    static NetworkModel model() {
        return new NetworkModel(null) {
            public void onItem(TxNode node, int code) {
                told.add(new Object[] {node, new Integer(code)});
            }

            public long showAlert(TxNode node, int code) {
                told.add(new Object[] {node, new Integer(code)});
                return 0;
            }
        };
    }

    @BeforeClass
    public static void phoneAndListener() throws Exception {
        Phone.start();
        Phone.waitFor("Terms of Use");
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        client = listener.accept();
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        DataOutputStream out = new DataOutputStream(client.getOutputStream());
                        try {
                            while (true) {
                                // Each frame is a big-endian int length and then that many bytes;
                                // a closed or broken stream throws here and ends only this
                                // connection.
                                byte[] frame = new byte[in.readInt()];
                                in.readFully(frame);
                                TxNode request = TxNode.parse(frame, 0);
                                if (request.getChild(0).getFirstValue() == 209) {
                                    received.add(request);
                                }
                                if (answer != null) {
                                    byte[] reply = TxNode.serialize(answer);
                                    out.writeInt(reply.length);
                                    out.write(reply);
                                    out.flush();
                                }
                            }
                        } catch (Exception e) {
                            // Closing and looping back to accept lets the program connect again
                            // after a drop.
                            client.close();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        // the program's own server setting, pointed at the listener; the stand-in's connection goes
        AppInfo.connect("127.0.0.1:" + listener.getLocalPort());
        NetworkManager.workerQueue.owner.close();
    }

    @Test
    public void theRequestArrivesAsBuiltAndTheReplyFillsTheSession() throws Exception {
        // One section node (150) carrying the menu name and a section whose first message is its
        // name and the rest its items, plus an error node (161) whose message the session keeps as
        // its last error.
        TxNode reply = new TxNode();
        TxNode sections = new TxNode();
        sections.addValue(150);
        sections.addMessage("menus");
        TxNode section = new TxNode();
        section.addValue(7);
        section.addMessage("Drive To");
        section.addMessage("Address");
        section.addMessage("Airport");
        sections.addChild(section);
        reply.addChild(sections);
        TxNode error = new TxNode();
        error.addValue(161);
        error.addMessage("Try again");
        reply.addChild(error);
        answer = reply;

        PingCommand ping = new PingCommand(model(), AppInfo.getInstance());
        ping.requestSync();

        TxNode request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        TxNode header = request.getChild(0);
        assertEquals(209, header.getFirstValue());
        // the client description nodes, in order, with what they describe
        int[] tags = {86, 82, 83, 87, 85};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], header.getChild(i).getFirstValue());
        }
        assertEquals(AppInfo.getInstance().getAppVersion(), header.getChild(1).getMessage(2));
        assertEquals(PrefFlags.values[3], header.getChild(2).getValue(1));

        Object[] call = told.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        // Code -1 marks a reply received; the node handed to the listener is the request as sent,
        // compared byte for byte with what the socket read.
        assertEquals(new Integer(-1), call[1]);
        assertArrayEquals(TxNode.serialize((TxNode) call[0]), TxNode.serialize(request));
        assertEquals("menus", ping.sectionName);
        assertArrayEquals(new int[] {7}, ping.sectionIds);
        assertArrayEquals(new String[] {"Drive To"}, ping.sectionNames);
        assertArrayEquals(new String[] {"Address", "Airport"}, ping.sectionItems[0]);
        assertEquals("Try again", ProtocolSession.lastError);
    }

    @Test
    public void aRequestWithNoReplyReachesTheListenerAsATimeout() throws Exception {
        answer = null;
        long maxTimeout = NetworkManager.maxTimeoutMs;
        // Lowered so the silent listener yields a timeout within about a second; the old value is
        // put back right after the call.
        NetworkManager.maxTimeoutMs = 1000;
        PingCommand ping = new PingCommand(model(), AppInfo.getInstance());
        ping.requestSync();
        NetworkManager.maxTimeoutMs = maxTimeout;
        TxNode request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        Object[] call = told.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        // 2 is the code the listener gets for a request that timed out; the node is matched only
        // by its header tag.
        assertEquals(new Integer(2), call[1]);
        assertEquals(request.getChild(0).getFirstValue(), ((TxNode) call[0]).getChild(0).getFirstValue());
        // the connection the listener drops is made again for the next request
        client.close();
        // An empty node is still a reply, so the next request is reported with -1 rather than
        // timing out.
        answer = new TxNode();
        new PingCommand(model(), AppInfo.getInstance()).requestSync();
        assertNotNull(received.poll(10, TimeUnit.SECONDS));
        assertEquals(new Integer(-1), told.poll(10, TimeUnit.SECONDS)[1]);
    }
}
