/*
 * Looks for devices on the local network in two ways at once: through the AVNetSDK search, and by
 * sending its own UDP probe to searchAddress on port 5050 and parsing replies on the same socket.
 * startSearchLanDevice runs a sender thread that repeats both every two seconds, and starts a
 * listener thread that reports each serial number found. Both threads stop once isFound is set.
 * The listener also stops when the latest search's sender ends or close is called, and the handler
 * gets MSG_SEARCH_DEVICE_FAIL if nothing was found.
 */
package com.mm.android.hsy.util;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_SearchLanDevice;
import com.mm.android.avnetsdk.param.AV_OUT_SearchLanDevice;
import com.mm.android.avnetsdk.param.LanDevice;
import com.mm.android.avnetsdk.param.SearchLanDeviceListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SearchDeviceHelper {
	private volatile boolean isFound = false;
	private volatile boolean isClose = false;
	private volatile int searchNo = 0; // the latest search: only its sender ends the listening
	
	private byte[] bytes = new byte[32];
	
    private DatagramSocket dgs;
    private int port=5050;
    
    public static final int MSG_SEARCH_DEVICE_OK = 208;
	public static final int MSG_SEARCH_DEVICE_FAIL = 209;
	/** Where the search is sent: the broadcast address on a phone, the stand-in camera's loopback address in runs and tests. */
	public static String searchAddress = "255.255.255.255";
	
    public SearchDeviceHelper(){
    	//设置命令搜索
  		bytes[0] = (byte) 0xa3;
  		bytes[1] = (byte) 0x01;
  		bytes[16] = (byte) 0x02;
  		try{
  			// The socket starts unbound so that address reuse can be switched on before binding to
  			// port 5050. This one socket both sends probes and receives replies.
  			dgs = new DatagramSocket(null);
  			dgs.setReuseAddress(true);
  			dgs.bind(new InetSocketAddress(port));
  			dgs.setSoTimeout(2000); // the listener wakes up to see that its search is over
  		}catch(SocketException es){
  			es.printStackTrace();
  		}
    }
    
	public void init() {

	}

	/** Ends the listening and frees the port; the screen calls it when it is destroyed. */
	public void close() {
		isClose = true;
		// Closing the socket makes a blocked receive throw a SocketException. The listener catches
		// it and then leaves its loop because isClose is set.
		dgs.close();
	}

	public void startSearchLanDevice(final Handler handler,
			final SearchLanDeviceListener listener, int timeOut) {
		isFound = false;
		isClose = false;
		final int search = ++searchNo;
		final int sleepTime = 2000;
		// The round count covers the timeout plus one extra round: 10000 ms gives 6 rounds of two
		// seconds, about 12 seconds, and zero or a negative timeout gives 5.
		final int searchCount = timeOut > 0 ? timeOut / sleepTime + 1 : 5;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				AV_IN_SearchLanDevice inParam = new AV_IN_SearchLanDevice();
				AV_OUT_SearchLanDevice outParam = new AV_OUT_SearchLanDevice();
				inParam.id = 1;
				inParam.searchDeviceListener = listener;
				inParam.timeout = sleepTime;
				while (!isFound && count < searchCount) {
					Log.d("25845", "send ---------: "+count);
					count++;
					AVNetSDK.AV_StartSearchLanDevice(inParam, outParam);

					try {
						send();
					} catch (IOException e) {
						e.printStackTrace();
					}

					SystemClock.sleep(sleepTime);

				}
				if (search == searchNo) {
					isClose = true;
				}
				AVNetSDK.AV_StopSearchLanDevice();
				if (!isFound) {
					Log.e("CameraAddActivity", "搜索设备失败!");
					handler.sendEmptyMessage(MSG_SEARCH_DEVICE_FAIL);
				}
			}
		}).start();
		
		startSearchLanDevice_M(listener, 1);
	}

	// 查询是否搜索到设备
	public boolean isFound() {
		return isFound;
	}

	public void setFound(boolean isFound) {
		this.isFound = isFound;
	}

	private void send() throws IOException {
		Log.d("inxe", "send called");
		InetAddress loc = InetAddress.getByName(searchAddress);
		DatagramPacket dp_send = new DatagramPacket(bytes, bytes.length, loc,
				port);
		dgs.send(dp_send);

	}
	
	/**
	 * <b>function:</b> 局域网内接收设备搜索应答
	 * 
	 * @param listen
	 *            设备查找回调接口
	 * @param searchID
	 *            搜索ID,用于区分设备查找返回结果
	 */
	public void startSearchLanDevice_M(SearchLanDeviceListener listen,
			int searchID) {
		LanDeviceFound lanfound = new LanDeviceFound();
		lanfound.listener = listen;
		lanfound.searchID = searchID;
		lanfound.receive();
	}
	
	/**
	 * <b>function:</b> 搜索发现的设备
	 */
	public  class LanDeviceFound {
		public SearchLanDeviceListener listener;
		public int searchID;
		private byte[] buf = new byte[1024]; // its own, as an earlier search may still listen

		/**
		 * 接收并解析设备应答
		 */
		public void receive() {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					while (!isClose&&!isFound) {
						try {

							DatagramPacket dp_receive = new DatagramPacket(
									buf, buf.length);
							// Waits at most the two-second socket timeout before throwing
							// SocketTimeoutException, so the loop rechecks its flags.
							dgs.receive(dp_receive);

							byte[] bytes = dp_receive.getData();

							// 接收校验
							if ((byte) 0xB3 == bytes[0]) {
								int nUUIdLen = bytes[2] & 0xff;
								// Lengths are read little-endian: bytes 4 to 7 form a 32-bit value
								// and bytes 20 and 21 a 16-bit one. For example, 0x2C and 0x01
								// give 44 + 256 = 300.
								int nExtLen = (bytes[4] & 0xff) + ((bytes[5] & 0xff) * 0x100)
										+ ((bytes[6] & 0xff) * 0x10000)
										+ ((bytes[7] & 0xff) * 0x1000000);
								int nAfterUUIDlen = (bytes[20] & 0xff)
										+ ((bytes[21] & 0xff) * 0x100);
								// 总包长 = AV_CFG_UUID_Info + AV_CFG_Net_Ext + after_uuid
								int nTotalLen = nUUIdLen + 32 + nExtLen
										+ nAfterUUIDlen;

								// A reply is parsed only when its header lengths add up to the
								// received length, e.g. 16 + 32 + 40 + 300 = 388 bytes.
								if (nTotalLen == dp_receive.getLength()) {
									// 解析设备IP
									byte[] deviceIP = new byte[4];
									int[] subIP = new int[4];
									
									for (int i = 0; i < 4; i++) {

										deviceIP[i] = bytes[i + 56];
										subIP[i] = Integer
												.parseInt(
														Integer.toHexString(deviceIP[i] & 0xFF),
														16);

									}

									String IPV4 = subIP[0] + "." + subIP[1]
											+ "." + subIP[2] + "." + subIP[3];
									System.out.println(IPV4);
									// 处理after_info

									byte[] content = new byte[nAfterUUIDlen];
									for (int i = 0; i < content.length; i++) {
										// The trailing text begins at offset nUUIdLen + 32 +
										// nExtLen, e.g. 16 + 32 + 40 = 88.
										content[i] = bytes[nUUIdLen + 32
												+ nExtLen + i];
									}
									String strContent = new String(content,
											"UTF-8");

									// The text is read as CRLF-separated lines. Only a line whose
									// part before the colon is exactly SerialNo yields a device,
									// and the text after that colon becomes its serial.
									String[] arrContent = strContent
											.split("\r\n");
									for (int i = 0; i < arrContent.length; i++) {
										// 获取SerialNo
										if (arrContent[i].contains("SerialNo")) {
											Log.d("25845", arrContent[i]);
										}

										LanDevice lanDevice = new LanDevice();

										String[] strs = arrContent[i]
												.split(":");

										// When no ASCII colon splits the line, the full-width
										// colon is tried instead.
										if (strs.length < 2) {
											strs = arrContent[i].split("：");
										}
										if (strs.length < 2 || !strs[0].equals("SerialNo")) {
											continue;
										}

										lanDevice.serialNo = strs[1];
										lanDevice.IPV4 = lanDevice.new NetWorkInfo();
										lanDevice.IPV4.IPAddress = IPV4;
										// Every device gets the reply's IP and the fixed port
										// 37777. The listener is called once per SerialNo line,
										// with the searchID given to startSearchLanDevice_M.
										lanDevice.port = 37777;
										
										listener.onFindDevice(searchID, lanDevice);
									}
								}
							}
							
							SystemClock.sleep(100);

						} catch (SocketTimeoutException e) {
							// no reply for a while: the loop checks whether the search is over
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			}).start();	

		}
	}
}
