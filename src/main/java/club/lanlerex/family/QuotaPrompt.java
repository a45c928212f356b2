/*
 * Builds the alert shown when a chat or call feature runs out of quota or a call's time limit is
 * reached. Kind turns a wire string into a feature with a label and a unit word, and it picks the
 * message for the user's tier. The dialog overloads fill in defaults and all end in one builder
 * that sets the title, the message, the closing line and a positive button whose key goes to the
 * upgrade callback. The dialog is only created, so the caller must show it.
 */
package club.lanlerex.family;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.function.Consumer;

final class QuotaPrompt {
    private QuotaPrompt() {
    }

    /**
     * Each constant carries its display label, its unit word and noStarter. noStarter is true only
     * for VIDEO, VOICE_CALL and VIDEO_CALL, and it makes unavailable give the standard tier the
     * same wording as an unknown tier.
     */
    enum Kind {
        TEXT("文字聊天", "额度", false),
        IMAGE("图片", "额度", false),
        VOICE("语音消息", "额度", false),
        VIDEO("短视频", "额度", true),
        VOICE_CALL("语音通话", "时长", true),
        VIDEO_CALL("视频通话", "时长", true);

        final String label;
        final String unit;
        final boolean noStarter;

        Kind(String label, String unit, boolean noStarter) {
            this.label = label;
            this.unit = unit;
            this.noStarter = noStarter;
        }

        /**
         * Maps the lowercase wire names to constants. Null or any other string yields null, which
         * dialog treats as a generic shortfall and shows the caller's source text instead.
         */
        static Kind from(String value) {
            if (value == null) {
                return null;
            }
            switch (value) {
                case "text":
                    return TEXT;
                case "image":
                    return IMAGE;
                case "voice":
                    return VOICE;
                case "video":
                    return VIDEO;
                case "voice_call":
                    return VOICE_CALL;
                case "video_call":
                    return VIDEO_CALL;
                default:
                    return null;
            }
        }

        /**
         * Picks between two wordings. The used-up sentence is shown only for vip, or for standard
         * when noStarter is false; every other tier, including null, gets the nothing-available
         * sentence. For example, VIDEO with standard gives nothing-available, while TEXT with
         * standard gives used-up.
         */
        String unavailable(String tier) {
            if ("standard".equals(tier) && noStarter) {
                return "当前没有可用的" + label + unit + "。";
            }
            if ("vip".equals(tier) || "standard".equals(tier)) {
                return "您的" + label + unit + "已用完。";
            }
            return "当前没有可用的" + label + unit + "。";
        }
    }

    /**
     * Defaults premium to false, which in turn turns on the video-call top-up offer.
     */
    static AlertDialog dialog(Activity activity, Kind kind, String tier, String source,
                              boolean timeReached, Consumer<String> upgrade, Runnable returnChat) {
        return dialog(activity, kind, tier, source, timeReached, upgrade, returnChat, false);
    }

    static AlertDialog dialog(Activity activity, Kind kind, String tier, String source,
                              boolean timeReached, Consumer<String> upgrade, Runnable returnChat,
                              boolean premium) {
        // Non-premium callers get the video-call top-up by default and premium callers do not,
        // unless they use the full overload.
        return dialog(activity, kind, tier, source, timeReached, upgrade, returnChat, premium, !premium);
    }

    static AlertDialog dialog(Activity activity, Kind kind, String tier, String source,
                              boolean timeReached, Consumer<String> upgrade, Runnable returnChat,
                              boolean premium, boolean standardVideoTopUp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setNegativeButton("返回聊天", (dialog, which) -> {
                    // returnChat is optional, and the dialog closes either way.
                    if (returnChat != null) {
                        returnChat.run();
                    }
                });
        // A reached time limit overrides both the title and the message whatever the kind.
        // Otherwise a null kind falls back to a generic title and the source text.
        String title = timeReached ? "本次通话时光已到"
                : (kind == null ? "可用额度不足" : kind.label + kind.unit + "不足");
        String message = timeReached
                ? "这次先聊到这里吧，TA 一直都在云端等你。"
                : (kind == null ? source : kind.unavailable(tier));
        // The top-up offer applies only to VIDEO_CALL. For any other kind, standardVideoTopUp has
        // no effect and the closing line depends only on premium.
        boolean videoTopUp = kind == Kind.VIDEO_CALL && standardVideoTopUp;
        String tail = videoTopUp ? "可补充 5 分钟视频通话时长，接着聊。"
                : (premium ? "如需补充，请联系您的专属礼仪顾问。"
                : "可通过服务顾问获取礼遇激活码。");
        String action = videoTopUp ? "查看视频通话加时包" : "查看礼遇激活码";
        // The key handed to upgrade names the offer behind the button. It is fixed when the dialog
        // is built, not when the button is tapped.
        String choice = videoTopUp ? "video_prepaid" : "activate";
        return builder.setTitle(title)
                .setMessage(message + tail)
                .setPositiveButton(action, (dialog, which) -> upgrade.accept(choice))
                .create();
    }
}
