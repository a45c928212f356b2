package club.lanlerex.family;

import android.content.Context;

/** Device-scoped consent records for third-party processing. */
final class ProcessingConsent {
    private static final String PREFERENCES = "processing_consent_v1";
    // Versions the whole service notice, not individual features; a new version means
    // earlier acknowledgements no longer count.
    private static final String SERVICE_VERSION = "2026-12-v1";

    static final String SERVICE_NOTICE =
            "在这里，你可以用珍藏的照片和声音，留住最想念的人，随时聊天、听声、打一通跨越时空的视频。"
                    + "回复、声音和画面由 AI 生成，愿它成为你思念时的温柔寄托。\n\n"
                    + "使用聊天、生图、短片和通话时，你提供的文字、照片、音频和通话语音会按隐私政策交给所选服务处理。"
                    + "你开启通话摄像头并使用识图时，相关画面也会交给所选服务处理。"
                    + "私人聊天记录保存在当前设备，人物资料仅向有权限的账号开放。"
                    + "请仅使用本人或已获授权的素材。你可以按需要开启或关闭麦克风和摄像头。";

    private ProcessingConsent() {
    }

    static boolean has(Context context, String key) {
        // A null or never-stored key reads as not acknowledged, so consent must be remembered
        // explicitly before it counts.
        return key != null && context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    static void remember(Context context, String key) {
        // A null key is silently ignored rather than stored.
        if (key != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putBoolean(key, true).apply();
        }
    }

    private static String serviceKey(String actionKey) {
        // A null or empty action yields no key, so nothing is ever stored or reported as
        // acknowledged for it. For example, "chat" becomes "chat/service/2026-12-v1".
        return actionKey == null || actionKey.isEmpty() ? null : actionKey + "/service/" + SERVICE_VERSION;
    }

    /** Whether the current service notice version has been acknowledged for the given action. */
    static boolean hasService(Context context, String actionKey) {
        return has(context, serviceKey(actionKey));
    }

    static void rememberService(Context context, String actionKey) {
        remember(context, serviceKey(actionKey));
    }
}
