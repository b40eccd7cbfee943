package cn.meltavo.vpass.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.ServerTestBase;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.TaskCallback;

/** Requests through PassApi to the replacement server and back to their callbacks. */
public class PassApiTest extends ServerTestBase {
	static final class Result implements TaskCallback {
		RequestParams data;
		String error;

		/**
		 * Always true, so the test never turns callbacks off.
		 */
		public boolean isEnabled() {
			return true;
		}

		public void onFailure(String errorMsg) {
			error = errorMsg;
		}

		public void onSuccess(RequestParams result) {
			data = result;
		}

		/**
		 * Done once either callback has fired.
		 */
		boolean done() {
			return data != null || error != null;
		}
	}

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void registersThenSendsTheTask() {
		// Setup cleared the UserPrefs instance, so it is built here before the static setters
		// below run.
		UserPrefs.getInstance(context);
		UserPrefs.saveUserInfo("u1", "张三", "男", "1990-01-01", "13800138000", "zhangsan");
		Result result = new Result();
		PassApi.getMessageList(context, null, 30, result);
		waitFor(result::done);
		// With no client id yet, the first request registers the client (server id "c1") and only
		// then sends the task.
		assertEquals(Arrays.asList("newClient", "getMessageList"), server.log);
		assertEquals(3, result.data.getInt("size"));
		assertEquals("c1", UserPrefs.getClientId());
		assertEquals("u1", server.lastRequest.get("getMessageList").getString("userId"));
	}

	@Test
	public void serverErrorReachesOnFailure() {
		Result result = new Result();
		PassApi.getFirstPageData(context, result);
		waitFor(result::done);
		assertEquals("请先登录", result.error);
	}

	@Test
	public void unknownClientIsForgotten() {
		UserPrefs.getInstance(context);
		// The server does not know c99, so the call fails and the stored id is dropped.
		UserPrefs.setClientId("c99");
		Result result = new Result();
		PassApi.getMessageList(context, null, 30, result);
		waitFor(result::done);
		assertEquals("客户端信息不存在，请重新安装", result.error);
		assertNull(UserPrefs.getClientId());
	}

	@Test
	public void unreachableServerGivesTheNetworkMessage() {
		server.stop();
		// Port 1 has nothing listening, so the connection fails.
		System.setProperty("http.proxyPort", "1");
		Result result = new Result();
		PassApi.getMessageList(context, null, 30, result);
		waitFor(result::done);
		assertEquals("网络错误", result.error);
	}
}
