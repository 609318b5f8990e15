/*
 * Stand-in for the push message transformers' registration (part of Hyphenate push, which can't be
 * had here): it keeps the config builder it registered on.
 */
package unnamed;

import android.content.Context;

import com.hyphenate.push.EMPushConfig;

public class PushTransformerFactory {
    private static EMPushConfig.Builder registered;

    public void register(Context context, EMPushConfig.Builder builder) {
        registered = builder;
    }

    public static EMPushConfig.Builder getRegistered() {
        return registered;
    }
}
