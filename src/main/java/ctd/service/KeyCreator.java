/*
 * Creates a primary key for a named configuration entry, asking KeyManager directly when this node
 * is leader and otherwise through its remote loader. Both overloads lock the class, so calls
 * within one JVM run one at a time.
 */
package ctd.service;

import ctd.sequence.KeyManager;
import ctd.sequence.exception.KeyManagerException;
import ctd.util.context.ContextUtils;
import ctd.util.exception.CodedBaseException;

import java.util.HashMap;
import java.util.List;

/**
 * 主键生成器
 */
public class KeyCreator {

	/**
	 * 创建主键
	 */
	public static synchronized String create(String entryName, List<HashMap<String, String>> records, String pkey)
			throws CodedBaseException {
		// Supplies the current request context; re-entering the class lock from here is allowed.
		return create(entryName, records, pkey, ContextUtils.getContext());
	}

	/**
	 * 根据配置创建主键
	 * 
	 * @param entryName
	 *            配置名
	 * @param records
	 *            结构化记录
	 * @param pkey
	 *            传入主键
	 * @param context
	 *            请求上下文
	 */
	public static synchronized String create(String entryName, List<HashMap<String, String>> records, String pkey,
			Object context) throws CodedBaseException {
		String key = null;
		try {
			if (KeyManager.isLeader()) {
				key = KeyManager.getKeyByName(entryName, records, pkey, context);
			} else {
				key = KeyManager.RemoteLoader(entryName, records, pkey, context);
			}
		} catch (KeyManagerException e) {
			// Only the message is carried into the coded exception.
			throw new CodedBaseException(e.getMessage());
		}

		// A null key from either path is reported as a rule failure.
		if (key == null) {
			throw new CodedBaseException("keyId create failed,check rules");
		}
		return key;
	}

}
