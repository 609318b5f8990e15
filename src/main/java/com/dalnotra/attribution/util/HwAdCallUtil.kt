/*
 * Sends one huaweiAttribution request with the given ids and reports the outcome to the config's
 * listener. Either outcome first clears the requesting flag. A reply with status true is recorded
 * in SpUtil before onHuaweiAttrSuccess; a false status or a failed request goes to
 * onHuaweiAttrFail.
 */
package com.dalnotra.attribution.util

import android.app.Application
import com.dalnotra.attribution.AttributionConfig
import com.dalnotra.attribution.AttributionSdk
import com.dalnotra.attribution.api.ApiBaseListener
import com.dalnotra.attribution.api.ApiManager
import com.dalnotra.attribution.model.AttributionModel

/**
 * 华为归因：以 IMEI 与 OAID 请求华为归因，成功后记录
 */
object HwAdCallUtil {
  fun attribute(
    application: Application,
    config: AttributionConfig,
    imei: String,
    oaid: String,
    apiManager: ApiManager,
  ) {
    apiManager.huaweiAttribution(
      imei,
      oaid,
      object : ApiBaseListener<AttributionModel> {
        override fun onApiFailure(err: String) {
          requestEnded()
          config.attributionListener?.onHuaweiAttrFail(err)
        }

        override fun onApiSuccess(model: AttributionModel) {
          requestEnded()
          if (model.isStatus) {
            SpUtil.getInstance(application).setHuaweiAttributeSuccess()
            config.attributionListener?.onHuaweiAttrSuccess(model.channel)
          } else {
            // Here the reply parsed but carried status false; a failed request instead passes on
            // the error text.
            config.attributionListener?.onHuaweiAttrFail("后台服务出错")
          }
        }
      },
    )
  }

  // A later attribute call may try Huawei attribution again.
  private fun requestEnded() {
    AttributionSdk.getAttributionManger()?.setHuaweiRequesting(false)
  }
}
