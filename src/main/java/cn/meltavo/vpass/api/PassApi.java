/*
 * Builds request parameters for remote operations and turns response parameters into app objects.
 * Each request method fills a fresh RequestParams and hands it, with an operation name and a
 * callback, to execute, which runs it through a new CommAsyncTask. buildTemplate and buildCard
 * convert response data, and buildCard copies a matching Template from a map keyed the way
 * buildTemplate fills templateId. applyUserInfo writes a user response into UserPrefs, and some
 * requests read the stored user and PIN back.
 */
package cn.meltavo.vpass.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.CommAsyncTask;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Logs;
import cn.meltavo.vpass.vo.Region;
import cn.meltavo.vpass.vo.StampOffData;
import cn.meltavo.vpass.vo.Template;
import cn.meltavo.vpass.vo.User;

import java.util.Hashtable;

public final class PassApi {

	/**
	 * Collects device and app details shared by requests. os is fixed to android. ua joins model,
	 * OS release and screen size with '#', so for a 1080 by 1920 screen the last part reads
	 * 1080X1920. imei comes from the telephony service. If the app's own package info cannot be
	 * found, the version keys are left out and the params are still returned.
	 */
	public static RequestParams buildCommonParams(Context ctx){
		RequestParams rp = new RequestParams();
		rp.put("os", "android");
		// ua
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		String resolution = String.format("%dX%d", dm.widthPixels, dm.heightPixels);
		rp.put("ua", String.format("%s#%s#%s", Build.MODEL,Build.VERSION.RELEASE,resolution));
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		rp.put("imei", tm.getDeviceId());
		
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pki = null;
			String pkgName = ctx.getPackageName();
			pki = pm.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS );
			rp.put("verCode", pki.versionCode);
			rp.put("verStr", pki.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return rp;
	}
	
	
	/**
	 * 将返回结果转换为应用程序能使用的对象数据
	 */
	public static Card buildCard(RequestParams rp, Hashtable<String, Template> templateMap){
		Card card = new Card();
		// Only the id is treated as optional; title and template key are read without a presence
		// check.
		card.cardId = rp.has("_id") ? rp.getString("_id") : null;
		card.cardTitle = rp.getString("t_skin_id");
		String tempKey = rp.getString("t_sku");

		// The matched template is copied into a new Template so the card does not hold the map's
		// instance. Cloning the regions array gives the card its own array, though the Region
		// objects in it are shared. No map or no match leaves card.template null.
		if(templateMap != null){
			Template template = templateMap.get(tempKey);
			if(template != null){
				Template newNode = new Template();
				newNode.templateId = template.templateId;
				newNode.templateUrl = template.templateUrl;
				newNode.regions = template.regions != null ? template.regions.clone() : null;
				newNode.templateName = template.templateName;
				card.template = newNode;
			}
		}
		card.cardType = rp.getInt("status");
		RequestParams extRp = new RequestParams();
		// The whole response, nested params included, is also kept flattened in extras, so a
		// nested value such as offline's id can be read under the key offline.id.
		flattenInto(rp, extRp, null);
		
		card.extras = extRp;
		card.setTags(rp.has("stamp") ? rp.getStringArray("stamp") : null);
		
		if(rp.has("logs")){
			Object[] objs = (Object[]) rp.get("logs");
			int size = objs.length;
			if(size > 0){
				// logs are stored in reverse order
				card.logs = new Logs[size];
				// size-- > 0 decrements before the body runs, so entry i lands at index size-1-i.
				// With three logs, objs[0] goes to logs[2] and objs[2] goes to logs[0]. An empty
				// array never assigns card.logs.
				for(int i = 0; size-- > 0; ++i){
					RequestParams eachLogInfRp = (RequestParams)objs[i];
					Logs logInf = new Logs();
					logInf.description = eachLogInfRp.has("desc") ? eachLogInfRp.getString("desc") : "";
					logInf.time = eachLogInfRp.has("time") ? eachLogInfRp.getString("time") : "";
					card.logs[size] = logInf;
				}
			}
		}
		card.sortOrder = rp.has("sgFlag") ? rp.getInt("sgFlag") : 0;
		card.giveType = rp.has("giveType") ? rp.getInt("giveType") : 0;
		
		// The offline entry is optional; when it yields params, its fields fill a StampOffData
		// tagged with this card's id.
		RequestParams offlineRp = (RequestParams) rp.get("offline");
		if(offlineRp != null){
			StampOffData stampOffData = new StampOffData();
			stampOffData.cardId = card.cardId;
			stampOffData.id = offlineRp.getString("id");
			stampOffData.data = (byte[]) offlineRp.get("data");
			stampOffData.key = offlineRp.getInt("key");
			stampOffData.periodEnd = offlineRp.getLong("periodEnd");
			stampOffData.vcode= offlineRp.getInt("vcode");
			stampOffData.code = offlineRp.getString("code");
			card.stampOff = stampOffData;
		}
		// A card is enabled only when newFlag is 1 and status is 0. With newFlag 1 and status 2,
		// enabled is first set true and then turned off by the status check.
		int newFlag = rp.has("newFlag") ? rp.getInt("newFlag") : 0;
		card.enabled = (newFlag == 1);
		int cardStatField = Integer.parseInt(""+card.cardType);
		if(cardStatField != 0){
			card.enabled = false;
		}
		
		return card;
	}
	
	/**
	 * t_sku becomes templateId, which is the key buildCard uses to look templates up, and
	 * t_skin_id becomes templateName. Without a region key, regions stays null; an empty region
	 * array gives zero regions.
	 */
	public static Template buildTemplate(RequestParams rp) {
		Template template = new Template();
		template.templateId =  rp.has("t_sku") ? rp.getString("t_sku") : null;
		
		template.templateName =  rp.has("t_skin_id") ? rp.getString("t_skin_id") : null;
		template.templateUrl =  rp.has("material") ? rp.getString("material") : null;
		
		if(rp.has("region")){
			Object[] objs = (Object[]) rp.get("region");
			int size = objs.length;
			Region[] regions = new Region[size];
			for(int i = 0; i < size; ++i){
				RequestParams eachRegion = (RequestParams)objs[i];
				Region newSingle = new Region();
				
				// Absent numeric fields default to 0 and absent text fields to null, but id is
				// read unconditionally. sortOrder is filled from the rowSpace key.
				newSingle.height = eachRegion.has("height") ? eachRegion.getInt("height") : 0;
				newSingle.regionId = eachRegion.getString("id");
				newSingle.imageFile = eachRegion.has("imgF") ? eachRegion.getString("imgF") : null;
				newSingle.imageScale = eachRegion.has("imgScale") ? eachRegion.getInt("imgScale") : 0;
				newSingle.left = eachRegion.has("left") ? eachRegion.getInt("left") : 0;
				newSingle.rightOf = eachRegion.has("rightOf") ? eachRegion.getString("rightOf") : null;
				newSingle.textAlign = eachRegion.has("textAlign") ? eachRegion.getString("textAlign") : null;
				newSingle.textColor = eachRegion.has("textColor") ? eachRegion.getString("textColor") : null;
				newSingle.textFile = eachRegion.has("textF") ? eachRegion.getString("textF") : null;
				newSingle.top = eachRegion.has("top") ? eachRegion.getInt("top") : 0;
				// visible defaults to true when absent. When present, only the string true
				// (ignoring case) keeps it true, so yes or 1 hide the region.
				newSingle.visible = eachRegion.has("visible") ? Boolean.parseBoolean(eachRegion.getString("visible")) : true;
				newSingle.width = eachRegion.has("width") ? eachRegion.getInt("width") : 0;
				newSingle.maxRows = eachRegion.has("maxRows") ? eachRegion.getInt("maxRows") : 0;
				newSingle.sortOrder = eachRegion.has("rowSpace") ? eachRegion.getInt("rowSpace") : 0;
				
				regions[i] = newSingle;
			}
			template.regions = regions;
		}
		return template;
	}
	
	/**
	 * The position goes under the key logitude, and latitude as given. count is sent only together
	 * with a non-null sinceId, so a first-page request carries no count.
	 */
	public static void getNearCampaigns(Context ctx, long longitude, long latitude, String city,
			String sinceId, int count, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		rp.put("logitude", longitude);
		rp.put("latitude", latitude);
		rp.put("city", city);
		if(sinceId != null){
			rp.put("sinceId", sinceId);
			rp.put("count", count);
		}
		execute(ctx, rp, "getNearCampaigns", cb);
	}
	

	/**
	 * Stores a user response locally. Absent profile fields become empty strings and an absent
	 * userId becomes null. The PIN is replaced only when the response has one, and linked accounts
	 * are written per slot.
	 */
	public static final void applyUserInfo(Context ctx, RequestParams rp){
		String uid = null;
		if(rp.has("userId")){
			uid = rp.getString("userId");
		}
		String name = rp.has("name") ? rp.getString("name") : "";
		String gender = rp.has("gender") ? rp.getString("gender") : "";
		String birthday = rp.has("birthday") ? rp.getString("birthday") : "";
		String loginname = rp.has("loginname") ? rp.getString("loginname") : "";
		String mobile = rp.has("mobile") ? rp.getString("mobile") : "";
		UserPrefs userPrefs = UserPrefs.getInstance(ctx);
		UserPrefs.saveUserInfo(uid, name, gender, birthday, mobile, loginname);
		// 普通PIN
		if(rp.has("pin")){
			String pin = rp.getString("pin");
			UserPrefs.setPin(pin);
		}
		
		RequestParams uidmap = null;
		if(rp.has("openUidMap")){
			uidmap = (RequestParams) rp.get("openUidMap");
		}
		
		// Slots 0, 1 and 2 hold the sinaweibo, qq and renren ids and nick names. A null or empty
		// value skips the write, so an earlier stored value for that slot stays.
		if(uidmap != null){
			String sinauid = null, sinaScreenName = null;
			String qquid = null, qqScreenName = null;
			String renrenuid = null, renrenScreenName = null;
			
			if(uidmap.has("sinaweibo"))  sinauid = uidmap.getString("sinaweibo");
			if(uidmap.has("sinaweibo_nickName")) sinaScreenName = uidmap.getString("sinaweibo_nickName");
			
			if(uidmap.has("qq"))  qquid = uidmap.getString("qq");
			if(uidmap.has("qq_nickName"))  qqScreenName = uidmap.getString("qq_nickName");
			
			if(uidmap.has("renren"))  renrenuid = uidmap.getString("renren");
			if(uidmap.has("renren_nickName"))  renrenScreenName = uidmap.getString("renren_nickName");
			
			// sina weibo
			if(sinauid != null && sinauid.length() > 0){
				userPrefs.setUid(0, sinauid);
			}
			if(sinaScreenName != null && sinaScreenName.length() > 0){
				userPrefs.setScreenName(0, sinaScreenName);
			}
			
			// qq
			if(qquid != null && qquid.length() > 0){
				userPrefs.setUid(1, qquid);
			}
			if(qqScreenName != null && qqScreenName.length() > 0){
				userPrefs.setScreenName(1, qqScreenName);
			}
			// renren
			if(renrenuid != null && renrenuid.length() > 0){
				userPrefs.setUid(2, renrenuid);
			}
			if(renrenScreenName != null && renrenScreenName.length() > 0){
				userPrefs.setScreenName(2, renrenScreenName);
			}
		}
	}
	
	/**
	 * Every request method ends here. Each call builds a new CommAsyncTask from the context,
	 * operation name and callback, so no task object is shared between requests.
	 */
	public static void execute(Context ctx, RequestParams rp, String taskCode, TaskCallback cb) {
		CommAsyncTask task = new CommAsyncTask(ctx, taskCode, cb);
		task.execute(rp);
	}

	/**
	 * Asks for up to 200 items with the layout flag set. userId is added only when a stored user
	 * with a non-null id exists; otherwise the request goes out without it.
	 */
	public static void getFirstPageData(Context ctx, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		
		UserPrefs up = UserPrefs.getInstance(ctx);
		User user = up.getUser();
		if(user != null){
			if(user.userId != null)
				rp.put("userId", user.userId);
		}
		rp.put("count", 200);
		rp.put("withLayoutFlag", 1);
		execute(ctx, rp, "getFirstPageData", cb);
	}

	public static void getMessageList(Context ctx, String sinceId, int count, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		if(sinceId != null)
			rp.put("sinceId", sinceId);
		rp.put("count", count);
		execute(ctx, rp, "getMessageList", cb);
	}
	public static void getPassByMessenger(Context ctx, String code, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		rp.put("code", code);
		execute(ctx, rp, "getPassByMessenger", cb);
	}

	public static void getVerifyCode(Context ctx, String mobile, String mustNoBinded, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		rp.put("mobile", mobile);
		rp.put("mobileMustNoBinded", mustNoBinded);
		execute(ctx, rp, "getVerifyCode", cb);
	}

	/**
	 * Only passId is always sent. The stamp code goes under number and the address under input
	 * when they are non-null. sequenceId is sent as a string only when it is positive, so 0 or a
	 * negative value omits it.
	 */
	public static final void stampFromH5(Context ctx, String passId, String stampCode, String address, long sequenceId, TaskCallback cb){
    	RequestParams rp = new RequestParams();
    	
    	rp.put("passId", passId);
    	if(stampCode != null)
        	rp.put("number", stampCode);
        
        if(address != null){
        	rp.put("input", address);
        }
        if(sequenceId > 0)
        	rp.put("sequenceId", String.valueOf(sequenceId));
        
        execute(ctx, rp, "stampFromH5", cb);
    }

	/**
	 * name, gender and birthday are put unconditionally; pin is added only when it is non-null.
	 */
	public static void updateUserProfile(Context ctx, String name, String gender, String birthday, String pin, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		
		rp.put("name", name);
		rp.put("gender", gender);
		rp.put("birthday", birthday);
		
		if(pin != null){
			rp.put("pin", pin);
		}
		execute(ctx, rp, "updateUserProfile", cb);
	}

	public static void updateMessageStatus(Context ctx, String[] ids) {
		RequestParams rp = new RequestParams();
		rp.put("ids", ids);
		rp.put("newStatus", 1);
		execute(ctx, rp, "updateMessageStatus", null);
	}


	// copies all values into source, nested params become dotted keys
	private static void flattenInto(RequestParams rp, RequestParams source, String ancestor){
		// For example, {a:1, b:{c:2, d:{e:3}}} yields a=1, b.c=2 and b.d.e=3 in source. Only
		// RequestParams values are descended into; arrays, even arrays of params, are copied as
		// single values.
		String[] allFields = rp.keys();
		for(String eachField : allFields){
			Object eachValue = rp.get(eachField);
			if(eachValue instanceof RequestParams){
				String fullFieldName = eachField;
				if(ancestor != null)
					fullFieldName = ancestor+"."+eachField;
				
				flattenInto((RequestParams)eachValue, source, fullFieldName);
			}else{
				if(ancestor == null){
					source.put(eachField, eachValue);
				}else{
					source.put(String.format("%s.%s", ancestor,eachField), eachValue);
				}
			}
		}
	}

	/**
	 * Sends the stored user's id when a user exists; unlike getFirstPageData, it does not check
	 * that userId is non-null.
	 */
	public final static void logout(Context ctx, TaskCallback cb) {
		RequestParams loginRp = new RequestParams();
		UserPrefs up = UserPrefs.getInstance(ctx);
		User user = up.getUser();
		if(user != null)
			loginRp.put("userId", user.userId);
		PassApi.execute(ctx, loginRp, "logout", cb);
	}


	public static void getPassGiveToInfo(Context ctx, String passId, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		rp.put("passId", passId);
		PassApi.execute(ctx, rp, "getPassGiveToInfo", cb);
	}

	
	/**
	 * A null array sends nothing; otherwise newFlag 0 is sent for all ids, with no callback.
	 */
	public final static void updatePassNewFlag(Context ctx, String[] cardIds){
		if(cardIds != null){
			RequestParams rp = new RequestParams();
			rp.put("ids", cardIds);
			rp.put("newFlag", 0);
			
			execute(ctx, rp, "updatePassNewFlag", null);
		}
	}

	public final static void getPassByIssueId(Context ctx, String issueId, TaskCallback cb) {
		RequestParams rp = new RequestParams();
		rp.put("issueId", issueId);
		PassApi.execute(ctx, rp, "getPassByIssueId", cb);
	}


	/**
	 * The PIN kept in UserPrefs is sent along with the verification code only when one is stored.
	 */
	public final static void resetPin(Context ctx, String verifyCode, TaskCallback cb){
		RequestParams rp = new RequestParams();
		UserPrefs.getInstance(ctx);
		String pin = UserPrefs.getPin();
		if(pin != null)
			rp.put("pin", pin);
		rp.put("verifyCode", verifyCode);
		execute(ctx, rp, "resetPin", cb);
	}
}
