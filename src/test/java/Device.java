/*
 * Test helpers that set the device conditions the updater reads: model and build id, network
 * connection, free external storage and battery. Each idle call runs queued main-looper work, so
 * broadcasts reach their receivers and background results reach the UI before the caller checks
 * them.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

/** The device's part, set through Robolectric's shadows: what the CP-F03a gives the app. */
class Device {
	static void set(String model, boolean connected, long freeBytes) {
		ShadowBuild.setModel(model);
		// The build id starts with the model and an underscore, and UpdateCheckTest also tries a
		// form with a space.
		ShadowSystemProperties.override("ro.build.display.id", model + "_4.4.2_KOT49H_20140601");
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The connection is reported as Wi-Fi either way, and only the state changes.
		// DetailedState.valueOf works because CONNECTED and DISCONNECTED exist in both enums.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
		// Free bytes are truncated to whole blocks. The total is one block more than free and
		// available, so storage never reads as entirely empty.
		int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1, blocks, blocks);
	}

	static void battery(int level, boolean plugged) {
		// The sticky broadcast also reaches a receiver that registers afterwards.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most 20 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At 400 rounds of 50 ms, this gives up after 20 s without failing, so callers must assert
		// the outcome themselves.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
