/*
 * Turns route steps and numeric values into ordered Vectors of MenuItem entries, each carrying
 * either a mediaId or raw byte data. buildMessage and buildTrailer first build a TxNode tree whose
 * nodes hold 33 and a code in their first two values. collectElements then walks that tree depth
 * first, and appendElement maps each code. A code of -2 becomes the items for the number from
 * appendNumber, -1 becomes the node's bytes, and any other code is used as a mediaId. The decode
 * methods instead read a given template tree and fill placeholders from a parameter table set up
 * by each caller. The variant argument indexes two-entry tables, so it must be 0 or 1.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class NumberWordEncoder {
	/**
	 * addends, multipliers and scales are parallel tables read together in appendNumber, indexed
	 * by variant.
	 */
	private static final int[] addends = new int[]{50, 264};
	private static final int[] multipliers = new int[]{9119, 29919};
	private static final int[] scales = new int[]{164, 31};

	/**
	 * The root node (33, -1) has no bytes, so it adds nothing itself. A caller other than 1 puts
	 * 490, the -2 number placeholder and 493 first. The record node from loadRecordData is loaded
	 * for current when needsBasePrefix holds, and otherwise for next only after the 481 link.
	 * adjustCode chooses each step's code depending on whether such a record node exists.
	 */
	public final Vector buildMessage(RouteStep current, RouteStep next, RouteStep fallback, byte caller, long value, int variant) throws Exception {
		TxNode message = null;
		if(current != null){
			message = new TxNode();
			message.addValue(33L);
			message.addValue(-1L);

			if(current.type != 0){
				TxNode marker;
				TxNode node;
				if(this.isNotUnitType(caller, current)){
					marker = new TxNode();
					marker.addValue(33L);
					marker.addValue(490L);
					message.addChild(marker);
					node = new TxNode();
					node.addValue(33L);
					node.addValue(-2L);
					message.addChild(node);
					marker = new TxNode();
					marker.addValue(33L);
					marker.addValue(493L);
					message.addChild(marker);
				}

				node = null;
				boolean needsBase = this.needsBasePrefix(current, next);
				if(needsBase){
					node = loadRecordData(current, next, needsBase);
				}

				if(this.isCountable(current)){
					marker = new TxNode();
					marker.addValue(33L);
					marker.addValue((long)adjustCode(current.type, node != null));
					message.addChild(marker);
					this.appendCounter(current, message);
					if(node != null){
						message.addChild(node);
					}

					if(current.plural == 1 && next != null && next.type != 0){
						marker = new TxNode();
						marker.addValue(33L);
						marker.addValue(481L);
						message.addChild(marker);
						TxNode sub = null;
						if(!needsBase){
							sub = loadRecordData(current, next, needsBase);
						}

						if(this.isAllowedUnit(next)){
							marker = new TxNode();
							marker.addValue(33L);
							marker.addValue((long)adjustCode(next.type, sub != null));
							message.addChild(marker);
							this.appendCounter(next, message);
						} else {
							appendPrefix(fallback, message);
						}

						if(sub != null){
							message.addChild(sub);
						}
					}
				} else {
					this.appendSuffixes(current, next, message, needsBase);
				}
			}
		}

		return this.collectElements((TxNode)null, message, value, variant);
	}

	/**
	 * Returns an empty Vector unless flag is above 0. flag is also the value that fills the -2
	 * placeholder. For count 1 the items are 501 then 661, for 2 to 99 they are 500+count then
	 * 657, and above 99 only 660 is added. Each of these ends with 651.
	 */
	public final Vector buildTrailer(byte caller, TxNode tail, byte count, TxNode tail2, int flag, int variant, boolean hasTail) throws Exception {
		TxNode trailer = null;
		if(flag > 0){
			trailer = new TxNode();
			trailer.addValue(33L);
			trailer.addValue(-1L);
			TxNode marker;
			TxNode node;
			TxNode sub;
			marker = new TxNode();
			marker.addValue(33L);
			marker.addValue((long)unitCode(caller));
			trailer.addChild(marker);
			marker = new TxNode();
			marker.addValue(33L);
			marker.addValue(491L);
			trailer.addChild(marker);
			node = new TxNode();
			node.addValue(33L);
			node.addValue(-2L);
			trailer.addChild(node);

			if(tail != null && tail.getChildCount() > 0){
				marker = new TxNode();
				marker.addValue(33L);
				marker.addValue(480L);
				trailer.addChild(marker);
				trailer.addChild(tail);
			}

			if(tail2 != null && tail2.getChildCount() > 0){
				marker = new TxNode();
				marker.addValue(33L);
				marker.addValue(483L);
				trailer.addChild(marker);
				tail2.addValue(33L);
				tail2.addValue(-1L);
				trailer.addChild(tail2);
			}

			if(count > 0){
				marker = new TxNode();
				marker.addValue(33L);
				marker.addValue((long)(500 + count));
				if(count == 1){
					trailer.addChild(marker);
					sub = new TxNode();
					sub.addValue(33L);
					sub.addValue(661L);
					trailer.addChild(sub);
				} else if(count > 99){
					sub = new TxNode();
					sub.addValue(33L);
					sub.addValue(660L);
					trailer.addChild(sub);
				} else {
					trailer.addChild(marker);
					sub = new TxNode();
					sub.addValue(33L);
					sub.addValue(657L);
					trailer.addChild(sub);
				}

				sub = new TxNode();
				sub.addValue(33L);
				sub.addValue(651L);
				trailer.addChild(sub);
			}

			if(hasTail){
				marker = new TxNode();
				marker.addValue(33L);
				marker.addValue(659L);
				trailer.addChild(marker);
			}
		}

		return trailer != null ? this.collectElements((TxNode)null, trailer, (long)flag, variant) : new Vector();
	}

	/**
	 * Callers 1 to 5 map to 650, 652, 653, 654 and 655, and any other value maps to 656.
	 */
	private static int unitCode(byte caller) {
		switch(caller) {
			case 1:
				return 650;
			case 2:
				return 652;
			case 3:
				return 653;
			case 4:
				return 654;
			case 5:
				return 655;
			default:
				return 656;
		}
	}

	/**
	 * A node whose first value is 43 adds no item itself, though its children are still walked.
	 * head, when given, is emitted before everything else.
	 */
	public final Vector collectElements(TxNode head, TxNode source, long value, int variant) throws Exception {
		Vector result = new Vector();
		if(head != null){
			appendElement(result, head, value, variant);
		}
		if(source != null && source.getValue(0) != 43L){
			appendElement(result, source, value, variant);
		}
		for(int i = 0; source != null && i < source.getChildCount(); i++){
			TxNode child;
			if((child = source.getChild(i)) != null){
				Vector children = this.collectElements((TxNode)null, child, value, variant);
				if(children != null && children.size() > 0){
					int size = children.size();
					for(int j = 0; j < size; ++j){
						result.addElement(children.elementAt(j));
					}
				}
			}
		}

		return result;
	}

	private void appendElement(Vector output, TxNode node, long value, int variant) throws Exception {
		MenuItem item;
		// A -1 node without bytes adds nothing.
		int code = (int)node.getValue(1);
		if(code == -2){
			appendNumber(value, output, variant);
		} else if(code == -1){
			if(node.binary != null){
				item = new MenuItem();
				item.data = node.binary;
				output.addElement(item);
			}
		} else {
			item = new MenuItem();
			item.mediaId = code;
			output.addElement(item);
		}
	}

	/**
	 * Codes 10 and 11, and 14 and 15, become the higher code of the pair when flag is set and the
	 * lower one otherwise. 16 follows the 14 and 15 rule. 3 becomes 2, 5 becomes 6, and any other
	 * code is returned unchanged.
	 */
	private static int adjustCode(int code, boolean flag) {
		int result = code;
		switch(code){
			case 3:
				result = 2;
				break;
			case 5:
				result = 6;
				break;
			case 10:
				if(flag){
					result = 11;
				}
				break;
			case 11:
				if(!flag){
					result = 10;
				}
				break;
			case 14:
				if(flag){
					result = 15;
				}
				break;
			case 15:
				if(!flag){
					result = 14;
				}
				break;
			case 16:
				if(flag){
					result = 15;
				} else {
					result = 14;
				}
		}

		return result;
	}

	/**
	 * With flag set, the key is the first entry of current.codes, and otherwise the first entry of
	 * next.codes. key stays null when that step or its codes array is null.
	 */
	private static TxNode loadRecordData(RouteStep current, RouteStep next, boolean flag) throws Exception {
		Integer key = null;
		if(flag){
			if(current != null && current.codes != null){
				key = current.codes[0];
			}
		} else if(next != null && next.codes != null){
			key = next.codes[0];
		}

		byte[] data;
		// The street clips of the route are in the route's store (RouteData block 19).
		if((data = ResourceStore.getInstance().secondaryListener.serialize(key)) != null){
			return TxNode.parse(data, 0);
		}
		return null;
	}

	/**
	 * True unless current.plural is 1, next exists, and either current is a type-B step, or
	 * current's category is neither 1 nor 2 while next's category is 1.
	 */
	private boolean needsBasePrefix(RouteStep current, RouteStep next) throws Exception {
		boolean result = true;
		if(current.plural == 1){
			if(next != null){
				boolean cond1 = current.category == 1 || current.category == 2;
				cond1 = !cond1 && next != null && next.category == 1;
				if(cond1 || isTypeB(current)){
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Scales value as ((value * multiplier >> 13) + addend) * scale >> 14, with a result of 0
	 * raised to 1. Example with variant 0 and value 1000: 9119000 >> 13 is 1113, plus 50 gives
	 * 1163, and 1163 * 164 >> 14 gives 11. That emits 501 for total/10, then 492 and 501 for the
	 * last digit, then otherCodes[0].
	 */
	public final void appendNumber(long value, Vector output, int variant) throws Exception {
		long carry = value * (long)multipliers[variant];
		long scaled = (carry >> 13) + (long)addends[variant];
		long total = scaled * (long)scales[variant] >> 14;
		if(total == 0L){
			total = 1L;
		}

		boolean hasTwo = false;
		if(total > 9L){
			long tens = total / 10L;
			long hundreds;
			// A total of 10000 or more gives total/10 above 999. Its thousands go out as 500+n
			// followed by 499, and the rest goes through appendHundreds.
			if(tens > 999L){
				hundreds = tens / 1000L;
				MenuItem item = new MenuItem();
				item.mediaId = 500 + (int)hundreds;
				output.addElement(item);
				item = new MenuItem();
				item.mediaId = 499;
				output.addElement(item);
				appendHundreds(tens - hundreds * 1000L, output);
			} else if(tens > 99L){
				appendHundreds(tens, output);
			} else {
				hasTwo = appendUnderHundred(tens, output);
			}
		}

		// The last digit is added only for totals under 200 and only when it is not 0. Adding it
		// clears hasTwo.
		if(total < 200L){
			long remainder = total % 10L;
			if(remainder != 0L){
				MenuItem item = new MenuItem();
				item.mediaId = 492;
				output.addElement(item);
				hasTwo = false;
				item = new MenuItem();
				item.mediaId = 500 + (int)remainder;
				output.addElement(item);
			}
		}

		MenuItem item = new MenuItem();
		if(hasTwo){
			item.mediaId = CodeTable.oneCodes[variant];
		} else {
			item.mediaId = CodeTable.otherCodes[variant];
		}

		output.addElement(item);
	}

	/**
	 * Example: 345 gives 503, 498, then 540 and 505 from appendUnderHundred.
	 */
	public static boolean appendHundreds(long n, Vector output) throws Exception {
		long hundreds = n / 100L;
		MenuItem item = new MenuItem();
		item.mediaId = 500 + (int)hundreds;
		output.addElement(item);
		item = new MenuItem();
		item.mediaId = 498;
		output.addElement(item);
		return appendUnderHundred(n - hundreds * 100L, output);
	}

	/**
	 * Values from 20 up are split into a tens item and a units item, for example 47 gives 540 and
	 * 507. Values below 20, 0 included, give the single item 500+n. Only n == 1 returns true.
	 */
	public static boolean appendUnderHundred(long n, Vector output) throws Exception {
		boolean isOne = false;
		if(n >= 20L){
			long rem = n % 10L;
			long tens = n - rem;
			MenuItem item;
			if(tens != 0L){
				item = new MenuItem();
				item.mediaId = 500 + (int)tens;
				output.addElement(item);
			}
			if(rem != 0L){
				item = new MenuItem();
				item.mediaId = 500 + (int)rem;
				output.addElement(item);
			}
		} else {
			MenuItem item;
			if(n == 1L){
				isOne = true;
			}
			item = new MenuItem();
			item.mediaId = 500 + (int)n;
			output.addElement(item);
		}

		return isOne;
	}

	public boolean isNotUnitType(byte caller, RouteStep current) {
		if(caller != 1){
			return true;
		}
		return false;
	}

	public boolean isCountable(RouteStep current) {
		return true;
	}

	public boolean isAllowedUnit(RouteStep current) {
		return true;
	}

	public static void appendPrefix(RouteStep current, TxNode node) {
		TxNode marker = new TxNode();
		marker.addValue(33L);
		marker.addValue(66L);
		node.addChild(marker);
		if(current.count > 0){
			marker = new TxNode();
			marker.addValue(33L);
			marker.addValue((long)(500 + current.count));
			node.addChild(marker);
		}
	}

	/**
	 * next must not be null, because its count is read without a check.
	 */
	public final void appendSuffixes(RouteStep current, RouteStep next, TxNode node, boolean prefix) throws Exception {
		TxNode marker = new TxNode();
		marker.addValue(33L);
		marker.addValue(66L);
		node.addChild(marker);
		if(next.count > 0){
			marker = new TxNode();
			marker.addValue(33L);
			marker.addValue((long)(500 + next.count));
			node.addChild(marker);
		}
		TxNode node2 = null;
		if(!prefix){
			node2 = loadRecordData(current, next, prefix);
		}
		if(node2 != null){
			node.addChild(node2);
		}
	}

	/**
	 * Only type-A steps with a positive count add an item.
	 */
	public final void appendCounter(RouteStep step, TxNode node) {
		if(isTypeA(step)){
			if(step.count > 0){
				TxNode marker = new TxNode();
				marker.addValue(33L);
				marker.addValue((long)(500 + step.count));
				node.addChild(marker);
			}
		}
	}

	public static boolean isTypeA(RouteStep step) {
		boolean result = false;
		if(step.type == 21 || step.type == 52){
			result = true;
		}
		return result;
	}

	public static boolean isTypeB(RouteStep step) {
		boolean result = false;
		if(step.type == 20 || step.type == 51){
			result = true;
		}
		return result;
	}

	/**
	 * Returns null unless both root and hint's bytes exist. The bytes fill the -3 placeholders.
	 */
	public final MenuItem[] decodeBytes(TxNode root, TxNode hint) {
		if(hint == null || hint.binary == null){
			return null;
		} else if(root == null){
			return null;
		}
		return this.decodeWithBytes(root, hint.binary);
	}

	private MenuItem[] decodeWithBytes(TxNode root, byte[] extra){
		if(root == null){
			return null;
		}
		Hashtable params = new Hashtable();
		params.put(new Integer(-3), extra);
		Vector result = this.decodeTree(root, 0, params);
		return toArray(result);
	}

	/**
	 * Only children whose first value is 33 produce items, and negative codes not matched below
	 * add nothing. Byte placeholders take either one array or an array of arrays, and empty
	 * entries of the latter are skipped.
	 */
	private Vector decodeTree(TxNode root, int value, Hashtable params){
		if(root == null) {
			return null;
		}
		Hashtable<String, String> config = parseParams(root);
		Vector items = new Vector();
		for(int i = 0, total = root.getChildCount(); i < total; i++){
			TxNode child;
			int id1 = (int)(child = root.getChild(i)).getValue(0);
			if(id1 != 33){
				continue;
			}
			int id2;
			if((id2 = (int)child.getValue(1)) == -1){
				Vector sink = new Vector();
				try {
					// value is 0 from every caller in this class, which adds the single item 500.
					appendUnderHundred((long) value, sink);
				} catch (Exception e){
					e.printStackTrace();
				}
				for(int j = 0; j < sink.size(); j++){
					items.addElement(sink.elementAt(j));
				}
			} else if(id2 == -2 || id2 == -3 || id2 == -6 || id2 == -7){
				Object obj;
				if((obj = params.get(new Integer(id2))) instanceof byte[]){
					byte[] bytes = (byte[]) obj;
					if(bytes != null){
						MenuItem item = new MenuItem();
						item.data = bytes;
						items.addElement(item);
					}
				} else if(obj instanceof byte[][]){
					byte[][] arr = (byte[][]) obj;
					if(arr != null && arr.length > 0){
						for(int j = 0; j < arr.length; j++){
							if(arr[j] != null && arr[j].length > 0){
								MenuItem item = new MenuItem();
								item.data = arr[j];
								items.addElement(item);
							}
						}
					}
				}
			} else if(id2 == -4 || id2 == -5 || id2 == -8){
				Object obj;
				if((obj = params.get(new Integer(id2))) instanceof Integer) {
					// The Integer parameter is looked up as a string key in the template's
					// key=value pairs. Example: parameter 3 with the pair "3=712" gives mediaId
					// 712. A label that is not numeric makes Integer.parseInt throw
					// NumberFormatException, which is not caught here.
					String label = config.get(((Integer) obj).toString());
					if(label != null) {
						MenuItem item = new MenuItem();
						item.mediaId = Integer.parseInt(label);
						items.addElement(item);
					}
				}
			} else if(id2 >= 0){
				MenuItem item = new MenuItem();
				item.mediaId = id2;
				items.addElement(item);
			}
		}
		return items;
	}

	public final MenuItem[] decodeWithInt(TxNode root, int value){
		if(root == null){
			return null;
		}
		Hashtable params = new Hashtable();
		params.put(new Integer(-4), new Integer(value));
		Vector result = decodeTree(root, 0, params);
		return toArray(result);
	}

	/**
	 * hint must not be null, because its bytes are read without a check. They fill -2, and the
	 * location's image data fills -7.
	 */
	public final MenuItem[] decodeWithExtra(TxNode root, TxNode hint, Location location){
		if(root == null){
			return null;
		}
		Hashtable params = new Hashtable();
		params.put(new Integer(-2), hint.binary);
		if(location != null && location.imageData != null){
			params.put(new Integer(-7), location.imageData);
		}
		Vector result = decodeTree(root, 0, params);
		return toArray(result);
	}

	/**
	 * Only children whose first value is 219 are read. Strings without "=" are skipped, and both
	 * sides are trimmed. A repeated key keeps the value parsed last.
	 */
	private static Hashtable parseParams(TxNode root){
		if(root == null){
			return null;
		}
		Hashtable result = new Hashtable();
		for(int i = 0, total = root.getChildCount(); i < total; i++){
			TxNode child;
			int i1 = (int)(child = root.getChild(i)).getValue(0);
			if(i1 != 219){
				continue;
			}
			for(int j = 0, size = child.getMessageCount(); j < size; j++){
				String s = child.getMessage(j);
				int i2;
				if(s == null || s.length() == 0 || (i2 = s.indexOf("=")) == -1){
					continue;
				}
				result.put(s.substring(0, i2).trim(), s.substring(i2 + 1).trim());
			}
		}
		return result;
	}

	/**
	 * An empty or null Vector gives null, not an empty array, so callers must check for null.
	 */
	private static MenuItem[] toArray(Vector vector){
		if(vector == null || vector.size() == 0){
			return null;
		}
		MenuItem[] result = new MenuItem[vector.size()];
		for(int i = 0, size = result.length; i < size; i++){
			result[i] = (MenuItem)vector.elementAt(i);
		}
		return result;
	}
}
