/*
 * Feeds pushes to WPGcmListenerService as GCM would deliver them and checks where each one lands.
 * With the app in front, Unity gets the payload, and the url, deep, iurl and img keys open a
 * browser, a deep link or an overlay web view. With the app in the background, notifications are
 * posted whose tap brings the push back through ProxyActivity. A last test covers how the overlay
 * web view handles a pdf link, a link with no handler and its close control.
 */
package com.obberel.libwindpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.gcm.WPGcmListenerService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PushTest extends AppTestCase {

	void Receive(Bundle Data) {
		// from is the project id that AppTestCase gave the server for KEY.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Data).putExtra("from", "project-1");
		Robolectric.buildService(WPGcmListenerService.class, intent).create().startCommand(0, 1);
		Idle();
	}

	Bundle Push(String Id, String Key, String Value) {
		// E.g. Push("11", "url", x) has id 11, message {"alert":"Alert 11"} and url x.
		Bundle B = Push(Id, "{\"alert\":\"Alert " + Id + "\"}");
		B.putString(Key, Value);
		return B;
	}

	List<View> Overlays() {
		// Each overlay is a ViewGroup whose first child is a layout holding the WebView at index 0
		// and a close control at index 1.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static ViewGroup Layout(View Overlay) {
		return (ViewGroup) ((ViewGroup) Overlay).getChildAt(0);
	}

	static WebView Web(View Overlay) {
		return (WebView) Layout(Overlay).getChildAt(0);
	}

	@Test
	public void ForegroundPushReachesUnityAndOpensItsLinks() throws Exception {
		ProxyActivity act = Started();
		Receive(Push("11", "url", "http://example.org/news"));
		WaitFor(() -> Server.Read.contains("11"));
		JSONObject Got = new JSONObject(Unity("_onReceiveRemoteNotification").get(0));
		assertEquals("Alert 11", Got.getString("message"));
		assertEquals("http://example.org/news", Got.getJSONObject("info").getString("url"));
		assertTrue(Got.getBoolean("AppIsRunning"));
		Intent Browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Browser.getAction());
		assertEquals("http://example.org/news", Browser.getDataString());

		Receive(Push("12", "deep", "game://level/2"));
		assertEquals("game://level/2", Unity("_onDeepLink").get(0));
		Bundle NoMessage = new Bundle();
		NoMessage.putString("deep", "game://level/3");
		// With no message and no id, the deep link still reaches Unity as the second entry.
		Receive(NoMessage);
		assertEquals("game://level/3", Unity("_onDeepLink").get(1));

		int Before = Overlays().size();
		Receive(Push("13", "iurl", "http://example.org/page"));
		assertEquals(Before + 1, Overlays().size());
		assertEquals("http://example.org/page", shadowOf(Web(Overlays().get(Before))).getLastLoadedUrl());

		Receive(Push("14", "img", "pic7"));
		String Html = shadowOf(Web(Overlays().get(Before + 1))).getLastLoadData().data;
		// The HTML is built from the server URL, KEY and the img value, and it must match exactly,
		// including the space before =.
		assertTrue(Html, Html.contains("src =\"" + Server.URL() + "/push/getmedia/key/" + KEY + "/id/pic7\""));
		// Pushes 11 to 14 each carried an id and are all reported read; the push with no message
		// had no id.
		WaitFor(() -> Server.Read.size() == 4);
	}

	@Test
	public void BackgroundPushesPostNotificationsThatOpenTheirOwnPush() throws Exception {
		Started();
		// Stopping the activity puts the app in the background, so pushes post notifications and
		// Unity hears nothing.
		Launch.pause().stop();
		Bundle Plain = Push("21", "plain text");
		Plain.putString("title", "News");
		Receive(Plain);
		Receive(Push("22", "{\"alert\":\"Sale\"}"));
		Bundle NoMessage = new Bundle();
		NoMessage.putString("id", "23");
		Receive(NoMessage);

		NotificationManager Manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are tagged with the push id and use id 0.
		Notification Sale = shadowOf(Manager).getNotification("22", 0);
		assertEquals("Obberel", Sale.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Sale", Sale.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(Sale.icon != 0 && Sale.icon == app.getApplicationInfo().icon);
		Notification News = shadowOf(Manager).getNotification("21", 0);
		assertEquals("News", News.extras.getString(Notification.EXTRA_TITLE));
		// A plain-text message gives empty text, and so does a push with no message.
		assertEquals("", News.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("", shadowOf(Manager).getNotification("23", 0).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(Unity("_onReceiveRemoteNotification").isEmpty());

		Intent Tap = shadowOf(Sale.contentIntent).getSavedIntent();
		assertEquals(ProxyActivity.class.getName(), Tap.getComponent().getClassName());
		// The tap is replayed by bringing the activity back and handing it the saved intent; only
		// then does Unity get the push and the server hear that it was read.
		Launch.restart().resume().newIntent(Tap);
		WaitFor(() -> Server.Read.contains("22"));
		assertEquals("Sale", new JSONObject(Unity("_onReceiveRemoteNotification").get(0)).getString("message"));
	}

	@Test
	public void WebViewClosesAndHandsPdfToViewer() throws Exception {
		ProxyActivity act = Started();
		int Before = Overlays().size();
		// The pdf is not loaded in the web view: a viewer intent for application/pdf is started,
		// while the overlay is still added.
		Obberel.getInstance(null, null).OpenInternalURL("http://example.org/doc.pdf");
		Idle();
		Intent Viewer = shadowOf(act).getNextStartedActivity();
		assertEquals("application/pdf", Viewer.getType());
		assertEquals("http://example.org/doc.pdf", Viewer.getDataString());

		View Overlay = Overlays().get(Before);
		assertNull(shadowOf(Web(Overlay)).getLastLoadedUrl());
		// A link that no installed app handles stays in the view.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(Web(Overlay)).getWebViewClient().shouldOverrideUrlLoading(Web(Overlay), "nohandler:x"));
		Layout(Overlay).getChildAt(1).performClick();
		Idle();
		assertEquals(Before, Overlays().size());

		InternalWebView Closed = new InternalWebView(act);
		// LoadURL after RemoveView must leave the view hidden.
		Closed.CreateView();
		Closed.RemoveView();
		Closed.LoadURL("http://example.org/b");
		assertFalse(Closed.isVisible());
	}
}
