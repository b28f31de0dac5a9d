/*
 * Serves each client connection on its own Worker thread: it reads four UTF strings in the order
 * ClientManager writes them, gets a key from getCounterValue, writes it back as one UTF string and
 * closes the socket. getCounterValue parses the rule JSON into a list of maps, loads the data JSON
 * into a fresh DataPacket used as the rule context, and calls KeyManager.getKeyByName, which is
 * synchronized, so concurrent workers produce keys one at a time. On any failure the error is
 * logged and the socket is closed without a reply, so the client's readUTF fails.
 */
package ctd.net;

import ctd.sequence.KeyManager;
import ctd.util.JSONUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 服务端具体实现Leader的对外提供的服务
 */
public class LeaderService {
    
    private final static Logger logger = LoggerFactory.getLogger(LeaderService.class);
    
    private Worker work;
    
    public LeaderService(Socket s){
        work = new Worker(s);
    }
    
    public void start() {
        work.start();
    }
    
    private class Worker extends Thread {
        
        private Socket sock;
        
        public Worker(Socket s){
            this.sock = s;
        }
        
        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                
                String entryName = in.readUTF();
                String rule = in.readUTF();
                String pkey = in.readUTF();
                String data = in.readUTF();
                
                String counter = getCounterValue(entryName,rule,pkey,data);
                
                DataOutputStream out = new DataOutputStream(sock.getOutputStream());
                out.writeUTF(counter);
                
                out.flush();
            } catch (Exception e) {
            	// No reply is written here; the client sees end of stream or its read timeout.
            	logger.warn(e.getMessage());
            }finally{
                closed(sock);
            }
        }
        
        public void closed(Socket s) {
            try {
                if(s != null && !s.isClosed())
                    s.close();
            } catch (Exception e) {
            }
        }
        
    }
    
    public String getCounterValue(String entryName,String rule,String pkey,String data){
        String counter = null;
        try{
            List<HashMap<String, String>> rules = (List<HashMap<String, String>>)JSONUtils.parse(rule, List.class);
            DataPacket dp = new DataPacket();
            dp.addParamData(data);
            counter = KeyManager.getKeyByName(entryName, rules, pkey, dp);
        }catch(Exception e){
        	// Only the message of the cause is kept.
        	throw new IllegalStateException(e.getMessage());
        }
        // A null key counts as a failure, so a reply is never null.
        if(counter == null){
            throw new IllegalStateException("create counter["+entryName+"."+pkey+"] is null");
        }
        return counter;
    }
    
}
