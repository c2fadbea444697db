/*
 * Downloads an update package from the URL in the launching intent into a local file, hashing each
 * chunk with MD5 as it is written, and shows progress on screen. A worker thread does the transfer
 * and posts screen changes through a Handler using the shared fields msg and per. If the stream
 * ends short, it retries with HTTP Range requests starting from the current byte count. A complete
 * download whose hex digest matches the expected sum triggers an install broadcast; any other
 * outcome deletes the file. Key disable and enable broadcasts bracket the session, and
 * BackPressed, driven by forceUpdateFailed and cancleble, decides whether leaving needs
 * confirmation.
 */
package com.lannetor.android.tools.otaupdate44;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class UpdateSystem extends Activity
{
	/**
	 * Worker that does the download; its read loops poll its shut flag, so BackPressed can stop
	 * it.
	 */
	myThread thread;
	private static final boolean DEBUG = true;
	final String UPDATE_ZIP = "update.zip";
	final String UPDATE_IMG = "update.img";

	private ProgressBar pbar;
	private TextView percent;
	private Context mContext;
	private String filepath;
	/**
	 * Expected package size in bytes, taken from the intent extra; progress percentages and
	 * completeness checks are all relative to it.
	 */
	private long length;
	/**
	 * Bytes written so far; it is also the start offset for resumed Range requests and is compared
	 * with length in onDestroy to decide deletion.
	 */
	private long total = 0;
	private String localPath;
	private File tempfile;
	private byte[] Newmd5Sum;
	private String Oldmd5Sum;
	private URLConnection connection;
	/**
	 * One running MD5 spans the first read and every resumed read, so the digest covers the whole
	 * file in order.
	 */
	private MessageDigest md5=null;

	private String Checkmd5Sum = null;

	private static final String UPDATE_DISABLE_KEY_ACTION = "tv.lannetor.action.UPDATE_DISABLE_KEY";
	private static final String UPDATE_ENABLE_KEY_ACTION = "tv.lannetor.action.UPDATE_ENABLE_KEY";
	boolean mUpdateDisableKey = false;

	/**
	 * BackPressed acts only when this is true; onResume clears it, so pausing during a normal
	 * download does nothing unless the download failed or Back was pressed.
	 */
	boolean forceUpdateFailed = false;
	Handler mhandler;
	String msg;
	int per;
	Runnable setpbar;
	Runnable setToast;
	Runnable setmsg;
	Runnable setDialog;
	ProgressDialog pDialog = null;

	private static String TAG = "UpdateSystem";
	String tag = "SYSTEM UPDATE";
	String localFile = "system.ius";
	private String localFilePath;

	boolean isFinishUpdate = false;
	/**
	 * Chooses in BackPressed between quitting at once (true, set after a failed download) and
	 * asking for confirmation first (false).
	 */
	boolean cancleble;

	private void LOG(String s) {
		Log.d(TAG, s);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.updatesystem);
		pbar=(ProgressBar)findViewById(R.id.updatebar);
		percent=(TextView)findViewById(R.id.percent);
		
		cancleble = false;
		this.mContext = this;
		mhandler = new Handler();

		// These Runnables read the shared msg and per only when they run on the main thread, so a
		// later write to msg before they run changes what is shown.
		setpbar = new Runnable(){
			@Override
			public void run () {
				pbar.setProgress(per);
			}
		};

		setmsg = new Runnable(){
			@Override
			public void run () {
				percent.setText(msg);
			}
		};

		setToast = new Runnable(){
			@Override
			public void run () {
				Toast.makeText(UpdateSystem.this, msg, Toast.LENGTH_SHORT).show();
			}
		};

		setDialog = new Runnable(){
			@Override
			public void run () {
				pbar.setVisibility(View.GONE);
				percent.setVisibility(View.GONE);
				installDialog();
			}
		};
		
		Intent intent = getIntent();
		filepath = intent.getStringExtra("filepath");
		length = intent.getLongExtra("length",0);
		localPath = intent.getStringExtra("localpath");
		Oldmd5Sum = intent.getStringExtra("md5sum");
		LOG("filepath:" + filepath);
		LOG("localFilePath:" + localPath);

		try
		{
			localFilePath = localPath;
			tempfile = new File(localFilePath);
            // The stream is opened here, outside the worker, so an unwritable path lands in the
            // outer catch, which shows a toast and finishes.
            FileOutputStream fos = new FileOutputStream(tempfile);

			thread=new myThread(){
				@Override
				public void run()
				{
					total = 0;
					Newmd5Sum = null;
					try
					{
						msg = getResources().getString(R.string.update_downloading) + "0% ";
						mhandler.post(setmsg);
						URL path = new URL(filepath);
						connection = path.openConnection();
						connection.setConnectTimeout(5000);
						// Requests bytes 0 to length-1; for example, length 1000 gives
						// bytes=0-999.
						connection.setRequestProperty("Range", "bytes=0-" + (length - 1));
						// Kept to send as If-Range on retries, so that if the file on the server
						// has changed, the server sends a full response instead of a mismatched
						// range.
						String strLastModified = connection.getHeaderField("Last-Modified");
						InputStream is = connection.getInputStream();

						md5 = MessageDigest.getInstance("MD5");
						per = 0;
						byte [] buffer = new byte[2048];
						try
						{
							while(thread.getrun())
							{
								int len = is.read(buffer);
								if(len<0)break;
								md5.update(buffer,0,len);
								fos.write(buffer, 0, len);
								total += len;
								// Updates the screen only when the whole-number percent rises; for
								// example, total 150 of length 1000 gives 15, which is posted
								// once.
								if((total*100)/length > per){
									per = (int)((total*100)/length);
									pbar.setProgress(per);
									msg = getResources().getString(R.string.update_downloading) + per + "% ";
									mhandler.post(setmsg);
								}
							}
							fos.flush();
							if (total >= length) Newmd5Sum = md5.digest();// an unfinished download goes on hashing when it resumes
						}catch(Exception e)
						{
							e.printStackTrace();
						}
						
						// Resume an incomplete download from the current offset, up to 10 attempts
						for (int cnt = 0; cnt < 10; cnt++) {
							// Each retry waits 15 seconds, then requests from total to the end;
							// the loop ends early once total reaches length or the thread is shut.
							if(total<length) {
								try {
									is.close();
									sleep(15000);
									msg = getString(R.string.update_retry);
									mhandler.post(setToast);
									URL path1 = new URL(filepath);
									try {
										connection = path1.openConnection();
										connection.setRequestProperty("Range", "bytes=" + total + "-" + (length - 1));
										connection.setRequestProperty("If-Range", strLastModified);
										connection.connect();
										is = connection.getInputStream();

										while(thread.getrun())
										{
											int len1 = is.read(buffer);
											if(len1<0)break;
											md5.update(buffer,0,len1);
											fos.write(buffer, 0, len1);
											total += len1;
											if((total*100)/length > per){
												per = (int)((total*100)/length);
												pbar.setProgress(per);
												msg = getResources().getString(R.string.update_downloading) + per + "% ";
												mhandler.post(setmsg);
											}
										}
										if (total >= length) Newmd5Sum = md5.digest();
										// Forcing cnt to 10 stops further retries after a cancel.
										if (!thread.getrun()) cnt = 10;
									}catch(Exception e1)
									{
										e1.printStackTrace();
									}
								}catch(Exception e){
									e.printStackTrace();
								}
								fos.flush();
							} else {
								cnt = 10;
								break;
							}
						}
						
						fos.close();
						is.close();
					}catch(Exception e){}

					// Three outcomes follow: cancelled, still incomplete after the retries, or
					// complete and ready for checksum verification.
					if (!thread.getrun()) {
						sendBroadcast(new Intent(UPDATE_ENABLE_KEY_ACTION));
						forceUpdateFailed = true;
				    } else if(total<length) {
							msg = msg + "  " + getString(R.string.update_download_fail);
							mhandler.post(setmsg);
							msg = getString(R.string.update_download_fail);
							mhandler.post(setToast);
							// Lets BackPressed, called next, quit without a confirmation dialog.
							cancleble = true;
							mUpdateDisableKey = false;
							forceUpdateFailed = true;
							sendBroadcast(new Intent(UPDATE_ENABLE_KEY_ACTION));
							BackPressed();
				    } else {
						if (thread.getrun()) {
							String hexMd5Sum = "";
							for(int i=0;i<Newmd5Sum.length;i++){
								// Adding 0x100 and then dropping the first character zero-pads
								// each byte to two hex digits; for example, 0x0a gives 10a, then
								// 0a.
								hexMd5Sum += Integer.toString(( Newmd5Sum[i]&0xff ) + 0x100, 16).substring( 1 );
							}
							// Saved so onDestroy reuses this digest instead of calling digest
							// again on the MessageDigest, which digest has already reset.
							Checkmd5Sum = hexMd5Sum;
							if((total>=length)&&(Oldmd5Sum.equals(hexMd5Sum))){
								// Only a match hides the progress views and broadcasts the install
								// request through installDialog.
								mhandler.post(setDialog);
							}else{
								mhandler.post(new Runnable(){
									@Override
									public void run () {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.faile_check), Toast.LENGTH_LONG).show();
									}
								});
								if(tempfile.exists())tempfile.delete();
							}
						} else {
							if(tempfile.exists())tempfile.delete();
							sendBroadcast(new Intent(UPDATE_ENABLE_KEY_ACTION));
							forceUpdateFailed = true;
						}
					}
				}
			};
			thread.start();
		}catch(Exception e)
		{
			Toast.makeText(this, "Get update package failed, try again later!", Toast.LENGTH_LONG).show();
			sendBroadcast(new Intent(UPDATE_ENABLE_KEY_ACTION));
			forceUpdateFailed = true;
			e.printStackTrace();
			finish();
		}
	}
	
	public void installDialog(){
		LOG("installDialog");
		// Hands off installation by broadcast and closes this screen; the downloaded file stays in
		// place.
		sendBroadcast(new Intent("android.intent.action.GW_OTA_UPDATE"));
		finish();
	}

	/**
	 * Shows a spinner when status is true and dismisses any existing one when false.
	 */
	protected void progressDialog(boolean status){
		if(status){
            pDialog = new ProgressDialog(mContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage(getResources().getText(R.string.updating_prompt_decompression));
            pDialog.setIndeterminate(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
		}else if(pDialog!=null){
            pDialog.dismiss();
        }
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Disables keys for the session; every exit path that aborts sends the enable action.
		sendBroadcast(new Intent(UPDATE_DISABLE_KEY_ACTION));
		forceUpdateFailed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the file unless the download finished and its digest matches; when no digest was
		// saved, the partial MD5 state is finished here for the comparison.
		String hexMd5Sum = "";
		if (Checkmd5Sum != null) {
			hexMd5Sum = Checkmd5Sum;
		} else if (md5 != null) {
			byte[] Nmd5Sum = md5.digest();
			for(int i=0;i<Nmd5Sum.length;i++){
				hexMd5Sum += Integer.toString(( Nmd5Sum[i]&0xff ) + 0x100, 16).substring( 1 );
			}
		}
		if ((total < length) || (!Oldmd5Sum.equals(hexMd5Sum))) {
			if(tempfile.exists())tempfile.delete();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen runs the same quit logic, which acts only if forceUpdateFailed is
		// set.
		BackPressed();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed here: it marks the download as failed and forces the confirmation
		// dialog instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			forceUpdateFailed = true;
			cancleble = false;
			BackPressed();
		} else {
	        ret = super.onKeyDown(keyCode, event);
		}
		return ret;
    }

	public void BackPressed() {
		if (forceUpdateFailed) {
			if (cancleble) {
				// Stops the worker's read loops, then removes the partial file and restores keys
				// before closing.
				if(thread!=null)
					thread.shut();
				if(tempfile.exists())tempfile.delete();
				sendBroadcast(new Intent(UPDATE_ENABLE_KEY_ACTION));
				finish();
			} else {
				new AlertDialog.Builder(UpdateSystem.this)
				.setTitle(R.string.system_update)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if(thread!=null)
							thread.shut();
						if(tempfile.exists())tempfile.delete();
						sendBroadcast(new Intent(UPDATE_ENABLE_KEY_ACTION));
						finish();
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel only closes the dialog; the download keeps running.
						dialog.cancel();
					}
				})
				.setMessage(R.string.update_quit)
				.create()
				.show();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
