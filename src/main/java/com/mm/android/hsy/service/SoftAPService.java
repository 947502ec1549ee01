/*
 * Moves queued VirtualInfo entries, which callers add through the static methods, toward being
 * added to the user's account. Entries go from vState 0 to 1 and then to 2. Every 10 seconds the
 * Handler loop marks each state-0 entry as 1 and hands it to a pooled worker. The worker retries
 * addDevice until it gets a result that ends the loop or five minutes pass from vAddedTimeMs. It
 * then renames the device, marks the entry 2 with its timeout flag and broadcasts
 * App.ACTION_INTENT_DEVICE. Every read and write of the static list is done while holding
 * mVirtualDeviceListLocker.
 */
package com.mm.android.hsy.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.ui.VirtualInfo;
import com.mm.android.hsy.util.LcLog;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoftAPService extends Service implements Runnable {
    
	private final String TAG      = "SoftAPService"; 
    private final boolean DEBUG      = true;
    
	private Handler mHandler          = null;  
    private final long DELAY_TIME     = 10*1000L;  //loop period
    private final long TIMEOUT        = 5*60*1000L;
    
    /**
     * This empty array is the monitor that guards mVirtualDeviceList across the Handler thread,
     * the workers and callers of the static methods.
     */
    private static byte[] mVirtualDeviceListLocker  = {};
    private static List<VirtualInfo> mVirtualDeviceList      = new ArrayList<VirtualInfo>();
    private ExecutorService mViHandleThreadPool      =  null;
    private Resources mRes  = null;
    
    public static void addToViList(VirtualInfo vi)
    {
    	synchronized(mVirtualDeviceListLocker)
    	{
    		mVirtualDeviceList.add(vi);
    	}
    }
    
    /**
     * Returns true for an entry with this serial in any state but 2. Finished entries do not
     * count, so the same serial can be queued again once its worker ends.
     */
    public static boolean isSerialNumExistInVirtualList(String serialNum)
    {
    	boolean isExist = false;
    	synchronized(mVirtualDeviceListLocker)
    	{
    		if(!mVirtualDeviceList.isEmpty())
    		{
    			for(VirtualInfo vi : mVirtualDeviceList)
    			{
    				if(vi.vSNo.equals(serialNum) && vi.vState != 2)
    				{
    					isExist = true;
    					break;
    				}
    			}
    		}
    	}
    	
    	return isExist;
    }
    
    /**
     * Only entries in state 1 count, so an SSID that is still queued (state 0) or already finished
     * gives false.
     */
    public static boolean isSSIDUnderHandle(String ssid)
    {
    	boolean isExist = false;
    	synchronized(mVirtualDeviceListLocker)
    	{
    		if(!mVirtualDeviceList.isEmpty())
    		{
    			for(VirtualInfo vi : mVirtualDeviceList)
    			{
    				if(vi.vSsid.equals(ssid) && vi.vState == 1)
    				{
    					isExist = true;
    					break;
    				}
    			}
    		}
    	}
    	
    	return isExist;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	    mViHandleThreadPool = Executors.newCachedThreadPool();
		mHandler = new Handler();
		mHandler.post(this);
		mRes = getResources();
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(this);
		mViHandleThreadPool.shutdown();
		// The static list outlives the instance, so it is emptied here. A worker that is still
		// running later finds no entry for its serial to update.
		synchronized(mVirtualDeviceListLocker)
		{
			mVirtualDeviceList.clear();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void run() {
		process();
		mHandler.postDelayed(this, DELAY_TIME);
	}
	
	private void sendBC()
	{
		Intent intent = new Intent(App.ACTION_INTENT_DEVICE);  
      	sendBroadcast(intent);  
	}
	
	private void toast(String content)
	{
		Utils.showToastInThread(getApplication(), content);
	}
	
	/**
	 * vState is set to 1 under the lock before the worker is submitted, so the next 10-second pass
	 * cannot start a second worker for the same entry.
	 */
	private void process()
	{
		synchronized(mVirtualDeviceListLocker)
		{
			if(mVirtualDeviceList.size() != 0)
			{
				VirtualInfo vi = null;
				Iterator<VirtualInfo> it = mVirtualDeviceList.iterator();
				while(it.hasNext())
				{
					vi =  it.next();
					if(vi.vState == 0)
	    			{
	    				vi.vState = 1;
						mViHandleThreadPool.execute(createHandleRunnable(vi.vAddedTimeMs, vi.vSNo, vi.vName));
	    			}
				}
			}
			else
			{
				LcLog.d(TAG, "虚拟设备表空!", DEBUG);
			}
		}
	}
	
	private Runnable createHandleRunnable(final long time, final String serial, final String name) 
	{
		Runnable runnable = new Runnable() {
			public void run() {
				// This stays true unless addDevice returns a result that sets needBreak. Leaving
				// through the time check keeps it true, and it is stored in vIsTimeOut.
				boolean isTimeOut = true;
				while(true)
				{
					// For example, an entry added at t and picked up at t+10 s is retried until
					// t+300 s. Results -1 and any unlisted code call addDevice again at once.
					if(System.currentTimeMillis() - time < TIMEOUT )
					{
						boolean needBreak = false;
						boolean isAddOK   = false;
						final int ret = WebServiceHelper.getInstance().addDevice(UserInfoHelper.getInstance().mSession, serial);
						switch(ret)
						{
							// There is no break here, so a successful add falls through into case
							// 1017 and both share the rename. isAddOK only suppresses the second
							// toast.
							case 1:  //添加设备成功
							{
								LcLog.d(TAG, serial + "已添加至账户下，正在重命名", DEBUG);
								toast(serial + mRes.getString(R.string.softap_added_and_rename));
								isAddOK = true;
							}
							case 1017:  //该设备已经在自己账户下
							{
								if(!isAddOK)
								{
									LcLog.d(TAG, serial + "已在自己账户下,正在重命名", DEBUG);
									toast(serial + mRes.getString(R.string.softap_already_added_and_rename));
								}
								
								final DeviceInfo device = UserInfoHelper.getInstance().getDevice(serial);
								if(device != null)
								{
									device.name = name;
									device.channelList[0].name = name;
									int renameRet = -1;
									// An IPC is renamed through its first channel. The call is
									// retried once a second, up to 60 times (about a minute),
									// until it returns 1. Other device types get a single
									// modifyDeviceName call.
									if(device.type == DeviceInfo.TYPE_IPC){  //IPC
										LcLog.d(TAG, serial + "是IPC", DEBUG);
										int count = 0; 
										while(renameRet != 1 && count < 60)
										{
											SystemClock.sleep(1000);
											renameRet = WebServiceHelper.getInstance().modifyChannelName(UserInfoHelper.getInstance().mSession, device.channelList[0]);
											count++;
											LcLog.d(TAG, "renameRet = " + renameRet, DEBUG);
										}
										
									}
									else
									{
										renameRet = WebServiceHelper.getInstance().modifyDeviceName(UserInfoHelper.getInstance().mSession, device.deviceCode, name);
									}
									
									// Any code other than 1, 0 and -1 ends in the last branch,
									// which reports a timeout. The local DeviceInfo names were
									// already changed above, whatever the result.
									if(renameRet == 1)
									{
										LcLog.d(TAG, serial + "重命名成功", DEBUG);
										toast(serial + mRes.getString(R.string.softap_rename_success));
										device.channelList[0].isOnline = 1;
										device.isOnline = 1;
									}
									else if(renameRet == 0)
									{
										LcLog.d(TAG, "服务器异常， 重命名失败，请手动刷新查看设备是否已经在线!", DEBUG);
										toast(mRes.getString(R.string.softap_rename_fail_server_error));
									}
									else if(renameRet == -1)
									{
										LcLog.d(TAG, "网络环境不好!", DEBUG);
										toast(mRes.getString(R.string.softap_net_not_good));
									}
									else
									{
										LcLog.d(TAG, serial + "重命名超时失败，设备未上线", DEBUG);
										toast(serial + mRes.getString(R.string.softap_rename_fail_timeout));
									}
								}
								
								needBreak = true;
							}
							break;
							case 1016: //已添加在其他账户下
							{
								LcLog.d(TAG, serial + "已添加在其他账户下,无法添加", DEBUG);
								toast(serial + mRes.getString(R.string.softap_already_added_to_others));
								// The device is removed from the local list because this account
								// cannot add it.
								UserInfoHelper.getInstance().delDevice(serial);
								needBreak = true;
							}
							break;
							case -1: //网络环境不好
							{
								LcLog.d(TAG, "网络环境不好!", DEBUG);
							}
							break;
							default:
							{
								LcLog.d(TAG, serial + "未注册到平台", DEBUG);
							}
						}
						
						if(needBreak)
						{
							isTimeOut = false;
							break;
						}
					}
					else
					{
						break;
					}
				}

				// Every entry with this serial is set to 2, so both lookup methods stop reporting
				// it. The broadcast then tells listeners the device state changed.
				synchronized(mVirtualDeviceListLocker)
		    	{
	    			for (int i = 0; i < mVirtualDeviceList.size(); i++)
	    			{
	    				if(mVirtualDeviceList.get(i).vSNo.equals(serial))
	    				{
	    					mVirtualDeviceList.get(i).vState = 2;
	    					mVirtualDeviceList.get(i).vIsTimeOut = isTimeOut;
	    				}
	    			}
		    	}
				sendBC();
			}
			
		};
		
		return runnable;
	}

}
