/*
 * Application subclass holding one flag, isAppRunning, which starts true and is read and set
 * through its accessors.
 */
package com.ns.gpsthaistar;

import android.app.Application;

public class MyAppContext extends Application{

	public boolean isAppRunning = true;
 
	public void setIsAppRunning(boolean isAppRunning) {
		this.isAppRunning = isAppRunning;
	}
 
	public boolean isAppRunning() {
		return this.isAppRunning;
	}
}
