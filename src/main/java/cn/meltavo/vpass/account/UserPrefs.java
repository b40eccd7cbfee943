/*
 * Keeps the signed-in user's profile, per-provider login data and server selection in one private
 * SharedPreferences file, behind a single shared instance. The static prefs and editor are set
 * only by the first getInstance call, so every static helper needs getInstance to have run once
 * before it is used, or it throws NullPointerException. Token, uid, expiry and screen name are
 * stored under parallel key arrays chosen by a provider index. The server URLs live in memory:
 * getCommUrl fills them lazily through loadServerConfig, which picks test or live mode and
 * persists the choice under "testServer".
 */
package cn.meltavo.vpass.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;

import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class responsible persist and provide basic user preference information.
 * 
 */
public final class UserPrefs {

	
	/**
	 * Created once; a later getInstance call ignores its Context argument.
	 */
	private static UserPrefs instance = null;
	
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	
	/**
	 * One User object is reused by getUser, so each call overwrites the fields that earlier
	 * callers already hold.
	 */
	private User user = null;
	
	/**
	 * The four arrays are indexed alike: type 0, 1 or 2 selects one provider's keys in each, and
	 * any other type throws ArrayIndexOutOfBoundsException.
	 */
	private String[]  uidKeys = {"sinaUId", "qqLoginUId", "rrLoginUId"};
	private String[]  expiresInKeys = {"sinaExpiresIn", "qqLoginExpiresIn", "rrLoginExpiresIn"};
	private String[]  tokenKeys = {"sinaToken", "qqLoginToken", "rrLoginToken"};
	private String[]  screenNameKeys = {"sinaScreenName", "qqLoginScreenName", "rrLoginScreenName"};
	
	private String baseUrl;
	private String commUrl = null;
	private boolean testServer;
	
	/**
	 * Not synchronized: the null check and the assignment of all three statics are not atomic.
	 */
	static public UserPrefs getInstance(Context context) {
		if(null==instance) {
			instance = new UserPrefs();
			prefs = context.getSharedPreferences("zenvavan", Context.MODE_PRIVATE);
			editor = prefs.edit();
		}
		return instance;
	}
	
	/**
     * Gets the user currently logged in.
     * 
     * @return a User instance
     */
    public final User getUser() {
    	User ret = null;

    	// A missing "userid" means no one is signed in, and the method returns null without
    	// touching the cached User.
    	String userId = prefs.getString("userid", null);
        if (userId != null) {
        	if (user == null) {
        		user = new User();
        	}
        	user.userId = userId;
        	// Absent profile fields come back as empty strings, never null.
        	user.userName = prefs.getString("username", "");
        	user.gender = prefs.getString("usergender", "");
        	user.birthday = prefs.getString("userbirthday", "");
        	user.mobileNo = prefs.getString("usermobileno", "");
        	user.loginName = prefs.getString("loginname", "");
        	ret = user;
        }
        
        return ret;
    }

    public final String getToken(int type) {
		return prefs.getString(tokenKeys[type], null);
	}
	
    /**
     * Stages every removal and applies them in one commit, so readers never see a half-cleared
     * user; it also drops the pin and the keys of all three providers.
     */
    public final void clearUser() {
        editor.remove("userid");
        editor.remove("username");
        editor.remove("usergender");
        editor.remove("userbirthday");
        editor.remove("usermobileno");
        editor.remove("pin");
        for(int i = 0; i < uidKeys.length; i++) {
        	editor.remove(uidKeys[i]);
        	editor.remove(expiresInKeys[i]);
        	editor.remove(screenNameKeys[i]);
        	editor.remove(tokenKeys[i]);
        }
        editor.commit();
    }

	/**
	 * A null token deletes the stored key instead of writing null.
	 */
	public final void setToken(int type, String token) {
		if(token == null)
			editor.remove(tokenKeys[type]);
		else
			editor.putString(tokenKeys[type], token);
		editor.commit();
	}
	
	public final String getExpiresIn(int type) {
		return prefs.getString(expiresInKeys[type], null);
	}
	
	public final boolean isTestServer() {
		return testServer;
	}
	
	/**
	 * Rebuilds both URLs at once and persists the flag, so the next loadServerConfig without a
	 * config file keeps this mode.
	 */
	public final void setTestServer(boolean testServer) {
		this.testServer = testServer;
		if(this.testServer)
			baseUrl = "https://acc2.servicetest.example";
		else
			baseUrl = "https://acc2.service.example";
		commUrl = String.format("%s/comm", baseUrl);
		setBoolean("testServer", this.testServer);
	}
	
	/**
	 * Private so that instances come only from getInstance; leaving commUrl null makes the first
	 * getCommUrl run loadServerConfig.
	 */
	private UserPrefs() {
		testServer = false;
		baseUrl = "https://acc2.service.example";
		commUrl = null;
	}
	
    
	/**
	 * A null value removes the stored expiry, as in setToken.
	 */
	public final void setExpiresIn(int type, String expiresIn) {
		if(expiresIn == null)
			editor.remove(expiresInKeys[type]);
		else
			editor.putString(expiresInKeys[type], expiresIn);
		editor.commit();
	}
	
	public final String getUid(int type) {
		return prefs.getString(uidKeys[type], null);
	}

    /**
     * Unlike setToken, a null uid leaves the old value stored, and commit still runs with nothing
     * staged.
     */
    public final void setUid(int type, String uid) {
        if(uid != null)
            editor.putString(uidKeys[type], uid);
        editor.commit();
    }
	
    public final String getScreenName(int type) {
		return prefs.getString(screenNameKeys[type], null);
	}
	
	/**
	 * A null name is ignored and nothing is committed.
	 */
	public final void setScreenName(int type, String screenName) {
		if(screenName != null) {
			editor.putString(screenNameKeys[type], screenName);
			editor.commit();
		}
	}
	
	/**
	 * Clears one provider's four keys and leaves the user profile and the other providers
	 * untouched.
	 */
	public final void clearAccount(int type) {
		editor.remove(uidKeys[type]);
		editor.remove(expiresInKeys[type]);
		editor.remove(tokenKeys[type]);
		editor.remove(screenNameKeys[type]);
		editor.commit();
	}
	
	/**
	 * The first line of serverconfig.txt at the root of external storage only selects the mode;
	 * commUrl is rebuilt from baseUrl at the end either way.
	 */
	public final void loadServerConfig() {
        BufferedReader reader = null;
        File extDir = Environment.getExternalStorageDirectory();
        if(extDir.exists() && extDir.isDirectory()) {
        	File file = new File(extDir, "serverconfig.txt");
        	if(file.exists()) {
	        	try {
	        		reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
	        		// readLine returns null on an empty file, which sends control to the stored
	        		// flag below, as a missing file or a read error does.
	        		commUrl = reader.readLine();
	        	}catch(Exception e) {
	        		commUrl = null;
	        	}
	        	finally {
	        		// clean up
		        	if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	        	}
        	}
        }
        
        // With no usable line, the persisted "testServer" flag decides, and it defaults to false.
        if(commUrl == null) {
        	testServer = getBoolean("testServer");
        }
        else {
        	// Any line that contains the test host name turns on test mode; every other line means
        	// the live server, and the result is saved for later runs without the file.
        	testServer = (commUrl.contains("servicetest.example"));
        	setBoolean("testServer", testServer);
        }
        
        if(testServer)
			baseUrl = "https://acc2.servicetest.example";
		else
			baseUrl = "https://acc2.service.example";
        // For example, in test mode commUrl becomes the test base URL followed by "/comm".
        commUrl = String.format("%s/comm", baseUrl);
	}
	
	public final void toggleTestServer() {
		setTestServer(!testServer);
	}
	
	/**
	 * Only the first call, or a call after a read error, reaches loadServerConfig; later calls
	 * return the cached URL.
	 */
	public final String getCommUrl() {
		if(commUrl == null)
			loadServerConfig();
		return commUrl;
	}

	public final String getBaseUrl() {
		return baseUrl;
	}
	
	static public void remove(String tag) {
		editor.remove(tag);
		editor.commit();
	}

	static public void setInt(String tag, int value) {
		editor.putInt(tag, value);
		editor.commit();
	}
	

	static public int getInt(String tag) {
		// An absent key reads as 1, not 0.
		return prefs.getInt(tag, 1);
	}
	
	
    /**
     * Saves an array of bytes to the preference store. Suitable for storing
     * binary data such as image icons.
     *
     * @param tag   the tag for the value
     * @param value the value
     */
	static public void setBytes( String tag, byte[] value ) {
		if( value == null) {
	        editor.remove(tag);		
		}
		else {
			// NO_WRAP stores the Base64 text without line breaks, and getBytes decodes it with the
			// same flag.
			String asString = new String(Base64.encode(value, Base64.NO_WRAP));
			editor.putString(tag, asString);		
		}
		editor.commit();
	}
	
	
    static public void setClientId( final String value ) {
        editor.putString("clientId", value);
        editor.commit();
    }

    static public String getClientId() {
        return prefs.getString("clientId", null);
    }
    
    /**
     * Both null and an empty string remove the pin, so getPin then returns null.
     */
    static public void setPin( final String value ) {
        if( (value == null) || ("".equals( value )))
            editor.remove("pin");
        else
            editor.putString("pin", value);
        editor.commit();
    }
    
    static public String getPin() {
        return prefs.getString("pin",null);
    }

	static public String getAppSource(Context context) {
		// The value is read through CommonUtils once and cached here, so later calls return the
		// stored string without reading again.
		String appsource= prefs.getString("appSource", null);
		if(appsource==null){
			appsource=CommonUtils.readFirstLine(context);
			//写入preferences
			editor.putString("appSource", appsource);
			editor.commit();
		}
		return appsource;
	}
	
	static public void setBoolean(String tag,boolean value) {
		editor.putBoolean(tag, value);
		editor.commit();
	}
	
    static public void setCity( final String value ) {
        editor.putString("city", value);
        editor.commit();
    }
    
    static public String getCity() {
        return prefs.getString("city",null);
    }
    
    static public void setLatitude(long value) {
        editor.putLong("latitude", value);
        editor.commit();
    }
    
    static public void setLongitude(long value) {
        editor.putLong("longitude", value);
        editor.commit();
    }
    
    static public long getLatitude() {
        // Coordinates are stored as whole longs, and a missing one reads as 0.
        return prefs.getLong("latitude",0);
    }
    
    static public long getLongitude() {
        return prefs.getLong("longitude",0);
    }
	

    /**
     * Gets a value for the given tag from the preference store.
     *
     * @return the value, or null if there is no value
     */
    static public String getString(String tag) {
        return prefs.getString(tag, null);
    }
    
    
    /**
     * Gets a value for the given tag from the preference store.
     *
     * @return the value, or null if there is no value
     */
    static public byte[] getBytes(String tag) {    	
    	String asString = prefs.getString(tag, null);
		if( asString == null )
    		return null;
		else {
			// Reverses setBytes; a stored string that is not valid Base64 makes Base64.decode
			// throw IllegalArgumentException.
			byte[] asBytes = Base64.decode(asString.getBytes(), Base64.NO_WRAP);
	    	return asBytes;
		}
    }
    
    /**
     * Sets the value for the given tag in the preference store.
     *
     * @param tag   the tag for the value
     * @param value the value
     */
    static public void setString(String tag, String value) {
    	if( value == null ) {
    		editor.remove(tag);
    	}
    	else {
    		editor.putString(tag, value);
    	}
        editor.commit();
    }
    
    /**
     * Sets the information about the current user.
     * 
     * @param user the user to save
     */
    public static void saveUser(User user) {
    	// Throws NullPointerException when user is null.
    	saveUserInfo(user.userId, user.userName, user.gender, user.birthday,user.mobileNo,user.loginName);
    }
    public static void saveUserInfo(String userid, String username,String usergender,String userbirthday,String usermobileno,String loginname) {
        		
    	// A null id keeps the stored id; the other fields are written as given, all in one commit.
    	if (userid != null) {
    		editor.putString("userid", userid);
    	}
    	
        editor.putString("username", username);
        editor.putString("usergender", usergender);
        editor.putString("userbirthday", userbirthday);
        editor.putString("usermobileno", usermobileno);
        editor.putString("loginname", loginname);
        editor.commit();
    }

    /**
     * Gets a boolean value for the given tag from the preference store.
     *
     * @param tag the tag for which the value will be returned
     * @return the value, or false if there is no value
     */
    static public boolean getBoolean(String tag) {
        return prefs.getBoolean(tag, false);
    }
}
