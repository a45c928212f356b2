package club.lanlerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.View;
import android.widget.ImageButton;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Calls from a person's chat: the chat's call buttons open the call screen, which dials the
 * stand-in's call sockets (RTC stand-in for video, direct PCM for voice).
 */
public class CallTest extends PersonAppTest {
    /** Voiced 20 ms frames the microphone still has to give; silence after them. */
    private volatile int voiced;
    private long sample;

    @Test
    public void videoCallConnectsTakesASpokenTurnAndHangsUp() throws Exception {
        personWithCalls(120);
        // A front and a back lens, so the row holds all four controls.
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(lens);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
            shadowOf(cameras).addCamera(String.valueOf(facing), lens);
        }
        VideoCallActivity call = dial("视频通话");
        assertShown("正在接通，请稍候…");
        await("通话中");
        assertNull(find("仅可收听"));
        // Every control shows whole on the 320 dp screen.
        Rect whole = new Rect();
        assertShown("切换摄像头");
        for (View control : shown(view -> view instanceof ImageButton)) {
            assertTrue(control.getContentDescription().toString(), control.getGlobalVisibleRect(whole)
                    && whole.width() == control.getWidth() && whole.right <= call.getWindow().getDecorView().getWidth());
        }
        // The first billing tick comes well after the greeting and its echo guard.
        await("已通话 00:0");
        voiced = 25;
        assertShown("对方正在说话…");
        tap("挂断");
        assertTrue(call.isFinishing());
        waitUntil("the RTC engine released", () -> !NativeRtcPlayer.isReleasing());
    }

    @Test
    public void voiceCallOverDirectAudioConnectsAndShowsTheTimer() throws Exception {
        personWithCalls(120);
        tap("更多功能");
        VideoCallActivity call = dial("语音通话");
        // Connected only once DirectCallAudio reports the greeting clip playing.
        await("通话中");
        assertNull(find("仅可收听"));
        assertShown("已通话 00:0");
        tap("挂断");
        assertTrue(call.isFinishing());
    }

    @Test
    public void callEndedByQuotaOffersTheVideoTopUp() throws Exception {
        personWithCalls(3);
        VideoCallActivity call = dial("视频通话");
        await("通话中");
        assertShown("本次通话时光已到");
        tap("查看视频通话加时包");
        Intent next = shadowOf(call).getNextStartedActivity();
        assertEquals(MembershipActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(call.isFinishing());
        waitUntil("the RTC engine released", () -> !NativeRtcPlayer.isReleasing());
        activity = Robolectric.buildActivity(MembershipActivity.class, next).setup().get();
        assertShown("实时视频加购 5 分钟");
        assertShown("0 秒");
    }

    /** Taps the chat's call button and opens the call screen the chat started. */
    private VideoCallActivity dial(String button) {
        tap(button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_WIFI_STATE);
        // The microphone hears 200 Hz speech with harmonics while voiced > 0, else silence, in
        // real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                boolean speak = voiced > 0;
                for (int i = 0; i < size; i++, sample++) {
                    double t = 2 * Math.PI * 200 * sample / 16000;
                    data[offset + i] = speak ? (short) (6000 * Math.sin(t) + 3000 * Math.sin(2 * t) + 1500 * Math.sin(3 * t)) : 0;
                }
                if (speak) voiced--;
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        activity = call;
        tap("同意并拨打");
        return call;
    }

    /**
     * Claims a prepared person through the app's handoff page, gives it a reference photo and a
     * voice through the backend's own API with the app's session, sets the call allowance and
     * reopens the chat so it shows the call tiles.
     */
    private void personWithCalls(int videoSeconds) throws Exception {
        JSONObject seed = claimPersonChat("奶奶");
        String project = "/api/studio/projects/" + seed.getString("project_id");
        Object[] given = giveReferencePhoto(seed.getString("project_id"));
        String[] session = (String[]) given[0];
        long revision = (Long) given[1];
        JSONObject choice = new JSONObject().put("revision", revision).put("choice", "fish:warm-elder-f");
        String preview = call(session, "POST", project + "/voice-selection/preview", choice).getString("preview_id");
        call(session, "POST", project + "/voice-selection/confirm", choice.put("preview_id", preview));
        lowerAllowance("video_call", videoSeconds);
        tap("返回人物列表");
        press("打开聊天");
        await("想聊什么");
    }
}
