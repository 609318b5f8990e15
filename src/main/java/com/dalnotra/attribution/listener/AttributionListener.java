/*
 * Three success and failure pairs: channel attribution, events, and the huaweiAttribution request,
 * whose pair HwAdCallUtil calls.
 */
package com.dalnotra.attribution.listener;

/**
 * 归因结果回调，在主线程调用
 */
public interface AttributionListener {
    void onAttrSuccess(String channel);

    void onAttrFail(String reason);

    void onEventSuccess(String event);

    void onEventFail(String reason);

    void onHuaweiAttrSuccess(String channel);

    void onHuaweiAttrFail(String reason);
}
