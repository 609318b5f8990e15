/*
 * Sends attribution requests to the service. Each public method builds its own JSON fields, and
 * post adds the config's app id, user id and channel. The executor is static and single-threaded,
 * so requests from every instance run one at a time in call order. A reply's status and channel
 * become an AttributionModel for onApiSuccess; any exception, including HTTP and JSON errors,
 * reaches onApiFailure as its text. Both callbacks run on the main thread.
 */
package com.dalnotra.attribution.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dalnotra.attribution.AttributionConfig;
import com.dalnotra.attribution.AttributionSdk;
import com.dalnotra.attribution.model.AttributionModel;
import com.dalnotra.attribution.util.DeviceUtil;
import com.dalnotra.attribution.util.SpUtil;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jsonutil.JsonHttp;
import jsonutil.JsonParams;

/**
 * Talks to the attribution service off the main thread; answers come back on the main thread.
 */
public class ApiManager {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Application application;
    private final AttributionConfig config;
    /**
     * Posting to the main looper's handler is what puts every listener call on the main thread,
     * whichever thread called post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    ApiManager(Application application, AttributionConfig config) {
        this.application = application;
        this.config = config;
    }

    /**
     * Asks the service to attribute this device; channel is "deeplink" for a deeplink request.
     */
    public void attrbutionChannel(ApiBaseListener<AttributionModel> listener, String channel) {
        AttributionConfig.PrivacyPolicyListener privacy = config.getPrivacyPolicyListener();
        // Always two entries, each empty when consent or the platform withholds that id.
        String[] imeis = DeviceUtil.getIMEIPrivacyPolicy(application, privacy);
        post("attribution", new JsonParams()
            .put("oaid", SpUtil.getInstance(application).getOaidMSA())
            .put("imei", imeis[0])
            .put("imei2", imeis[1])
            .put("android_id", DeviceUtil.getAndroidIDPrivacyPolicy(application, privacy))
            .put("mac", DeviceUtil.getMAcAddressPrivacyPolicy(application, privacy))
            .put("ua", DeviceUtil.getUA())
            .put("attribute_type", channel), listener);
    }

    public void event(String event, ApiBaseListener<AttributionModel> listener) {
        post("event", new JsonParams().put("event", event), listener);
    }

    public void huaweiAttribution(String imei, String oaid,
        ApiBaseListener<AttributionModel> listener) {
        post("huawei", new JsonParams().put("imei", imei).put("oaid", oaid), listener);
    }

    private void post(String path, JsonParams params, ApiBaseListener<AttributionModel> listener) {
        String body = params.put("app_id", config.getAppId()).put("user_id", config.getUserId())
            .put("channel", config.getChannel()).toString();
        // The system property attribution.baseUrl points a run or a test at another service.
        String base = System.getProperty("attribution.baseUrl");
        // Without the property, the base comes from AttributionManger's getBASEURL. The path is
        // appended directly, so a base ending in "/" plus "event" gives ".../event".
        String url = (base != null ? base : AttributionSdk.getAttributionManger().getBASEURL()) + path;
        EXECUTOR.execute(() -> {
            try {
                // A missing status reads as false and a missing channel as an empty string, so
                // such a reply counts as a failed attribution in HwAdCallUtil, not as an error.
                JSONObject json = new JSONObject(JsonHttp.request(url, body));
                AttributionModel model =
                    new AttributionModel(json.optBoolean("status"), json.optString("channel"));
                handler.post(() -> listener.onApiSuccess(model));
            } catch (Exception e) {
                handler.post(() -> listener.onApiFailure(String.valueOf(e)));
            }
        });
    }
}
