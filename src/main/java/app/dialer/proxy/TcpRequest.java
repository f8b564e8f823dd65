package app.dialer.proxy;

import android.os.Message;
import android.util.Log;

import com.app.homecall.MainActivity;
import com.app.homecall.ProvisioningRunner;
import com.app.homecall.provisioning.PacketCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import lib.base.util.Logger;

/**
 * Sends one packet over TCP framed by a two-byte big-endian length and reads one reply framed the
 * same way. On failure it may hand the packet to the route chosen by fallback.
 */
public class TcpRequest implements Runnable{
	
	byte [] packet;
	String host;
	int port;
	int timeoutMs;
	Socket socket;
	OutputStream outStream;
	InputStream inStream;
	// Large enough for any length announced by the two-byte length prefix
	byte [] readBuffer = new byte[ 0xFFFF];
	IncomingInfo incoming = new IncomingInfo();
	ConnectionKind fallback;
	ConnType mode;
	/**
	 * Shared by all instances. A PROV_PROXY_EX host already in the set makes run() post message 14
	 * and return without connecting. The set is cleared after a successful provisioning reply and
	 * at the start of every non-provisioning run.
	 */
	static HashSet< String> sentHosts=new HashSet<>();
	boolean balance = false;
	boolean provProxy = false;
	long startTime,lastTime;
	
	/**
	 * PROV mode with one of the listed fallback kinds takes the provisioning path in run(). PROV
	 * with any other kind sets neither flag and uses the non-balance branch. Every non-PROV mode
	 * sets balance. The packet is cloned, so later changes by the caller do not reach what is
	 * sent.
	 */
	public TcpRequest(byte[] packet,String host,int port,ConnType mode,ConnectionKind fallback){
		this.host = host;
		this.port = port;
		this.timeoutMs = 10000;
		this.mode = mode;
		this.fallback = fallback;
		this.packet = packet.clone();
		
		if(mode == ConnType.PROV)
		{
			if(fallback == ConnectionKind.PROV_PROXY_EX || fallback == ConnectionKind.GOOGLE_DNS_EX ||
					fallback == ConnectionKind.NEW_DOMAIN_EX|| fallback == ConnectionKind.SAVED_DNS_EX
					|| fallback == ConnectionKind.NONE || fallback == ConnectionKind.FREE_LIST)
				provProxy = true;
		}
		else
			balance = true;
	
	}

	// Re-encodes the last stored packet before it is handed to a fallback route
	public void encryptPacket()
	{
		Logger.log("Error 1");
		// Works on a copy of PacketStore.lastPacket, so the packet given to the constructor is
		// replaced, not re-encoded. When encryption fails, the packet is kept as it is.
		byte [] newPacket = Arrays.copyOfRange(PacketStore.lastPacket,0,PacketStore.lastPacket.length);
		Logger.log("New Packet  "+newPacket[0]+ " "+newPacket[1]);
        int offset = PacketCodec.readUint16(newPacket, 2);
        byte [] encrypted = PacketCodec.encrypt( newPacket, offset );
        int newLen = encrypted == null ? 0 : encrypted.length;
        
        if( newLen <= 0 ){
        	Logger.log( "Encryption failed because of insufficient memory" );
        	return;
        }
        
        packet = Arrays.copyOfRange(newPacket,0,newLen);
	}
	
	public void run(){
		// Only BALANCE runs continue after IncomingInfo.stopped is set.
		if(mode!=ConnType.BALANCE)
		if(IncomingInfo.stopped)
			return;
		
		if(provProxy)
		{
			// A stored count of 0 is treated as 1 and values above 2 are capped, so the
			// provisioning loop makes one or two attempts.
			int tries=MainActivity.prefs.getInt(MainActivity.retryKey, 0);
			if(tries==0)
				tries=1;

			if(fallback==ConnectionKind.PROV_PROXY_EX)	
				if(!sentHosts.add(host)){
					Message.obtain(MainActivity.handler, 14).sendToTarget();
					return;
				}
			Logger.log("[PROV-PROXY]"+"-TCP :: ["+host+" : "+this.port+"]");
		
			if(tries > 2)
				tries = 2;
			
			for(int i=1;i<=tries;i++){

				try{
					
					// Each attempt gets a fresh socket. For PROV_PROXY_EX the timer is started
					// with it before connect, so it can act while connect blocks.
					socket = new Socket( );
					if(fallback==ConnectionKind.PROV_PROXY_EX)
					{
						Logger.log("[TIMER-TCP]"+" : Provisioning Proxy");
						ConnectionTimer timer=new ConnectionTimer(socket,this,2);
						new Thread(timer).start();
					}
					socket.connect(new InetSocketAddress( InetAddress.getByName(host), port), timeoutMs );
					socket.setSoTimeout(timeoutMs);
					outStream = socket.getOutputStream();
					inStream = socket.getInputStream();
		
					// Frame example: a 300-byte packet is sent as 0x01 0x2C followed by the 300
					// bytes. The 4096-byte buffer holds at most 4094 payload bytes; a longer
					// packet throws from arraycopy and lands in the catch.
					byte[] tpkt = new byte[4096];
					tpkt[0] = (byte)(((packet.length)>>8) & 0xFF);
					tpkt[1] = (byte)((packet.length)&0xFF);
	
					System.arraycopy(packet, 0, tpkt, 2, packet.length);
		
					outStream.write( tpkt, 0, packet.length +2);
					outStream.flush();
		
					Logger.log( "Tcp msg sent to server successfull" );
					int firstLenByte = -1, secondLenByte =-1;
		
					// A stream that ends before the length prefix closes the socket and moves on to
					// the next attempt without using the fallback.
					if(( firstLenByte	= inStream.read()) == -1 ){
						socket.close();
						continue;
					}
		
					if( ( secondLenByte	= inStream.read()) == -1 ){
						Logger.log( "Error 1");
						socket.close();
						continue;
					}
					// Gives 0 to 65535, which always fits readBuffer.
					int packetLength=((firstLenByte&0xFF)<<8)|(secondLenByte&0xFF);
			          
					int k= 0;
					// Reads until packetLength bytes arrive or the stream ends. On an early end, k
					// holds the bytes actually read, and that partial reply is still processed.
					do{
						int bytesRead=inStream.read(readBuffer,k,packetLength-k);
						if(bytesRead<0)
							break;
						k+=bytesRead;
					}while(k<packetLength);
						Logger.log("Packet Length received =  "+k);
						
					if(k<0){
						Logger.log( "Error 1");
						continue;
					}
					
					if(!IncomingInfo.stopped){
						Logger.log("tcp once success 2");
						TransportManager.needsRestart=false;
						incoming.processPacket(readBuffer, k, true);
					}
					
					if(socket != null){
						try {
							socket.close();
						} catch( IOException e ) {
							Logger.logError("ng : Socket closing"+Log.getStackTraceString(e));
						}
					}
					
					if(!sentHosts.isEmpty())
						sentHosts.removeAll(sentHosts);
					
					break;
				}catch(Exception e){
					Logger.logError("ng : Exception here"+Log.getStackTraceString(e));
					if(socket != null){
						try {
							socket.close();
						} catch( IOException e2 ) {
							Logger.logError("ng : Socket closing"+Log.getStackTraceString(e2));
						}
					}
					// On the last attempt with PROV_PROXY_EX, message 14 is posted and the loop
					// ends.
					if((i+1)>tries && fallback==ConnectionKind.PROV_PROXY_EX){
						Message.obtain(MainActivity.handler, 14).sendToTarget();
						continue;
					}
					// The other fallback kinds hand the packet to their route on the first failure
					// and stop retrying. Kinds without a route retry.
					if(fallback==ConnectionKind.GOOGLE_DNS_EX)
						DnsResolver2.sendViaGoogleDns(packet,host);
					
					else if(fallback==ConnectionKind.NEW_DOMAIN_EX)
						DnsResolver2.sendViaNewDomain(packet,host);
					else if(fallback==ConnectionKind.SAVED_DNS_EX)
						ProvisioningRunner.sendSavedDnsProbes(packet,host);
					else if(fallback==ConnectionKind.FREE_LIST)
						ProvisioningRunner.sendFreeListRequest(packet);
					else
						continue;
					break;
				}
			}
			
			if(tries==0){
				if(fallback == ConnectionKind.PROV_PROXY_EX){
					Message.obtain(MainActivity.handler, 14).sendToTarget();
				}
				return;
			}
			return;
		}

		if(TransportManager.currentTask== null){
			TransportManager.needsRestart=true;
		}
		try{
			if(!sentHosts.isEmpty())
				sentHosts.removeAll(sentHosts);
		}catch(Exception e){}
		int i = 0;
		long waitTime=0;
		// The balance branch never breaks after a reply, so it polls up to three times. The other
		// branch stops after the first reply or fallback.
		for(;i<3;i++){
			try{
				if(balance){
					TransportManager.helloFlag = 1;
					Logger.log("Sending balance to address "+ host+ " : "+port );
					// Waits of 2, 3 and 5 s, less the previous exchange time. Example: a 400 ms
					// exchange before attempt 2 gives a 2600 ms sleep. An exchange that took longer
					// than the wait gives no sleep.
					long sleepMillis=Math.max(0,(i==0?2:i==1?3:5)*1000-(waitTime));
					Thread.sleep(sleepMillis);
					// Checked after the sleep, so a cancel ends polling before any connection is
					// made.
					if(IncomingInfo.cancelled){
						break;
					}
					Logger.log("[TIMER-TCP]"+" : Balance");
					// The previous round's socket is closed, and the timer watches the new one
					// while it connects.
					if(socket != null)
						socket.close();
					socket = new Socket();
					ConnectionTimer timer=new ConnectionTimer(socket,this,2);
					new Thread(timer).start();
					socket.connect(new InetSocketAddress(host, port));
					
					socket.setSoTimeout(timeoutMs);
					outStream = socket.getOutputStream();
					inStream = socket.getInputStream();
	
					// Taken after connect, so waitTime covers only the send and the reply.
					startTime = System.currentTimeMillis();
					//Sending Plain Packet
					byte[] tpkt = new byte[8192];
					tpkt[0] = (byte)(((packet.length)>>8) & 0xFF);
					tpkt[1] = (byte)((packet.length)&0xFF);
	
					System.arraycopy(packet, 0, tpkt, 2, packet.length);
		
					outStream.write( tpkt, 0, packet.length +2);
					outStream.flush();
					
					int firstLenByte=-1,secondLenByte=-1;
		          
					if((firstLenByte=inStream.read())==-1)
						continue;
					if((secondLenByte=inStream.read())==-1)
						continue;
					
					int packetLength=((firstLenByte&0xFF)<<8)|(secondLenByte&0xFF);
			          
					int k= 0;
					do{
						int bytesRead=inStream.read(readBuffer,k,packetLength-k);
						if(bytesRead<0)
							break;
						k+=bytesRead;
					}while(k<packetLength);
						Logger.log("Packet Length received =  "+k);
					
					if(k<0)
						continue;
					
					// balSipFlag wins over balProxyFlag. In the proxy case the reply goes through
					// PacketCodec.decrypt first.
					if(IncomingInfo.balSipFlag){
						Logger.log("[balance]IncomingInformation.balSipFlag"+ IncomingInfo.balSipFlag);
						incoming.processBalanceInformation(readBuffer, k);
					}
					else if(IncomingInfo.balProxyFlag){
						Logger.log("[balance]IncomingInformation.BalProxyFlag"+ IncomingInfo.balProxyFlag);
						byte []temp=PacketCodec.decrypt(readBuffer, k);
						incoming.processBalanceInformation(temp, temp.length);
					}
					else{
						Logger.log("[balance]IncomingInformation.processBalanceInformation");
						incoming.processBalanceInformation(readBuffer, k);
					}	
					Logger.log("Index= "+i);

					lastTime = System.currentTimeMillis();
					
					waitTime = lastTime-startTime;
					
					// Resetting i to 0 makes the loop's increment start over at attempt 1 with a 3
					// s wait. Polling continues for as long as balanceState keeps being set.
					if(TransportManager.balanceState == 1){
						i=0;
						waitTime = 0;
						TransportManager.balanceState = 0;
					}
					
				}	
				else{
					
					socket = new Socket();
					Logger.log("[TIMER-TCP]"+" : HARDCODED");
					ConnectionTimer timer=new ConnectionTimer(socket,this,2);
					new Thread(timer).start();
					socket.connect(new InetSocketAddress( InetAddress.getByName(host), port), timeoutMs );
					socket.setSoTimeout(timeoutMs);
					outStream = socket.getOutputStream();
					inStream = socket.getInputStream();
	
					
					byte[] tpkt = new byte[8192];
					tpkt[0] = (byte)(((packet.length)>>8) & 0xFF);
					tpkt[1] = (byte)((packet.length)&0xFF);
	
					System.arraycopy(packet, 0, tpkt, 2, packet.length);
		
					outStream.write( tpkt, 0, packet.length +2);
					outStream.flush();
		
					Logger.log( "Tcp msg sent to server successfull" );
	
					int firstLenByte=-1, secondLenByte=-1;
		
					// A missing reply re-encodes the last stored packet and sends it once by DNS,
					// or by hardcoded or file address. Either way no further attempts follow.
					if((firstLenByte=inStream.read())==-1){
						encryptPacket();

						if(fallback==ConnectionKind.DNS_EX){
								new TransportManager().sendViaDns(packet);
							break;
						}
						if(fallback==ConnectionKind.HARD_CODED_EX)
							if(!TransportManager.fromFile)
								new TransportManager().sendViaHardCoded(packet);
							else
								new TransportManager().sendViaFileAddress(packet);
						break;
					}	
		
					if( (secondLenByte=inStream.read()) == -1 ){
						encryptPacket();

						if(fallback==ConnectionKind.DNS_EX){
							new TransportManager().sendViaDns(packet);
							break;
						}
						if(fallback==ConnectionKind.HARD_CODED_EX)
							if(!TransportManager.fromFile)
								new TransportManager().sendViaHardCoded(packet);
							else
								new TransportManager().sendViaFileAddress(packet);
						break;
					}	
					
					int packetLength=((firstLenByte&0xFF)<<8)|(secondLenByte&0xFF);
			         
					int k= 0;
					do{
						int bytesRead=inStream.read(readBuffer,k,packetLength-k);
						if(bytesRead<0)
							break;
						k+=bytesRead;
					}while(k<packetLength);
						Logger.log("Packet Length received =  "+k);
						
					if(k<0){
						encryptPacket();
		
						if(fallback==ConnectionKind.DNS_EX){
							new TransportManager().sendViaDns(packet);
							break;
						}
						if(fallback==ConnectionKind.HARD_CODED_EX)
							if(!TransportManager.fromFile)
								new TransportManager().sendViaHardCoded(packet);
							else
								new TransportManager().sendViaFileAddress(packet);
						break;
					}
					
					// Cleared once a reply is read, even when IncomingInfo.stopped suppresses
					// processing.
					TransportManager.needsRestart=false;
	
					if(!IncomingInfo.stopped){
						Logger.log("Tcp once success ");
						incoming.processPacket(readBuffer, k,false);
					}
					if(socket != null){
						try {
							socket.close();
						} catch( IOException e ) {
							Logger.logError("ng : Socket closing"+Log.getStackTraceString(e));
						}
					}

					break;
				}			
			}catch( Exception e1 ) {
				// A message-less exception closes the socket. Outside balance mode, and only while
				// TransportManager.permissionDenied is false, the packet goes to its fallback and the loop
				// ends. Otherwise the next attempt follows.
				if(e1.getMessage() == null)
				{
					if(socket != null){
						try {
							socket.close();
						} catch( IOException e2 ) {
							e2.printStackTrace();
						}
					}
					Logger.logError("ng : TESTING EXCEPTION now"+Log.getStackTraceString(e1));
					if(!balance && !TransportManager.permissionDenied){
						encryptPacket();

						if(fallback==ConnectionKind.DNS_EX){
							new TransportManager().sendViaDns(packet);
							break;
						}
						if(fallback==ConnectionKind.HARD_CODED_EX)
							if(!TransportManager.fromFile)
								new TransportManager().sendViaHardCoded(packet);
							else
								new TransportManager().sendViaFileAddress(packet);
						
						break;
					}
				}else if(e1.getMessage().contains("Permission denied") || e1.getMessage().contains("EACCES")){
					// Setting permissionDenied makes later failures skip the fallback while it stays
					// true. The error text is shown through UI message 0.
					TransportManager.permissionDenied = true;
					TransportManager.errorMessage = "Permission Denied. Please check your permission settings";
					Message.obtain(MainActivity.handler,0).sendToTarget();
					break;
				}else{
					Logger.logError("ng : TESTING EXCEPTION"+Log.getStackTraceString(e1));
					if(socket != null){
						try {
							socket.close();
						} catch( IOException e2 ) {
							e2.printStackTrace();
						}
					}
					if(!balance && !TransportManager.permissionDenied){
						encryptPacket();
	
						if(fallback==ConnectionKind.DNS_EX){
							new TransportManager().sendViaDns(packet);
							break;
						}
						if(fallback==ConnectionKind.HARD_CODED_EX)
							if(!TransportManager.fromFile)
								new TransportManager().sendViaHardCoded(packet);
							else
								new TransportManager().sendViaFileAddress(packet);
						
						break;
					}
				}

			}
			
		}
		
		// After a balance run the hello flag and any pending balanceState are cleared. After any
		// run the last socket is closed.
		if(balance){
			TransportManager.helloFlag = 0;
			if(TransportManager.balanceState == 1)
				TransportManager.balanceState = 0;
		}
		if(socket!=null){
			try {
				socket.close();
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		
	}
}
