/*
 * Background poll for the stamp result. run builds "<baseUrl>/stamp/<sessionId>" from UserPrefs,
 * downloads it with HttpURLConnection, decodes one object with DataReader, and posts it to the
 * manager's handler as STAMP_MSG_ID. The message carries arg1 1 with the decoded object, or arg1 0
 * with a timeout text. The connection is kept in a field so that stopStampThread can call
 * disconnect from another thread and end a blocked read. Each run posts at most one message, and
 * then the thread ends.
 */
package cn.meltavo.vpass;

import android.os.Message;

import cn.meltavo.net.http.HttpConfig;
import cn.meltavo.vpass.account.UserPrefs;
import cn.zenvavan.plugin.DataReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class StampFetchThread extends Thread {
    private HttpURLConnection connection;

    final ZenvaVanManager manager;

    StampFetchThread(ZenvaVanManager manager) {
        this.manager = manager;
    }

    private byte[] fetch(String url) {
        byte[] data = null;
        try {
            URL requestUrl = null;
            // URLs shorter than 8 characters are not fetched and yield null, as does any
            // exception.
            if (url != null && url.length() >= 8) {
                requestUrl = new URL(url);
                data = download(requestUrl);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            data = null;
        }
        return data;
    }

    private byte[] download(URL url) {
        byte[] back = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // 600000 ms is ten minutes, so a poll can wait that long on the server before it
            // fails.
            connection.setConnectTimeout(600000);// 设置连接超时防止阻塞
            connection.setReadTimeout(600000);// 设置读数据超时
            connection.setRequestProperty("User-Agent",
                    "Opera9.50(windows 2000)");
            connection.setRequestProperty("Referer", url.toString());
            InputStream in = connection.getInputStream();

            // An exception here leaves back null, and the finally block always releases the
            // connection.
            back = HttpConfig.readBytes(in, connection.getContentLength());
        } catch (Exception ex) {
        } finally {
            disconnect();
        }
        return back;
    }

    final void disconnect() {
        if (connection != null)
            connection.disconnect();
        connection = null;
    }

    @Override
    public final void run() {
        // With no session id, nothing is fetched and nothing is posted.
        if (manager.sessionId != null) {
            String url = String.format("%s/stamp/%s", UserPrefs
                    .getInstance(manager.activity).getBaseUrl(),
                    manager.sessionId);
            byte data[] = fetch(url);
            // A failed download (null) posts the timeout message; a poll that stopStampThread
            // ended posts nothing.
            if (data != null || !isInterrupted()) {
                DataReader reader = new DataReader(
                        new ByteArrayInputStream(data != null ? data : new byte[0]));
                int validate = 1;
                Object result = null;
                try {
                    result = reader.readObject();
                    // Audio playback is paused only after a result has been decoded.
                    ZenvaVanManager.stopAudioPlugin();
                } catch (Throwable e) {
                    e.printStackTrace();
                    result = "获取验证结果超时，请重新开始验证！";
                    validate = 0;
                }
                Message message = manager.handler.obtainMessage(
                        ZenvaVanManager.STAMP_MSG_ID);
                message.arg1 = validate;
                message.obj = result;
                manager.handler.sendMessage(message);
            }
        }
    }
}
