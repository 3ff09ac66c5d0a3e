/*
 * Extends the Unity player activity so that extra listener objects can receive its lifecycle
 * events. In onCreate it reads the app's own manifest meta-data, creates a CustomActivity for each
 * entry whose key starts with "CustomActivity", and stores them in ClassListeners. Every later
 * lifecycle override first runs the superclass behaviour and then forwards the same call and
 * arguments to each stored listener, in the order they were added.
 */
package com.obberel.libunityproxyactivity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class ProxyActivity extends UnityPlayerActivity{
	/**
	 * Filled only in onCreate; the other overrides just read it.
	 */
	ArrayList<CustomActivity> ClassListeners = new ArrayList<CustomActivity>();
	
	 /**
	  * Each listener gets its activity and context set and is added to the list before its own
	  * onCreate runs. Keys are visited in the Bundle's key-set order, so listener order follows
	  * that order.
	  */
	 @Override protected void onCreate (Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				// Every meta-data entry whose key starts with "CustomActivity" names a listener class
				for (String key: ai.metaData.keySet()){
					try{
						if (key.startsWith("CustomActivity")) {
							// The meta-data value must be the fully qualified name of a
							// CustomActivity class with a no-argument constructor. A missing class
							// or a failed instantiation is only printed, and the loop goes on to
							// the next key.
							CustomActivity Act = (CustomActivity) ((Class.forName(ai.metaData.getString(key))).newInstance());
							Act.activity = this;
							Act.context = this;
							ClassListeners.add(Act);
	                        Act.onCreate(savedInstanceState);
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the package's own info cannot be found, the activity still runs, just with no
				// listeners.
				e.printStackTrace();
			}
	 }
	 
	/**
	 * This and every override below use the same pattern: superclass call first, then each
	 * listener in list order.
	 */
	@Override protected void onStart(){
        super.onStart();
        for (CustomActivity Act : ClassListeners){
            Act.onStart();
        }
    }
    
    @Override protected void onRestart(){
        super.onRestart();
        for (CustomActivity Act : ClassListeners){
            Act.onRestart();
        }
    }
    
    @Override protected void onResume(){
        super.onResume();
        for (CustomActivity Act : ClassListeners){
            Act.onResume();
        }
    }
    
    @Override protected void onPause(){
        super.onPause();
        for (CustomActivity Act : ClassListeners){
            Act.onPause();
        }
    }
    
    @Override protected void onStop(){
        super.onStop();
        for (CustomActivity Act : ClassListeners){
            Act.onStop();
        }
    }
    
    @Override protected void onDestroy(){
        super.onDestroy();
        for (CustomActivity Act : ClassListeners){
            Act.onDestroy();
        }
    }
    
    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        for (CustomActivity Act : ClassListeners){
            Act.onNewIntent(intent);
        }
    }
    
    @Override protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        for (CustomActivity Act : ClassListeners){
            Act.onPostCreate(savedInstanceState);
        }
    }
    
    @Override protected void onPostResume(){
        super.onPostResume();
        for (CustomActivity Act : ClassListeners){
            Act.onPostResume();
        }
    }
    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        for (CustomActivity Act : ClassListeners){
            Act.onRestoreInstanceState(savedInstanceState);
        }
    }
    
    @Override protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        for (CustomActivity Act : ClassListeners){
            Act.onSaveInstanceState(outState);
        }
    }
    
    /**
     * Request and result codes and the intent reach each listener unchanged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        for (CustomActivity Act : ClassListeners){
            Act.onActivityResult(requestCode, resultCode, intent);
        }
    }
	 
	 
}
