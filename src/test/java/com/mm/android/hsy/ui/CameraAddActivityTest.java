/*
 * Exercises the four ways CameraAddActivity adds a camera: a LAN search, a typed serial, a scanned
 * QR code and the wireless set-up through the camera's own access point. setUp starts the service
 * and signs in as demo. Each path is then checked on screen and against the service's device list.
 * LanCamera plays a camera on a loopback address, and the test plays the phone's Wi-Fi by setting
 * scan results and connection info and by sending connectivity broadcasts. YieldingSleep lets the
 * screen's worker threads really wait, so these events can land while the workers are waiting for
 * them. tearDown resets the static search address and sleep cap, so each test starts from the
 * defaults.
 */
package com.mm.android.hsy.ui;

import static com.mm.android.hsy.ui.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.service.SoftAPService;
import com.mm.android.hsy.util.SearchDeviceHelper;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.WifiSettingDialogActivity;
import com.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import lan.LanCamera;
import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraAddActivityTest.YieldingSleep.class)
public class CameraAddActivityTest {

	/**
	 * Robolectric's SystemClock.sleep only moves the clock, so the screen's worker loops that wait
	 * for Wi-Fi events would spin through their waits at once. Here the clock moves by the whole
	 * time and the worker really yields for up to realMillis, so the test can play the phone's Wi-Fi
	 * (and a camera's reply can arrive before the search's time is up).
	 */
	@Implements(SystemClock.class)
	public static class YieldingSleep extends ShadowPausedSystemClock {
		/**
		 * Cap on the real wait per sleep call; it is volatile because the test thread sets it
		 * while worker threads read it.
		 */
		static volatile long realMillis = 100;

		@Implementation
		protected static void sleep(long millis) {
			// The clock jumps by the full time first, so a loop that measures elapsed time sees
			// its wait as done once the real pause ends.
			ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
			try {
				Thread.sleep(Math.min(millis, realMillis));
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that the sleeping worker can still notice the
				// interrupt.
				Thread.currentThread().interrupt();
			}
		}
	}

	private CloudServer server;
	private LanCamera camera;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		app = RuntimeEnvironment.getApplication();
		Configure.screenWidth = 480; // the login screen measures it first
		Screens.nextTap();
	}

	@After
	public void tearDown() {
		server.stop();
		if (camera != null) {
			camera.stop();
		}
		// Both values are static, so they are put back for the next test.
		SearchDeviceHelper.searchAddress = "255.255.255.255";
		YieldingSleep.realMillis = 100;
	}

	@Test
	public void lanSearchListsTheCameraAndAddsIt() throws Exception {
		// Each test gives its camera its own loopback address, so a search reaches only that
		// test's camera.
		SearchDeviceHelper.searchAddress = "127.0.0.61";
		CameraAddActivity activity = Robolectric.buildActivity(CameraAddActivity.class).setup().get();
		final AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.camera_add_search_result);
		final TextView found = (TextView) activity.findViewById(R.id.camera_add_search_icon);
		Callable<Boolean> searchOver = new Callable<Boolean>() {
			// The count label stays empty until a search ends; it is cleared before the second
			// search so this check waits for the new result.
			public Boolean call() {
				return found.getText().length() > 0; // the search's 5 s are up
			}
		};
		// a search before the cameras are up, then at once another: it must still listen
		activity.findViewById(R.id.camera_add_search_btn).performClick();
		Screens.until("the end of a search with no camera", searchOver);
		// The first search runs before any camera is started, so it finds none.
		assertEquals("0", found.getText().toString());

		// One LanCamera answers for two serials, which is why the search below counts 2.
		camera = new LanCamera("127.0.0.61", "HSY4D0009", "HSY1C0008");
		camera.start();
		YieldingSleep.realMillis = 1000; // the screen counts what has come in after its 5 s
		found.setText("");
		activity.findViewById(R.id.camera_add_search_btn).performClick();
		Screens.until("the end of the search", searchOver);
		assertEquals("2", found.getText().toString());
		assertEquals(2, grid.getAdapter().getCount());
		int position = 0;
		View item;
		// Renders items until the one with this serial is found, since the order of the search
		// results is not fixed.
		while (!"HSY1C0008".equals(((TextView) (item = grid.getAdapter().getView(position, null, grid))
				.findViewById(R.id.search_item_text)).getText().toString())) {
			position++;
		}

		item.findViewById(R.id.search_item_btn).performClick();
		toast(app.getString(R.string.camera_add_success));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WifiSettingDialogActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("HSY1C0008", next.getStringExtra("deviceCode"));
		// The add is checked on the service as well, not only through the toast and the next
		// screen.
		assertTrue(serviceList().containsKey("HSY1C0008"));
		// Also waits for the search threads to end, so they cannot carry over into the next test.
		searchWorkerDone();
	}

	@Test
	public void typedSerialIsAddedAndAnUnknownOneIsRefused() throws Exception {
		CameraAddActivity activity = Robolectric.buildActivity(CameraAddActivity.class).setup().get();
		EditText serial = (EditText) activity.findViewById(R.id.camera_add_serial_edit);

		// Lower case with spaces around it, to show the screen trims and upper-cases the serial
		// before adding it.
		serial.setText(" hsy1c0008 ");
		activity.findViewById(R.id.camera_add_serial).performClick();
		toast(app.getString(R.string.camera_add_success));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WifiSettingDialogActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("HSY1C0008", next.getStringExtra("deviceCode"));
		assertEquals("", serial.getText().toString());
		assertTrue(serviceList().containsKey("HSY1C0008"));

		Screens.nextTap();
		serial.setText("HSY9Z9999");
		activity.findViewById(R.id.camera_add_serial).performClick();
		toast(app.getString(R.string.service_error_DeviceNotExists));
		// A refused serial stays in the field, unlike the accepted one, which was cleared.
		assertEquals("HSY9Z9999", serial.getText().toString());
	}

	@Test
	public void scannedQrCodeAddsThatCamera() throws Exception {
		// Encodes the serial as a 200 × 200 QR code and paints it black on white into a temporary
		// PNG, whose path CaptureActivity reads.
		BitMatrix matrix = new QRCodeWriter().encode("HSY4D0009", BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		File png = File.createTempFile("qrcode", ".png");
		png.deleteOnExit();
		ImageIO.write(image, "png", png);
		CaptureActivity.imagePath = png.getPath();
		CameraAddActivity activity = Robolectric.buildActivity(CameraAddActivity.class).setup().get();

		activity.findViewById(R.id.camera_add_barcode).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// Hands the capture screen's result back to the add screen, as the framework would do
		// after the scan.
		shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		toast(app.getString(R.string.camera_add_success));
		assertTrue(serviceList().containsKey("HSY4D0009"));
	}

	@Test
	public void wirelessSetUpGivesTheCameraTheHomeNetworkThenTheServiceAddsAndRenamesIt() throws Exception {
		SearchDeviceHelper.searchAddress = "127.0.0.62";
		camera = new LanCamera("127.0.0.62", "HSY1C0008");
		camera.start();
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ShadowWifiManager wifi = shadowOf(wifiManager);
		wifiManager.setWifiEnabled(true);
		WifiConfiguration home = new WifiConfiguration();
		// WifiConfiguration keeps the SSID in double quotes; joinEnabledNetwork strips them again.
		home.SSID = "\"HomeNet\"";
		wifiManager.addNetwork(home);
		List<ScanResult> scan = new ArrayList<ScanResult>();
		// The WEP capability puts the typed password into wepKeys[0], which is checked further
		// down.
		scan.add(scanResult("HomeNet", "[WEP][ESS]"));
		String accessPoint = cameraAccessPoint("HSY1C0008");
		scan.add(scanResult(accessPoint, "[ESS]"));
		scan.add(scanResult(accessPoint.substring(0, accessPoint.indexOf('_') + 1) + "HSY4D0009", "[ESS]")); // no model in its name
		wifi.setScanResults(scan);
		CameraAddActivity activity = Robolectric.buildActivity(CameraAddActivity.class).setup().get();
		// The phone is on HomeNet before the wireless tab opens, so the set-up has a home network
		// to return to.
		joinNetwork(wifi, "HomeNet");

		activity.findViewById(R.id.camera_add_tab_wireless).performClick();
		final AdapterView<?> aps = (AdapterView<?>) activity.findViewById(R.id.ap_manager_grid);
		Screens.until("the camera access point", new Callable<Boolean>() {
			public Boolean call() {
				// Two entries are expected: both camera access points, without HomeNet.
				return aps.getAdapter().getCount() == 2;
			}
		});
		assertEquals("HSY4D0009", ((TextView) aps.getAdapter().getView(1, null, aps).findViewById(R.id.ap_manager_grid_item_title)).getText().toString());
		aps.getAdapter().getView(0, null, aps).findViewById(R.id.ap_manager_grid_item_button_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Garage");
		dialog.findViewById(R.id.ok).performClick();
		AdapterView<?> networks = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Only HomeNet is offered as the network to hand to the camera.
		assertEquals(1, networks.getAdapter().getCount());
		networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pwd)).setText("home1234");
		dialog.findViewById(R.id.ok).performClick();

		// Three switches follow in order: HomeNet to check the password, then the camera's access
		// point, then HomeNet again. Passing the last enabled entry makes each call wait for a new
		// enable.
		WifiConfiguration checked = joinEnabledNetwork(wifi, null); // checks the password
		assertEquals("\"HomeNet\"", checked.SSID);
		assertEquals("\"home1234\"", checked.wepKeys[0]);
		assertEquals("\"" + accessPoint + "\"", joinEnabledNetwork(wifi, wifi.getLastEnabledNetwork()).SSID);
		assertEquals("\"HomeNet\"", joinEnabledNetwork(wifi, wifi.getLastEnabledNetwork()).SSID); // back home after the set-up
		Screens.until("the result dialog", new Callable<Boolean>() {
			public Boolean call() {
				View view = ShadowDialog.getLatestDialog().findViewById(R.id.result);
				return view != null && ((TextView) view).getText().length() > 0;
			}
		});
		assertEquals(app.getString(R.string.softap_set_success), text(ShadowDialog.getLatestDialog(), R.id.result));
		// Signs in to the camera with the SDK on its loopback address to read back the Wi-Fi
		// settings the screen wrote.
		AV_IN_Login login = new AV_IN_Login();
		login.strDevIP = "127.0.0.62";
		login.nDevPort = 37777;
		AV_HANDLE device = AVNetSDK.AV_Login(login, new AV_OUT_Login());
		JSONObject given = new JSONObject(AVNetSDK.AV_GetWifiConfig(device));
		AVNetSDK.AV_Logout(device);
		assertEquals("HomeNet", given.getString("SSID"));
		// KeyID is the index into Keys of the key that is in use.
		assertEquals("home1234", given.getJSONArray("Keys").getString(given.getInt("KeyID")));
		assertEquals("Garage", UserInfoHelper.getInstance().getDevice("HSY1C0008").name);

		// SoftAPService picks up the device left in the virtual list by the set-up and adds it to
		// the service; the wait ends when the serial has left that list.
		ServiceController<SoftAPService> service = Robolectric.buildService(SoftAPService.class).create();
		Screens.until("the service's worker", new Callable<Boolean>() {
			public Boolean call() {
				return !SoftAPService.isSerialNumExistInVirtualList("HSY1C0008");
			}
		});
		// Runs the main-looper work posted by the worker, so its toast exists before it is read.
		ShadowLooper.idleMainLooper();
		service.destroy();
		assertEquals("HSY1C0008" + app.getString(R.string.softap_rename_success), ShadowToast.getTextOfLatestToast());
		DeviceInfo added = serviceList().get("HSY1C0008");
		assertNotNull(added);
		// The name typed in the set-up reaches the service as the name of the first channel.
		assertEquals("Garage", added.channelList[0].name);
	}

	/** The searches' workers and listeners end once the searches are over. */
	private static void searchWorkerDone() throws Exception {
		// Scans every live thread's stack and waits until no frame belongs to a nested or
		// anonymous class of SearchDeviceHelper.
		Screens.until("the search's worker to end", new Callable<Boolean>() {
			public Boolean call() {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						if (frame.getClassName().startsWith(SearchDeviceHelper.class.getName() + "$")) {
							return false;
						}
					}
				}
				return true;
			}
		});
	}

	/** The access point of a camera in set-up mode, named as the screen recognises it. */
	private static String cameraAccessPoint(String serial) throws Exception {
		// The suffix is a private instance field, so it is read by reflection from an instance
		// that is never started.
		Field suffix = CameraAddActivity.class.getDeclaredField("DH_DEVICE_SUFFIX");
		suffix.setAccessible(true);
		return suffix.get(new CameraAddActivity()) + "IPC-KW12W_" + serial;
	}

	private static ScanResult scanResult(String ssid, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		result.level = -50;
		return result;
	}

	/** Plays the phone joining the network the screen enabled last, and returns its configuration. */
	private WifiConfiguration joinEnabledNetwork(final ShadowWifiManager wifi, final Pair<Integer, Boolean> before) throws Exception {
		Screens.until("the screen enabling a network", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for an enabled network that is not the same Pair object as before.
				return wifi.getLastEnabledNetwork() != null && wifi.getLastEnabledNetwork() != before;
			}
		});
		WifiConfiguration config = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
		// Strips the quotes from the stored SSID before joining.
		joinNetwork(wifi, config.SSID.substring(1, config.SSID.length() - 1));
		return config;
	}

	/** The phone is on the network: new connection info and the connectivity broadcast. */
	private void joinNetwork(ShadowWifiManager wifi, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		wifi.setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name so that getTypeName on the broadcast network info returns WIFI.
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
		// Runs the broadcast receivers before returning, so the screen has seen the join.
		ShadowLooper.idleMainLooper();
	}

	private Map<String, DeviceInfo> serviceList() {
		// A fresh query to the service with the current session, not the cached UserInfoHelper
		// list.
		return WebServiceHelper.getInstance().getDeviceList(UserInfoHelper.getInstance().mSession);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
