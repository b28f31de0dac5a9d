/*
 * Base class for key rules. The constructor reads id and name from a string map of settings, then
 * defaultCheck reads the padding settings that fillChar applies to each generated piece.
 * Subclasses call super(rule) first and read their own settings from mCfg afterwards. Padding is
 * on only when a length is configured.
 */
package ctd.sequence.rule;

import java.util.HashMap;

public abstract  class KeyRuleEntry{

	// 规则ID
	protected String mID;
	//规则名称
	protected String mName;

	/**
	 * Raw rule settings, kept so that subclasses can read their own entries after this constructor
	 * has run.
	 */
	protected HashMap<String,String> mCfg;
	//规则本身的长度要求
	protected int mLength;
	//key不足时是否需要补位
	protected boolean mNeedFill = false;

	//默认补位字符
	protected char mDefaultFillChar = '0';
	//是否需要往后补位
	protected boolean mFillAfter = false;
	
	public KeyRuleEntry(HashMap<String,String> rule){
		mCfg = rule;
		mID = mCfg.get("id");
		mName = mCfg.get("name");
		defaultCheck();
	}
	
	/**
	 * Any length value switches padding on, and a non-numeric one throws NumberFormatException.
	 * Only the first character of defaultFill is used, and it is not trimmed.
	 */
	protected void defaultCheck(){
		String tmp = mCfg.get("length");
		if (!isNull(tmp)){
			mLength = Integer.parseInt(tmp.trim());
			mNeedFill = true;
		}
		tmp = mCfg.get("defaultFill");
		if (!isNull(tmp)){
			mDefaultFillChar = mCfg.get("defaultFill").charAt(0);
		}
		tmp = mCfg.get("fillPos");
		if (!isNull(tmp)){
			// Any fillPos other than "before", such as "after", puts the padding after the key.
			// When fillPos is missing, padding stays before the key.
			if (!"before".equals(tmp.trim())){
				mFillAfter = true;
			}
		}
	}
	
	/**
	 * Pads short keys to mLength and cuts long ones to it. With length 5: "42" becomes "00042", and
	 * "1234567" becomes "12345". A null key throws only when padding is on.
	 */
	protected String fillChar(String key){
		if (mNeedFill){
			int len = key.length();
			StringBuffer sSeed = new StringBuffer();
			//默认在前
			if(len<mLength){
				if(!mFillAfter){
					for (int i=0; i<(mLength-len); i++){
						sSeed.append(mDefaultFillChar);
					}
					sSeed.append(key);
				}
				else{
					sSeed.append(key);
					for (int i=0; i<(mLength-len); i++){
						sSeed.append(mDefaultFillChar);
					}
				}
				key = sSeed.toString();
			}
			// len is the length before padding, so a key that was just padded is never cut here.
			if (len>mLength){	
				key = key.substring(0, mLength);
			}
		}
		return key;
	}
	
	protected boolean isNull(String str){
		if (str==null||str.length()==0){
			return true;
		}
		return false;
	}
	
	public String getName(){
		return mName;
	}
	
	public int getLength(){
		return mLength;
	}
}
