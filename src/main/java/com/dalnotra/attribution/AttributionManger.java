/*
 * Runs the attribution flow for one app: each attribute call funnels into startAttribute, which
 * counts the request and starts sendAttribute unless a request is already in flight. Device
 * identifiers from DeviceUtil are compared with the snapshot SpUtil saved after the last success
 * before anything is sent. Each failed or skipped attempt lowers requestCount and calls
 * sendAttribute again, so queued calls are worked off one at a time. A success saves a new
 * identifier snapshot and clears the queue. The Huawei path runs beside this, guarded by its own
 * isHuaweiRequesting flag, and event tracking only runs once either path has succeeded in SpUtil.
 */
package com.dalnotra.attribution;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalnotra.attribution.api.ApiBaseListener;
import com.dalnotra.attribution.api.ApiManager;
import com.dalnotra.attribution.api.ApiManagerFactory;
import com.dalnotra.attribution.model.AttributionModel;
import com.dalnotra.attribution.util.DeviceUtil;
import com.dalnotra.attribution.util.HwAdCallUtil;
import com.dalnotra.attribution.util.MsaHelper;
import com.dalnotra.attribution.util.SpUtil;

import unnamed.Logger;

/**
 * 入口管理
 *
 */
public class AttributionManger {
    public final static String LOG_TAG = "AttributionManger";
    /**
     * Values of the type/relive argument: TYPE_RELIVE is handled as a deeplink, so it skips the
     * "already attributed" and "identifiers unchanged" checks and sends the channel "deeplink".
     */
    public final static int TYPE_NEW = 0;
    public final static int TYPE_RELIVE = 1;
    private AttributionConfig attributionConfig;
    private Application application;
    private ApiManager apiManager;
    private Handler handler;
    /**
     * True while sendAttribute has a request on the way; startAttribute only adds to requestCount
     * then, and the running chain picks the extra request up.
     */
    private boolean isRequesting;
    private boolean isHuaweiRequesting;
    /**
     * Number of pending attribution requests, shared by startAttribute and the API callbacks and
     * changed only through the synchronized helpers below.
     */
    private int requestCount;

    /**
     * Throws NullPointerException after logging when the application, config, app id or user id is
     * missing, so no half-built manager exists.
     */
    public AttributionManger(Application application, AttributionConfig config) {
        if (application == null) {
            Logger.error("Application cannot be null!!");
            throw new NullPointerException();
        }
        if (config == null) {
            Logger.error("AttributionConfig cannot be null!!");
            throw new NullPointerException();
        }
        if (TextUtils.isEmpty(config.getAppId())) {
            Logger.error("AppID cannot be null!!");
            throw new NullPointerException();
        }
        if (TextUtils.isEmpty(config.getUserId())) {
            Logger.error("UserId cannot be null!!");
            throw new NullPointerException();
        }
        this.application = application;
        this.attributionConfig = config;
        apiManager = ApiManagerFactory.create(application, config);
        handler = new Handler(Looper.getMainLooper());
    }

    public boolean isLog() {
        if (this.attributionConfig != null) {
            return this.attributionConfig.isLog();
        }
        return false;
    }

    /**
     * The debug flag of the config picks the test host, otherwise the production host.
     */
    public String getBASEURL() {
        if (this.attributionConfig != null && this.attributionConfig.isDebug()) {
            return "https://attribute-api-t.sdk.example/api/";
        }
        return "https://attribute-api.sdk.example/api/";
    }

    /**
     * 获取归因时间与当前时间相差天数
     *
     * @return 相差天数
     */
    public int getAttributeDay2Now() {
        return SpUtil.getInstance(application).getDayNumNow2AttributeSuccess();
    }

    /**
     * 数据类型
     */
    public int getAttributeType() {
        return SpUtil.getInstance(application).getAttributeType();
    }

    /**
     * 是否成功归因
     *
     * @return false:未成功
     */
    public boolean isAttributeSuccess() {
        return SpUtil.getInstance(application).isAttributeSuccess();
    }

    /**
     * 是否成功华为归因
     *
     * @return false:未成功
     */
    public boolean isHuaweiAttributeSuccess() {
        return SpUtil.getInstance(application).isHuaweiAttributeSuccess();
    }

    public void setHuaweiRequesting(boolean huaweiRequesting) {
        isHuaweiRequesting = huaweiRequesting;
    }

    /**
     * 适量策略统一请求，增加当前请求次数计数
     */
    private void startAttribute(int relive) {
        // Counts first so that a chain already running sees this request when it calls
        // sendAttribute again.
        setRequestCount(true);
        if (!isRequesting) {
            sendAttribute(relive);
        }
        // The Huawei request only goes with TYPE_NEW and when the config enables it; its flag
        // stops a second start while one is under way.
        if (relive == TYPE_NEW && attributionConfig.isUseHuaweiAttribute() && !isHuaweiRequesting) {
            sendHuaweiAttribute();
        }
    }

    private synchronized void setRequestCount(boolean isAddOne) {
        if (isAddOne) {
            requestCount += 1;
        } else {
            requestCount -= 1;
        }
    }

    private synchronized void clearRequestCount() {
        requestCount = 0;
    }

    /**
     * 正常请求
     */
    private synchronized void sendAttribute(int relive) {
        // Set before the early returns so concurrent startAttribute calls see a request as running
        // while this method decides.
        isRequesting = true;
        // Chain end: with nothing queued the flag is dropped and no request goes out.
        if (requestCount <= 0) {
            isRequesting = false;
            return;
        }
        boolean isDeeplink;
        if (relive == TYPE_RELIVE) {
            isDeeplink = true;
        } else {
            isDeeplink = false;
        }
        //1,如果保存的数据成功归因了，就不用做操作
        if (SpUtil.getInstance(application).isAttributeSuccess() && !isDeeplink) {
            if (attributionConfig.getAttributionListener() != null) {
                attributionConfig.getAttributionListener().onAttrFail("归因无效");
            }
            isRequesting = false;
            clearRequestCount();
            return;
        }
        //2，如果保存的数据跟当前数据相同，就不用做操作，减少请求次数后继续
        String oaids = SpUtil.getInstance(application).getOaid();
        String imei = SpUtil.getInstance(application).getImei();
        String imei2 = SpUtil.getInstance(application).getImei2();
        String androidid = SpUtil.getInstance(application).getAndroidId();
        String mac = SpUtil.getInstance(application).getMac();
        String ua = SpUtil.getInstance(application).getUa();
        String[] imeis = DeviceUtil.getIMEIPrivacyPolicy(application, attributionConfig.getPrivacyPolicyListener());
        String macs = DeviceUtil.getMAcAddressPrivacyPolicy(application, attributionConfig.getPrivacyPolicyListener());
        String androidids = DeviceUtil.getAndroidIDPrivacyPolicy(application, attributionConfig.getPrivacyPolicyListener());
        String oaidd = SpUtil.getInstance(application).getOaidMSA();
        String imeid = TextUtils.isEmpty(imeis[0]) ? "" : imeis[0];
        String imei2d = TextUtils.isEmpty(imeis[1]) ? "" : imeis[1];
        String androididd = TextUtils.isEmpty(androidids) ? "" : androidids;
        String macd = TextUtils.isEmpty(macs) ? "" : macs;
        String uad = DeviceUtil.getUA();
        // Saved values are compared with current ones, where missing IMEI, Android ID and MAC
        // values are turned into "" first; all six matching means the device was already
        // attributed with these identifiers.
        if (TextUtils.equals(oaids, oaidd) &&
                TextUtils.equals(imei, imeid) &&
                TextUtils.equals(imei2, imei2d) &&
                TextUtils.equals(androidid, androididd) &&
                TextUtils.equals(mac, macd) &&
                TextUtils.equals(ua, uad) && !isDeeplink) {
            if (attributionConfig.getAttributionListener() != null) {
                attributionConfig.getAttributionListener().onAttrFail("归因无效");
            }
            isRequesting = false;
            setRequestCount(false);
            // Uses up one queued request and tries the next; for example with requestCount 2 this
            // sends with count 1, and with count 1 the next call finds 0 and stops.
            sendAttribute(relive);
            return;
        }
        String channel = "";
        if (relive == TYPE_RELIVE)
            channel = "deeplink";
        apiManager.attrbutionChannel(new ApiBaseListener<AttributionModel>() {
            @Override
            public void onApiFailure(String err) {
                // Cleared before the retry so that startAttribute calls that arrive meanwhile are
                // only counted, not started twice.
                isRequesting = false;
                if (attributionConfig.getAttributionListener() != null) {
                    attributionConfig.getAttributionListener().onAttrFail(err);
                }
                setRequestCount(false);
                // Trace: three quick calls give count 3 with one request in flight; a failure
                // makes it 2 and sends again; a later success sets it to 0.
                sendAttribute(relive);
            }

            @Override
            public void onApiSuccess(AttributionModel attributionModel) {
                isRequesting = false;
                if (attributionConfig != null && attributionConfig.isLog()) {
                    Log.i(LOG_TAG, "attrbution success. type=" + relive);
                }

                // The type is saved for every response that arrives, even when status is false.
                SpUtil.getInstance(application).setAttributeType(relive);

                if (attributionModel != null && attributionModel.isStatus()) {
                    // Saves the snapshot that the identifier check in sendAttribute compares
                    // against later, and clears the tracked events so trackOnce can send them
                    // again after this attribution.
                    handlerAttributionElement();
                    SpUtil.getInstance(application).clearBackEvents();
                    if (attributionConfig.getAttributionListener() != null) {
                        attributionConfig.getAttributionListener().onAttrSuccess(attributionModel.getChannel());
                    }
                    clearRequestCount();
                } else {
                    if (attributionConfig.getAttributionListener() != null) {
                        attributionConfig.getAttributionListener().onAttrFail("后台服务出错");
                    }
                    setRequestCount(false);
                    sendAttribute(relive);
                }
            }

        }, channel);
    }

    /**
     * 保存最新归因数据
     */
    private void handlerAttributionElement() {
        // Stores raw values from DeviceUtil, while sendAttribute turns empty IMEI, Android ID and
        // MAC values into "" before comparing.
        SpUtil.getInstance(application).updateAttributeSuccessTime();
        // msa
        String oaidMSA = SpUtil.getInstance(application).getOaidMSA();
        SpUtil.getInstance(application).setOaid(oaidMSA);

        String[] imeis = DeviceUtil.getIMEIPrivacyPolicy(application, attributionConfig.getPrivacyPolicyListener());
        String imei = imeis[0];
        SpUtil.getInstance(application).setImei(imei);

        String imei2 = imeis[1];
        SpUtil.getInstance(application).setImei2(imei2);

        String androidId = DeviceUtil.getAndroidIDPrivacyPolicy(application, attributionConfig.getPrivacyPolicyListener());
        SpUtil.getInstance(application).setAndroidId(androidId);

        String macAddress = DeviceUtil.getMAcAddressPrivacyPolicy(application, attributionConfig.getPrivacyPolicyListener());
        SpUtil.getInstance(application).setMac(macAddress);

        String ua = DeviceUtil.getUA();
        SpUtil.getInstance(application).setUa(ua);
    }

    public void track(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // Events are only sent after normal or Huawei attribution has succeeded, otherwise they
        // are dropped without a callback.
        if (!isAttributeSuccess() && !isHuaweiAttributeSuccess()) return;
        // Saved before the request is sent, so trackOnce treats the event as done even if this
        // request fails.
        SpUtil.getInstance(application).addBackEvent(event);
        apiManager.event(event, new ApiBaseListener<AttributionModel>() {

            @Override
            public void onApiFailure(String err) {
                if (attributionConfig.getAttributionListener() != null) {
                    attributionConfig.getAttributionListener().onEventFail(err);
                }
            }

            @Override
            public void onApiSuccess(AttributionModel eventModel) {
                if (eventModel.isStatus()) {
                    if (attributionConfig.getAttributionListener() != null) {
                        attributionConfig.getAttributionListener().onEventSuccess(event);
                    }
                } else {
                    if (attributionConfig.getAttributionListener() != null) {
                        attributionConfig.getAttributionListener().onEventFail("后台服务出错");
                    }
                }
            }
        });
    }

    /**
     * Sends an event only if it is not yet in the saved list from track; clearBackEvents after an
     * attribution success makes it count as new again.
     */
    public void trackOnce(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        String[] events = SpUtil.getInstance(application).getBackEvents();
        boolean needTrack = true;
        for (int i = 0; i < events.length; i++) {
            String e = events[i];
            if (event.equals(e)) {
                needTrack = false;
                break;
            }
        }
        if (needTrack) {
            track(event);
        }
    }

    /**
     * 入口
     */
    public synchronized void attribute(int type) {
        try {
            // MsaHelper gets the OAID first and calls startAttribute through the callback; if
            // building or querying it throws any Exception or Error, the request starts at once
            // without it.
            new MsaHelper(application, attributionConfig.getCertPath(), () -> startAttribute(type)).getOaidId();
        } catch (Exception | Error e) {
            // 未使用或异常, 直接请求
            startAttribute(type);
        }

    }

    /**
     * 重置OAID存储后请求
     */
    public synchronized void attribute(int type, String oaid) {
        try {
            // 存储最新OAID
            SpUtil.getInstance(application).setOaidMSA(oaid);
            startAttribute(type);
        } catch (Exception | Error e) {
            // 未使用或异常, 直接请求
            startAttribute(type);
        }
    }

    /**
     * 华为归因
     */
    private void sendHuaweiAttribute() {
        // Only reset here when an earlier Huawei success ends the call; otherwise it stays true
        // until setHuaweiRequesting(false) is called.
        isHuaweiRequesting = true;
        //1,如果保存的数据成功归因了，就不用做操作
        if (SpUtil.getInstance(application).isHuaweiAttributeSuccess()) {
            if (attributionConfig.getAttributionListener() != null) {
                attributionConfig.getAttributionListener().onHuaweiAttrFail("归因无效");
            }
            isHuaweiRequesting = false;
            return;
        }
        String[] imeis = DeviceUtil.getIMEIPrivacyPolicy(application, attributionConfig.getPrivacyPolicyListener());
        String oaid = SpUtil.getInstance(application).getOaidMSA();
        String imei = TextUtils.isEmpty(imeis[0]) ? "" : imeis[0];
        // The first IMEI, or "" when empty, and the saved MSA OAID go to HwAdCallUtil, which does
        // the Huawei request with the shared apiManager.
        HwAdCallUtil.INSTANCE.attribute(application, attributionConfig, imei, oaid, apiManager);

    }

}
