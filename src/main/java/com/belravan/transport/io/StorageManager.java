/*
 * Keeps the penlet's internal storage in a static field set by init, and getLocalStorage returns
 * null until then.
 */
package com.belravan.transport.io;

import com.belravan.penlet.Penlet;
import com.belravan.storage.PenletStorage;

public class StorageManager {
	private static PenletStorage localStorage;
	
	public static void init(Penlet penlet) {
		localStorage = penlet.getContext().getInternalPenletStorage();
	}
	
	public static PenletStorage getLocalStorage() {
		return localStorage;
	}
}
