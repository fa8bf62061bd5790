/*
 * Wraps a native recognition core behind a long handle, built from a Cfg handle and freed the same
 * way Cfg frees its own. One native SetGram call handles grammars, and its fmt code chooses the
 * action: load a JSGF or LM grammar under a name, select a named grammar, or delete one. DecoderEx
 * drives it in a fixed order: select a grammar, start an utterance, feed samples through proc,
 * poll inSpeech and hyp after each block, then stop.
 */
package jni.velmevan.asr;

public class Core {
	/**
	 * These are the fmt codes for SetGram. ENUM_JSGF and ENUM_LM load the grammar in ctx, while
	 * ENUM_WORK and ENUM_DEL are sent with a null ctx and act only on the name.
	 */
	private static final int ENUM_WORK = 0;
	private static final int ENUM_JSGF = 1;
	private static final int ENUM_LM = 2;
	private static final int ENUM_DEL = -1;
	
	private static final native long New(long cfg);
	private static final native void Del(long ptr);
	private static final native void Reset(long ptr, long cfg);
	private static final native boolean LoadDic(long ptr, String fdict);
	private static final native boolean SetGram(long ptr, String name, String ctx, int fmt);
	private static final native boolean Start(long ptr, String name);
	private static final native boolean Stop(long ptr);
	private static final native boolean InSpeech(long ptr);
	private static final native int Proc(long ptr, short [] audio, int a_off, int size, boolean _proc_only, boolean _full_utt);
	private static final native String Hyp(long ptr);
	private static final native String Lookup(long ptr, String word);
	
	private long c_ptr = 0;
	public long raw(){
		return c_ptr;
	} 
	public Core(Cfg cfg) {
		this.c_ptr = Core.New(cfg.raw());
	}
	public void destroy(){
		long ptr = c_ptr;c_ptr = 0;
		if(ptr==0)return;
		Core.Del(ptr);
	}
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	
	/**
	 * Passes a new config handle to the existing native core. checkDecoder calls this after
	 * settings change instead of building a new Core.
	 */
	public void reset(Cfg cfg){
		Core.Reset(c_ptr, cfg.raw());
	}
	public boolean loadDic(String fdict) {
		return Core.LoadDic(c_ptr, fdict);
	}
	public boolean setGram(String name, String ctx, int fmt){
		return Core.SetGram(c_ptr, name, ctx, fmt);
	}
	public boolean addJsgfGram(String name, String ctx){
		return setGram(name,ctx,ENUM_JSGF);
	}
	public boolean addLmGram(String name, String ctx){
		return setGram(name,ctx,ENUM_LM);
	}
	public boolean selectGram(String name){
		return setGram(name,null,ENUM_WORK);
	}
	public boolean delGram(String name){
		return setGram(name,null,ENUM_DEL);
	}
	public boolean start(String name) {
		return Core.Start(c_ptr,name);
	}
	public boolean stop() {
		return Core.Stop(c_ptr);
	}
	public boolean inSpeech() {
		return Core.InSpeech(c_ptr);
	}
	/**
	 * Forwards size samples starting at a_off. DecoderEx always passes the whole 1024-sample block
	 * with offset 0 and both flags false.
	 */
	public int proc(short [] audio, int a_off, int size, boolean _proc_only, boolean _full_utt) {
		return Core.Proc(c_ptr,audio,a_off,size,_proc_only,_full_utt);
	}
	public String hyp() {
		return Core.Hyp(c_ptr);
	}
	public String lookup(String word) {
		return Core.Lookup(c_ptr,word);
	}
}
