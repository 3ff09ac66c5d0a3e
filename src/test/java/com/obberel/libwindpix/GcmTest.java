/*
 * Tests the Gcm helper on its own: registration ids are reported to a listener, cached per project
 * id and dropped by UnregisterClient. The receive broadcast makes GCMNotificationIntentService
 * post one notification, and only for a normal message.
 */
package com.obberel.libwindpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.gcm.GCMNotificationIntentService;
import com.obberel.libwindpix.gcm.Gcm;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GcmTest extends AppTestCase {

	@Test
	public void RegisterClientCachesIdPerProjectAndUnregisters() throws Exception {
		ProxyActivity act = Launch(null);
		// Ids are added by whatever thread delivers them while the test reads the list, so the
		// list is synchronized.
		final List<String> Ids = Collections.synchronizedList(new ArrayList<String>());
		Gcm.addGcmListener(Ids::add);
		Gcm.RegisterClient(act, "p1");
		WaitFor(() -> Ids.size() == 1);
		// A repeat for p1 adds the cached id at once, because the asserts below run with no wait.
		Gcm.RegisterClient(app, "p1");
		assertEquals(2, Ids.size());
		assertEquals(Ids.get(0), Ids.get(1));
		Gcm.RegisterClient(act, "p2");
		WaitFor(() -> Ids.size() == 3);
		assertNotEquals(Ids.get(0), Ids.get(2));
		assertEquals(ProxyActivity.class, Gcm.getAppClassName(app));

		Gcm.UnregisterClient();
		// After UnregisterClient the cached p1 id is gone, so a new one is fetched.
		Gcm.RegisterClient(act, "p1");
		WaitFor(() -> Ids.size() == 4);
		assertNotEquals(Ids.get(0), Ids.get(3));
	}

	@Test
	public void ReceivedMessagePostsNotificationAndOtherTypesPostNothing() throws Exception {
		Gcm.RegisterClient(Launch(null), "p1");
		String Receive = "com.google.android.c2dm.intent.RECEIVE";
		// The receiver only queues the service; RunStarted then runs it.
		app.sendBroadcast(new Intent(Receive).putExtra("message", "{\"alert\":\"Hey\"}"));
		Idle();
		RunStarted(GCMNotificationIntentService.class);

		NotificationManager Manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification Posted = shadowOf(Manager).getNotification(301);
		assertEquals("Obberel", Posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hey", Posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ProxyActivity.class.getName(), shadowOf(Posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// The deleted and send-error types, and an intent with no message, each still start the
		// service but post nothing, so only the first notification remains.
		for (Intent Other : new Intent[] {
				new Intent(Receive).putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED).putExtra("message", "{\"alert\":\"A\"}"),
				new Intent(Receive).putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).putExtra("message", "{\"alert\":\"B\"}"),
				new Intent(Receive).putExtra("other", "x")}) {
			app.sendBroadcast(Other);
			Idle();
			RunStarted(GCMNotificationIntentService.class);
		}
		assertEquals(1, shadowOf(Manager).size());
	}
}
