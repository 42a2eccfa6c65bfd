package unnamed;

/**
 * Each method returns a new concrete instance behind a wider declared type and passes its
 * arguments through unchanged.
 */
public final class ObjectFactory {

	public final ItemList createHandler() {
		return new ColoredItem();
	}

	public final Element createPanel(int n, byte cmp) {
		return new PolylinePainter(n, cmp);
	}

	public final PolylineData createNode(byte cmp) {
		return new Renderable(cmp);
	}

	public final SentinelHolder createSlot() {
		return new Effect();
	}

}
