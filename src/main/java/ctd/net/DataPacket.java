/*
 * Carries one key request: entry name, rule list, primary key name and a map of parameter values.
 * The client fills it and sends rule and data as JSON; the leader rebuilds one from the data JSON
 * alone and passes it as the context for key generation, where values are read back with get.
 */
package ctd.net;

import ctd.util.JSONUtils;

import java.util.HashMap;
import java.util.List;

public class DataPacket {
    
    private String entryName;
    
    private List<HashMap<String, String>> rule;

    private String pkey;
    
    private HashMap<String, String> data = new HashMap<String, String>();
    
    public DataPacket(){
        
    }
    
    public DataPacket(String entryName,List<HashMap<String, String>> rec,String pkey){
        this.entryName = entryName;
        this.rule = rec;
        this.pkey = pkey;
    }
    
    public String getEntryName(){
        return this.entryName;
    }
    
    public String getRuleToString(){
        if(rule != null){
            return JSONUtils.toString(this.rule);
        }
        // Without rules there is no JSON text, and null is returned.
        return null;
    }
    
    public List<HashMap<String, String>> getRule(){
    	return this.rule;
    }
    
    public String getPkey(){
        return this.pkey;
    }
    
    public void addParamData(HashMap<String, String> d){
        // putAll means a later value replaces an earlier one with the same name.
        this.data.putAll(d);
    }
    
    public void addParamData(String d){
        addParamData( (HashMap<String, String>)JSONUtils.parse(d, HashMap.class) );
    }
    
    public String getDataToString(){
        return JSONUtils.toString(this.data);
    }
    
    public String get(String key){
    	return this.data.get(key);
    }
}
