/*
 * Tracks which beacons are currently seen inside one region, where a Major or Minor of -1 means
 * any value. Each beacon is keyed by its full id and holds a BeaconTimer that is replaced on each
 * sighting. When a timer expires, its beacon is removed, and OnLeave fires once none are left;
 * OnEnter fires when the first beacon arrives. The region's methods and the timer callbacks
 * synchronize on the region.
 */
package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Hashtable;

public class BeaconRegion {
	
	public interface RegionDelegate{
		void OnEnter(BeaconRegion Region);
		void OnLeave(BeaconRegion Region);
	}
	
	static final String TAG = "Obberel";
	
	public String UUID;
	public int Major = -1;
	public int Minor = -1;
	
	Hashtable<String,BeaconTimer> Beacons;
	public RegionDelegate regionDelegate;
	
	public BeaconRegion(String UUID){
		this.UUID = UUID;
		Beacons = new Hashtable<String,BeaconTimer>();
	}
	public BeaconRegion(String UUID, int Major){
		this.UUID = UUID;
		this.Major = Major;
		Beacons = new Hashtable<String,BeaconTimer>();
	}
	public BeaconRegion(String UUID, int Major, int Minor){
		this.UUID = UUID;
		this.Major = Major;
		this.Minor = Minor;
		Beacons = new Hashtable<String,BeaconTimer>();
	}
	
	public synchronized void AddBeacon(final Beacon B){
		Log.d(TAG, "Add beacon to region " + UUID + " " + Major + " " + Minor);
		final String EntireUUID = B.GetEntireUUID();
		
		boolean isNew = false;
		if(!Beacons.containsKey(EntireUUID))
			isNew = true;
		else
			Beacons.get(EntireUUID).StopTimer();
		
		Beacons.put(EntireUUID, new BeaconTimer(B, BeaconController.BEACON_TIMEOUT, new BeaconTimer.TimerDelgate(){
			@Override
			public void OnTimeout(Beacon B) {
				synchronized (BeaconRegion.this) {
					// A timer stopped just as it fired leaves alone the entry it no longer holds.
					BeaconTimer Current = Beacons.get(EntireUUID);
					if (Current == null || Current.Beacon != B)
						return;
					Beacons.remove(EntireUUID);
					if(regionDelegate!=null && Beacons.size()==0)
						regionDelegate.OnLeave(BeaconRegion.this);
				}
			}
		}));
		// Only the step from no beacons to one fires OnEnter; a re-sighting or a second beacon
		// does not.
		if (isNew && Beacons.size()==1 && regionDelegate!=null)
			regionDelegate.OnEnter(this);
	}
	
	public synchronized void RemoveAllBeacons(){
		// Cancelling every timer before clearing means no OnLeave follows; a timeout already
		// running finds no entry and returns.
		for(BeaconTimer Tim : Beacons.values())
			Tim.StopTimer();
		Beacons.clear();
	}
	
	public String GetEntireUUID(){
		String Result="";
		if (Minor!=-1)
			Result = UUID + IntToHex(Major) + IntToHex(Minor);
		else if (Major!=-1)
			Result = UUID + IntToHex(Major);
		else
			Result = UUID;
		return Result;
	}
	
	public String IntToHex(int Value) {
		return Integer.toHexString(0x10000 | Value).substring(1);
	}


}
