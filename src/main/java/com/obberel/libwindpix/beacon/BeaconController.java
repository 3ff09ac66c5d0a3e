/*
 * Runs a repeating scan cycle while regions are listened to: it scans for BEACON_SEARCH_TIME
 * seconds, stops, waits BEACON_WAIT_NEW_SEARCH seconds, then scans again. Each scanned record that
 * parses as an IBeacon gets its RSSI and goes to the filter, whose enter and leave events are
 * passed on to Delegate. Callers and the timer threads share Searching and CycleTimer, so each
 * method that changes them is synchronized on this object.
 */
package com.obberel.libwindpix.beacon;

import android.os.Build;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconController {
	
	/**
	 * Cycle timings are in seconds; BEACON_TIMEOUT is how many seconds a region waits for a beacon
	 * to be seen again before dropping it.
	 */
	static final int BEACON_WAIT_NEW_SEARCH = 15;
	static final int BEACON_TIMEOUT = 40;
	static final int BEACON_SEARCH_TIME = 2;
	
	BluetoothController Bluetooth;
	
	boolean Searching=false;
	// The timer of the cycle's next step, cancelled and cleared by StopSearch.
	Timer CycleTimer;
	BeaconsFilter Filter = new BeaconsFilter();
	
	public BeaconController(){
		// The filter's delegate reads Delegate at each event, so Delegate may be set after
		// construction.
		Filter.delegate = new BeaconsFilter.BeaconFilterDelegate(){
			@Override
			public void OnEnterRegion(BeaconRegion Region) {
				if (Delegate!=null)
					Delegate.OnEnterRegion(Region);
			}
			@Override
			public void OnLeaveRegion(BeaconRegion Region) {
				if (Delegate!=null)
					Delegate.OnLeaveRegion(Region);
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			Bluetooth = new BluetoothControllerLollipop();
		else
			Bluetooth = new BluetoothControllerOldDevices();
	}
	
	public BeaconsFilter.BeaconFilterDelegate Delegate;
	
	synchronized void StartSearch(){
		// A call while a scan runs does nothing, so ListenRegion can call this for every new
		// region.
		if(!Searching){
			Searching=true;
			Bluetooth.StartScan(new BluetoothController.DeviceScan(){
				@Override
				public void OnDeviceScanned(byte[] Record, int rssi) {
					IBeacon Detected = IBeacon.parseHEX(Record);
					if(Detected!=null){
						Detected.Rssi = rssi;
						Filter.AddBeacon(Detected);
					}
				}
			});
			
			// A pending idle-wait timer is cancelled, so only one cycle runs.
			if (CycleTimer != null)
				CycleTimer.cancel();
			CycleTimer = new Timer();
			CycleTimer.schedule(new TimerTask() {
			    public void run() {
			    	StopSearchAndSchedule();
			    }
			}, BEACON_SEARCH_TIME*1000);
		}
	}
	
	synchronized void StopSearch() {
		if (CycleTimer != null)
			CycleTimer.cancel();
		CycleTimer = null;
		if(Searching){
			Bluetooth.StopScan();
			Searching=false;
		}
	}
	
	synchronized void StopSearchAndSchedule() {
		// Once StopSearch has cleared Searching, a cycle timer that still fires does nothing here,
		// which ends the cycle.
		if(Searching){
			Bluetooth.StopScan();
			Searching=false;
			CycleTimer = new Timer();
			CycleTimer.schedule(new TimerTask() {
			    public void run() {
			    	// A StopSearch that ran once this task had begun leaves no timer: no scan starts.
			    	synchronized (BeaconController.this) {
			    		if (CycleTimer != null)
			    			StartSearch();
			    	}
			    }
			}, BEACON_WAIT_NEW_SEARCH*1000);
		}
	}
	
	public void ListenRegion(String UUID){
		ListenRegion(UUID, -1, -1);
	}
	public void ListenRegion(String UUID, int Major){
		ListenRegion(UUID, Major, -1);
	}
	public void ListenRegion(String UUID, int Major, int Minor){
		Filter.ListenRegion(UUID, Major, Minor);
		StartSearch();
	}
	/**
	 * Each id is 32 UUID characters, optionally followed by 4 hex digits of Major and 4 of Minor:
	 * "<uuid>0001000a" (40 chars) listens with Major 1 and Minor 10. An id shorter than 32, or
	 * longer than 32 but shorter than 36, makes substring throw.
	 */
	public void ListenRegions(ArrayList<String> EntireUUIDs){
		for(String Id : EntireUUIDs){
			String UUID = Id.substring(0, 32);
			if (Id.length()==40){
				int Minor = HexToInt(Id.substring(36));
				int Major = HexToInt(Id.substring(32, 36));
				ListenRegion(UUID, Major, Minor);
			}
			else if (Id.length()>32){
				int Major = HexToInt(Id.substring(32, 36));
				ListenRegion(UUID, Major);
			}
			else
				ListenRegion(UUID);
		}
	}
	
	int HexToInt(String Hex) {
		// Throws NumberFormatException if the text is not hexadecimal.
		return Integer.parseInt(Hex, 16);
	}
	
	public void StopListenRegion(String UUID){
		StopListenRegion(UUID, -1, -1);
	}
	public void StopListenRegion(String UUID, int Major){
		StopListenRegion(UUID, Major, -1);
	}
	public void StopListenRegion(String UUID, int Major, int Minor){
		Filter.StopListenRegion(UUID, Major, Minor);
		// Scanning stops only when the last region is gone.
		if (Filter.NumRegions()==0)
			StopSearch();
	}
	public void StopListenRegions(ArrayList<String> EntireUUIDs){
		for(String Id : EntireUUIDs){
			String UUID = Id.substring(0, 32);
			if (Id.length()==40){
				int Minor = HexToInt(Id.substring(36));
				int Major = HexToInt(Id.substring(32, 36));
				StopListenRegion(UUID, Major, Minor);
			}
			else if (Id.length()>32){
				int Major = HexToInt(Id.substring(32, 36));
				StopListenRegion(UUID, Major);
			}
			else
				StopListenRegion(UUID);
		}
	}
}
