/*
 * Runs the whole update flow on a simulated device and prints each step instead of asserting. It
 * serves a package from a local HTTP server and opens the check screen. It then presses Check and
 * then Update, and passes the resulting intent to the download screen. It follows the progress
 * text until that screen closes or reports a failed check. Finally it prints the MD5 of the saved
 * file next to the server's.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.lannetor.android.tools.otaupdate44.R;
import com.lannetor.android.tools.otaupdate44.UpdateCheck;
import com.lannetor.android.tools.otaupdate44.UpdateService;
import com.lannetor.android.tools.otaupdate44.UpdateSystem;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host, Robolectric, as the device and the person holding it would:
 * mvn -B test -Dtest=Launch [-Dpackage=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * How many toasts and broadcasts print has already reported, so each call shows only what came
	 * after.
	 */
	private int toasts, broadcasts;

	@Test
	public void run() throws Exception {
		// Without -Dpackage, a temporary file of 64 KiB of random bytes is served.
		File pkg = System.getProperty("package") == null ? null : new File(System.getProperty("package"));
		if (pkg == null) {
			pkg = File.createTempFile("update", ".zip");
			byte[] bytes = new byte[64 * 1024];
			new Random().nextBytes(bytes);
			Files.write(pkg.toPath(), bytes);
		}
		// Port 0 lets the system pick a free port, which url() then reads back.
		UpdateServer server = new UpdateServer(pkg, 0);
		// The static URL must point at this server before UpdateCheck is created.
		UpdateCheck.SERVER_URL = server.url("stargate/CP-F03a/to44/upgrade.txt");
		print("update server: " + UpdateCheck.SERVER_URL + ", package " + pkg + " (" + pkg.length() + " bytes)");

		// Connected, with 4 GiB free (4L << 30).
		Device.set("CP-F03a", true, 4L << 30);
		// Makes sure the directory exists, because UpdateCheck sets /storage/sdcard0/update.zip as
		// the local path of the download.
		new File("/storage/sdcard0").mkdirs();
		UpdateCheck check = Robolectric.buildActivity(UpdateCheck.class).setup().get();
		// Robolectric only records startService, so the service UpdateCheck asked for is created
		// here from that same intent.
		Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create();
		// Sent after the service exists so that its receiver records 80% and not plugged.
		Device.battery(80, false);
		Button go = check.findViewById(R.id.upgo);
		print("UpdateCheck: " + ((TextView) check.findViewById(R.id.vcode)).getText() + " [" + go.getText() + "] ["
				+ ((Button) check.findViewById(R.id.upcancel)).getText() + "]");

		go.performClick();
		Device.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		print("pressed Check: [" + go.getText() + "]");
		// If the button did not switch to the Update label, no update was offered and the run ends
		// here.
		if (!go.getText().toString().equals(check.getString(R.string.update_update))) {
			return;
		}
		go.performClick();
		Intent intent = shadowOf(check).getNextStartedActivity();
		print("pressed Update: " + intent.getComponent().getShortClassName() + " " + intent.getExtras()
				+ (check.isFinishing() ? ", UpdateCheck closed" : ""));

		// The activity recorded as started is not launched by Robolectric, so it is built here
		// from the same intent.
		UpdateSystem system = Robolectric.buildActivity(UpdateSystem.class, intent).setup().get();
		TextView percent = system.findViewById(R.id.percent);
		String failed = system.getString(R.string.faile_check), shown = "";
		// At most 12000 rounds of 50 ms, or 10 minutes. A progress line is printed only when the
		// text changes.
		for (int i = 0; i < 12000; i++) {
			if (!percent.getText().toString().equals(shown)) {
				shown = percent.getText().toString();
				print("UpdateSystem: " + shown);
			}
			if (system.isFinishing() || failed.equals(ShadowToast.getTextOfLatestToast())) {
				break;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(system.isFinishing() ? "UpdateSystem closed" : "UpdateSystem still open");
		File saved = new File(intent.getStringExtra("localpath"));
		print("saved " + saved + ": MD5 " + (saved.exists()
				? HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(saved.toPath())))
				: "(no file)") + ", server's MD5 " + server.md5());
		server.stop();
	}

	/** Prints a step, then the toast and the broadcasts that came since the last one. */
	private void print(String step) {
		System.out.println("* " + step);
		// Only the latest toast is printed, even if several were shown since the last step.
		if (toasts < ShadowToast.shownToastCount()) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			System.out.println("  broadcast: " + sent.get(broadcasts).getAction());
		}
	}
}
