/*
 * Runs one HTTP request off the UI thread and reports the outcome to a TaskCallback. onPreExecute
 * asks the callback whether to run, and doInBackground passes the first parameter set to
 * sendRequest. sendRequest first registers a client id if none is stored and params lacks
 * noNewClient. It then adds clientId, i_source and userId, and sets proxy type and timeout from
 * the active network. Failures are returned as this task's result map with a "_____error" entry
 * rather than thrown, and onPostExecute routes the map to onFailure or onSuccess.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.meltavo.net.http.HttpClient;
import cn.meltavo.net.http.HttpConfig;
import cn.meltavo.net.http.HttpException;
import cn.meltavo.net.http.HttpResponse;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.vo.User;

import java.io.IOException;
import java.net.MalformedURLException;

public final class CommAsyncTask extends AsyncTask{
	/**
	 * Every error handler writes the _____error key into this one map and returns it.
	 */
	private final RequestParams result = new RequestParams();
	private HttpClient httpClient = null;
    /**
     * Set from the callback in onPreExecute; when false, doInBackground returns null and no
     * callback method runs afterwards.
     */
    private boolean enabled = true;
	private Context context = null;
	private String requestPath = null;
	private TaskCallback callback = null;
	
	public CommAsyncTask(Context context, String requestPath, TaskCallback callback){
		try {
			// The base URL comes from preferences; a malformed one ends construction with a
			// RuntimeException.
			httpClient = new HttpClient(UserPrefs.getInstance(context).getCommUrl());
		} catch (MalformedURLException e) {
			throw new RuntimeException("初始化连接出错");
		}
		this.context = context;
		this.callback = callback;
		this.requestPath = requestPath;
	}
		
	private RequestParams handleApiError(HttpException error) {
        String errorMessage = error.getMessage();
        result.put("_____error", "操作失败：" + errorMessage);
        return result;
    }

    private RequestParams handleIoError(IOException ioe) {
        ioe.printStackTrace();
        String errorMessage = null;
        // The message tells a missing connection apart from other network errors by checking
        // isNetworkAvailable at the time of failure.
        if (!isNetworkAvailable(context))
            errorMessage = "无法连接到网络，请检查网络设置";
        else
            errorMessage = "网络错误";
        result.put("_____error", errorMessage);
        
        return result;
    }

    private RequestParams handleErrorMessage(String errorMessage) {
        result.put("_____error", errorMessage);
        return result;
    }
	
	private void configureTimeout() {
		int connectionTimeout;
    	
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        // proxyType -1 is the default, changed only for the listed mobile extra-info values; proxy
        // type and timeout are static fields on HttpConfig, shared rather than held per task.
        HttpConfig.proxyType = -1;

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            	connectionTimeout = 15 * 1000;
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = ni.getExtraInfo();
                if (extraInfo != null) {
                    extraInfo = extraInfo.trim().toLowerCase();
                    // extraInfo is trimmed and lower-cased first, so " CMWAP " also matches.
                    if (extraInfo.equals("cmwap") || extraInfo.equals("uniwap")) {
                        HttpConfig.proxyType = 0;
                    } else if (extraInfo.equals("ctwap")) {
                    	HttpConfig.proxyType = 1;
                    }
                }
                // GPRS, CDMA and EDGE subtypes get 30 seconds and other mobile links 20; Wi-Fi,
                // other network types and no active network get 15.
                if (ni.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
                        || ni.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA
                        || ni.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                	connectionTimeout = 30 * 1000;
                } else {
                	connectionTimeout = 20 * 1000;
                }
            } else {
            	connectionTimeout = 15 * 1000;
            }
        } else {
        	connectionTimeout = 15 * 1000;
        }
        HttpConfig.timeout = connectionTimeout;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		// Any exception during the check is logged and counted as no network.
		try {
			// test network connection
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
					result = true;
				}

			}
		} catch (Exception e) {
			Log.v("mcn", e.toString());
			result = false;
		}
		return result;
	}
	
	public final RequestParams sendRequest(RequestParams params) {
		RequestParams result = null;
		if(httpClient == null){
			this.result.put("_____error", "取服务器列表出错，请稍后再试");
			result = this.result;
		}else{
			UserPrefs userPrefs = UserPrefs.getInstance(context);
			String clientId = userPrefs.getClientId();
			
			// With noNewClient set, registration is skipped and the request goes on with a null
			// clientId.
			if(clientId == null){
				//如果无clientId则需要向服务器注册一个
				if(!params.has("noNewClient")){
					RequestParams newParams = PassApi.buildCommonParams(context);
					try {
						// Timeout and proxy are set again before each of the two requests, so each
						// uses the network state at its own start.
						this.configureTimeout();
						HttpResponse response = httpClient.request("newClient",newParams);
			            if (response.error != null && response.error.length() > 0){
			            	result = handleErrorMessage(response.error);
			            	return result;
			            }else{
			            	// The new id is saved at once, so later tasks skip registration.
			            	clientId = ((RequestParams) response.data).getString("clientId");
			            	UserPrefs.getInstance(context).setClientId(clientId);
			            }
					} catch (IOException ioe) {
			            result = handleIoError(ioe);
			            return result;
			        } catch (HttpException hte) {
			        	result = handleApiError(hte);	
			        	return result;
			        }
				}
			}
			
			params.put("clientId", clientId);
			params.put("i_source", 1);
			User curUser = userPrefs.getUser();
			
			if(curUser != null && curUser.userId != null){
				params.put("userId", curUser.userId);
			}
			
			try {
				this.configureTimeout();
				
				HttpResponse r = this.httpClient.request(this.requestPath, params);
				if (r.error != null && r.error.length() != 0) {
					return handleErrorMessage(r.error);
				} else
					return (RequestParams) r.data;
			} catch (IOException ioe) {
				result =  handleIoError(ioe);
			} catch (HttpException hte) {
				result = handleApiError(hte);	
			}
		}
		
		return result;

	}

	public final void deliverResult(RequestParams result){
		if(result != null){
			// Any map holding _____error counts as a failure, including a server reply whose data
			// carries that key.
			if(result.has("_____error")){
				String errorMsg = result.getString("_____error");
				
				// When the error text contains the missing-client message, the stored id is
				// cleared, so the next request without noNewClient registers again.
				if(errorMsg.contains("客户端信息不存在，请重新安装")){
					UserPrefs.getInstance(context).setClientId(null); //清空相关数据
				}
				
				Log.d("CommAsyncTask:"+this.requestPath, errorMsg);
				
				if(callback != null){
					callback.onFailure(errorMsg);
				}
			}else{
				if(callback != null){
					callback.onSuccess(result);
				}
			}
		}
	}
	
	@Override
	protected final Object doInBackground(Object... paramsArray) {
		// Only the first RequestParams given to execute() is sent.
		if(enabled){
			return this.sendRequest((RequestParams) paramsArray[0]);
		}else{
			return null;
		}
	}

	@Override
	protected final void onCancelled(){
		if(callback != null){
			callback.onFailure("Cancelled Task");
		}
	}
	
	@Override
	protected final void onPostExecute(Object result){
		this.deliverResult((RequestParams)result);
	}
	
    @Override
    protected final void onPreExecute() {
    	if(callback != null){
    		// Without a callback the task stays enabled and sends the request, but the result
    		// reaches no one.
    		enabled = callback.isEnabled();
    	}
    }
	
}
