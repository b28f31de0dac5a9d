/*
 * A rule whose piece comes from a named parameter. The constructor requires a non-empty text
 * setting, and getString looks that name up in a Context, Map or DataPacket before padding the
 * result.
 */
package ctd.sequence.rule;

import ctd.net.DataPacket;
import ctd.sequence.ValueParser;
import ctd.sequence.exception.KeyManagerException;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.Map;

public class ParameterRuleImpl extends KeyRuleEntry implements Rule {

	private String mParameterName;
	public ParameterRuleImpl(HashMap<String,String> rule) throws KeyManagerException {
		super(rule);
		String tmp = mCfg.get("text");
		if (!isNull(tmp)){
			mParameterName = tmp.trim();
		}else{
			throw new KeyManagerException("为参数规则"+mID+"寻找参数设定未发现相关参数");
		}
	}

	@Override
	public String getString() {
		return getString(null);
	}

	@Override
	public String getString(Object obj) {
		// If there is no recognised source, or a Map lacks the name, the parameter name itself is
		// padded and returned.
		String key = mParameterName;
		if (obj instanceof Context){
			key = ValueParser.parse(mParameterName,(Context)obj);
		} else if (obj instanceof Map<?, ?>) {
			Map<?, ?> m = (Map<?, ?>) obj;
			if (m.containsKey(mParameterName)) {
				key = (String) m.get(mParameterName);
			}
		} else if (obj instanceof DataPacket) {
			DataPacket dp = (DataPacket) obj;
			key = dp.get(mParameterName);
		}

		return fillChar(key);
	}
}
