/*
 * Callbacks that ZenvaVanManager uses to report verification progress and results.
 */
package cn.meltavo.vpass;

public interface VerifyListener{
    public abstract void onSuccess();

    public abstract void onError(int errCode, String errMsg);

    void onVerifying();

    void onReset();
}
