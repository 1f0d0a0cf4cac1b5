package com.quadanex.cleanrobot.nativecaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.ui.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeCallerImplTest {
    private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NativeCaller.reset();
        BridgeService.setMessageCallbackInterface((rs, type, json, data, len) -> replies.add(new Object[]{rs, json}));
    }

    private Response send(int cmd, String... params) throws InterruptedException {
        NativeCallerImpl.getInstance().invokeNative(context, cmd, Arrays.asList(params));
        Object[] reply = null;
        for (int i = 0; i < 100 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = replies.poll(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(cmd, reply[0]);
        return new Gson().fromJson((String) reply[1], Response.class);
    }

    @Test
    public void loginReplyReachesTheCallback() throws Exception {
        Response ok = send(2001, "demo@quadanex.example", "demo1234", "true", "1003");
        assertEquals(0, ok.getResult());
        assertEquals(10001, ok.getInfo().get("uid").getAsInt());
    }

    @Test
    public void loginErrorsAreTheOnesActivityLoginShows() throws Exception {
        assertEquals(10008, send(2001, "nobody@quadanex.example", "demo1234", "true", "1003").getResult());
        assertEquals(10002, send(2001, "demo@quadanex.example", "wrong1", "true", "1003").getResult());
    }

    @Test
    public void unansweredRequestTimesOutUnlessMessage13ClearsIt() throws Exception {
        send(2001, "demo@quadanex.example", "demo1234", "true", "1003");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Object[] timeout = replies.poll(1, TimeUnit.SECONDS);
        assertEquals(2001, timeout[0]);
        assertEquals(1, new Gson().fromJson((String) timeout[1], Response.class).getResult());

        send(2001, "demo@quadanex.example", "demo1234", "true", "1003");
        NativeCallerImpl.getInstance().getHandler().sendEmptyMessage(BaseActivity.CMD_NOT_TIMEOUT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(replies.poll(200, TimeUnit.MILLISECONDS));
    }
}
