/*
 * Stand-in for the maker's ctd.util.store.StoreException, which no package registry serves: wraps
 * ZooKeeper's errors.
 */
package ctd.util.store;

public class StoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public StoreException(Throwable cause) {
		super(cause);
	}
}
