/*
 * One-shot timer that, Seconds seconds after construction, hands its beacon to the delegate on the
 * Timer's own thread unless StopTimer cancels it first.
 */
package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class BeaconTimer {
	
	public interface TimerDelgate{
		void OnTimeout(Beacon B);
	}
	
	static final String TAG = "Obberel";
	Timer Timer;
	public Beacon Beacon;
	
	public BeaconTimer(final Beacon beacon, int Seconds, final TimerDelgate Timeout){
		this.Beacon = beacon;
		Timer = new Timer();
		Log.d(TAG, "Waiting beacon for " + Seconds + "seg " + beacon.UUID + " " + beacon.Major + " " + beacon.Minor);
		
		Timer.schedule(new TimerTask() {
		    public void run() {
		    	Log.d(TAG, "Beacon lost " + beacon.UUID + " " + beacon.Major + " " + beacon.Minor);
		    	Timeout.OnTimeout(beacon);
		    }
		}, Seconds*1000);
	}
	
	public void StopTimer(){
		// Cancelling does not stop a task already running, so the delegate must cope with a late
		// call.
		Timer.cancel();
	}

}
