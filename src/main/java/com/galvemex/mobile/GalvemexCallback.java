package com.galvemex.mobile;

/**
 * Callback from SDK
 */
public interface GalvemexCallback {

    /**
     * Called when ad has been closed
     */
    public void onHide(final AdType type, final AdResult result);

    /**
     * Called when an ad fails
     */
    public void onFail(final AdType type, final AdResult result, final String msg);

    /**
     * Called when ad has been shown
     */
    public void onShow(final AdType type);

}
