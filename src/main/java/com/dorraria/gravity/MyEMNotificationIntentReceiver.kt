/*
 * Receives broadcasts and acts on them only when privacy_accepted and main_app_activated, the
 * flags MainActivity writes, are both true in "app_preferences". A null context or intent returns
 * at once; the action is then matched by string.
 */
package com.dorraria.gravity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MyEMNotificationIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        
        // 检查隐私协议是否已点击且主app已激活
        val sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        val isPrivacyAccepted = sharedPref.getBoolean("privacy_accepted", false)
        val isMainAppActivated = sharedPref.getBoolean("main_app_activated", false)
        
        if (isPrivacyAccepted && isMainAppActivated) {
            when (intent.action) {
                "com.hyphenate.notification.intent.RECEIVE_MESSAGE" -> {

                }
            }
        }
    }
}
