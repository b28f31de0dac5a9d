/*
 * Stand-in for the maker's ctd.util.store.ActiveStore, which no package registry serves: a
 * ZooKeeper client. On connecting it registers this node as an ephemeral sequential node, its
 * parents made as needed; when the session expires it connects and registers anew, then tells
 * its state listeners.
 */
package ctd.util.store;

import ctd.util.store.listener.AbstractStateListener;
import ctd.util.store.listener.NodeListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveStore implements Watcher {

	private static final Logger logger = LoggerFactory.getLogger(ActiveStore.class);

	private static final int SESSION_TIMEOUT = 5000;

	private final String address;

	private final String nodePath;

	private final List<AbstractStateListener> stateListeners = new CopyOnWriteArrayList<AbstractStateListener>();

	private volatile CountDownLatch connected;

	private volatile ZooKeeper zk;

	public ActiveStore(String address, String nodePath) throws StoreException {
		this.address = address;
		this.nodePath = nodePath;
		connect();
	}

	private void connect() throws StoreException {
		try {
			connected = new CountDownLatch(1);
			zk = new ZooKeeper(address, SESSION_TIMEOUT, this);
			if (!connected.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS)) {
				zk.close();
				throw new StoreException(new IOException("zookeeper " + address + " not reached"));
			}
			StringBuilder parent = new StringBuilder();
			for (String part : nodePath.substring(1, nodePath.lastIndexOf('/')).split("/")) {
				parent.append('/').append(part);
				try {
					zk.create(parent.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException e) {
					// made by another node
				}
			}
			zk.create(nodePath, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
		} catch (IOException | KeeperException | InterruptedException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void process(WatchedEvent event) {
		if (event.getState() == Event.KeeperState.SyncConnected) {
			connected.countDown();
		} else if (event.getState() == Event.KeeperState.Expired) {
			try {
				connect();
				for (AbstractStateListener listener : stateListeners) {
					listener.onExpired();
				}
			} catch (StoreException e) {
				logger.error(e.getMessage());
			}
		}
	}

	public void addStateListener(AbstractStateListener listener) {
		stateListeners.add(listener);
	}

	public List<String> getChildren(String path, final NodeListener listener) throws StoreException {
		try {
			return zk.getChildren(path, event -> {
				if (event.getType() == Event.EventType.NodeChildrenChanged) {
					listener.onChildrenChanged(event.getPath());
				}
			});
		} catch (KeeperException | InterruptedException e) {
			throw new StoreException(e);
		}
	}
}
