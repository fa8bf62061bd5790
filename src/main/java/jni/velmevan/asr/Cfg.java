/*
 * Wraps a native configuration object held as a long handle that New() allocates and Del() frees.
 * Each setter and getter passes that handle and a string key straight to a native call, and the
 * setters return this so calls can be chained. Core takes the handle through raw() when it is
 * built or reset.
 */
package jni.velmevan.asr;

public class Cfg {
	private static final native long New();
	private static final native void Del(long ptr);
	private static final native void SetBoolean(long ptr, String key, boolean val);
	private static final native void SetInt(long ptr, String key, int val);
	private static final native void SetFloat(long ptr, String key, double val);
	private static final native void SetString(long ptr, String key, String val);
	private static final native boolean Exists(long ptr, String key);
	private static final native boolean GetBoolean(long ptr, String key);
	private static final native int GetInt(long ptr, String key);
	private static final native double GetFloat(long ptr, String key);
	private static final native String GetString(long ptr, String key);
	
	private long c_ptr = 0;
	public long raw(){
		return c_ptr;
	} 
	public Cfg() {
		c_ptr = New();
	}
	public void destroy(){
		// The handle is zeroed before it is freed, so a second destroy(), such as the one
		// finalize() makes after an explicit call, returns at the check and does not free the
		// native object twice.
		long ptr = c_ptr;c_ptr = 0;
		if(ptr==0)return;
		Del(ptr);
	}
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	public Cfg setBoolean(String key, boolean val) {
		SetBoolean(c_ptr, key, val);
		return this;
	}
	public Cfg setInt(String key, int val) {
		SetInt(c_ptr, key, val);
		return this;
	}
	public Cfg setFloat(String key, double val) {
		SetFloat(c_ptr, key, val);
		return this;
	}
	public Cfg setString(String key, String val) {
		SetString(c_ptr, key, val);
		return this;
	}
	public boolean exists(String key) {
		return Exists(c_ptr, key);
	}
	public boolean getBoolean(String key) {
		return GetBoolean(c_ptr, key);
	}
	public int getInt(String key) {
		return GetInt(c_ptr, key);
	}
	public double getFloat(String key) {
		return GetFloat(c_ptr, key);
	}
	public String getString(String key) {
		return GetString(c_ptr, key);
	}
}
