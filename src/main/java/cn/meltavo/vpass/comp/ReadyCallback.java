/*
 * No-argument hook that DetailHeightAnimationListener calls when a height animation ends.
 */
package cn.meltavo.vpass.comp;

/**
 * 封装动画结束后的回调操作
 */
public interface ReadyCallback {
    public void onReady();
}
