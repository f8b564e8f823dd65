/*
 * Sends one packet over a fresh TCP socket, framed by HttpWrapper.wrap, then closes the socket
 * without reading a reply. The connection type given to the constructor picks the path. PROV uses
 * a connect with a timeout and wraps with the last flag true. Other types use a plain connect and
 * wrap with false. In mode 1 the packet first goes through compressor.c: always on the
 * provisioning path, and otherwise only while IncomingInfo.balProxyFlag or balSipFlag is set.
 * Failures are logged and never reach the caller.
 */
package app.dialer.proxy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import lib.base.util.Logger;

public class HttpSender{
    byte [] packet;
    String host;
    int port;

    /**
     * Set to 10000 ms by the constructor. It is the connect timeout on the provisioning path and
     * the read timeout on both paths.
     */
    int timeoutMs;
    Socket socket;
    OutputStream outStream;
    InputStream inStream;
    ConnectionKind fallback;
    public HttpWrapper wrapper;
    ConnType type;
    boolean provisioning = false;

    private int mode = 0;	// 0 = Normal mode, 1 = Encoded mode

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Cloning the packet means later changes the caller makes to its array do not alter what
     * send() writes.
     */
    public HttpSender(byte[] packet,String host,int port,ConnType type)
    {
        this.host = host;
        this.port = port;
        this.timeoutMs = 10000;

        this.packet = packet.clone();
        this.type=type;
        wrapper = new HttpWrapper();
        if(type == ConnType.PROV)
            provisioning = true;
    }

    /**
     * Formats the first l bytes as two-digit lowercase hex, each followed by a space, with a
     * newline before every 20th byte. Example: 25 bytes give a newline, 20 values, a newline, then
     * 5 values. Any exception, such as l running past the end of buf, returns the fixed failure
     * text instead.
     */
    public static String hexDump( byte[] buf, int l )
    {
        try
        {
            StringBuilder sb=new StringBuilder();
            for( int i=0; i<l; i++ )
            {
                if( i%20 == 0)
                    sb.append( "\n" );
                sb.append( String.format( "%02x ", buf[i]&0xFF ) );
            }
            return sb.toString();
        }
        catch (Exception ex)
        {
            return "failed to print hexdump";
        }
    }

    public void send(){
        if( provisioning ){

            Logger.log("Hello 1");
            try {
                socket = new Socket();
                // The connect waits at most timeoutMs (10 s). setSoTimeout then bounds any
                // blocking read on the socket.
                socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeoutMs);
                socket.setSoTimeout(timeoutMs);
                outStream = socket.getOutputStream();
                byte []wrapperPkt;
                //Encoded Http
                if(getMode()==1)
                {
                    // In mode 1 the packet goes through compressor.c first, and wrap receives the encoded
                    // length, not the original.
                    m.a.a.a.a.a compressor = new m.a.a.a.a.a();
                    byte [] encoded = compressor.c(packet);
                    Logger.log("Encoded Http Packet Length: "+ encoded.length);
                    wrapperPkt = wrapper.wrap(encoded, encoded.length,getMode(),true);
                }
                else { //Plain HTTP
                    wrapperPkt = wrapper.wrap(packet, packet.length,getMode(),true);
                }
                Logger.log("length of http wrapper: "+wrapperPkt.length);

                outStream.write( wrapperPkt, 0, wrapperPkt.length );
                outStream.flush();

                Logger.log( "Http msg sent to server successfull" );

                // The socket is closed right after the flush, because this path reads no reply.
                if(socket != null){
                    try {
                        socket.close();
                    } catch( IOException e ) {
                        Logger.logError("ng : Socket closing"+Log.getStackTraceString(e));
                    }
                }
            }catch( Exception e1 ) {
                Logger.logError("ng : Http send failed"+Log.getStackTraceString(e1));
                if(socket != null){
                    try {
                        socket.close();
                    } catch( IOException e2 ) {

                    }
                }
            }
        }
        else {

            Logger.log("Inside dum http");

            try
            {
                Logger.log("[TIMER-HTTP]"+" : Balance");
                // This constructor connects with no connect timeout of its own. Only reads are
                // bounded, by the setSoTimeout that follows.
                socket = new Socket(host,port);
                socket.setSoTimeout(timeoutMs);
                outStream = socket.getOutputStream();
                inStream = socket.getInputStream();
                byte []wrapperPkt;
                // Mode 1 takes effect only while one of these flags is set. Otherwise the plain
                // packet is wrapped even when mode is 1.
                if(IncomingInfo.balProxyFlag || IncomingInfo.balSipFlag)
                {
                    if(mode==1)
                    {
                        m.a.a.a.a.a compressor = new m.a.a.a.a.a();
                        byte [] encoded = compressor.c(packet);
                        Logger.log("Encoded Http Packet Length: "+ encoded.length);
                        wrapperPkt = wrapper.wrap(encoded, encoded.length,getMode(),false);
                    }
                    else { //Plain HTTP
                        wrapperPkt = wrapper.wrap(packet, packet.length,getMode(),false);
                    }
                }
                else
                {
                    wrapperPkt = wrapper.wrap(packet, packet.length,getMode(),false);
                }
                Logger.log("length of http wrapper: "+wrapperPkt.length);

                Logger.log("Balance HTTP Packet : "+hexDump(wrapperPkt,wrapperPkt.length));
                outStream.write( wrapperPkt, 0, wrapperPkt.length );
                outStream.flush();
                Logger.log( "Http msg sent to server successfull" );
                socket.close();
            }

            catch( Exception e2 ) {
                // Both branches close the socket and return, so no failure reaches the caller; it
                // is logged.
                Logger.logError("ng : Http send failed"+Log.getStackTraceString(e2));
                if(e2.getMessage() == null) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                else {
                    if(socket != null){
                        try {
                            socket.close();
                        } catch( IOException e ) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }

        }
    }
}
