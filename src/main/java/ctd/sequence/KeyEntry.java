/*
 * Builds one key by joining the outputs of an ordered array of KeyRule objects and keeps the
 * latest piece from each rule for reuse. getString stores the caller's context in mParameter and
 * walks the rules in order; mInitPos counts rules already done in the current pass, so
 * getNowKeyValue can tell whether a named rule's value is ready or must be computed on demand.
 * getSeed and getRelationIndex locate the increase rule's part inside a full key. KeyManager
 * caches instances and reuses them across calls.
 */
package ctd.sequence;

import ctd.sequence.exception.KeyManagerException;

import java.util.HashMap;
import java.util.List;

/**
 * 单个KEY的运算
 */
public class KeyEntry {
	
	private String mEntryName;
	
	/**
	 * Primary key name; stays null when built without a pkey.
	 */
	private String field = null;
	
	/**
	* 每个key定义的规则
	*/
	private KeyRule[] mRules;
	
	/**
	* 每个key规则的当前值
	*/
	private String[] mRulesNowValue;
	
	/**
	* 每个key种子的对应关系
	*/
	private HashMap<String, Integer> mKeyIdxMap = new HashMap<String, Integer>();
	
	private Object mParameter;
	
	/**
	 * Equals the index of the rule being evaluated during getKey, and 0 otherwise.
	 */
	private int mInitPos = 0;
	
	public KeyEntry(){
		;
	}
	
	public KeyEntry(String entryName, List<HashMap<String, String>> list )
	throws KeyManagerException {
		mEntryName = entryName;
		int len = list.size();
		// An empty rule list calls KeyManager.exit, which shuts down storage and the sequence
		// server, before throwing.
		if( len == 0 ) {
			KeyManager.exit();
			throw new KeyManagerException("Key:" + mEntryName + "没有任何规则，不符合逻辑");
		}
		mRules = new KeyRule[len];
		mRulesNowValue = new String[len];
		for( int i = 0; i < len; ++i ) {
			HashMap<String, String> ruleCfg = list.get(i);
			String index = ruleCfg.get("index");
			// An "index" entry overrides list order and must lie in 0 to len-1; e.g. rules indexed
			// "1" then "0" fill mRules[1] then mRules[0].
			int pos = i;
			if(!isNull(index))
				pos = Integer.valueOf(index);
			// Writes the entry name into the rule's own config map as "id" before the rule is
			// built.
			ruleCfg.put("id", mEntryName);
			mRules[pos] = new KeyRule( ruleCfg, this );
			// 记录有名称的规则所在位置
			if( mRules[pos].getName() != null ) {
				mKeyIdxMap.put( mRules[pos].getName(), pos );
			}
		}
	}
	
	public KeyEntry(String entryName,String pkey, List<HashMap<String, String>> list )
	throws KeyManagerException {
		this(entryName, list);
		field = pkey;
	}
	
	/**
	* 根据规则获取单个key
	* @return String key
	*/
	private String getKey() throws KeyManagerException{
		StringBuffer key = new StringBuffer();
		for( int i = 0; i < mRules.length; ++i ) {
			// The value is stored before mInitPos advances, so a rule calling getNowKeyValue while
			// it runs gets stored values for earlier rules and fresh ones for later rules.
			mRulesNowValue[i] = mRules[i].getString( mParameter );
			key.append( mRulesNowValue[i] );
			++mInitPos;
		}
		// Reset so that outside a pass getNowKeyValue returns stored values for every rule.
		mInitPos = 0;
		return key.toString();
	}
	
	/**
	* 找到业务库中对应的种子
	* @param value,完整的key值
	* @return String value
	*/
	public String getSeed( String value )
	throws KeyManagerException {
		if( isNull(value) )
			return null;
		
		// 如果只有一个规则，并且改规则，type是increase的话，直接返回，整个key
		if( mRules.length == 1 && "increase".equals(mRules[0].getType()) ) {
			return value;
		}
		
		int len = 0;
		// 找到种子在整个key里面的位置，并且进行截取
		for( int i = 0; i < mRules.length; ++i ) {
			KeyRule kr = mRules[i];
			
			// Example: a string rule producing "AB" then an increase rule of length 4 with value
			// "AB0012" gives len 2 and returns "0012".
			if( "increase".equals(kr.getType()) ) {
				if( value.length() < kr.getLength() + len ) {
					throw new KeyManagerException("KeyMananger: 主键配置规则与数据库中的不匹配");
				}
				return value.substring(len, kr.getLength() + len);
			} else {
				// 按本次生成的值计长度，未设定length的规则getLength()为0
				len += mRulesNowValue[i].length();
			}
		}
		// With no increase rule the whole value is returned.
		return value;
	}
	
	/**
	* 找到当前值
	* @param String,规则名
	* @return String value
	*/
	public String getNowKeyValue( String ruleName )
	throws KeyManagerException {
		// An unknown rule name yields null, and unboxing it throws NullPointerException.
		int idx = mKeyIdxMap.get( ruleName );
		if( mInitPos < idx ) {
			return mRules[idx].getString( mParameter );
		} else {
			return mRulesNowValue[idx];
		}
	}
	
	/**
	* 找到种子在整体key里面开始的位置
	* @param String,规则名
	* @return int 开始位置
	*/
	public int getRelationIndex( String ruleName ) {
		int idx = mKeyIdxMap.get( ruleName );
		// Positions are 1-based: with rules of length 2 and 3 before the named one, it starts at
		// 1+2+3 = 6.
		int len = 1;
		for( int i = 0; i < idx; ++i ) {
			len += mRules[i].getLength();
		}
		return len;
	}
	
	/**
	* 开始整个key组装的过程函数
	* 调用接口生成新的Key或者生成key对应的Seed
	*/
	public String getString()
	throws KeyManagerException {
		return getString(null);
	}
	
	/**
	* 开始整个key组装的过程函数
	* 调用接口生成新的Key或者生成key对应的Seed
	* @param 外部调用该例子的参数信息,instance of Context 则自动解析
	*/
	public String getString(Object obj)
	throws KeyManagerException {
		mParameter = obj;
		return getKey();
	}
	
	/**
	* 获得定义的key名称
	* @return String key name
	*/
	public String getEntryName() {
		return mEntryName;
	}
	
	/**
	* 获得该所使用的字段名称
	* @return String key name
	*/
	public String getField() {
		// A blank pkey is reported as null.
		if( isNull(field) )
			return null;
		return field;
	} 
	
	/**
	* 判断是否为独立的冗余Key
	* 即只有一个规则且该规则长度为0
	* @return boolean
	*/
	public boolean isNoLengthIncrease()
	throws KeyManagerException {
		// mRules is null only after the no-argument constructor.
		if( mRules == null ) {
			throw new KeyManagerException("KeyMananger: 主键配置规则生成错误");
		} else {
			return (mRules.length == 1 && mRules[0].getLength() == 0);
		}
	}
	
	private boolean isNull(String str){
		return (str==null || "".equals(str.trim()));
	}

}
