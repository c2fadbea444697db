/*
 * Tests the check screen against the local HTTP server. It covers what the screen shows and starts
 * when it opens, the toast that pressing Check gives under each device condition and server
 * failure, and the extras passed to the download screen after Update is pressed. Each test gets a
 * fresh 64 KiB package and server, on a connected device with 1 GiB free. Any service that open
 * created is destroyed afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lannetor.android.tools.otaupdate44.R;
import com.lannetor.android.tools.otaupdate44.UpdateCheck;
import com.lannetor.android.tools.otaupdate44.UpdateService;
import com.lannetor.android.tools.otaupdate44.UpdateSystem;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Created at most once per test by open and destroyed in tearDown, so its receiver and static
	 * instance do not outlast the test.
	 */
	private ServiceController<UpdateService> service;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		server = serve(64 * 1024);
		Device.set("CP-F03a", true, 1L << 30);
	}

	@After
	public void tearDown() {
		server.stop();
		if (service != null) {
			service.destroy();
		}
	}

	private UpdateServer serve(int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeded with the size, so a given size always yields the same bytes and MD5.
		new Random(size).nextBytes(bytes);
		File pkg = tmp.newFile();
		Files.write(pkg.toPath(), bytes);
		UpdateServer s = new UpdateServer(pkg, 0);
		// Every call repoints the updater at the new server's port.
		UpdateCheck.SERVER_URL = s.url("stargate/CP-F03a/to44/upgrade.txt");
		return s;
	}

	/** Opens the updater, creates the service it asked for and gives it the battery. */
	private UpdateCheck open(int battery, boolean plugged) {
		UpdateCheck check = Robolectric.buildActivity(UpdateCheck.class).setup().get();
		if (service == null) {
			// Built directly and not from the started intent. A second open in the same test
			// reuses it.
			service = Robolectric.buildService(UpdateService.class).create();
		}
		// Battery is sent after the service exists, otherwise no receiver would record it.
		Device.battery(battery, plugged);
		return check;
	}

	private static String press(UpdateCheck check) throws InterruptedException {
		// Counting first means the wait ends only on a new toast. If none comes within 20 s, the
		// text of an earlier toast is returned.
		int shown = ShadowToast.shownToastCount();
		check.findViewById(R.id.upgo).performClick();
		Device.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensWithModelAndService() {
		UpdateCheck check = Robolectric.buildActivity(UpdateCheck.class).setup().get();
		assertEquals(check.getString(R.string.update_vcode) + "CP-F03a",
				((TextView) check.findViewById(R.id.vcode)).getText().toString());
		// Opening the screen starts the service and first broadcasts the clean-notification
		// action.
		assertEquals(UpdateService.class.getName(), shadowOf(check).getNextStartedService().getComponent().getClassName());
		assertEquals(UpdateService.CLEAN_NOTIFICATION_INTENT,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		check.findViewById(R.id.upcancel).performClick();
		assertTrue(check.isFinishing());

		// A build id with a space in place of the underscore must still give the model.
		ShadowSystemProperties.override("ro.build.display.id", "CP-F03a 4.4.2");// another form of build id
		check = Robolectric.buildActivity(UpdateCheck.class).setup().get();
		assertEquals(check.getString(R.string.update_vcode) + "CP-F03a",
				((TextView) check.findViewById(R.id.vcode)).getText().toString());
	}

	@Test
	public void checkFindsUpdate() throws Exception {
		UpdateCheck check = open(80, false);
		assertEquals(check.getString(R.string.update_has_new), press(check));
		assertEquals(check.getString(R.string.update_update),
				((Button) check.findViewById(R.id.upgo)).getText().toString());
	}

	@Test
	public void checkErrors() throws Exception {
		UpdateCheck check = open(80, false);
		// Failure toasts are the message, two spaces, "ERR " and a code, which the asserts below
		// append.
		String fail = check.getString(R.string.update_get_new_fail) + "  ERR ";

		Device.set("CP-F03a", false, 1L << 30);
		assertEquals(check.getString(R.string.update_no_net), press(check));

		Device.set("CP-F03a", true, 1024);
		// startsWith because more text follows the message.
		assertTrue(press(check).startsWith(check.getString(R.string.update_space_not_enough)));
		// Restores the free space so that later presses fail only for their own reason.
		Device.set("CP-F03a", true, 1L << 30);

		// 80% unplugged passed in checkFindsUpdate, but 30% unplugged gives the adapter warning.
		Device.battery(30, false);
		assertEquals(check.getString(R.string.update_insert_adapter_wanning), press(check));

		// A one-shot server reads the request, promises 100 bytes and sends only seven before
		// closing, so upgrade.txt ends part way.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {// upgrade.txt breaks off
			UpdateCheck.SERVER_URL = "http://127.0.0.1:" + cut.getLocalPort() + "/upgrade.txt";
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nhttp://".getBytes());
				} catch (IOException e) {
				}
			}).start();
			assertEquals(fail + "503", press(check));
		}

		// A missing path gets the server's 404 HTML page, and that expects the same code as the
		// cut-off reply.
		UpdateCheck.SERVER_URL = server.url("stargate/missing");
		assertEquals(fail + "503", press(check));

		server.stop();
		// A smaller 9 KiB package on a new server must give code 502 instead.
		server = serve(9 * 1024);
		assertEquals(fail + "502", press(check));

		Device.set("CP-F03b", true, 1L << 30);
		// The device now reports another model, and open reuses the existing service.
		check = open(80, false);
		assertEquals(check.getString(R.string.update_is_lastest), press(check));
	}

	@Test
	public void updateStartsDownload() throws Exception {
		UpdateCheck check = open(80, false);
		press(check);
		// The button now carries the Update label, so this second press starts the download
		// screen.
		check.findViewById(R.id.upgo).performClick();
		Intent download = shadowOf(check).getNextStartedActivity();
		assertEquals(UpdateSystem.class.getName(), download.getComponent().getClassName());
		// The temporary folder holds only the package written in setUp, so its name is the served
		// path.
		assertEquals(server.url(tmp.getRoot().listFiles()[0].getName()), download.getStringExtra("filepath"));
		assertEquals(64 * 1024, download.getLongExtra("length", 0));
		assertEquals("/storage/sdcard0/update.zip", download.getStringExtra("localpath"));
		assertEquals(server.md5(), download.getStringExtra("md5sum"));
		assertTrue(check.isFinishing());
	}
}
