/*
 * A rule producing an increasing number. The first call loads the last stored value through
 * KeyManager and continues from it by the step, and later calls count on in memory. When seedRel
 * is set, a separate counter is kept for each current value of another rule of the same key, read
 * from mKey. For that reason setKeyEntry must be called before getString. Any number beyond endPos
 * stops generation.
 */
package ctd.sequence.rule;

import ctd.sequence.KeyEntry;
import ctd.sequence.KeyManager;
import ctd.sequence.exception.KeyManagerException;

import java.util.HashMap;
import java.util.Map;

public class SeedRuleImpl extends KeyRuleEntry implements Rule{

	//对应的KEY
	private KeyEntry mKey ;

	//key的增额
	private long mSet = 1;
	
	//定义规则的种子范围
	private long mStartPos = 0;
	
	/**
	 * Default upper bound, used unless endPos is configured.
	 */
	private long mEndPos = 0xFFFFFFF;
	
	//种子
	private long mSeed = -1;

	//种子关联规则
	private Map<String,Long> mSeedMap = new HashMap<String,Long>();
	private String mSeedRelationRule;
	//是否是关联
	private boolean mIsSeedRelation=false;


	
	public SeedRuleImpl(HashMap<String,String> rule) {
		super(rule);
		increaseCfgCheck(rule);
	}
	
	private void increaseCfgCheck(HashMap<String,String> rule){
		String tmp = rule.get("startPos");
		if (!isNull(tmp)){
			mStartPos = Long.parseLong(tmp.trim());
		}
		tmp = rule.get("endPos");
		if (!isNull(tmp)){
			mEndPos = Long.parseLong(tmp.trim());
		}
		tmp = rule.get("set");
		if (!isNull(tmp)){
			mSet = Integer.parseInt(tmp.trim());
		}
		tmp = rule.get("seedRel");
		if (!isNull(tmp)){
			mSeedRelationRule = tmp;
			mIsSeedRelation = true;
		}	
	}
	
	/**
	 * A stored key is parsed back to a number after fill characters other than '0' are turned into
	 * '0'. For example, with fill 'x', stored "xx41" and step 1, the seed becomes 42. With no
	 * stored key, counting starts at startPos.
	 */
	private void initSeed(String seed){
		if (seed==null){//若无已有种子，则取startPos配置
			mSeed = mStartPos;
		}else{
			if(mDefaultFillChar != '0'){
				seed = seed.replace(mDefaultFillChar, '0');
			}
			mSeed = Long.parseLong(seed) + mSet;
		}
	}
	
	/**
	 * A related rule reuses the in-memory counter for the current related value and queries
	 * storage only the first time that value is seen. A plain rule queries storage once, while
	 * mSeed is still -1.
	 */
	private void resetSeed() throws KeyManagerException{
		String seed = null;
		if (mIsSeedRelation){
			String val = mKey.getNowKeyValue(mSeedRelationRule);
			if (mSeedMap.containsKey(val)){
				mSeed = mSeedMap.get(val) ;
			}else{
				int index = mKey.getRelationIndex(mSeedRelationRule);
				seed = KeyManager.getRelationSeed(mID, index, val, mKey.getField());
				initSeed(seed);
			}
		}else if (mSeed==-1){
			seed = KeyManager.getSeedByID(mID, mKey.getField());
			initSeed(seed);
		}
	}
	
	private String getSeed() throws KeyManagerException{
		long seed = 0;
		// Locks on the rule ID string so that reloading, reading and advancing the counter happen
		// as one step.
		synchronized(mID){
			resetSeed();
			seed = mSeed;
			mSeed = mSeed + mSet;
			// The check uses the value being handed out. With endPos 99 and step 1, 99 is still
			// returned and the next call fails. KeyManager.exit runs before the exception is
			// thrown.
			if (seed > mEndPos){
				KeyManager.exit();
				throw new KeyManagerException("规则"+mID+"的当前值"+mSeed+"已超过最大值"+mEndPos+",主键获取失败");
			}
			// Stores the advanced counter under the related value, so the next key with the same
			// related value continues from it.
			if (mIsSeedRelation){
				String relVal = mKey.getNowKeyValue(mSeedRelationRule);
				mSeedMap.put(relVal,mSeed);	
			}
		}
		return fillChar(Long.toString(seed));
	}
	
	public void setKeyEntry(KeyEntry key){
		mKey = key;
	}

	@Override
	public String getString() throws  KeyManagerException{
		return getSeed();
	}

	@Override
	public String getString(Object obj) throws KeyManagerException {
		return getString();
	}
}
