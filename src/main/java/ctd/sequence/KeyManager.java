/*
 * Static entry point for key generation. KeyEntry objects are built on first request and cached
 * under the entry name, or entry name plus "-" plus pkey, then reused; both getKeyByName methods
 * are synchronized on the class, so one key is made at a time in this JVM. init sets up database
 * storage and in cluster mode starts leader election; RemoteLoader lets a non-leader get a key
 * from the leader, which makes it through the same getKeyByName. Seed lookups go to the storage.
 */
package ctd.sequence;

import ctd.net.ClientManager;
import ctd.net.DataPacket;
import ctd.net.zk.SequenceManager;
import ctd.sequence.exception.KeyManagerException;
import ctd.sequence.storage.DBStorageImpl;
import ctd.sequence.storage.KeyManagerStorage;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//增加分布式Sequence的管理器

public class KeyManager {
	
	// 引入日志
	private static Log logger = LogFactory.getLog(KeyManager.class);
	
	// 所有的字段名称对应key
	private final static Map<String, KeyEntry> keysCache = new ConcurrentHashMap<String, KeyEntry>();
	
	// 存储的实现的实例
	private static KeyManagerStorage mStorage;
	
	//是否是集群
	private static boolean isCluster = false;
	
	public static void init(){
		try {
			if( mStorage == null ) {
				mStorage = new DBStorageImpl();
			}
			if(isCluster){
				SequenceManager.instance().start();
			}
		} catch(KeyManagerException e) {
			logger.error(e.getMessage());
			// Storage setup failure ends the process.
			System.exit(1);
		}
	}
	
	//是否是集群模式
	public void setCluster(boolean c){
		// Instance method setting a static flag; it must run before init for election to start.
		isCluster = c;
	}
	
	public static boolean isLeader(){
		//单机模式返回true
		if(!isCluster){
			// In standalone mode every node counts as leader.
			return true;
		}
		return SequenceManager.instance().isLeader();
	}
	
	// 获得所有的对应关系
	public static Map<String, KeyEntry> getKeysCache() {
		return keysCache;
	}
	
	// 根据种子获得对应的Key
	public static String getSeedByID(String entryName, String pkey)
	throws KeyManagerException{
		return mStorage.getSeed(entryName, pkey);
	}
	
	// 工作流长字段对应的种子Seed
	public static String getRelationSeed(String id, int index, String val, String pkey)
	throws KeyManagerException {
		return mStorage.getSeedRelation(id, index, val, pkey);
	}
	
	// 销毁数据
	public static synchronized void exit() {
		mStorage.exit();
		// Also called in standalone mode, where no server was started and shutdown does nothing.
		SequenceManager.instance().shutdown();
	}
	
	// 获得内存存储的唯一KEY
	public static String getCacheKey( String entryName, String pkey ) {
		// Example: ("order", "id") gives "order-id"; a null pkey gives "order".
		if( pkey == null )
			return entryName;
		return entryName + "-" + pkey;
	}
	
	public static synchronized String getKeyByName(String entryName, List<HashMap<String, String>> res, Object c)
	throws KeyManagerException {
		// Cached under the bare entry name, the same slot the other overload uses for a null pkey.
		KeyEntry key = keysCache.get( entryName );
		if( key == null ) {
			// The rule list is used only on first creation; later calls reuse the cached entry
			// even if their rules differ.
			key = new KeyEntry(entryName, res);//不传递pkey,就为null
			keysCache.put( entryName, key );
		}
		return key.getString(c);
	}
	
	// 根据生成条件创建对应获得主键的字段名
	public static synchronized String getKeyByName(String entryName, List<HashMap<String, String>> res, String pkey, Object c)
	throws KeyManagerException {
		String k = getCacheKey(entryName, pkey);
		KeyEntry key = keysCache.get( k );
		if( key == null ) {
			key = new KeyEntry(entryName, pkey, res);
			keysCache.put( k, key );
		}
		return key.getString(c);
	}
	
	/**
	 * 集群模式下通过socket向Leader请求生成key，没有Leader时返回null
	 * @param entryName
	 * @param rec
	 * @param pkey
	 * @param c
	 * @return
	 * @throws KeyManagerException
	 */
	public static String RemoteLoader(String entryName, List<HashMap<String, String>> rec, String pkey, Object c)
	throws KeyManagerException {
		DataPacket dp = new DataPacket(entryName,rec,pkey);
        // Parameter values are resolved here from the caller's context, because the leader gets
        // only this map as its context.
        dp.addParamData(ValueParser.prepareValue(rec, c));
        
        ClientManager cm = new ClientManager(dp);
        try {
        	InetSocketAddress leaderAddr = SequenceManager.instance().getLeaderAddress();
        	if(leaderAddr==null){
        		// No known leader gives null rather than an error.
        		return null;
        	}
    		return cm.doService(leaderAddr);
        }catch(Exception e) {
            throw new KeyManagerException(e.getMessage());
        }
	}
	
}
