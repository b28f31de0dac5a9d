/*
 * Stand-in for the maker's ctd.util.store.listener.NodeListener, which no package registry serves:
 * told when the children of a watched path change.
 */
package ctd.util.store.listener;

public interface NodeListener {

	void onChildrenChanged(String path);
}
