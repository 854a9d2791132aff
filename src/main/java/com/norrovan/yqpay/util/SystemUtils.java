/*
 * Goes through the running app processes and acts on every package listed in each one, except this
 * app's own package. clearSystem passes each package to ActivityManager.restartPackage.
 * clearSystem_2 calls ActivityManager's declared forceStopPackage method through reflection. A
 * null process list makes either method do nothing. A package listed in several processes is
 * handled once per process.
 */
package com.norrovan.yqpay.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

public class SystemUtils {

	/**
	 * 重启除本应用外正在运行的包
	 */
	public static void clearSystem(Context context){
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
		List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				RunningAppProcessInfo appProcessInfo = list.get(i);
				String[] pkgList = appProcessInfo.pkgList;
				for(int j=0;j<pkgList.length;j++){
					// The own-package check runs for each entry, so this app is never passed to
					// restartPackage.
					if(!context.getPackageName().equals(pkgList[j])){
						activityManager.restartPackage(pkgList[j]);
					}
				}
			}
		}
	}

	/**
	 * 通过反射强制停止正在运行的包
	 * @param context
	 */
	public static void clearSystem_2(Context context){
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
		List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		if(list!=null)
			try {
				for(int i=0;i<list.size();i++){
					RunningAppProcessInfo appProcessInfo = list.get(i);
					String[] pkgList = appProcessInfo.pkgList;
					for(int j=0;j<pkgList.length;j++){
						// This app's own package is skipped. Because the try surrounds both loops,
						// the first reflection failure ends the whole pass.
						if(context.getPackageName().equals(pkgList[j]))
							continue;
						// The method is looked up on the manager's runtime class again for every
						// package. setAccessible lets the call go ahead even if that method is not
						// public.
						Method forceStopPackage = activityManager.getClass().getDeclaredMethod("forceStopPackage", String.class);
						forceStopPackage.setAccessible(true);
						forceStopPackage.invoke(activityManager, pkgList[j]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

}
