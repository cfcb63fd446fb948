/*
 * Creates one shared Gson lazily on the first get(), relying on JVM class initialization of Holder
 * for thread safety.
 */
package hu.lantevio.android.sundayopen.util;

import com.google.gson.Gson;

public class GsonInstance {

	private GsonInstance() { }
	
	public static Gson get() {

		return Holder.instance;
	}
	
	private static class Holder {
		private static Gson instance = new Gson();  
	}
	
}
