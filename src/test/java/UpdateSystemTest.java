/*
 * Tests the download screen against a local HTTP server serving a 256 KiB package, opening it with
 * the extras the check screen passes. The cases are a full download that is verified and handed
 * over by broadcast, and a download that resumes when the server's file ends early. They also
 * cover a checksum mismatch, a target that cannot be written, and leaving through the back-key
 * dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lannetor.android.tools.otaupdate44.R;
import com.lannetor.android.tools.otaupdate44.UpdateSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateSystemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File pkg;
	private byte[] bytes;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		bytes = new byte[256 * 1024];
		// Seed 1 gives the same bytes on every run.
		new Random(1).nextBytes(bytes);
		// A fixed name fixes the served path as /update-44.zip.
		pkg = tmp.newFile("update-44.zip");
		Files.write(pkg.toPath(), bytes);
		server = new UpdateServer(pkg, 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens UpdateSystem with the extras that UpdateCheck gives it. */
	private UpdateSystem download(File local, String md5) {
		// The length goes in as a long because getLongExtra returns the default for an int extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateSystem.class)
				.putExtra("filepath", server.url(pkg.getName())).putExtra("length", (long) bytes.length)
				.putExtra("localpath", local.getPath()).putExtra("md5sum", md5);
		return Robolectric.buildActivity(UpdateSystem.class, intent).setup().get();
	}

	private static List<String> broadcasts() {
		// Every broadcast the app has sent in this test, in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
	}

	@Test
	public void downloadsVerifiesAndHandsOver() throws Exception {
		File local = new File(tmp.getRoot(), "update.zip");
		UpdateSystem system = download(local, server.md5());
		Device.waitFor(system::isFinishing);
		assertTrue(system.isFinishing());
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
		// Note the space after the percent sign in the final progress text.
		assertEquals(system.getString(R.string.update_downloading) + "100% ",
				((TextView) system.findViewById(R.id.percent)).getText().toString());
		// Exactly these two broadcasts, in this order, after a verified download.
		assertEquals(List.of("tv.lannetor.action.UPDATE_DISABLE_KEY", "android.intent.action.GW_OTA_UPDATE"), broadcasts());
	}

	@Test
	public void resumesShortStreams() throws Exception {
		File local = new File(tmp.getRoot(), "update.zip");
		// The server reads the file again on each request, so shortening it here makes a response
		// end early. server.md5() was computed in setUp from all 256 KiB, so verification can pass
		// only after the file is whole again.
		Files.write(pkg.toPath(), Arrays.copyOf(bytes, 64 * 1024));// the server gives a part, twice
		UpdateSystem system = download(local, server.md5());
		// Waits until the local file has each part before the served file grows again.
		Device.waitFor(() -> local.length() == 64 * 1024);
		Files.write(pkg.toPath(), Arrays.copyOf(bytes, 128 * 1024));
		Device.waitFor(() -> local.length() == 128 * 1024);
		Files.write(pkg.toPath(), bytes);
		Device.waitFor(system::isFinishing);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
		assertTrue(broadcasts().contains("android.intent.action.GW_OTA_UPDATE"));
	}

	@Test
	public void downloadErrors() throws Exception {
		File local = new File(tmp.getRoot(), "update.zip");
		// The expected MD5 is a fixed value and not server.md5(), so the check must fail.
		UpdateSystem system = download(local, "00000000000000000000000000000000");
		String damaged = system.getString(R.string.faile_check);
		// Both conditions are waited on: the toast first, then the local file deleted.
		Device.waitFor(() -> damaged.equals(ShadowToast.getTextOfLatestToast()) && !local.exists());
		assertEquals(damaged, ShadowToast.getTextOfLatestToast());
		assertFalse(local.exists());
		assertFalse(broadcasts().contains("android.intent.action.GW_OTA_UPDATE"));

		// The parent folder does not exist, so the target cannot be written. The toast and the
		// finish already happen during setup, with no waiting.
		system = download(new File(tmp.getRoot(), "missing/update.zip"), server.md5());
		assertEquals("Get update package failed, try again later!", ShadowToast.getTextOfLatestToast());
		assertTrue(system.isFinishing());
	}

	@Test
	public void backAsksThenLeaves() {
		File local = new File(tmp.getRoot(), "update.zip");
		UpdateSystem system = download(local, server.md5());
		system.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(system.getString(R.string.system_update), shadowOf(quit).getTitle().toString());
		assertEquals(system.getString(R.string.update_quit), shadowOf(quit).getMessage().toString());
		// The local file is created when the download starts, which is why quitting must delete
		// it.
		assertTrue(local.exists());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the click before the asserts read its effects.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(system.isFinishing());
		assertFalse(local.exists());
		assertTrue(broadcasts().contains("tv.lannetor.action.UPDATE_ENABLE_KEY"));
	}
}
