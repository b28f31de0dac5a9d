/*
 * Stand-in for the maker's ctd.util.store.listener.AbstractStateListener, which no package registry
 * serves: told when the ZooKeeper session has expired and the store has connected anew.
 */
package ctd.util.store.listener;

public abstract class AbstractStateListener {

	public abstract void onExpired();
}
