package com.obberel.libwindpix.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.obberel.libwindpix.AppTestCase;
import com.obberel.libwindpix.ObberelUnity;
import com.obberel.libwindpix.Settings;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class BeaconTest extends AppTestCase {
	static final String OTHER = "74278bdab64445208f0c720eaf059935";

	static byte[] IBeaconRecord(String Uuid, int Major, int Minor) {
		byte[] R = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				(byte) (Major >> 8), (byte) Major, (byte) (Minor >> 8), (byte) Minor, (byte) 0xc5};
		for (int i = 0; i < 16; i++)
			R[9 + i] = (byte) Integer.parseInt(Uuid.substring(2 * i, 2 * i + 2), 16);
		return R;
	}

	/** Advertisements the scanner delivers when a scan starts. */
	static Set<ScanResult> Advertised(byte[]... Records) {
		Object Scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		Set<ScanResult> Results = ReflectionHelpers.getField(Scanner, "scanResults");
		for (int i = 0; i < Records.length; i++)
			Results.add(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:5" + i),
					ScanRecord.parseFromBytes(Records[i]), -60 - i, i));
		return Results;
	}

	@Test
	public void ListenedBeaconEntersAndLeavesItsRegion() throws Exception {
		final String Region = REGION + "00010002";
		Started();
		ObberelUnity.getInstance().SetDefaultDeviceData();
		Server.AddApp(KEY, "project-1", Region);
		Set<ScanResult> Advertised = Advertised(IBeaconRecord(REGION, 1, 2), IBeaconRecord(OTHER, 1, 2), new byte[] {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe});
		ObberelUnity.getInstance().RegisterDevice();

		WaitFor(() -> Server.Peers.containsKey("") && ("i" + Region).equals(Server.Peers.get("").getString("beacon")));
		Advertised.clear();
		JSONObject Enter = new JSONObject(Unity("_onEnterBeaconRegion").get(0));
		assertEquals(REGION, Enter.getString("UUID"));
		assertEquals(1, Enter.getInt("Major"));
		assertEquals(2, Enter.getInt("Minor"));

		Thread.sleep(BeaconController.BEACON_TIMEOUT * 1000);
		WaitFor(() -> ("o" + Region).equals(Server.Peers.get("").getString("beacon")));
		assertEquals(Enter.toString(), Unity("_onLeaveBeaconRegion").get(0));
		assertEquals(1, Unity("_onEnterBeaconRegion").size());
	}

	@Test
	public void ServiceAloneRestoresRegionsReportsThemAndTakesServerList() throws Exception {
		Settings Saved = Saved();
		Saved.SetString("serverURL", Server.URL());
		Saved.SetJson("lastUserInfo", new JSONObject().put("key", KEY).put("token", "t1"));
		Saved.SetArray("beaconRegions", new Object[] {REGION});
		Server.AddApp(KEY, "project-1", OTHER);
		Advertised(IBeaconRecord(REGION, 5, 6));

		BeaconService Service = Robolectric.buildService(BeaconService.class).create().get();
		WaitFor(() -> Server.Peers.containsKey("t1") && ("i" + REGION).equals(Server.Peers.get("t1").getString("beacon")));
		WaitFor(() -> OTHER.equals(Saved().GetArray("beaconRegions")[0]));
		assertArrayEquals(new Object[] {OTHER}, Service.beaconRegions.toArray());
		assertEquals(1, Service.BC.Filter.NumRegions());
	}
}
