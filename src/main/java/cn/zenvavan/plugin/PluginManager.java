/*
 * Runs NFC exchanges with an IsoDep tag through one shared instance. initAdapter finds the adapter
 * and builds the intent filters and tech lists. enableForeground routes tag intents to the given
 * activity. handleTag, called with such an intent, sends the bytes set by setPendingData as a
 * framed request and passes the decoded reply to the listener. A random session id ties requests
 * to replies and lasts until reset, which also clears the pending data and the paused and
 * connected flags. pause makes handleTag ignore tags until reset.
 */
package cn.zenvavan.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.util.Log;

import java.util.Random;

public final class PluginManager {

    private Activity activity;
    private PendingIntent pendingIntent;
    private NfcAdapter adapter = null;
    private IntentFilter[] filters;
    private String[][] techLists;
	private byte[] pendingData;
	private PluginDataListener listener;
	private int sessionId;
    
    private final Random random = new Random();
    private boolean paused=false;
    private boolean connected=false;
    
    

    /**
     * Clearing the stored activity lets the next enableForeground register again, even for the
     * same activity class.
     */
    @SuppressWarnings("deprecation")
	public final void disableForeground(Activity activity) {
        if(adapter!=null)
            adapter.disableForegroundDispatch(activity);
        
        this.activity=null;
    }

    
    public final void initAdapter(Context context) {    
        // Foreground dispatch needs API 10; on older versions adapter stays null, so
        // enableForeground and handleTag return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            return;
        try{
        	adapter=NfcAdapter.getDefaultAdapter(context);
        }catch(Exception e){
        	adapter=null;
        	return;
        }
        // A missing adapter, or one that is switched off, is logged and leaves filters and
        // techLists unset.
        if (adapter == null) {
        	Log.d(getClass().getName(), "手机不支持NFC功能！");
            return;
        }
        if (!adapter.isEnabled()) {
        	Log.d(getClass().getName(), "手机NFC功能没有打开！");
            return;
        }

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        
        try {
        	ndef.addDataType("*/*");
        }

        catch (MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        this.filters = new IntentFilter[] { ndef, tech, tag };
        // A single inner list means a tag must offer Ndef, IsoDep and NfcA together to match.
        this.techLists = new String[][] {{ Ndef.class.getName(), IsoDep.class.getName(), NfcA.class.getName() } };
    }

	public final void handleTag(Intent intent) {
		if(adapter==null)
			return;
		if(!adapter.isEnabled())
			return;
		
		if (this.paused)
			return;
		
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		IsoDep isoTag = null;
		try{
			isoTag = IsoDep.get(tag);

			// Allows up to 20000 ms for each transceive.
			isoTag.setTimeout(20000);
			isoTag.connect();
			
			// connected becomes true once connect succeeds, even with no data pending, and stays
			// true until reset.
			connected=true;

			final byte[] pending=pendingData;
			// With nothing pending, the tag is only connected and then closed in finally.
			if (pending == null) {
				return;
			}
			
			// the session id is created once and kept until reset()
			if(this.sessionId==0){
				this.sessionId=this.random.nextInt();
			}
			
			ByteArrayBuilder builder = new ByteArrayBuilder();
			builder.write(pending);
			final byte[] request = PacketCodec.encodeFrame(builder.toByteArray(), this.sessionId);
			PacketCodec.dumpHex("TT0", request);
			final byte[] response = isoTag.transceive(request);
			PacketCodec.dumpHex("RE1", response);
			
			// decodeFrame throws on any mismatch; the exception is printed and the listener is not
			// called.
			byte[] buffer=PacketCodec.decodeFrame(response,this.sessionId);
			if (this.listener != null)
				this.listener.onData(buffer);
							
        } catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The tag link is released after each exchange.
			try {
				if (isoTag != null)
					isoTag.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		
	}

    public final void setListener(PluginDataListener listener){
    	this.listener=listener;
    }
    
	public final void setPendingData(byte[] pending) {
		this.pendingData=pending;		
	}
    
    public final void reset(){
    	this.sessionId=0;
    	this.paused=false;
    	this.connected=false;
		this.pendingData=null;
    }

	public final void enableForeground(Activity activity) {
	    if(adapter==null)
	    	return;

	    // If an activity of the same class is already registered, nothing is redone; a different
	    // class replaces the stored one.
	    if(this.activity==null)
	    {
	    	this.activity=activity;	    	
	    }
	    else if(this.activity.getClass().equals(activity.getClass())){
	    	return;
	    }
	    else
	    {
	    	this.activity=activity;
	    }
	    
        // The PendingIntent reopens the activity with SINGLE_TOP, so a running instance on top
        // gets the tag through onNewIntent.
        pendingIntent = PendingIntent.getActivity(this.activity, 0, 
        		new Intent(this.activity, this.activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        		0);
    	adapter.enableForegroundDispatch(activity, this.pendingIntent, this.filters, this.techLists);
	}
    
    
	public final void pause() {
		this.paused=true;
	}
	
	/**
	 * Private constructor; getInstance lazily creates the single shared instance.
	 */
	private PluginManager(){}
	
	private static PluginManager instance;
	
	public static PluginManager getInstance(){
		if(instance==null)
			instance=new PluginManager();
		return instance;
	}
	
	public final boolean isConnected() {
		return this.connected;		
	}
		
}
