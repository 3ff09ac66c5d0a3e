package com.obberel.libwindpix.beacon;

import android.bluetooth.BluetoothAdapter;

/**
 * Scans for Bluetooth LE advertisements and hands each raw record to a DeviceScan.
 */
public abstract class BluetoothController {
	
	public interface DeviceScan{
		void OnDeviceScanned(byte[] Record, int rssi);
	}
	
	BluetoothAdapter BA;
	
	public abstract boolean isBluetoothAvailable();
	public abstract void StartScan(DeviceScan Scanned);
	public abstract void StopScan();
}
