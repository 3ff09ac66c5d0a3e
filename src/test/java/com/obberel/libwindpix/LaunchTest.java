/*
 * Checks that launching ProxyActivity saves default server settings and starts and binds
 * BeaconService, and that a push arriving through onNewIntent opens its url.
 */
package com.obberel.libwindpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.beacon.BeaconService;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

	@Test
	public void LaunchStartsObberelAndForwardsLifecycle() {
		ProxyActivity act = Launch(null);

		Settings settings = new Settings(app, "com.obberel");
		assertEquals("http://dev.api.push-service.example", settings.GetString("serverURL"));
		assertEquals("XXXXXXXXXXXXXXXXXXXX", settings.GetString("appKey"));
		// BeaconService is the first service the launch starts.
		assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(Obberel.getInstance(null, null).beaconService);

		// The message is not JSON, yet the url key alone still opens a view of that address.
		Intent push = new Intent().putExtra("ObberelBundle", Push("1", "not json"));
		push.getBundleExtra("ObberelBundle").putString("url", "http://example.org/a");
		Launch.newIntent(push);
		assertEquals(Uri.parse("http://example.org/a"), shadowOf(act).getNextStartedActivity().getData());
	}
}
