/*
 * Converts a header to and from a TxNode. The marker value 195, version, stamp and flags are
 * stored as values in that order, and the label as the first message.
 */
package unnamed;

public final class PacketHeader
{
	  public byte version = 2;
	  public long stamp;
	  public String label = "";
	  public byte flags = 0;

	  public final TxNode toPacket()
	  {
	    TxNode node = new TxNode();
	    node.addValue(195L);
	    node.addValue(this.version);
	    node.addValue(this.stamp);
	    node.addValue(this.flags);
	    node.addMessage(this.label);
	    return node;
	  }

	  public static PacketHeader fromPacket(TxNode node)
	  {
	    PacketHeader header = null;
	    // A null node, or a first value other than the marker, yields null.
	    if ((node != null) && (node.getValue(0) == 195L))
	    {
	      header = new PacketHeader();
	      header.version = ((byte)(int)node.getValue(1));
	      header.stamp = node.getValue(2);
	      header.flags = ((byte)(int)node.getValue(3));
	      header.label = node.getMessage(0);
	    }
	    return header;
	  }
	}
