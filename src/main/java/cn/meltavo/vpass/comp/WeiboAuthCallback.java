/*
 * Outcomes of a sign-in flow, as reported by WeiboAuthHelper and SdkAuthListener.
 */
package cn.meltavo.vpass.comp;

public interface WeiboAuthCallback {
    public void onCancelled();

    public void onComplete();

    public void onError(String errorMsg);
    
    public void onFailed(String errorMsg);
}
