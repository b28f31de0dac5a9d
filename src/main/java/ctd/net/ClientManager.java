/*
 * Sends one key request to the sequence leader over TCP and returns the key it answers with.
 * doService connects through connectToLeader, writes four UTF strings in a fixed order (entry
 * name, rule JSON, pkey, data JSON), flushes, then reads a single UTF reply, and the socket is
 * closed whether this succeeds or fails.
 */
package ctd.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientManager {
	
	private DataPacket dp;
	
	public ClientManager(DataPacket dp){
		this.dp = dp;
	}
	
	/**
	 * Makes up to three connect attempts, sleeping one second after each of the first two failures
	 * and starting each retry with a new Socket; the third failure is rethrown wrapped in an
	 * IOException.
	 */
	private Socket connectToLeader(InetSocketAddress addr)
            throws IOException, InterruptedException {
        Socket s = new Socket();
        // The read timeout also bounds the readUTF in doService, so a leader that never answers
        // fails the call after Config.TimeOut milliseconds.
        s.setSoTimeout(Config.TimeOut);
        int tr = 0;
        while(tr < 3){
            try {
                s.connect(addr, Config.TimeOut);
                s.setTcpNoDelay(true);
            } catch (Exception e) {
                if(tr == 2) throw new IOException(e);
                s = new Socket();
                s.setSoTimeout(Config.TimeOut);
                Thread.sleep(1000);
                tr ++ ;
                continue;
            }
            break;
        }
        return s;
    }
	
	public String doService(InetSocketAddress addr) throws IOException, InterruptedException {
		String key = null;
		Socket s = connectToLeader(addr);
		if(s != null) {
			try {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
	
				// LeaderService reads these four strings in exactly this order, so both sides must
				// change together.
				out.writeUTF(dp.getEntryName());
				out.writeUTF(dp.getRuleToString());
				out.writeUTF(dp.getPkey());
				out.writeUTF(dp.getDataToString());
	
				out.flush();
	
				DataInputStream in = new DataInputStream(s.getInputStream());
	
				key = in.readUTF();
				
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				//保证socket可以被正常关闭掉
				closed(s);
			}
		}
		return key;
	}
	
	private void closed(Socket s) {
        try {
            if(s != null && !s.isClosed())
                s.close();
        } catch (Exception e) {
        }
    }
}
