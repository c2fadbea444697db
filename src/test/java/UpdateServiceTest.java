/*
 * Tests the service on its own. It must publish its instance and the battery readings taken from
 * battery broadcasts, and the clean-notification broadcast must remove posted notifications.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.lannetor.android.tools.otaupdate44.UpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets a freshly created service.
	 * tearDown destroys it, which unregisters the receiver and clears the static instance.
	 */
	private final ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void keepsBatteryState() {
		assertEquals(service.get(), UpdateService.getApp());
		Device.battery(30, false);
		assertEquals(30, UpdateService.getBatteryLevel());
		assertFalse(UpdateService.getBatteryStatus());
		// Only the plugged extra changes here, which isolates the charging flag.
		Device.battery(30, true);
		assertTrue(UpdateService.getBatteryStatus());
	}

	@Test
	public void cleanNotificationIntentClearsTheBar() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification is posted by the app itself, which cancelAll covers.
		nm.notify(1, new Notification.Builder(app).setContentTitle("update").build());
		assertEquals(1, shadowOf(nm).size());
		app.sendBroadcast(new Intent(UpdateService.CLEAN_NOTIFICATION_INTENT));
		// Delivery to the receiver happens only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
	}
}
