/*
 * Builds tagged requests (13 with a serialized location, 15 with four strings, 22 with two
 * integers) on the ProtocolSession base, and reads a reply envelope into label, children, values,
 * rawInts and rawBytes. The static pending flag is shared by every instance: releaseResources sets
 * it and sendWithPayload clears it. reset clears the parsed fields after the base state.
 */
package unnamed;

import java.util.Vector;

/**
 * Single-request protocol operation.
 *
 * Handles sending queries, responses, and tracking pending status.
 */
public final class ProtocolRequest extends ProtocolSession
{
    public String label;
    public Vector children;
    public Vector values;
    /**
     * Static, so one instance's release or send changes what all instances see.
     */
    public static boolean pending = false; // set on release, cleared on send

    /**
     * Initialize query handler.
     */
    public ProtocolRequest(NetworkModel network, AppInfo info)
    {
        super(network, info);
    }

    /**
     * Clear all state.
     */
    public final void reset()
    {
        super.reset();
        label = null;
        children = null;
        values = null;
        rawBytes = null;
        rawInts = null;
    }

    /**
     * Send frame result.
     */
    public final void sendFrame(Location loc)
    {
        // Sends one location node with no string values, no loadable and offset 0.
        sendWithPayload(13, null, new TxNode[] {loc.serialize()}, null, 0);
    }

    /**
     * Send frame with a "1"/"0" flag.
     */
    public final void sendFrame(Location loc, boolean multi)
    {
        TxNode[] nodes = new TxNode[] {loc.serialize()};
        String[] vals = null;
        if(multi)
            vals = new String[] {"1"};
        else
            vals = new String[] {"0"};
        // The flag travels as a single string value, "1" when multi is true and "0" otherwise,
        // beside the location node.
        sendWithPayload(13, vals, nodes, null, 0);
    }

    /**
     * Send selection result.
     */
    public final void sendSelection(String icon, String path, int play, int record)
    {
        // The two int arguments become decimal strings through string concatenation.
        send(15, new String[] {icon, path, play + "", record + ""});
    }

    /**
     * Send a pair of integer values.
     */
    public final void sendDimensions(int width, int height)
    {
        send(22, new String[] {Integer.toString(width), Integer.toString(height)});
    }

    /**
     * Override to clear pending flag.
     */
    public final void sendWithPayload(int tag, String[] vals, TxNode[] nodes, Loadable loadable, int offset)
    {
        // Cleared before delegating, so the flag is already false while the base send runs.
        pending = false;
        super.sendWithPayload(tag, vals, nodes, loadable, offset);
    }

    /**
     * Override to set pending flag.
     */
    public final void releaseResources()
    {
        pending = true;
        super.releaseResources();
    }

    /**
     * Handle parsed message.
     */
    public final int processRecord(TxNode env, TxNode head)
    {
        // A null envelope returns 5 without touching head. Otherwise head needs a first child with
        // a value at index 0.
        if(env == null)
            return 5;
        // The value is cast to int, which drops any fractional or high-order part.
        int eventId = (int)head.getChild(0).getValue(0);
        if(env.getChildCount() > 0 && 0 < env.getChildCount())
        {
            TxNode entry = env.getChild(0);
            int tagEv = entry.getSecondValue();
            int code = entry.getThirdValue();
            // Only a matching event updates defaultCode and status. Otherwise the returned status
            // is whatever was stored before.
            if(eventId == tagEv)
            {
                defaultCode = tagEv;
                status = code;
            }
            // Only the envelope's first entry is read. Example: tag 22 with code 64 goes to
            // readCounts only, while tag 13 with code 64 goes to parseProfile.
            readTitle(code, entry);
            if(tagEv == 22)
                readCounts(code, entry);
            else
            if(code == 64)
                parseProfile(entry);
        }
        return status;
    }

    /**
     * Extract text label.
     */
    private void readTitle(int code, TxNode node)
    {
        // Any other code, or an entry with no messages, leaves the previous label in place.
        if(code == 65 && node.getMessageCount() > 0)
            label = node.getMessage(0);
    }

    /**
     * Read source locator list.
     */
    private static void readItems(int code, TxNode node, Vector list)
    {
        if(code == 64 && node.getChildCount() > 0)
        {
            for(int i = 0; i < node.getChildCount(); i++)
                list.addElement(Location.deserialize(node.getChild(i)));
        }
    }

    /**
     * Store numeric payload.
     */
    private void readCounts(int code, TxNode node)
    {
        if(code == 64)
        {
            // There are three slots. With five messages only the first three are parsed, and with
            // one message the last two stay 0. A non-numeric message makes parseInt throw
            // NumberFormatException.
            rawInts = new int[3];
            if(node.getMessageCount() > 0)
            {
                int count = Math.min(node.getMessageCount(), rawInts.length);
                for(int i = 0; i < count; i++)
                    rawInts[i] = Integer.parseInt(node.getMessage(i));
            }
            rawBytes = node.binary;
        }
    }

    /**
     * Parse generic response data.
     */
    private void parseProfile(TxNode node)
    {
        if(node.getValueCount() > 3)
        {
            node.getValue(3);
        }
        if(node.getChildCount() > 0)
        {
            // New vectors replace the old ones only when the entry has children or messages, so an
            // empty entry keeps earlier results.
            children = new Vector();
            readItems(64, node, children);
        }
        if(node.getMessageCount() > 0)
        {
            values = new Vector();
            for(int i = 0; i < node.getMessageCount(); i++)
                values.addElement(node.getMessage(i));
        }
    }
}
