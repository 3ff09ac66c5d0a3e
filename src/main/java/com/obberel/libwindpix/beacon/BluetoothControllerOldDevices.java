/*
 * Scans through the older BluetoothAdapter.startLeScan call and hands each record's bytes and RSSI
 * to the given DeviceScan. A single callback is kept: StartScan does nothing while it is set, and
 * StopScan stops that same callback and clears it so scanning can start again.
 */
package com.obberel.libwindpix.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.obberel.libwindpix.Obberel;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothControllerOldDevices extends BluetoothController{
	
	public BluetoothControllerOldDevices(){
		BA = BluetoothAdapter.getDefaultAdapter();
		Obberel.TRACE("Bluetooth available " + isBluetoothAvailable());
	}
	
	@Override
	public boolean isBluetoothAvailable() {
		// Without an adapter, StartScan and StopScan do nothing.
		return (BA!=null && BA.isEnabled());
	}
	
	BluetoothAdapter.LeScanCallback ScanCallBack;
	
	@Override
	public void StartScan(final DeviceScan Scanned) {
		Obberel.TRACE("Starting scanner...");
		if (BA != null && ScanCallBack == null) {
    		ScanCallBack = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
					Scanned.OnDeviceScanned(scanRecord, rssi);
				}
			};
			BA.startLeScan(ScanCallBack);
    	}
	}

	@Override
    public void StopScan(){
		Obberel.TRACE("Stopping scanner...");
    	if (BA != null && ScanCallBack != null) {
    		BA.stopLeScan(ScanCallBack);
    		ScanCallBack=null;
    	}
    }
}
