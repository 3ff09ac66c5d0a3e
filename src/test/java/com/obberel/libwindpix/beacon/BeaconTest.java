/*
 * Feeds raw advertisement records to the shadow Bluetooth LE scanner and checks what Unity is
 * told, what the server stores and when scanning runs. It covers a beacon in two regions that are
 * entered and left together, entry with no delegate, and BeaconService's cycle of scanning and
 * waiting. It also covers a BeaconService started alone from saved settings.
 */
package com.obberel.libwindpix.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.obberel.libwindpix.AppTestCase;
import com.obberel.libwindpix.Obberel;
import com.obberel.libwindpix.ObberelUnity;
import com.obberel.libwindpix.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BeaconTest extends AppTestCase {
	static final String OTHER = "74278bdab64445208f0c720eaf059935";

	/**
	 * Builds a 30-byte record: the fixed 9-byte prefix, then the 16 bytes read from Uuid's 32 hex
	 * digits at 9 to 24, then Major and Minor as two big-endian bytes each, then a last byte. E.g.
	 * Major 1 gives 0 and 1 at 25 and 26.
	 */
	static byte[] IBeaconRecord(String Uuid, int Major, int Minor) {
		byte[] R = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				(byte) (Major >> 8), (byte) Major, (byte) (Minor >> 8), (byte) Minor, (byte) 0xc5};
		for (int i = 0; i < 16; i++)
			R[9 + i] = (byte) Integer.parseInt(Uuid.substring(2 * i, 2 * i + 2), 16);
		return R;
	}

	static ShadowBluetoothLeScanner Scanner() {
		return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
	}

	static List<ScanResult> Results(byte[]... Records) {
		List<ScanResult> Results = new ArrayList<ScanResult>();
		// Record i gets its own address ending in 5i, rssi -60-i and timestamp i.
		for (int i = 0; i < Records.length; i++)
			Results.add(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:5" + i),
					ScanRecord.parseFromBytes(Records[i]), -60 - i, i));
		return Results;
	}

	@Test
	public void BeaconsSeenTogetherEnterAndLeaveTheirRegionsTogether() throws Exception {
		// A second region, REGION with eight more hex digits; the Major 1, Minor 2 beacon below
		// falls in both regions.
		final String Region = REGION + "00010002";
		Started();
		ObberelUnity.getInstance().SetDefaultDeviceData();
		Server.AddApp(KEY, "project-1", REGION, Region);
		ObberelUnity.getInstance().RegisterDevice();
		WaitFor(() -> !Scanner().getScanCallbacks().isEmpty());

		// The running scan reports a beacon of both regions, another beacon and a non-iBeacon.
		for (ScanResult Result : Results(IBeaconRecord(REGION, 1, 2), IBeaconRecord(OTHER, 1, 2), new byte[] {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe}))
			for (ScanCallback Callback : Scanner().getScanCallbacks())
				Callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Result);
		WaitFor(() -> Server.Beacons.contains("i" + REGION));
		List<String> Enters = Unity("_onEnterBeaconRegion");
		// One enter per region, both from the first beacon; the other two records give none.
		assertEquals(2, Enters.size());
		JSONObject Enter = new JSONObject(Enters.get(1));
		assertEquals(REGION, Enter.getString("UUID"));
		assertEquals(1, Enter.getInt("Major"));
		assertEquals(2, Enter.getInt("Minor"));

		// Both regions time out together: the second leave comes inside the device-data window.
		Thread.sleep(BeaconController.BEACON_TIMEOUT * 1000);
		// With no new results for BEACON_TIMEOUT seconds, both regions are left.
		WaitFor(() -> Unity("_onLeaveBeaconRegion").size() == 2);
		assertEquals(new HashSet<String>(Enters), new HashSet<String>(Unity("_onLeaveBeaconRegion")));
		// The second leave waits for the window to pass before it reaches the server.
		PassSendWindow();
		WaitFor(() -> Server.Beacons.containsAll(Arrays.asList("o" + REGION, "o" + Region)));
		assertEquals(2, Unity("_onEnterBeaconRegion").size());
	}

	@Test
	public void RegionEntryReachesServerWithoutDelegate() throws Exception {
		Started();
		ObberelUnity.getInstance().SetDefaultDeviceData();
		// Entry still reaches the server with no delegate.
		Obberel.delegate = null;
		Scanner().addScanResult(Results(IBeaconRecord(REGION, 1, 2)).get(0));
		Obberel.getInstance(null, null).listenBeaconRegions(new String[] {REGION});
		WaitFor(() -> Server.Beacons.contains("i" + REGION));
		// GetPrettyUUID groups the parsed 32 hex digits as 8-4-4-4-12 with dashes.
		assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", IBeacon.parseHEX(IBeaconRecord(REGION, 1, 2)).GetPrettyUUID());
	}

	@Test
	public void ServiceStopsScanningOnceNoRegionIsLeftOrItIsDestroyed() throws Exception {
		ServiceController<BeaconService> Service = Robolectric.buildService(BeaconService.class).create();
		// Its region is entered at once, before any device data is saved.
		Scanner().addScanResult(Results(IBeaconRecord(REGION, 1, 2)).get(0));
		Service.get().listenBeaconRegions(new String[] {REGION});
		assertEquals(1, Scanner().getScanCallbacks().size());
		// A region listened in the idle wait after the scan scans at once, in the same cycle.
		Thread.sleep((BeaconController.BEACON_SEARCH_TIME + 1) * 1000);
		assertTrue(Scanner().getScanCallbacks().isEmpty());
		Service.get().listenBeaconRegions(new String[] {REGION, OTHER});
		assertEquals(1, Scanner().getScanCallbacks().size());
		// The last regions are dropped in the next idle wait: no scan starts again.
		Thread.sleep((BeaconController.BEACON_SEARCH_TIME + 1) * 1000);
		Service.get().listenBeaconRegions(new String[0]);
		// Polls every 100 ms for BEACON_WAIT_NEW_SEARCH plus one seconds; any scan started in that
		// time fails the test.
		for (long End = System.currentTimeMillis() + (BeaconController.BEACON_WAIT_NEW_SEARCH + 1) * 1000; System.currentTimeMillis() < End; Thread.sleep(100))
			assertTrue(Scanner().getScanCallbacks().isEmpty());

		Service.get().listenBeaconRegions(new String[] {OTHER});
		assertEquals(1, Scanner().getScanCallbacks().size());
		Service.destroy();
		// Destroying the service stops the scan that listening to OTHER started.
		assertTrue(Scanner().getScanCallbacks().isEmpty());
	}

	@Test
	public void ServiceAloneRestoresRegionsReportsThemAndTakesServerList() throws Exception {
		Settings Saved = Saved();
		Saved.SetString("serverURL", Server.URL());
		// The key and token t1 come only from the saved lastUserInfo; no activity or Unity start
		// runs here.
		Saved.SetJson("lastUserInfo", new JSONObject().put("key", KEY).put("token", "t1"));
		Saved.SetArray("beaconRegions", new Object[] {REGION});
		Server.AddApp(KEY, "project-1", OTHER);
		Scanner().addScanResult(Results(IBeaconRecord(REGION, 5, 6)).get(0));

		BeaconService Service = Robolectric.buildService(BeaconService.class).create().get();
		WaitFor(() -> Server.Peers.containsKey("t1") && ("i" + REGION).equals(Server.Peers.get("t1").getString("beacon")));
		// The server's list for KEY, which holds only OTHER, replaces the saved regions, and the
		// scan filter follows with one region.
		WaitFor(() -> OTHER.equals(Saved().GetArray("beaconRegions")[0]));
		assertArrayEquals(new Object[] {OTHER}, Service.beaconRegions.toArray());
		assertEquals(1, Service.BC.Filter.NumRegions());
	}
}
