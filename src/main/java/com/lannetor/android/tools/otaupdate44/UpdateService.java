/*
 * Started service that keeps the latest battery percentage and plugged-in state in static fields,
 * which other code reads through the static getters, and that clears this app's notifications when
 * the clean-notification broadcast arrives. One receiver handles both actions. It is registered in
 * onCreate and unregistered in onDestroy, so the readings only update while the service runs.
 */
package com.lannetor.android.tools.otaupdate44;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * 记录电池的电量和充电状态，供UpdateCheck检查 <br/>
 * 收到CLEAN_NOTIFICATION_INTENT时清除通知栏上的更新提示
 */
public class UpdateService extends Service {
	/**
	 * The receiver below listens for this action, and UpdateCheckTest shows UpdateCheck
	 * broadcasting it when it opens.
	 */
	public static final String CLEAN_NOTIFICATION_INTENT = "tv.lannetor.action.CLEAN_NOTIFICATION";

	/**
	 * Null until onCreate and again after onDestroy, so callers of getApp must allow for null.
	 */
	private static UpdateService app;
	private static boolean batteryStatus;// 是否在充电
	private static int batteryLevel;// 电量百分比

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
				// Turns the raw level into a percentage with integer division, taking the scale as
				// 100 when it is missing: level 40 of scale 50 gives 80.
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
						/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			} else {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// cancelAll removes every notification this app has posted, not only the update
				// prompt.
				nm.cancelAll();
			}
		}
	};

	public static UpdateService getApp() {
		return app;
	}

	public static boolean getBatteryStatus() {
		return batteryStatus;
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(CLEAN_NOTIFICATION_INTENT);
		// Battery changes are sticky, so this registration also delivers the last battery state
		// without waiting for a new change.
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		app = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
