/*
 * Elects the sequence leader among cluster nodes through the ActiveStore and starts this node's
 * key server. Each child name under the domain's server node path is read as host, '-', sequence
 * number; the child with the smallest number wins, its host becomes leaderHost, and isLeader is
 * set when that equals this node's host. startWatcher registers a new children listener each time
 * it runs and is rerun on children change, on session expiry and, after a one-second delay on a
 * daemon thread, on store errors. Clients reach the leader through getLeaderAddress, whose port is
 * derived from the host the same way the local server port is.
 */
package ctd.net.zk;

import ctd.net.LeaderManager;
import ctd.util.AppContextHolder;
import ctd.util.converter.ConversionUtils;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;
import ctd.util.store.listener.AbstractStateListener;
import ctd.util.store.listener.NodeListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.util.StringUtils;

/**
 * 集群中sequence的Leader选举与服务管理
 */
public class SequenceManager {
	
	private static final Logger logger = LoggerFactory.getLogger(SequenceManager.class);

	private ActiveStore store;
	
	private AtomicBoolean isLeader = new AtomicBoolean(false);
	
	private String leaderHost;
	
	private String serverNodesPath ;
	
	private final Lock lock = new ReentrantLock();
	
	private static SequenceManager instance;
	
	private LeaderManager lm;
	
	private SequenceManager(){}
	
	/**
	 * 单例方法
	 * @return
	 */
	public static SequenceManager instance(){
		if(instance==null){
			instance = new SequenceManager();
		}
		return instance;
	}
	
	public void start(){
		if(!AppContextHolder.isZkOpen()){
			logger.warn("zookeeper is not open, SequenceManager not working");
			return;
		}
		this.store = AppContextHolder.getActiveStore();
		if(this.store == null){
			logger.warn("ActiveStore is not inited, SequenceManager not working");
			return;
		}
		String domain = AppContextHolder.getName();
		// Every node of one application name registers under this same path, so they elect among
		// themselves.
		this.serverNodesPath = "/ssdev/serverNodes/"+domain;
		//节点会话过期监听，重新
		this.store.addStateListener(new AbstractStateListener() {
            
            @Override
            public void onExpired() {
            	//重新获取Leader
                startWatcher();
            }
        });
		this.startWatcher();
		this.startSocketServer();
	}
	
	/**
	 * 重新监听
	 */
	private void startWatcher(){
		try {
			// A new listener is passed on each call, so the watch stays in place after every
			// re-election.
			List<String> nodes = this.store.getChildren(this.serverNodesPath,new NodeListener() {
	            
	            @Override
	            public void onChildrenChanged(String path) {
	            	//重新获取Leader
	            	startWatcher();
	            }
	        });
			// Serialises reruns from listeners, session expiry and retry threads so leaderHost and
			// isLeader change together.
			this.lock.lock();
			try{
				// With no children, leaderHost and isLeader keep their previous values.
				if(nodes.size()==0)
					return;
				// Example: children "hostA:8081-0000000007" and "hostB:8082-0000000003" give min 3
				// at index 1, so leaderHost becomes "hostB:8082".
				long min = 0;
				int oldest = 0;
				int nodesCount = nodes.size();
				for (int i = 0; i < nodesCount; i++) {
					String seq = StringUtils.substringAfter(nodes.get(i),"-");
					long l = ConversionUtils.convert(seq,long.class);
					if(i==0){
						min = l;
					}else{
						if(l<min){
							//选序列号最小的peer
							min = l;
							oldest = i;
						}
					}
				}
				String leader = nodes.get(oldest);
				this.leaderHost = StringUtils.substringBefore(leader,"-");
				String host = AppContextHolder.getHost();
				// The text before '-' must match this node's host string exactly for it to see
				// itself as leader.
				if(host.equals(leaderHost)){
					if(!this.isLeader.get()){
						this.isLeader.getAndSet(true);
					}
					logger.info("this node is elected to be the sequenceCounter leader.");
				}else{
					if(this.isLeader.get()){
						this.isLeader.getAndSet(false);
					}
					logger.info("sequenceCounter leader host is:["+leaderHost+"]");
				}
			}finally{
				this.lock.unlock();
			}
		}catch(StoreException e){
			//稍后在新线程中重新监听，不在本线程中递归
			Thread retry = new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
				startWatcher();
			});
			retry.setDaemon(true);
			retry.start();
		}
	}
	
	/**
	 * Builds the port as "95" plus the last two characters of the part after ':', e.g.
	 * "hostB:8082" gives "9582"; that part needs at least two characters.
	 */
	public String getLeaderPort(String host){
		String port = StringUtils.substringAfter(host,":");
		return "95"+port.substring(port.length()-2);
	}
	
	/**
	 * 当前peer作为server开启socket服务
	 */
	public void startSocketServer(){
		// Every node starts the server, leader or not, so whichever node is elected can already
		// serve.
		String host = AppContextHolder.getHost();
		this.lm = new LeaderManager(this.getLeaderPort(host));
        this.lm.start();
	}
	
	public void shutdown(){
		 try{
	         if(this.lm!=null)
	        	 this.lm.shutdown();
	     }catch(IOException e){
	    	logger.error(e.getMessage());
	     }
	}
	
	/**
	 * 供客户端调用，判断是否当前是Leader
	 * @return
	 */
	public boolean isLeader(){
		return this.isLeader.get();
	}
	
	/**
	 * 返回Leader的Host
	 * @return
	 */
	public String  getLeaderHost(){
		return leaderHost;
	}
	
	/**
	 * 返回 Leader的地址
	 * @return
	 */
	public InetSocketAddress getLeaderAddress(){
		// Example: leaderHost "hostB:8082" gives host "hostB" and port 9582; before any election
		// this returns null.
		if(leaderHost!=null){
			String IP = StringUtils.substringBefore(leaderHost,":");
			String p = getLeaderPort(leaderHost);
			return new InetSocketAddress(IP,Integer.parseInt(p));
		}
		return null;
	}
}
