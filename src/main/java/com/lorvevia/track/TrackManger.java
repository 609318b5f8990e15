/*
 * Filters tracking calls by their p1/p2/p3 codes and forwards accepted ones to an ApiManager built
 * once in the constructor. Each method drops calls whose codes don't fit its log kind. It then
 * adds derived data, such as the install-based user type, the OS version, page session fields or
 * JSON extra parameters, and calls the matching ApiManager method.
 */
package com.lorvevia.track;

import android.app.Application;
import android.text.TextUtils;

import jsonutil.JsonParams;
import jsonutil.MapSerializer;

import com.lorvevia.track.api.ApiManager;
import com.lorvevia.track.api.ApiManagerFactory;
import com.lorvevia.track.model.PageSession;
import com.lorvevia.track.util.DeviceUtil;
import com.lorvevia.track.util.SpUtil;

import java.util.Map;

/**
 * 采集 SDK 实际实现类
 */
public class TrackManger {

  private Application application;
  private TrackConfig trackConfig;

  private ApiManager apiManager;

  private String mAppId;
  private String mChannel;

  /**
   * Throws IllegalStateException for a null application or config or an empty appId or channel
   * before any field is set. The service config is requested right after the ApiManager is
   * created.
   */
  TrackManger(Application application, String appId, String channel,
      TrackConfig trackConfig) {
    if (application == null) {
      throw new IllegalStateException("Application cannot be null!!");
    }
    if (trackConfig == null) {
      throw new IllegalStateException("TrackConfig cannot be null!!");
    }
    if (TextUtils.isEmpty(appId)) {
      throw new IllegalStateException("AppID cannot be empty!!");
    }
    if (TextUtils.isEmpty(channel)) {
      throw new IllegalStateException("Channel cannot be empty!!");
    }
    this.application = application;

    this.mAppId = appId;
    this.mChannel = channel;

    this.trackConfig = trackConfig;
    this.apiManager = ApiManagerFactory.create(application, appId, channel, trackConfig);
    this.apiManager.getTrackServiceConfig();
  }

  public void lifeCycleTrack(String p1, String p2, String p3) {
    if ("_s1".equals(p1) && "101".equals(p2)) {
    } else {
      //不是生命周期日志
      return;
    }

    String userType = "";
    // Only launch code 10101 sets a user type. The first launch after install finds the flag
    // unset, stores it and reports 1, and later launches report 0. Any other p3, such as exit code
    // 10104, sends an empty user type.
    if ("10101".equals(p3)) {
      //启动
      if (!SpUtil.getInstance(application).getInstallFlag()) {
        SpUtil.getInstance(application).setInstallFlag();
        userType = "1";
      } else {
        userType = "0";
      }
    }

    // extra carries only os_ver, built as "Android " followed by the system version.
    JsonParams params = new JsonParams();
    params.put("os_ver", "Android " + DeviceUtil.getSystemVer());

    String extra = params.toString();

    apiManager.lifeCycleTrack(p1, p2, p3, userType, extra);
  }

  public void pageCycleTrack(String p1, String p2, String p3, PageSession session) {
    if ("_p1".equals(p1) && "501".equals(p2)) {
    } else {
      //不是页面生命周期日志
      return;
    }
    // A null session drops the log, since page, source page, interval and session id all come from
    // it.
    if (session == null) {
      return;
    }

    String cp = session.getCurrentPage();
    String sp = session.getSourcePage();
    String interval = session.getInterval() + "";

    String sessionId = session.getSessionId();
    apiManager.pageCycleTrack(p1, p2, p3, cp, sp, interval, sessionId);
  }

  public void eventCycleTrack(String p1, String p2, String p3, String p4, String p5, String p6,
      String p7, String cTag, Map<String, String> ext_params) {
    if ("_c1".equals(p1)) {
    } else {
      //不是自定义事件日志
      return;
    }

    // A custom event missing p2 or p3 (null or empty) is dropped silently.
    if (TextUtils.isEmpty(p2) || TextUtils.isEmpty(p3)) {
      //未设置 p2 p3 则忽略该条日志
      return;
    }

    //参数
    String extra = "";

    // A null or empty map leaves extra empty. A serialization exception also falls back to empty,
    // so the event is still sent, just without parameters.
    if (ext_params != null && ext_params.size() > 0) {
      try {
        MapSerializer ms = new MapSerializer();
        extra = ms.toJson(ext_params);
      } catch (Exception e) {
        //序列化失败时参数为空
        extra = "";
      }
    }

    apiManager.eventCycleTrack(p1, p2, p3, p4, p5, p6, p7, cTag, extra);
  }

  public void specialCycleTrack(String p1, String p2, String p3, String p4,
      String p5, String p6, String p7,
      String p8, String cTag, Map<String, String> ext_params) {
    // Only p1 is checked here. p2 and p3 just need to be non-empty, so any special event code
    // passed by the caller is sent.
    if ("_p1".equals(p1)) {
    } else {
      //不是特殊事件日志
      return;
    }

    if (TextUtils.isEmpty(p2) || TextUtils.isEmpty(p3)) {
      //未设置 p2 p3 则忽略该条日志
      return;
    }

    //参数
    String extra = "";

    if (ext_params != null && ext_params.size() > 0) {
      try {
        MapSerializer ms = new MapSerializer();
        extra = ms.toJson(ext_params);
      } catch (Exception e) {
        //序列化失败时参数为空
        extra = "";
      }
    }

    apiManager.specialCycleTrack(p1, p2, p3, p4, p5, p6, p7, p8, cTag, extra);
  }

  public void deviceCycleTrack(String p1, String p2, String p3, String oaid, String vaid,
      String aaid, String uid) {
    if ("_s1".equals(p1)) {
    } else {
      //不是生命周期日志
      return;
    }

    // p2 must be 102 or 103, and p3 must be 10301, 10305 or 10202. The two are checked
    // independently, so a pair such as 102 with 10301 also passes.
    if ("102".equals(p2) || "103".equals(p2)) {
    } else {
      return;
    }

    if ("10301".equals(p3) || "10305".equals(p3) || "10202".equals(p3)) {
    } else {
      return;
    }

    apiManager.deviceUserTrack(p1, p2, p3, oaid, vaid, aaid, uid);
  }
}
