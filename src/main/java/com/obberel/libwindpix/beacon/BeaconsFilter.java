/*
 * Keeps the listened regions keyed by full id, routes each sighted beacon to the matching ones and
 * passes their enter and leave events to delegate. A key is the lowercased UUID followed by four
 * hex digits of Major and of Minor, each only when it is not -1. So one sighting can match up to
 * three regions: UUID only, UUID with Major, and all three.
 */
package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Hashtable;

public class BeaconsFilter {
	
	static final String TAG = "Obberel";
	
	public interface BeaconFilterDelegate{
		void OnEnterRegion(BeaconRegion Region);
		void OnLeaveRegion(BeaconRegion Region);
	}
	
	BeaconFilterDelegate delegate;
	Hashtable<String,BeaconRegion> BeaconRegions = new Hashtable<String,BeaconRegion>();
	
	public int NumRegions(){
		return BeaconRegions.size(); 
	}
	
	public void ListenRegion(String UUID){
		ListenRegion(UUID, -1, -1);
	}
	public void ListenRegion(String UUID, int Major){
		ListenRegion(UUID, Major, -1);
	}
	public void ListenRegion(String UUID, int Major, int Minor){
		String EntireUUID = GetEntireUUID(UUID.toLowerCase(), Major, Minor);
		Log.d(TAG, "Listen region " + EntireUUID);
		
		// Listening twice to the same id keeps the first region and its beacons.
		if(!BeaconRegions.containsKey(EntireUUID)){
			BeaconRegion Reg = new BeaconRegion(UUID.toLowerCase(), Major, Minor);
			Reg.regionDelegate = new BeaconRegion.RegionDelegate() {
				@Override
				public void OnEnter(BeaconRegion Region) {
					if(delegate!=null)
						delegate.OnEnterRegion(Region);
				}
				@Override
				public void OnLeave(BeaconRegion Region) {
					if(delegate!=null)
						delegate.OnLeaveRegion(Region);
				}
			};
			BeaconRegions.put(EntireUUID, Reg);
		}
	}
	
	public void StopListenRegion(String UUID){
		StopListenRegion(UUID, -1, -1);
	}
	public void StopListenRegion(String UUID, int Major){
		StopListenRegion(UUID, Major, -1);
	}
	public void StopListenRegion(String UUID, int Major, int Minor){
		String EntireUUID = GetEntireUUID(UUID.toLowerCase(), Major, Minor);
		if(BeaconRegions.containsKey(EntireUUID)){
			BeaconRegion Reg = BeaconRegions.get(EntireUUID);
			// Timers stop and beacons are dropped without an OnLeave event.
			Reg.RemoveAllBeacons();
			BeaconRegions.remove(EntireUUID);
		}
	}
	
	public void AddBeacon(Beacon B){
		Log.d(TAG, "New beacon detected " + B.UUID + " " + B.Major + " " + B.Minor);
		String UUIDMajorMinor = B.GetEntireUUID();
		// Cuts four digits off twice: "<uuid>0001000a" gives "<uuid>0001" and then the bare
		// 32-character UUID. Parsed UUIDs are lowercase hex, which matches the lowercased keys.
		String UUIDMajor = UUIDMajorMinor.substring(0,UUIDMajorMinor.length()-4);
		String UUID = UUIDMajor.substring(0,UUIDMajor.length()-4);
		
		AddBeacon(B, UUID);
		AddBeacon(B, UUIDMajor);
		AddBeacon(B, UUIDMajorMinor);
	}
	
	private void AddBeacon(Beacon B, String UUID){
		if(BeaconRegions.containsKey(UUID)){
			Log.d(TAG, "Beacon is in searched region");
			BeaconRegions.get(UUID).AddBeacon(B);
		}
	}
	
	public String GetEntireUUID(String UUID, int Major, int Minor){
		String Res = UUID;
		if (Major!=-1)
			Res+= IntToHex(Major);
		
		if (Minor!=-1)
			Res+= IntToHex(Minor);
		
		return Res;
	}
	
	public String IntToHex(int Value) {
		return Integer.toHexString(0x10000 | Value).substring(1);
	}
}
