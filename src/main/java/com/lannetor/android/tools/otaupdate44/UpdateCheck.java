/*
 * Checks a server for a system update package and, if storage space and battery allow it, hands
 * the package details to UpdateSystem. onCreate reads the current build id by reflection and puts
 * a check listener on the go button. That listener starts a worker thread which fetches a two-line
 * text file (package URL, then MD5), probes the package size, measures free external storage and
 * reads the battery. The thread then posts either updateUI or setMsg to mhandler, so results are
 * shown on the UI thread. Once updateUI has run, the go button forwards the fields the thread
 * filled in as extras.
 */
package com.lannetor.android.tools.otaupdate44;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 检查更新 <br/>
 * 如果服务器上存在升级包，且空间和电量满足条件，<br/>
 * 就可以跳转到UpdateSystem进行更新
 */
public class UpdateCheck extends Activity {
	private static final String TAG = "Updata Check";

	/**
	 * Read each time a check runs. Its first line must be the package URL and its second the
	 * package MD5.
	 */
	public static String SERVER_URL = "http://updates.example/stargate/CP-F03a/to44/upgrade.txt";

	private String filePath;// 升级包更新地址
	private String versionNew;// 新版系统号
	private String versionOld;// 旧版系统号
	
	/**
	 * Download target passed to UpdateSystem; any file already here is deleted before each space
	 * check.
	 */
	private String localPath = "/storage/sdcard0/update.zip";
	private String md5sum;
	/**
	 * Byte size from the package's Content-Length header. If the header is missing it is -1, which
	 * fails the 10 KB check and reports ERR 502.
	 */
	private long length;
	private Runnable updateUI, setMsg;
	private Handler mhandler;
	/**
	 * Written by the worker thread just before it posts setMsg, which shows it as a toast.
	 */
	private String warningMsg = "";

	private myThread thread;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts UpdateService only when it is not running, since the battery check later reads
		// its static getters.
		if (UpdateService.getApp() == null) {
			Intent i = new Intent();
			i.setClass(UpdateCheck.this, UpdateService.class);
			startService(i);
		}
		setContentView(R.layout.updatecheck7);
		
		// 发送广播，清除通知栏上的更新提示
		Intent intent = new Intent(
				UpdateService.CLEAN_NOTIFICATION_INTENT);
		UpdateCheck.this.sendBroadcast(intent);
		
		final Button go = (Button) findViewById(R.id.upgo);
		Button cancle = (Button) findViewById(R.id.upcancel);
		final ProgressDialog pdialog = new ProgressDialog(this);
		// 获取型号
		String mModel = Build.MODEL;
		// SystemProperties is reached by reflection; on any failure versionOld stays null and the
		// split below yields no parts.
		try {
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Class<?>[] typeArgs = new Class[1];
			typeArgs[0] = String.class;
			Method get = cls.getMethod("get", typeArgs);
			String[] valueArgs = new String[1];
			valueArgs[0] = "ro.build.display.id";
			versionOld = (String) get.invoke(cls, valueArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// For an id like "A_B_C_D", s becomes "D"; with fewer than four underscore-separated parts
		// it is empty.
		String[] ids = versionOld == null ? new String[0] : versionOld.split("_");
		String s = ids.length > 3 ? ids[3] : "";
		
		TextView vcode = (TextView) findViewById(R.id.vcode);
		vcode.setText(getString(R.string.update_vcode)+mModel);

		View.OnClickListener updatelistener = new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled so repeated taps do nothing while UpdateSystem starts.
				go.setClickable(false);
					
					Intent app = new Intent();
					app.putExtra("filepath", filePath);
					app.putExtra("versionNew", versionNew);
					app.putExtra("length", length);
					app.putExtra("localpath", localPath);
					app.putExtra("md5sum", md5sum);
					
					app.setClass(UpdateCheck.this,UpdateSystem.class);
					
					startActivity(app);
					UpdateCheck.this.finish();
			}
		};
		View.OnClickListener checklistener = new View.OnClickListener() {
			public void onClick(View v) {
				// Re-enabled by setMsg, by updateUI, or directly in the no-network branch below.
				go.setClickable(false);
				// 进行联网测试
				ConnectivityManager net = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (net == null || net.getActiveNetworkInfo() == null|| !net.getActiveNetworkInfo().isConnected()) {
					Toast.makeText(v.getContext(), R.string.update_no_net, Toast.LENGTH_SHORT).show();
					go.setClickable(true);
					return;
				}
				pdialog.setTitle(R.string.update_check);
				pdialog.show();
				// Network and disk work runs off the UI thread. Every exit posts setMsg or
				// updateUI, and both cancel the progress dialog.
				thread = new myThread() {
					public void run() {
						try {
							HttpGet get = new HttpGet(SERVER_URL);
							HttpClient client = new DefaultHttpClient();
							//客户端和服务器的连接生命：连接超超时和读取超时。
							HttpParams httpParameters = client.getParams();
							// Set the timeout in milliseconds until a connection is established.
							HttpConnectionParams.setConnectionTimeout(
					                  httpParameters, 60000);
							// Set the default socket timeout (SO_TIMEOUT)
							// in milliseconds which is the timeout for waiting for data.
							HttpConnectionParams.setSoTimeout(httpParameters, 60000);
							HttpResponse responseGet = client.execute(get);
							// 读取应答：第一行为升级包地址，第二行为md5
							try {
								BufferedReader br = new BufferedReader(
										new InputStreamReader(responseGet.getEntity()
												.getContent()));
								// An empty response gives null here; the NullPointerException
								// falls to the outer catch and shows ERR 503.
								String getVer = br.readLine();
								// A first line starting with "<!" is taken as an HTML error page,
								// not a package URL.
								if(getVer.startsWith("<!")){//获取到服务器的404障害页面
									sendMSG(503);
									return;
								}
								// Only the CP-F03a model goes on; any other model is told it
								// already has the latest system.
								if (!mModel.equals("CP-F03a")) {
									warningMsg = getString(R.string.update_is_lastest);
									mhandler.post(setMsg);
									return;
								}
								filePath=getVer;
								md5sum=br.readLine();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								warningMsg = getString(R.string.update_is_lastest);
								mhandler.post(setMsg);
								return;
							} catch (IOException e) {
								e.printStackTrace();
								sendMSG(503);
								return;
							}
							// 检查文件大小
							try {
								URL upurl = new URL(filePath);
								URLConnection upconn = upurl.openConnection();
								upconn.setConnectTimeout(3000);
								length = upconn.getContentLength();
								// For example, a Content-Length of 5000 is below 10240, so the
								// check stops with ERR 502.
								if (length <  10*1024) {// 文件小于10k
									sendMSG(502);
									return;
								}
							} catch (IOException e) {
								sendMSG(503);
								return;
							}
							// 检查空间
							
							//如果已存在，则删除老的。。。
							File delOldFile = new File(localPath);
							// Deleting first means a previous download's bytes count as free space
							// in the measurement below.
							delOldFile.delete();
							try {
								//获取SD卡的剩余空间
								String tmplocalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
								StatFs disk = new StatFs(tmplocalPath);
								// The block size is cast to long before multiplying, so a large
								// card does not overflow int arithmetic.
								long spaces = disk.getAvailableBlocks()* ((long) disk.getBlockSize());
		
								if (spaces < length) {
									warningMsg = getString(R.string.update_space_not_enough)
											+ "  "
											+ length / (1000 * 1048)
											+ "MB > "
											+ spaces / (1000 * 1048) + "MB";
									mhandler.post(setMsg);
									go.setClickable(true);
									return;
								}
								
							} catch (Exception e) {
								// Any failure while reading storage statistics is reported as ERR
								// 601.
								sendMSG(601);
								return;
							}
							
							// 检查电池电量
							//电量低于50%且没有接电源时必须要接上电源
							if (!UpdateService.getBatteryStatus()
									&& UpdateService.getBatteryLevel() < 50) {
								warningMsg = getString(R.string.update_insert_adapter_wanning);
								mhandler.post(setMsg);
							} else {
								mhandler.post(updateUI);
							}
						} catch (Exception e) {
							e.printStackTrace();
							 sendMSG(503);
						}
					}
				};
				thread.start();
			}
			/**
			 *显示获取失败的错误信息
			 * @param err ：错误号
			 */
			void sendMSG(int err){
				// Message shape: the failure string, two spaces, then "ERR " and the code (502
				// size, 503 network or response, 601 storage).
				warningMsg = getString(R.string.update_get_new_fail)+"  "+"ERR "+err;
				mhandler.post(setMsg);				
			}
		};
		// Created on the UI thread in onCreate, so runnables posted from the worker run there. It
		// is set before any click can start the thread.
		mhandler = new Handler();
		updateUI = new Runnable() {
			public void run() {
				// 升级包存在,toast提示
				Toast.makeText(UpdateCheck.this, R.string.update_has_new,
						Toast.LENGTH_SHORT).show();
				// Swaps the listener, so the next tap opens UpdateSystem instead of checking
				// again.
				go.setOnClickListener(updatelistener);
				go.setText(R.string.update_update);
				go.setClickable(true);
				pdialog.cancel();
			}
		};
		setMsg = new Runnable() {
			public void run() {
				Toast.makeText(UpdateCheck.this, warningMsg,
						Toast.LENGTH_SHORT).show();
				go.setClickable(true);
				pdialog.cancel();
			}
		};
		go.setOnClickListener(checklistener);
		cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UpdateCheck.this.finish();
			}
		});
	}

	public void onStop() {
		super.onStop();
	}

	public void onConfigurationChanged(
			Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Takes the MD5 of the first 32 characters as lowercase hex and compares it with characters 32
	 * to 63. Keys shorter than 64 characters fail. If MD5 is unavailable, md5 stays empty, and the
	 * comparison fails because tail is 32 characters.
	 */
	private boolean checkKey(String key) {
		if (key.length() >= 64) {
			String pri = key.substring(0, 32);
			String tail = key.substring(32, 64);
			String md5 = "";
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.reset();
				digest.update(pri.getBytes());
				byte[] ret = digest.digest();
				StringBuilder sb = new StringBuilder();
				for (byte b : ret) {
					// Masking with 0xFF turns a negative byte into 0–255. Padding single digits
					// keeps each byte at two hex characters, so 0x0A becomes "0a".
					String tmp = Integer.toHexString(b & 0xFF);
					if (tmp.length() == 1) {
						tmp = "0" + tmp;
					}
					sb.append(tmp);
				}
				md5 = sb.toString();
			} catch (NoSuchAlgorithmException e) {
			}
			return tail.equals(md5);
		} else {
			return false;
		}

	}

}
