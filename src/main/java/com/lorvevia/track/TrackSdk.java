/*
 * Static entry point of the tracking SDK. preInit validates and stores appId and channel. init
 * then builds the single TrackManger and sends the launch log, and every other call forwards fixed
 * p1/p2/p3 codes plus caller values to it. Until both have succeeded, tracking calls are dropped,
 * not queued. Only preInit and init are synchronized. Device identifiers are sent at most once,
 * and only after a view has been shown.
 */
package com.lorvevia.track;

import android.app.Application;
import android.text.TextUtils;

import com.lorvevia.track.model.PageSession;
import com.lorvevia.track.model.SupplierIds;

import java.util.Map;

/**
 * 1. 只提供 public 静态方法.
 * 2. trackManger 当所有初始化工作完成后不为空
 * 3. 方法体内先判断 isInit 与 trackManger，初始化完成且不为空再做处理
 */

public final class TrackSdk {
    //采集 SDK 操作类
    private static TrackManger trackManger;

    private static boolean isInit = false;
    private static boolean preInitInvokedFlag = false;

    private static String mAppId;
    private static String mChannel;

    private static boolean isTrackInit = false;

    /**
     * 设备追踪埋点
     */
    private static SupplierIds mSupplierIds;
    private static boolean isTrackDevice = false;

    /**
     * 所有启动入口都先调用一次 preInit 接口，之后再调用其他接口
     */
    public static synchronized void preInit(Application application, String appId,
        String channel) {
        // The flag is set after validation, so a call that throws may be retried with valid values.
        if (preInitInvokedFlag) {
            return;
        }

        if (application == null) {
            throw new IllegalStateException("Application cannot be null!!");
        }
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalStateException("AppId cannot be empty!!");
        }
        if (TextUtils.isEmpty(channel)) {
            throw new IllegalStateException("Channel cannot be empty!!");
        }
        preInitInvokedFlag = true;
        mAppId = appId;
        mChannel = channel;

        TrackGlobalContext.getInstance(application);
    }

    /**
     * 所有启动入口都需要调用一次 init 接口
     */
    public static synchronized void init(Application application, TrackConfig trackConfig) {
        if (isInit) {
            return;
        }

        // Returning before isInit is set lets init be called again once preInit has run.
        if (!preInitInvokedFlag) {
            return;
        }
        // If the factory throws, isInit stays false and init can be retried. A null result still
        // marks the SDK initialized, but every tracking call then stops at its null check.
        trackManger = getTrackManger(application, trackConfig);
        isInit = true;

        // initTrack is guarded by isTrackInit, so the launch log 10101 goes out once per process
        // even if initTrack is called again.
        initTrack();
    }

    static void initTrack() {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        if (isTrackInit) {
            return;
        }
        isTrackInit = true;
        //项目启动
        lifeCycleTrack("_s1", "101", "10101");
    }

    public static void appExit() {
        // Sends exit code 10104, which TrackManger forwards with an empty user type; the call is
        // dropped before init.
        lifeCycleTrack("_s1", "101", "10104");
    }

    /**
     * 埋点 SDK 都在这个方法中初始化
     */
    private static TrackManger getTrackManger(
        Application application, TrackConfig trackConfig) {
        // Uses the appId and channel saved by preInit, which is why init does nothing before
        // preInit.
        return TrackMangerFactory.create(application, mAppId, mChannel, trackConfig);
    }

    /***
     * 生命周期埋点记录
     */
    static void lifeCycleTrack(String p1, String p2, String p3) {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        trackManger.lifeCycleTrack(p1, p2, p3);
    }

    /***
     * 页面生命周期埋点记录
     */
    static void pageTrack(String p3, PageSession session) {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        // Page logs always use _p1 with 501, the only pair pageCycleTrack accepts.
        trackManger.pageCycleTrack("_p1", "501", p3, session);
    }

    public static void onEvent(String p2, String p3) {
        onEvent(p2, p3, null);
    }

    public static void onEvent(String p2, String p3, String p4) {
        onEvent(p2, p3, p4, null);
    }

    public static void onEvent(String p2, String p3, String p4, String p5) {
        onEvent(p2, p3, p4, p5, null);
    }

    public static void onEvent(String p2, String p3, String p4, String p5, String p6) {
        onEvent(p2, p3, p4, p5, p6, null, null);
    }

    public static void onEvent(String p2, String p3, String p4, String p5, String p6,
        String p7, String cTag) {
        onEvent(p2, p3, p4, p5, p6, p7, cTag, null);
    }

    /**
     * Every shorter onEvent overload ends here, with missing trailing arguments as null.
     * TrackManger drops the event if p2 or p3 is empty.
     */
    public static void onEvent(String p2, String p3, String p4, String p5, String p6,
        String p7, String cTag, Map<String, String> ext_params) {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        trackManger.eventCycleTrack("_c1", p2, p3, p4, p5, p6, p7, cTag, ext_params);
    }

    public static void onPageStart(String page_id) {
    }

    public static void onPageEnd(String page_id) {
    }

    public static void onContentEvent(String p4, String p5, String p6, long p7, String cTag,
        Map<String, String> ext_params) {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        // Content events use codes 502/50203, send p7 as decimal text (1500 becomes "1500") and
        // send an empty p8.
        trackManger.specialCycleTrack("_p1", "502", "50203", p4,
            p5, p6, p7 + "", "", cTag, ext_params);
    }

    public static void onAdDisplay(String p4, String p5, String p6, String cTag, long p7,
        double p8,
        Map<String, String> ext_params) {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        // Ad display (50302), ad click (50303) and pay (50403) share this shape. p7 and p8 become
        // text by string concatenation, so a p8 of 2.5 is sent as "2.5" and 3 as "3.0".
        trackManger.specialCycleTrack("_p1", "503", "50302",
            p4, p5,
            p6, p7 + "", p8 + "", cTag, ext_params);
    }

    public static void onAdClick(String p4, String p5, String p6, String cTag, long p7,
        double p8,
        Map<String, String> ext_params) {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        trackManger.specialCycleTrack("_p1", "503", "50303",
            p4, p5,
            p6, p7 + "", p8 + "", cTag, ext_params);
    }

    public static void onPayEvent(String p4, String p5, String p6, String cTag, long p7,
        double p8,
        Map<String, String> ext_params) {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        trackManger.specialCycleTrack("_p1", "504", "50403",
            p4, p5,
            p6, p7 + "", p8 + "", cTag, ext_params);
    }

    /**
     * 设置渠道相关信息
     */
    public static void setAttributeChannel(String affiliation) {
        if (!isInit) {
            return;
        }

        if (trackManger == null) {
            return;
        }

        // The channel affiliation travels in the oaid slot of device log 102/10202. Unlike
        // deviceTrack, this can be sent on every call.
        trackManger.deviceCycleTrack("_s1", "102",
            "10202", affiliation, null, null, null);
    }

    /**
     * 设置设备标识并触发设备埋点
     */
    public static void setSupplierId(String oaid, String vaid, String aaid) {
        // The identifiers are stored even before init, so a later deviceTrack call can still send
        // them; each call replaces the previous set.
        SupplierIds supplierIds = new SupplierIds();
        supplierIds.oaid = oaid;
        supplierIds.vaid = vaid;
        supplierIds.aaid = aaid;
        mSupplierIds = supplierIds;
        deviceTrack();
    }

    /**
     * Every guard must pass: init done, identifiers set, a view already shown, and no device log
     * sent yet. A failed guard leaves isTrackDevice false, so a later call can still send.
     */
    static void deviceTrack() {
        if (!isInit) {
            return;
        }
        if (trackManger == null) {
            return;
        }
        if (mSupplierIds == null) {
            return;
        }
        if (!TrackActivityLifecycleCallbacks.hadShowView){
            return;
        }

        if (isTrackDevice) {
            return;
        }
        isTrackDevice = true;
        trackManger.deviceCycleTrack("_s1", "103",
            "10305", mSupplierIds.oaid, mSupplierIds.vaid, mSupplierIds.aaid,
            null);
    }

    /**
     * 设置用户Id
     */
    public static void setUserId(String uid) {
        if (!isInit) {
            return;
        }

        if (trackManger == null) {
            return;
        }

        // The user id is sent as device log 103/10301 with only the uid slot filled, again on each
        // call.
        trackManger.deviceCycleTrack("_s1", "103",
            "10301", null, null, null, uid);
    }
}
