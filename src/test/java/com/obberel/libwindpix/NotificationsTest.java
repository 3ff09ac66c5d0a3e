/*
 * Shows notifications from option Bundles: one with every option, one with only an id and one with
 * a mistyped icon. It then hides one by id and the rest together.
 */
package com.obberel.libwindpix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.notification.Notifications;

import org.junit.Test;

public class NotificationsTest extends AppTestCase {

	@Test
	public void ShowWithOptionsOrDefaultsThenHide() {
		Bundle Options = new Bundle();
		Options.putInt(Notifications.ID, 5);
		Options.putString(Notifications.TITLE, "Title");
		Options.putString(Notifications.MESSAGE, "Text");
		Options.putInt(Notifications.ICON, android.R.drawable.star_on);
		Options.putString(Notifications.SOUND, "content://sounds/1");
		Options.putLong(Notifications.WHEN, 1234L);
		Options.putBoolean(Notifications.VIBRATE, false);
		Options.putBoolean(Notifications.AUTOCANCEL, false);
		Notifications.ShowNotification(app, Options, ProxyActivity.class);
		// Only an id is given; the checks on notification 6 below show the value each missing
		// option falls back to.
		Bundle Defaults = new Bundle();
		Defaults.putInt(Notifications.ID, 6);
		Notifications.ShowNotification(app, Defaults, ProxyActivity.class);
		Bundle Wrong = new Bundle();
		Wrong.putInt(Notifications.ID, 7);
		// The icon is put as a string instead of an int, and no notification 7 is posted at all.
		Wrong.putString(Notifications.ICON, "not a resource id");
		Notifications.ShowNotification(app, Wrong, ProxyActivity.class);

		NotificationManager Manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification is read back by the id it was shown with.
		Notification Shown = shadowOf(Manager).getNotification(5);
		assertEquals("Title", Shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", Shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(android.R.drawable.star_on, Shown.icon);
		assertEquals(Uri.parse("content://sounds/1"), Shown.sound);
		assertEquals(1234L, Shown.when);
		// VIBRATE false leaves no vibrate pattern, whereas the default notification has one.
		assertNull(Shown.vibrate);
		assertEquals(Notification.FLAG_AUTO_CANCEL, Shown.flags & Notification.FLAG_AUTO_CANCEL);
		Notification Default = shadowOf(Manager).getNotification(6);
		assertEquals("", Default.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getApplicationInfo().icon, Default.icon);
		assertArrayEquals(new long[] {0, 500, 250, 500}, Default.vibrate);
		assertEquals(0, Default.flags & Notification.FLAG_AUTO_CANCEL);
		assertNull(shadowOf(Manager).getNotification(7));

		// This cancels only id 5 and leaves 6; HideAllNotifications then clears 6 too.
		Notifications.HideNotification(app, 5);
		assertNull(shadowOf(Manager).getNotification(5));
		assertEquals(1, shadowOf(Manager).size());
		Notifications.HideAllNotifications(app);
		assertEquals(0, shadowOf(Manager).size());
	}
}
