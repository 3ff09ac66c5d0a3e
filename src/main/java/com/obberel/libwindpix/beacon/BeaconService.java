/*
 * Android service that owns the BeaconController and the list of listened region ids. onCreate
 * restores the server URL and the saved id list from settings and starts listening. Later lists,
 * from a bound client or from a server reply, are reconciled the same way and saved when they
 * change. Region enter and leave events go to Delegate when one is set; otherwise they are
 * reported to the server along with the stored user info.
 */
package com.obberel.libwindpix.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obberel.libwindpix.ClientConnection;
import com.obberel.libwindpix.ServerProtocol;
import com.obberel.libwindpix.Settings;
import com.obberel.libwindpix.Obberel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconService extends Service {
	
	ServerProtocol Server;
	
	BeaconController BC;
	Settings settings;
	/**
	 * Holds the ids as given, without duplicates. StartupBeacons creates it, so it must run before
	 * listenBeaconRegions.
	 */
	ArrayList<String> beaconRegions;
	public BeaconsFilter.BeaconFilterDelegate Delegate;
	
	// Binder given to clients
	private final IBinder mBinder = new ServiceBinder();
	boolean Bound;
	
	public class ServiceBinder extends Binder {
		public BeaconService getService() {
			return BeaconService.this;
		}
	}
	
	@Override
	public void onCreate()
	{
		Obberel.TRACE("SERVICE: onCreate");
		
		Server = ServerProtocol.getInstance();
		settings = new Settings(this, "com.obberel");
		if(settings.GetString("serverURL")!=null)
			Server.URL = settings.GetString("serverURL");
		
		StartupBeacons();
		
		Object[] BeaconsForListen = settings.GetArray("beaconRegions");
		if(BeaconsForListen!=null){
			String[] Ids = new String[BeaconsForListen.length];
			for(int i=0;i<BeaconsForListen.length;i++)
				Ids[i] = BeaconsForListen[i].toString();
			listenBeaconRegions(Ids);
		}
	}
	
	@Override
	public void onDestroy() {
		Obberel.TRACE("SERVICE: onDestroy");
		BC.StopSearch();
	}
	
	void ListenRegion(String UUID){
		BC.ListenRegion(UUID);
	}
	void ListenRegion(String UUID, int Major){
		BC.ListenRegion(UUID, Major);
	}
	void ListenRegion(String UUID, int Major, int Minor){
		BC.ListenRegion(UUID, Major, Minor);
	}
	void ListenRegions(ArrayList<String> EntireUUIDs){
		BC.ListenRegions(EntireUUIDs);
	}
	
	void StopListenRegion(String UUID){
		BC.StopListenRegion(UUID);
	}
	void StopListenRegion(String UUID, int Major){
		BC.StopListenRegion(UUID, Major);
	}
	void StopListenRegion(String UUID, int Major, int Minor){
		BC.StopListenRegion(UUID, Major, Minor);
	}
	void StopListenRegions(ArrayList<String> EntireUUIDs){
		BC.StopListenRegions(EntireUUIDs);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Obberel.TRACE("onStartCommand");
		// START_STICKY asks the system to restart the service after it is killed, and the new
		// onCreate restores the saved regions.
		return START_STICKY;
	}
	
	public void listenBeaconRegions(JSONArray UUIDs){
		// If reading any entry throws, the stack trace is printed and none of the list is applied.
		try {
			String Ar[] = new String[UUIDs.length()];
			for(int i=0;i<UUIDs.length();i++)
				Ar[i] = UUIDs.getString(i);
			listenBeaconRegions(Ar);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void listenBeaconRegions(String[] UUIDs){
		Obberel.TRACE("Changing listen regions");
		boolean Changed=false;
		
		ArrayList<String> Ids = new ArrayList<String>();
		// First pass: ids not yet in beaconRegions are added and listened to. A duplicate inside
		// UUIDs is added once, since its first copy is already in the list when the second is
		// checked.
		for(String Id : UUIDs){
			boolean Add=true;
			for(String BR : beaconRegions)
				if(Id.equals(BR)){
					Add=false;
					break;
				}
			if(Add){
				Ids.add(Id);
				beaconRegions.add(Id);
				Changed=true;
			}
		}
		ListenRegions(Ids);
			
		Ids.clear();
		// Second pass: ids missing from the new list are dropped. The i-- keeps the element that
		// shifts into slot i from being skipped, so removing "a" from [a, b] next checks b at
		// index 0.
		for(int i=0;i<beaconRegions.size();i++){
			String BR = beaconRegions.get(i);
			boolean Remove=true;
			for(String Id : UUIDs)
				if(Id.equals(BR)){
					Remove=false;
					break;
				}
			if(Remove){
				beaconRegions.remove(BR);
				i--;
				Ids.add(BR);
				Changed=true;
			}
		}
		StopListenRegions(Ids);
		
		// Only a changed set is written back, and it is stored as given, duplicates included.
		if(Changed)
			settings.SetArray("beaconRegions", UUIDs);
	}
	
	void StartupBeacons(){
		if(BC==null){
			beaconRegions = new ArrayList<String>();
			BC = new BeaconController();
			BC.Delegate = new BeaconsFilter.BeaconFilterDelegate(){
				@Override
				public void OnLeaveRegion(BeaconRegion Region) {
					if (Delegate!=null)
						Delegate.OnLeaveRegion(Region);
					else
						ManageRegionChange(Region,false);
				}
				@Override
				public void OnEnterRegion(BeaconRegion Region) {
					if (Delegate!=null)
						Delegate.OnEnterRegion(Region);
					else
						ManageRegionChange(Region,true);
				}
			};
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Obberel.TRACE("SERVICE: onBind");
		Bound = true;
		return mBinder;
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
		Obberel.TRACE("SERVICE: onUnBind");
		Bound = false;
    	return super.onUnbind(intent);
	}
	
	void ManageRegionChange(BeaconRegion Region, Boolean Enter){
		JSONObject lastUserInfo = settings.GetJson("lastUserInfo");
		// No device data saved yet: there is nothing to update.
		if (lastUserInfo == null)
			return;
		try {
			// The region id gets an "i" prefix on enter and an "o" prefix on leave; if put fails,
			// the info is still sent.
			lastUserInfo.put("beacon",(Enter ? "i" : "o")+Region.GetEntireUUID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Server.sendUserInfo(lastUserInfo, new ClientConnection.CallBack(){
			@Override
			public void OnSuccess(JSONObject Res) {
				try {
					// A reply may carry a new id list, which is reconciled like any other.
					if(Res.has("listenBeaconRegions"))
						listenBeaconRegions(Res.getJSONArray("listenBeaconRegions"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void OnError(String Error) {
			}
		});
	}
	
}
