/*
 * Reports this process's memory use in bytes. The constructor caches the activity manager and the
 * current pid in static fields, and getUsedMemorySize sums the total PSS for those pids.
 */
package com.fy.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryUsed {
	
	/**
	 * These are static, so the first constructed instance sets them and later contexts are
	 * ignored.
	 */
	private static ActivityManager activityManager;
	private static int[] pids;
	
	public MemoryUsed(Context context){
		if(activityManager == null)
			activityManager =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		if(pids == null)
			pids = new int[]{android.os.Process.myPid()};
	}
	
	public long getUsedMemorySize(){
		long totalUsagePss=0;
		Debug.MemoryInfo[] meminfo = activityManager.getProcessMemoryInfo(pids);
		for(int i = 0; i < meminfo.length; i++){
			totalUsagePss += meminfo[i].getTotalPss();
		}
		// Total PSS is in kilobytes, and shifting left by 10 multiplies by 1024, so 3000 KB
		// becomes 3,072,000 bytes.
		return totalUsagePss<<10;//KB to B
	}

}
