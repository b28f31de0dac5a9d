/*
 * Resolves rule parameter text into values before a key request. parse picks by first character:
 * '%' reads a context variable, '[' evaluates a JSON expression list, anything else is taken
 * literally. prepareValue maps each rule's "text" entry to its value, using parse for a Context, a
 * plain lookup for a Map, and the text itself for any other context.
 */
package ctd.sequence;

import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.converter.ConversionUtils;
import ctd.util.exp.ExpressionProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ValueParser {
    /**
     * 支持参数值是变量（以%开头的）或计算表达式(以[开头的)
     * @param str
     * @param ctx
     * @return
     */
    public static String parse(String str,Context ctx){
        if(StringUtils.isEmpty(str))
            return null;
        // The first character is checked before trimming, so " %user" is taken literally.
        char c = str.charAt(0);
        String rs = null;
        switch(c){
            case '%':
                str = str.trim();
                // Example: "%user " is trimmed to "%user" and looks up "user" in the context.
                rs = ConversionUtils.convert(ctx.get(str.substring(1)), String.class);
                break;
            case '[':
                str = str.trim();
                try {
                    List<?> exp = JSONUtils.parse(str, List.class);
                    Object result = ExpressionProcessor.instance().run(exp);
                    rs = ConversionUtils.convert(result, String.class);
                }catch(Exception e){
                    // The cause is dropped; the message carries the configured text.
                    throw new IllegalStateException("error config args:" + str);
                }
                break;
            default:
                rs = ConversionUtils.convert(str, String.class);
        }
        return rs;
    }
    
    /**
     * 解析规则中text对应的参数值
     * @param r
     * @param ctx
     * @return
     */
    public static HashMap<String, String> prepareValue(List<HashMap<String, String>> r, Object ctx) {
        HashMap<String, String> res = new HashMap<String, String>();
        for (HashMap<String, String> m : r) {
            if (m.containsKey("text")) {
                String key = m.get("text");
                String value = key;
                if (ctx instanceof Context){
                    value = ValueParser.parse(key, (Context) ctx);
                }else if (ctx instanceof Map){
                    // A missing key gives null, and stored values must be Strings for the cast.
                    value = (String)((Map)ctx).get(key);
                }
                // Rules sharing one text write the same key, keeping one entry.
                res.put(key,value);
            }
        }
        return res;
    }
    
}
