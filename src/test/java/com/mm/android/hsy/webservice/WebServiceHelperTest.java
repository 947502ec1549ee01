package com.mm.android.hsy.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.entity.AlarmMessage;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.webservice.entity.LoginResult;
import com.mm.android.hsy.webservice.entity.PushBean;
import com.mm.android.hsy.webservice.entity.RegisterData;
import com.mm.android.hsy.webservice.entity.SharedUserInfo;
import com.mm.android.hsy.webservice.entity.SystemMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.CloudServer;

/** The service's rules as the app's client sees them, against the replacement on a free port. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceHelperTest {

	private final WebServiceHelper ws = WebServiceHelper.getInstance();
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String session(String name, String password) {
		return TestCloud.login(name, password).mSession;
	}

	private static RegisterData account(String name, String phone, String code) {
		RegisterData data = new RegisterData();
		data.userName = name;
		data.password = "secret1";
		data.phoneNumber = phone;
		data.authCode = code;
		return data;
	}

	private static String wrong(String code) {
		return code.equals("000000") ? "000001" : "000000";
	}

	private String sms(final String phone, final boolean register) {
		return TestCloud.smsCode(phone, new Runnable() {
			@Override
			public void run() {
				assertEquals(1, register ? ws.getRegisterAuthCode(phone) : ws.getAccountAuthCode(phone));
			}
		});
	}

	@Test
	public void accountsAndCodes() {
		String phone = "13900000009";
		assertEquals(1005, ws.isAccountExists("demo"));
		assertEquals(1, ws.isAccountExists("newbie"));
		assertEquals(1001, ws.isPhoneNumberExists("13800000001"));
		assertEquals(1006, ws.isPhoneNumberExists(phone));
		assertEquals(1001, ws.getRegisterAuthCode("13800000001"));
		assertEquals(1008, ws.register(account("newbie", phone, "123456")));

		String code = sms(phone, true);
		assertNotNull(code);
		assertEquals(1004, ws.register(account("newbie", phone, wrong(code))));
		assertEquals(1005, ws.register(account("demo", phone, code)));
		assertEquals(1001, ws.register(account("newbie", "13800000001", code)));
		assertEquals(1, ws.register(account("newbie", phone, code)));
		assertEquals(1005, ws.register(account("newbie", phone, code)));
		assertEquals(1001, ws.isPhoneNumberExists(phone));

		// Login: the screens branch on 1, 1009 (clears the password), 1011 and 2010.
		LoginResult r = ws.login("newbie", "secret1", "phone-1");
		assertEquals(1, r.errorCode);
		assertNotNull(r.session);
		assertEquals("newbie", r.userName);
		assertEquals("127.0.0.1", r.p2pIp);
		assertEquals("", r.subscribe);
		PushBean push = new PushBean();
		push.phoneId = "phone-1";
		assertEquals(1, ws.registerPhone(r.session, push));
		assertEquals("1", ws.login("newbie", "secret1", "phone-1").subscribe);
		assertEquals("", ws.login("newbie", "secret1", "phone-2").subscribe);
		assertEquals(1, ws.login("13800000001", "demo123", "phone-1").errorCode);
		assertEquals(1009, ws.login("nobody", "secret1", "phone-1").errorCode);
		assertEquals(1011, ws.login("demo", "wrong12", "phone-1").errorCode);
		assertEquals(2010, ws.login("closed", "closed123", "phone-1").errorCode);

		// Password reset by phone and code.
		assertEquals(1006, ws.getAccountAuthCode("13900000008"));
		String reset = sms(phone, false);
		assertEquals(1004, ws.validateAuthCode(phone, wrong(reset)));
		assertEquals(1, ws.validateAuthCode(phone, reset));
		assertEquals(1, ws.resetPassword(phone, reset, "secret2"));
		assertEquals(1008, ws.resetPassword(phone, reset, "secret3"));
		assertEquals(1011, ws.login("newbie", "secret1", "phone-1").errorCode);
		assertEquals(1, ws.login("newbie", "secret2", "phone-1").errorCode);

		long ttl = CloudServer.codeTtlMs;
		CloudServer.codeTtlMs = -1;
		try {
			assertEquals(1007, ws.validateAuthCode(phone, sms(phone, false)));
		} finally {
			CloudServer.codeTtlMs = ttl;
		}
	}

	@Test
	public void devicesNamesAndDeletion() {
		UserInfoHelper user = TestCloud.login("demo", "demo123");
		String demo = user.mSession;
		Map<String, DeviceInfo> list = user.getDeviceList();
		assertEquals(Arrays.asList("HSY1C0001", "HSY4D0002", "HSY8N0003", "HSY1C0004", "HSY1C0005", "HSY1C0006"),
				Arrays.asList(list.keySet().toArray()));
		assertTrue(list.get("HSY1C0001").hasWifi);
		DeviceInfo dvr = list.get("HSY4D0002");
		assertEquals(DeviceInfo.TYPE_DVR, dvr.type);
		assertEquals(4, dvr.channelList.length);
		assertTrue(dvr.isShareToOther && !dvr.isAuthorizeToOther && !dvr.isShareToMe);
		assertEquals(DeviceInfo.TYPE_NVR, list.get("HSY8N0003").type);
		assertEquals(8, list.get("HSY8N0003").channelList.length);
		assertTrue(list.get("HSY8N0003").isAuthorizeToOther);
		assertEquals(0, list.get("HSY1C0004").isOnline);
		assertTrue(list.get("HSY1C0005").isOldVersion);
		assertTrue(list.get("HSY1C0006").isUpdate && !list.get("HSY1C0001").isUpdate);
		assertTrue(ws.getDeviceUpgradeVersion(Collections.singletonList("HSY1C0006")).get(0).endsWith("/2.420.0000.0.R.bin"));
		assertNull(ws.getDeviceUpgradeVersion(Collections.singletonList("HSY1C0001")));

		// Adding: CameraAddActivity and SoftAPService read the new device from UserInfoHelper.
		assertEquals(1013, ws.checkDeviceAddOrNot(demo, "NOSUCH001"));
		assertEquals(1016, ws.checkDeviceAddOrNot(demo, "HSY1C0007"));
		assertEquals(1017, ws.checkDeviceAddOrNot(demo, "HSY1C0001"));
		assertEquals(1014, ws.checkDeviceAddOrNot(demo, "HSY1C0008"));
		assertEquals(1013, ws.addDevice(demo, "NOSUCH001"));
		assertEquals(1016, ws.addDevice(demo, "HSY1C0007"));
		assertEquals(1017, ws.addDevice(demo, "HSY1C0001"));
		assertEquals(1018, ws.addDevice(demo, "HSY1C0010"));
		assertEquals(1, ws.addDevice(demo, "HSY1C0008"));
		DeviceInfo added = user.getDevice("HSY1C0008");
		assertEquals(1, added.isOnline);
		assertEquals(1, added.channelList.length);
		assertEquals(1017, ws.checkDeviceAddOrNot(demo, "HSY1C0008"));

		// Names: a device, a channel of a DVR (any script, quotes as SoftAPService may send); the rename screen shows any other code.
		assertEquals(1, ws.modifyDeviceName(demo, "HSY1C0008", "Porch"));
		ChannelInfo till = dvr.channelList[2];
		till.name = "收银台 \"2\"";
		assertEquals(1, ws.modifyChannelName(demo, till));
		ChannelInfo garage = list.get("HSY1C0004").channelList[0];
		garage.name = "Shed";
		assertEquals(1018, ws.modifyChannelName(demo, garage));
		assertEquals(1010, ws.modifyDeviceName(demo, "HSY1C0008", ""));
		assertEquals(1013, ws.modifyDeviceName(demo, "NOSUCH001", "x"));
		assertEquals(1014, ws.modifyDeviceName(demo, "HSY1C0007", "Mine"));
		Map<String, DeviceInfo> now = ws.getDeviceList(demo);
		assertEquals("Porch", now.get("HSY1C0008").name);
		assertEquals("Porch", now.get("HSY1C0008").channelList[0].name);
		assertEquals("收银台 \"2\"", now.get("HSY4D0002").channelList[2].name);
		assertEquals("Channel 2", now.get("HSY4D0002").channelList[1].name);
		assertEquals("Garage", now.get("HSY1C0004").channelList[0].name);

		// Deleting: the device can be added again; a device shared to a user goes from their list too.
		assertEquals(1, ws.delDevice(demo, "HSY1C0008"));
		assertEquals(1014, ws.delDevice(demo, "HSY1C0008"));
		assertEquals(1013, ws.delDevice(demo, "NOSUCH001"));
		assertEquals(1014, ws.checkDeviceAddOrNot(demo, "HSY1C0008"));
		assertEquals(1, ws.delDevice(demo, "HSY4D0002"));
		assertFalse(ws.getDeviceList(demo).containsKey("HSY4D0002"));
		assertEquals(Arrays.asList("HSY8N0003", "HSY1C0007"),
				Arrays.asList(ws.getDeviceList(session("guest", "guest123")).keySet().toArray()));
	}

	@Test
	public void sharesAndAuthorizations() {
		String demo = session("demo", "demo123"), guest = session("guest", "guest123");
		List<SharedUserInfo> shares = ws.getShareInfos(demo, "{\"deviceCode\":\"HSY4D0002\"}");
		assertEquals(1, shares.size());
		assertEquals("guest", shares.get(0).loginName);
		assertEquals("videoMonitor", shares.get(0).operateType);
		assertEquals("videoMonitor,videoRecord,configure", ws.getShareInfos(demo, "{\"deviceCode\":\"HSY8N0003\"}").get(0).operateType);
		assertTrue(ws.getShareInfos(guest, "{\"deviceCode\":\"HSY4D0002\"}").isEmpty());

		Map<String, DeviceInfo> guestList = ws.getDeviceList(guest);
		assertTrue(guestList.get("HSY4D0002").isShareToMe && !guestList.get("HSY4D0002").isAuthorizeToMe);
		assertTrue(guestList.get("HSY8N0003").isAuthorizeToMe);
		// A share allows watching only; an authorization with "configure" allows renaming.
		assertEquals(1014, ws.modifyDeviceName(guest, "HSY4D0002", "Mine"));
		assertEquals(1, ws.modifyDeviceName(guest, "HSY8N0003", "Store"));

		String share = "{\"shareInfos\":[{\"acceptShareUserId\":\"%s\",\"shareFunction\":\"%s\",\"operateFlag\":%d}]}";
		assertEquals(1015, ws.setShareInfos(demo, String.format(share, "nobody", "videoMonitor", 1), "HSY1C0001", ""));
		assertEquals(1010, ws.setShareInfos(demo, String.format(share, "demo", "videoMonitor", 1), "HSY1C0001", ""));
		assertEquals(1014, ws.setShareInfos(demo, String.format(share, "guest", "videoMonitor", 1), "HSY1C0007", ""));
		assertEquals(1, ws.setShareInfos(demo, String.format(share, "guest", "videoMonitor", 1), "HSY1C0001", ""));
		assertEquals(1, ws.setShareInfos(demo, String.format(share, "13800000002", "videoMonitor,configure", 1), "HSY1C0005", ""));
		Map<String, DeviceInfo> demoList = ws.getDeviceList(demo);
		assertTrue(demoList.get("HSY1C0001").isShareToOther && !demoList.get("HSY1C0001").isAuthorizeToOther);
		assertTrue(demoList.get("HSY1C0005").isAuthorizeToOther && !demoList.get("HSY1C0005").isShareToOther);
		guestList = ws.getDeviceList(guest);
		assertTrue(guestList.get("HSY1C0001").isShareToMe);
		assertTrue(guestList.get("HSY1C0005").isAuthorizeToMe && !guestList.get("HSY1C0005").isShareToMe);

		// The authorized user removes it; the sharer removes a share by user id as CameraDetailActivity does.
		assertEquals(1, ws.delAuthorizedDevices(guest, "{\"deviceCode\":\"HSY1C0005\"}"));
		assertEquals(1014, ws.delAuthorizedDevices(guest, "{\"deviceCode\":\"HSY1C0005\"}"));
		String guestId = shares.get(0).id;
		assertEquals(1, ws.setShareInfos(demo, String.format(share, guestId, "videoMonitor", 0), "HSY1C0001", ""));
		assertTrue(ws.getShareInfos(demo, "{\"deviceCode\":\"HSY1C0001\"}").isEmpty());
		// The user a device is shared to deletes it from their own list only.
		assertEquals(1, ws.delDevice(guest, "HSY4D0002"));
		assertEquals(Arrays.asList("HSY8N0003", "HSY1C0007"), Arrays.asList(ws.getDeviceList(guest).keySet().toArray()));
		assertTrue(ws.getDeviceList(demo).containsKey("HSY4D0002"));
		assertFalse(ws.getDeviceList(demo).get("HSY1C0001").isShareToOther);
	}

	private static String ids(List<AlarmMessage> page) {
		StringBuilder b = new StringBuilder();
		for (AlarmMessage m : page) {
			b.append(b.length() == 0 ? "" : " ").append(m.id);
		}
		return b.toString();
	}

	@Test
	public void alarmPagingMarksAndDeletion() throws Exception {
		String demo = session("demo", "demo123"), guest = session("guest", "guest123");
		List<AlarmMessage> page = ws.getAlarmMsgByRange(demo, "-1", 5);
		assertEquals("15 14 12 11 10", ids(page));
		assertEquals(8, page.get(0).unRead);
		assertEquals(8, page.get(page.size() - 1).unRead);
		// The next page starts at the last id held (the app drops the repeat); one id gives that alarm.
		assertEquals("10 9 8 6 5", ids(ws.getAlarmMsgByRange(demo, "10", 5)));
		assertEquals("5 4 3 2 1", ids(ws.getAlarmMsgByRange(demo, "5", 10)));
		AlarmMessage alarm = ws.getAlarmMsgByRange(demo, "12", 1).get(0);
		assertEquals("HSY8N0003", alarm.deviceCode);
		assertEquals("Channel 8", alarm.channelName);
		assertEquals(8, alarm.channelNum);
		assertEquals("2024-05-05 15:27:44", alarm.alarmDate);
		assertEquals(0, alarm.isRead);
		InputStream picture = Utils.getInputStream(alarm.picUrl);
		assertNotNull(picture);
		picture.close();
		assertEquals("13 7", ids(ws.getAlarmMsgByRange(guest, "-1", 10)));
		assertNull(ws.getAlarmMsgByRange("no-session", "-1", 10));

		assertEquals(1, ws.markAlarmMsg(demo, "15", 1));
		assertEquals(1, ws.getAlarmMsgByRange(demo, "15", 1).get(0).isRead);
		assertEquals(7, ws.getAlarmMsgByRange(demo, "-1", 1).get(0).unRead);
		assertEquals(1012, ws.markAlarmMsg(demo, "7", 1));
		assertEquals(1, ws.markAlarmMsg(demo, "-1", 1));
		assertEquals(0, ws.getAlarmMsgByRange(demo, "-1", 1).get(0).unRead);
		assertEquals(1, ws.getAlarmMsgByRange(guest, "-1", 1).get(0).unRead);

		assertEquals(1, ws.deleteAlarmMsg(demo, "14"));
		assertEquals(1012, ws.deleteAlarmMsg(demo, "14"));
		assertEquals(1012, ws.deleteAlarmMsg(demo, "13"));
		assertEquals("15 12 11", ids(ws.getAlarmMsgByRange(demo, "-1", 3)));
		assertEquals(1, ws.deleteAlarmMsg(demo, "-1"));
		assertTrue(ws.getAlarmMsgByRange(demo, "-1", 10).isEmpty());
		assertEquals("13 7", ids(ws.getAlarmMsgByRange(guest, "-1", 10)));
		assertEquals(1009, ws.deleteAlarmMsg("no-session", "-1"));
	}

	@Test
	public void systemMessagesAfterAnId() {
		String demo = session("demo", "demo123");
		List<SystemMessage> all = ws.getSystemMsg(demo, "0");
		assertEquals(3, all.size());
		assertEquals("1", all.get(0).remoteId);
		assertEquals("Welcome", all.get(0).title);
		assertEquals("3", all.get(2).remoteId);
		assertEquals("2024-05-03 15:30:00", all.get(2).publishtime);
		assertTrue(all.get(1).content.startsWith("The service will be down"));
		List<SystemMessage> after = ws.getSystemMsg(demo, "2");
		assertEquals(1, after.size());
		assertEquals("3", after.get(0).remoteId);
		assertTrue(ws.getSystemMsg(demo, "3").isEmpty());
		assertNull(ws.getSystemMsg("no-session", "0"));
	}

	@Test
	public void unreachableServiceGivesMinusOne() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		WebServiceHelper.setURL("127.0.0.1:" + port);
		long start = System.nanoTime();
		assertEquals(-1, ws.login("demo", "demo123", "phone-1").errorCode);
		assertEquals(-1, ws.isAccountExists("demo"));
		assertEquals(-1, ws.isPhoneNumberExists("13800000001"));
		assertEquals(-1, ws.getRegisterAuthCode("13900000009"));
		assertEquals(-1, ws.register(account("newbie", "13900000009", "123456")));
		assertEquals(-1, ws.validateAuthCode("13800000001", "123456"));
		assertEquals(-1, ws.addDevice("s", "HSY1C0008"));
		assertEquals(-1, ws.checkDeviceAddOrNot("s", "HSY1C0008"));
		assertEquals(-1, ws.delDevice("s", "HSY1C0001"));
		assertEquals(-1, ws.delAuthorizedDevices("s", "{\"deviceCode\":\"HSY8N0003\"}"));
		assertEquals(-1, ws.modifyDeviceName("s", "HSY1C0001", "x"));
		assertEquals(-1, ws.setShareInfos("s", "{\"shareInfos\":[]}", "HSY1C0001", ""));
		assertEquals(-1, ws.markAlarmMsg("s", "-1", 1));
		assertEquals(-1, ws.deleteAlarmMsg("s", "-1"));
		assertNull(ws.getDeviceList("s"));
		assertNull(ws.getAlarmMsgByRange("s", "-1", 10));
		assertNull(ws.getSystemMsg("s", "0"));
		assertTrue(ws.getShareInfos("s", "{\"deviceCode\":\"HSY1C0001\"}").isEmpty());
		assertTrue((System.nanoTime() - start) / 1_000_000 < 5000);
	}
}
