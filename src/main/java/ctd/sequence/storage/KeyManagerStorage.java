/*
 * Contract for fetching the largest stored key of a table, optionally restricted to a related
 * value, plus a shutdown hook.
 */
package ctd.sequence.storage;

import ctd.sequence.exception.KeyManagerException;

public interface KeyManagerStorage {

	//获取相关种子
	String getSeedRelation(String entryName, int index,String val, String pkey) throws KeyManagerException;

	String getSeed(String entryName, String pkey)throws KeyManagerException;

	//结束管理
	void exit();

}
