/*
 * Properties files are read from and written to the penlet's local storage taken from
 * StorageManager, so StorageManager.init must run first. load returns an empty Properties when the
 * file does not exist, and both methods close their streams, printing close errors instead of
 * throwing them.
 */
package com.belravan.transport.io;

import com.belravan.ext.util.Log;
import com.belravan.ext.util.Properties;
import com.belravan.storage.PenletStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * An util class to load and store property files in the local penlet storage
 *
 */
public class PropertyFile {
	
	public static Properties load(String fileName) throws IOException {
		PenletStorage storage = StorageManager.getLocalStorage();
		
		Properties props = new Properties();
		InputStream in = null;
		try {			
			// A missing file is not an error, and the caller receives an empty Properties.
			if (storage.exists(fileName)) {
				Log.info("Load prop file: " + fileName);
				
				in = storage.openInputStream(fileName);
				props.load(in);
			} else {
				Log.info(fileName + " not exist");
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		
		return props;
	}
	
	public static void store(Properties props, String fileName) throws IOException {
		PenletStorage storage = StorageManager.getLocalStorage();
		
		OutputStream out = null;
		try {
			out = storage.openOutputStream(fileName);
			
			// No header comment is written into the file.
			props.store(out, null);
			out.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}	
}
