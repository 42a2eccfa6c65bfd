/*
 * Lazily creates a single shared SharedFactory, checking before and after taking the lock, and
 * offers a static helper that wraps a key and value in a KeyValue.
 */
package unnamed;

public final class SharedFactory {
	private static SharedFactory instance = null;

	private static Object lock = new Object();

	public static SharedFactory getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null)
					instance = new SharedFactory();
			}
		}

		return instance;
	}

	private SharedFactory() {
	}

	public static KeyValue create(final String key, final String value) {
		return new KeyValue(key, value);
	}
}
