/*
 * Runs the leader's TCP listener. The constructor binds a server socket, start launches an
 * acceptor thread, and each accepted connection gets a read timeout, Nagle disabled and its own
 * LeaderService thread. shutdown closes the server socket first, so a blocked accept fails and the
 * acceptor sees the closed socket and ends its loop.
 */
package ctd.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 这是集群 Sequence 的开始
 */

public class LeaderManager {
	private final static Logger logger = LoggerFactory.getLogger(LeaderManager.class);

    private ServerSocket ss;
    
    private Acceptor acc;
    
    public LeaderManager(String port) {
    	this(Integer.parseInt(port));
    }
    
    public LeaderManager(int port) {
        try {
            ServerSocket socket = new ServerSocket();
            // Set before bind so the port can be bound again soon after a restart.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            ss = socket;
            logger.info("sequenceCounter, ServerSocket start, port:{}", port);
        } catch (IOException e) {
        	// On a bind failure ss stays null; the acceptor's first accept then throws and, seeing
        	// ss null, the loop stops.
        	logger.warn(e.getMessage());
        }
    }
    
    public void start() {
         acc = new Acceptor();
         acc.start();
    }    
    
    public void shutdown() throws IOException {
        if(ss != null && !ss.isClosed())
            ss.close();
        if(acc != null && acc.isAlive())
            acc.finish();
    }
	
	private class Acceptor extends Thread {
		
		private boolean stop = false;
		
		@Override
		public void run() {
			// A failure on one connection is swallowed and accepting continues; the loop ends only
			// once the server socket is null or closed, or stop is set.
			while(!stop) {
				try {
					Socket s = ss.accept();
					s.setSoTimeout(Config.TimeOut);
                    s.setTcpNoDelay(true);
					LeaderService ls = new LeaderService(s);
					ls.start();
				} catch (Exception e) {
					//只有ServerSocket不可用时才结束
					if(ss == null || ss.isClosed())
						stop = true;
				}
			}
		}
		
		/**
		 * The flag is checked only at the top of the loop, so the thread ends once the current
		 * accept returns or fails.
		 */
		public void finish() {
            stop = true;
            if(isAlive())
                this.interrupt();
        }

	}

}
