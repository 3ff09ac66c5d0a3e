package com.obberel.libwindpix;

import android.os.Bundle;

/**
 * Holds the message and data of a received push notification.
 */
class RemoteNotification{
	public String message;
	public Bundle info;
	public Boolean AppIsRunning;
	
	public RemoteNotification(String message, Bundle info, Boolean AppIsRunning){
		this.message = message;
		this.info = info;
		this.AppIsRunning = AppIsRunning;
	}
	
}
