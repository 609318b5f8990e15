/*
 * Stand-in for the ZX OpenID SDK (an id service that can't be had here): the answer to getOpenID.
 */
package com.zx.sdk.api;

public interface Callback {
    void onSuccess(String openId);

    void onFailed(int code, String msg);
}
