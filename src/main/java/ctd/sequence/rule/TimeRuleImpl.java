/*
 * A rule that formats the current time with SimpleDateFormat, by default as yyyyMMdd, then pads or
 * cuts the result to the configured length.
 */
package ctd.sequence.rule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 依据当前的时间来生成应填值
 *
 */
public class TimeRuleImpl extends KeyRuleEntry implements Rule{

	//日期格式
	private String mDateFormat = "yyyyMMdd";

	public TimeRuleImpl(HashMap<String,String> rule) {
		super(rule);
		String tmp = rule.get("timeFormat");
		if (!isNull(tmp)){
			mDateFormat = tmp.trim();
		}
	}
	
	@Override
	public String getString() {
		Date now = new Date();
		// A new formatter is built on each call and the source object is ignored. With length 6,
		// the default format keeps only the year and month digits.
		SimpleDateFormat format = new SimpleDateFormat(mDateFormat);
		return fillChar(format.format(now));
	}

	@Override
	public String getString(Object obj) {	
		return getString();
	}

}
