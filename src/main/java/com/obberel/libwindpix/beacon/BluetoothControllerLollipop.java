/*
 * Scans through the adapter's BluetoothLeScanner and hands each result's raw record bytes and RSSI
 * to the given DeviceScan. Only one callback exists at a time: StartScan does nothing while one is
 * set, and StopScan stops it and clears it.
 */
package com.obberel.libwindpix.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.obberel.libwindpix.Obberel;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothControllerLollipop extends BluetoothController{
	
	BluetoothLeScanner BE;
	
	public BluetoothControllerLollipop(){
		BA = BluetoothAdapter.getDefaultAdapter();
		// The scanner is fetched only here; if it is null at this point, this instance never scans
		// and reports Bluetooth as unavailable.
		BE = BA == null ? null : BA.getBluetoothLeScanner();
		Obberel.TRACE("Bluetooth available " + isBluetoothAvailable());
	}
	
	@Override
	public boolean isBluetoothAvailable() {
		return (BE!=null && BA.isEnabled());
	}
	
	ScanCallback scanCallBack;
	
	@Override
	public void StartScan(final DeviceScan Scanned) {
		Obberel.TRACE("Starting scanner...");
		if (BE != null && scanCallBack == null) {
			scanCallBack = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					Scanned.OnDeviceScanned(result.getScanRecord().getBytes(), result.getRssi());
					super.onScanResult(callbackType, result);
				}
			};
    		BE.startScan(scanCallBack);
    	}
	}

	@Override
    public void StopScan(){
		Obberel.TRACE("Stopping scanner...");
    	if (BE != null && scanCallBack != null) {
    		BE.stopScan(scanCallBack);
    		scanCallBack=null;
    	}
    }
}
