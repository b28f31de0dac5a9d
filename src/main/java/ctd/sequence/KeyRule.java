/*
 * Wraps one rule configuration in the Rule implementation chosen by its type and forwards name,
 * length and value calls to it. Type matching trims and ignores case, but getType returns the
 * configured text as written, so exact comparisons such as those in KeyEntry match only "increase"
 * written in lowercase without spaces.
 */
package ctd.sequence;

import ctd.sequence.exception.KeyManagerException;
import ctd.sequence.rule.ParameterRuleImpl;
import ctd.sequence.rule.RandomGUIDRuleImpl;
import ctd.sequence.rule.Rule;
import ctd.sequence.rule.SeedRuleImpl;
import ctd.sequence.rule.StaticStrRuleImpl;
import ctd.sequence.rule.TimeRuleImpl;

import java.util.HashMap;

/**
 * 单个Key生成的子实现
 */
public class KeyRule {
	
	private Rule mInstance;

	private String type;
	
	public String getName() {
		return this.mInstance.getName();
	}
	
	public KeyRule( HashMap<String, String> rule , KeyEntry keyEntry)
	throws KeyManagerException {
		String tmp = rule.get("type");
		if( tmp == null ) {
			// A missing type calls KeyManager.exit before throwing.
			KeyManager.exit();
			throw new KeyManagerException("Rule: type没有定义");
		}
		this.type = tmp;
		// Runs once: every branch breaks or throws.
		do{
			tmp = tmp.trim().toLowerCase();
			if( "increase".equals(tmp) ) {
				mInstance = new SeedRuleImpl(rule);
				((SeedRuleImpl)mInstance).setKeyEntry(keyEntry);
				break;
		    } else if( "date".equals(tmp) ) {
				mInstance = new TimeRuleImpl(rule);
				break;
			} else if( "string".equals(tmp) ) {
				mInstance = new StaticStrRuleImpl(rule);
				break;
			} else if( "guid".equals(tmp)) {
				mInstance = new RandomGUIDRuleImpl();
				break;
			}else if( "parameter".equals(tmp)) {
				mInstance = new ParameterRuleImpl(rule);
				break;
			}else{
				// An unknown type throws without calling KeyManager.exit.
				throw new KeyManagerException("Rule: type["+this.type+"]不支持");
			}
		} while(true);
	}
	
	// 外部没有参数的情况
	public String getString()
	throws KeyManagerException {
		return getString(null);
	}
	
	// 外部有参数的情况
	public String getString(Object obj)
	throws KeyManagerException {
		return mInstance.getString(obj);
	}
	
	public String getType() {
		return type;
	}
	
	public int getLength() {
		return mInstance.getLength();
	}

}
