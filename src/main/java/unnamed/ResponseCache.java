/*
 * Receives search responses for a screen and turns each returned node into a result. It also
 * caches objects under a tag and an integer key. onItem reports to the parent through onItemEvent:
 * 1 for an empty response or status 74, 2 for status 92, 3 for exactly one result and 4 for
 * several.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseCache extends NetworkModel
{
	  public RemoteSender request = new RemoteSender(this, AppInfo.getInstance());
	  public Vector results;
	  /**
	   * Keys are strings of the form tag~key; for example, tag 3 and key 17 give "3~17".
	   */
	  private Hashtable cache;

	  public ResponseCache(ScreenState parent)
	  {
	    super(parent);
	    this.cache = new Hashtable();
	  }

	  public final void clearEntries(int tag)
	  {
	    if (this.cache.isEmpty()) {
	      return;
	    }
	    // Matching keys are collected first and removed afterwards, so the table is not changed
	    // while its keys are being enumerated.
	    Vector keysToRemove = new Vector();
	    Enumeration e = this.cache.keys();
	    while (e.hasMoreElements())
	    {
	      String key = (String)e.nextElement();
	      // The trailing ~ keeps tag 1 from matching entries of tag 11.
	      if (key.startsWith(prefix(tag))) {
	        keysToRemove.addElement(key);
	      }
	    }
	    if (keysToRemove.isEmpty()) {
	      return;
	    }
	    for (int i = 0; i < keysToRemove.size(); i++)
	    {
	      String key = (String)keysToRemove.elementAt(i);
	      if (this.cache.containsKey(key)) {
	        this.cache.remove(key);
	      }
	    }
	  }

	  public final Object get(int tag, int key)
	  {
	    String realKey = key(tag, key);
	    if (this.cache.containsKey(realKey)) {
	      return this.cache.get(realKey);
	    }
	    return null;
	  }
	  public final void put(int tag, int key, Object value) {
	    if (value == null)
	      return;
	    String realKey = key(tag, key);
	    this.cache.put(realKey, value);
	  }

	  private String key(int tag, int key)
	  {
	    return prefix(tag) + key;
	  }
	  private static String prefix(int tag) {
	    return tag + "~";
	  }
	  public static final Object RESULT_KEY = new Object();

	  public final void onItem(TxNode request, int transId)
	  {
	    if (this.request.status == 74) {
	      this.parent.onItemEvent(this, 1);
	      return;
	    }
	    if (this.request.status == 92) {
	      this.parent.onItemEvent(this, 2);
	      return;
	    }
	    this.results = new Vector();
	    Vector temp = new Vector();
	    TxNode response;
	    if (((response = this.request.response) == null) || (response.getChildCount() == 0))
	    {
	      this.parent.onItemEvent(this, 1);
	      return;
	    }
	    for (int i = 0; i < response.getChildCount(); i++)
	    {
	      TxNode item = response.getChild(i);
	      temp.addElement(item);
	      TxNode args = request.getChild(0);
	      // The tag comes from the request's first argument, so every item in one response is
	      // parsed the same way.
	      int tag = (int)args.getChild(0).getValue(0);
	      addResult(tag, item);
	    }
	    // addResult adds exactly one entry per item, so results matches the child count here. A
	    // single hit stores true and the raw node; several hits store the whole node list.
	    if (this.results.size() == 1)
	    {
	      Vector v = new Vector();
	      v.addElement(new Boolean(true));
	      v.addElement((TxNode)temp.elementAt(0));
	      put(RESULT_KEY, v);
	      this.parent.onItemEvent(this, 3);
	      return;
	    }
	    if (this.results.size() > 1)
	    {
	      Vector v = new Vector();
	      v.addElement(temp);
	      put(RESULT_KEY, v);
	      this.parent.onItemEvent(this, 4);
	    }
	  }
	  private void addResult(int tag, TxNode node) {
	    byte[] data = node.binary;
		  Location loc;
	    switch (tag)
	    {
	    case 501:
	      // entry layout: name, placeholder id, raw node
	      String name = "";
	      if (node.getMessageCount() > 0)
	        name = node.getMessage(0);
	      Vector entry = new Vector();
	      entry.addElement(name);
	      entry.addElement(new Long(-1L));
	      entry.addElement(node);
	      this.results.addElement(entry);
	      return;
	    }
	    // Any other tag expects an address node as the first child. The item's binary payload
	    // travels with the Location as imageData.
	    TxNode addrNode = node.getChild(0);
	    loc = Location.deserialize(addrNode);
	    loc.imageData = data;
	    if (this.results == null)
	      this.results = new Vector();
	    this.results.addElement(loc);
	  }
	  
	  public final void reload() {
		  this.request.releaseResources();
	  }
	}
