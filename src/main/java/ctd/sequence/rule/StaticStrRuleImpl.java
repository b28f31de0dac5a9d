/*
 * A rule for fixed text. The constructor requires a non-empty text setting. getString returns that
 * text padded, or first resolves it when given a Context or DataPacket.
 */
package ctd.sequence.rule;

import ctd.net.DataPacket;
import ctd.sequence.ValueParser;
import ctd.sequence.exception.KeyManagerException;
import ctd.util.context.Context;

import java.util.HashMap;

public class StaticStrRuleImpl extends KeyRuleEntry implements Rule {

	private String mStaticString;
	public StaticStrRuleImpl(HashMap<String,String> rule) throws KeyManagerException {
		super(rule);
		String tmp = mCfg.get("text");
		if (!isNull(tmp)){
			mStaticString = tmp;
		}
		else{
			throw new KeyManagerException("规则"+mID+",参数未设定");
		}
	}

	
	@Override
	public String getString() {
		return getString(null);
	}

	@Override
	public String getString(Object obj) {
		
		String key = mStaticString;
		if (obj instanceof Context){
			key = ValueParser.parse(mStaticString,(Context)obj);
		}
		else if (obj instanceof DataPacket) {
			DataPacket dp = (DataPacket) obj;
			key = dp.get(mStaticString);
		}
		return fillChar(key);
	}
}
