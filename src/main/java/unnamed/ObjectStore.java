/*
 * Contract for storing serialized objects by id, with lookup, counting and clearing.
 */
package unnamed;

public interface ObjectStore {
	byte[] serialize(Object o);

	boolean store(Object dbId, byte[] data);

	boolean remove(Object filename);

	boolean contains(Object o);

	int count();

	void clear();
}
