/*
 * Storage that finds the largest existing key in a database table through a Hibernate session, so
 * that a sequence can continue from it. getSeed and getSeedRelation look up the KeyEntry cached by
 * KeyManager for the table and key field, build a max() query, and run it through find. They pass
 * the result, or null for an empty table, to KeyEntry.getSeed. Both return null when no entry is
 * cached. The session factory is the application-context bean mySessionFactory.
 */
package ctd.sequence.storage;

import ctd.sequence.KeyEntry;
import ctd.sequence.KeyManager;
import ctd.sequence.exception.KeyManagerException;
import ctd.util.AppContextHolder;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;

public class DBStorageImpl implements KeyManagerStorage{
	private static Log logger = LogFactory.getLog(DBStorageImpl.class);
	private SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory");
	
	public DBStorageImpl() throws KeyManagerException{
		if(sf == null){
			throw new KeyManagerException("SessionFactory: 无法获取SessionFactory,请检查DB配置!");
		}
	}
	@Override
	public void exit() {
		
	}

	@Override
	public String getSeed(final String entryName,final String pkey) throws KeyManagerException {
		// The cache key uses the pkey as passed, possibly null, while the query uses the resolved
		// identifier property.
		String cacheKey = KeyManager.getCacheKey(entryName, pkey);
		String _pkey = pkey;
		if (pkey==null){
			//获取对应的数据库的主键ID。
			_pkey = getpkeyId(entryName);
		}
		//从缓存中获取对应的KeyEntry
		KeyEntry key = KeyManager.getKeysCache().get(cacheKey);
		if (key!=null) {
			//获取表中的最大值
			String hql = "select max(" + _pkey + ") from " + entryName;
			// Casting to integer makes the maximum numeric, so "10" ranks above "9", which a plain
			// string max would not do.
			if (key.isNoLengthIncrease()) {// 纯数字序列号情况
				hql = "select max(Cast(" + _pkey + " as integer)) from "
						+ entryName;
			}
			// A null from find, for an empty table, is passed on to getSeed; a failed query throws.
			return key.getSeed(find(hql, entryName));
		}
		return null;
	}

	@Override
	public String getSeedRelation(final String entryName,final int index,final String val ,final String pkey) throws KeyManagerException {
		String cacheKey = KeyManager.getCacheKey(entryName, pkey);
		String _pkey = pkey;
		if (pkey==null){
			_pkey = getpkeyId(entryName);
		}
		
		KeyEntry key = KeyManager.getKeysCache().get(cacheKey);
		if (key!=null) {
			StringBuffer hql = new StringBuffer() ;
			// Restricts the query to keys whose substring at index, with the related value's
			// length, equals val. For example, index 1 with val "AB" matches "AB0007" but not
			// "CD0009". In HQL, substring positions start at 1.
			hql.append("select max(")
			.append(_pkey)
			.append(") from ")
			.append(entryName)
			.append(" where substring(")
			.append(_pkey)
			.append(",")
			.append(index)
			.append(",")
			.append(val.length())
			.append(")=?");
			
			return key.getSeed(find(hql.toString(), entryName, val));
		}
		return null;
	}
	
	//获取id
	private String getpkeyId(String entryName){
		ClassMetadata meta = sf.getClassMetadata(entryName);
		return meta.getIdentifierPropertyName();
	}
	
	//查询seed序列号，params按顺序绑定到查询中的?占位符
	private String find(String hql, String entryName, String... params) throws KeyManagerException {
		
		Session s = null;
		try {
		
			s = sf.openSession();
			Connection conn = s.connection();
			// On DB2 the connection reads uncommitted data, so the max query also sees rows that
			// other transactions have not yet committed. Other databases keep their default
			// isolation.
			String dbName = conn.getMetaData().getDatabaseProductName().toLowerCase();
			if (dbName.contains("db2")) {// DB2 下设置隔离级别为读未提交
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
			ClassMetadata meta = sf.getClassMetadata(entryName);
			Query query;
			// Without an entity mapping, the query runs as native SQL and entryName is taken as a
			// table name. Otherwise it runs as HQL over the entity.
			if (meta == null) {// 没有实体
				query = s.createSQLQuery(hql);
			} else {
				query = s.createQuery(hql);
			}
			// Each value is bound by zero-based position to the matching ? placeholder.
			for (int i = 0; i < params.length; i++) {
				query.setParameter(i, params[i]);
			}
			Object obj = query.uniqueResult();
			// 有结果集却不一定有max(主键)
			if (obj == null) {
				return null;
			}
			// Numbers and strings alike become text, and a blank result counts as no result.
			String maxId = String.valueOf(obj);
			if (isNull(maxId)) {
				return null;
			}
			return maxId;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new KeyManagerException(e.getMessage(), e);
		} finally {
			if(s!=null && s.isOpen()){
				s.close();
			}
		}	
	}

	private boolean isNull(String str) {
		if (str == null || "".equals(str.trim()))
			return true;
		return false;
	}

}
