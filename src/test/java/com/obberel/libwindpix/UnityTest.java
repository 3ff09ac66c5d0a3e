/*
 * Tests the ObberelUnity calls against the local server: a push given at launch before Unity
 * starts, registration and token refresh, and registration failures. It also covers device data
 * held to one send per window, and unregistering.
 */
package com.obberel.libwindpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.gcm.RegistrationIntentService;
import com.obberel.libwindpix.gcm.WPInstanceIDListenerService;

import java.time.Duration;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UnityTest extends AppTestCase {

	@Test
	public void PushBeforeUnityStartsIsQueuedUntilColdStart() throws Exception {
		Settings saved = Saved();
		// Server and key are saved ahead of the launch, so the launch can report the push as read
		// with no StartWithServer call.
		saved.SetCurrentSettingsVersion(1);
		saved.SetString("serverURL", Server.URL());
		saved.SetString("appKey", KEY);
		ProxyActivity act = Launch(new Intent().putExtra("ObberelBundle", Push("5", "{\"alert\":\"Hello\"}")));
		WaitFor(() -> Server.Read.contains("5"));
		assertTrue(Unity("_onReceiveRemoteNotification").isEmpty());

		// ColdStart hands Unity the push queued at launch, flagged AppIsRunning false.
		ObberelUnity.ColdStart(act);
		assertEquals(KEY, Obberel.getInstance(null, null).appKey);
		JSONObject Got = new JSONObject(Unity("_onReceiveRemoteNotification").get(0));
		assertEquals("Hello", Got.getString("message"));
		assertEquals("5", Got.getJSONObject("info").getString("id"));
		assertFalse(Got.getBoolean("AppIsRunning"));
	}

	@Test
	public void RegisterDeviceSendsPeerAndRegistersAgainOnTokenRefresh() throws Exception {
		String Token = Registered();
		assertEquals(Server.URL(), Saved().GetString("serverURL"));
		assertEquals(KEY, Saved().GetString("appKey"));
		assertEquals("project-1", Saved().GetString("projectId"));
		assertEquals(Token, Unity("_onRegisterDevice").get(0));
		JSONObject Peer = Server.Peers.get(Token);
		assertEquals(KEY, Peer.getString("key"));
		assertEquals("Android", Peer.getString("os"));
		assertEquals(TimeZone.getDefault().getID(), Peer.getString("timezone"));
		assertTrue(Peer.has("_model") && Peer.has("_width") && Peer.has("_tablet"));

		// A token refresh queues RegistrationIntentService again, and running it sends a second
		// _onRegisterDevice.
		Robolectric.buildService(WPInstanceIDListenerService.class).create().startCommand(0, 1);
		RunStarted(RegistrationIntentService.class);
		assertEquals(2, Unity("_onRegisterDevice").size());
	}

	@Test
	public void UnknownKeyStartsNoRegistrationAndTokenErrorReachesUnity() throws Exception {
		Server.AddApp("no-sender", "");
		Launch(null);
		shadowOf(app).clearStartedServices();
		// An unknown key fails registration and is reported to Unity without starting a service.
		ObberelUnity.getInstance().StartWithServer(Server.URL(), "unknown");
		ObberelUnity.getInstance().RegisterDevice();
		WaitFor(() -> Unity("_onFailToRegisterDevice").size() == 1);
		ObberelUnity.getInstance().StartWithServer(Server.URL(), "no-sender");
		ObberelUnity.getInstance().RegisterDevice();
		WaitFor(() -> "".equals(Saved().GetString("projectId")));

		// Only the no-sender app queued RegistrationIntentService; running it fails a second time
		// and saves no token.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		RunStarted(RegistrationIntentService.class);
		assertEquals(2, Unity("_onFailToRegisterDevice").size());
		assertNull(Saved().GetString("token"));
	}

	@Test
	public void DeviceDataInsideTheWindowArrivesOnceItHasPassed() throws Exception {
		final String Token = Registered();
		// Of these three calls, only the two valid objects later show up on the server, in order.
		ObberelUnity.getInstance().SetDeviceData("not json");
		ObberelUnity.getInstance().SetDeviceData("{\"level\":3}");
		ObberelUnity.getInstance().SetDeviceData("{\"level\":4}");
		// One second on the looper and half a second of real time still fall inside the window, so
		// nothing has reached the server yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(500);
		assertFalse(Server.Peers.get(Token).has("_level"));

		// Each pass of the window sends one pending value: level 3 first, then level 4.
		for (int Level = 3; Level <= 4; Level++) {
			PassSendWindow();
			final int Sent = Level;
			WaitFor(() -> Server.Peers.get(Token).optInt("_level") == Sent);
		}
		// Empty data replaces both the peer's custom and default fields, such as _model, but key
		// stays.
		ObberelUnity.getInstance().SetDeviceData("{}");
		PassSendWindow();
		WaitFor(() -> !Server.Peers.get(Token).has("_level"));
		JSONObject Peer = Server.Peers.get(Token);
		assertEquals(KEY, Peer.getString("key"));
		assertFalse(Peer.has("_model"));
	}

	@Test
	public void UnregisterClearsTokenAndPeer() throws Exception {
		final String Token = Registered();
		// The token is cleared at once; the server drops the peer asynchronously.
		ObberelUnity.getInstance().UnregisterDevice();
		assertNull(Saved().GetString("token"));
		WaitFor(() -> !Server.Peers.containsKey(Token));
	}
}
