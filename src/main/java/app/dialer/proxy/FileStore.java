/*
 * Keeps one text blob in the app's private files directory. writeFile replaces appfile.txt with
 * the bytes of a string, and readFile reads it back after logging every entry in that directory.
 * fileExists checks a name relative to the same directory. Read and write failures are logged, not
 * thrown.
 */
package app.dialer.proxy;

import android.content.Context;
import android.util.Log;

import com.app.homecall.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import lib.base.util.Logger;

public class FileStore {
	Context context;
	FileInputStream inStream = null;
	FileOutputStream outStream = null;
	String appFileName = "appfile.txt";
	String lastInfoFileName = "lastInfo.txt";
	
	public FileStore( Context _context ) {
		context = _context;
	}

	public String readFile(  ) {
		byte [] bbuf = new byte[ 4096];
		try {
			
			Logger.log("File Location is "+ context.getFilesDir());
			for(String s:context.getFilesDir().list())
				Logger.log("File is "+s);
			// A single read fills at most 4096 bytes. The string is built from the whole buffer,
			// so if opening or reading fails, the zero-filled buffer is returned rather than null.
			inStream = context.openFileInput( appFileName );
			inStream.read( bbuf );	
			inStream.close();
		}catch( Exception e ){
			Logger.logError("ng : Exception:"+ Log.getStackTraceString( e ));
		}
		
		return new String( bbuf);
	}
	
	public boolean fileExists(String path){
        File file=new File(context.getFilesDir(), path);
        if(file.exists())
        	return true;
        return false;
    }
	
	public void writeFile( String str ){
		try {
			Logger.log("Storing data");
			// MODE_PRIVATE truncates earlier content, so each call replaces the file instead of
			// appending to it.
			outStream = MainActivity.appContext.openFileOutput( appFileName, Context.MODE_PRIVATE );
			outStream.write( str.getBytes() );	
			outStream.close();
		} catch( Exception e ) {
			Logger.logError("ng : Exception:"+ Log.getStackTraceString( e ));
			try {
				if( outStream != null )
					outStream.close();
			} catch( Exception e2 ) {}
		}
	}
	
}
