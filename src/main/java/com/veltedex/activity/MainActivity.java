package com.veltedex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.veltedex.model.Book;
import com.veltedex.model.HTMLParser;
import com.veltedex.model.TOCItem;
import com.veltedex.model.TOCParser;
import com.veltedex.utils.BookMarkUtils;

import java.io.InputStream;
import java.util.ArrayList;

import net.robotmedia.utils.AlertUtils;

/**
 * Startup screen. It reads the table of contents, checks the license in paid builds, writes the
 * book into per-chapter files, then opens HomeActivity.
 */
public class MainActivity extends Activity {

	//LICENSED VERSION INFO
	
	/**
	 * Base64-encoded public key used to verify license responses.
	 */
	public static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	/**
	 * Generate your own 20 random bytes, and put them here.
	 */
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	//TOC INFO
	
	public static boolean existToc;
	/**
	 * Filled only when a "toc" XML resource exists. ParseHTMLTask reads it from the background
	 * thread.
	 */
	public static ArrayList<TOCItem> tocItems;
	
	//VERSION INFO
	
	private int btgnVersionCode;
	/**
	 * The version stored after the last completed pass. A value of -1, or any mismatch with
	 * btgnVersionCode, forces the book files to be rewritten.
	 */
	private int preferenceVersionCode;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//load toc from xml
		int idToc = getResources().getIdentifier("toc", "xml", getPackageName());		
		// Both codes are read here, before the task starts, because doInBackground compares them.
		btgnVersionCode = getVersionCode();
		preferenceVersionCode = BookMarkUtils.getPreferenceVersionCode(this);
		// getIdentifier returns 0 when no "toc" XML resource exists. In that case the book is kept
		// as a single file.
		if(idToc != 0){
			MainActivity.existToc = true;
			XmlResourceParser xmlToc = getResources().getXml(idToc);
			tocItems = TOCParser.getTOCItems(xmlToc);
		}
		else{
			MainActivity.existToc = false;
		}
		
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// Created on the UI thread. License callbacks may arrive on another thread and post their
		// work through this handler.
		mHandler = new Handler();
		
		// Free builds skip the license check and parse straight away.
		if(isFree()){
			parseHtml();
		}
		else{
			// This dialog is dismissed by either license callback.
			mLicenseProgress = ProgressDialog.show(MainActivity.this, "", getString(R.string.dialog_license_text), true);
			
			// Construct the LicenseCheckerCallback. The library calls this when done.
	        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
	        
	        // Try to use more data here. ANDROID_ID is a single point of attack.
	        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	        
	        // Construct the LicenseChecker with a Policy.
	        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), PUBLIC_KEY);
	        // The result arrives later, in MyLicenseCheckerCallback.
	        mChecker.checkAccess(mLicenseCheckerCallback);
		}
	}
	
	/**
	 * Gets the version code of the application.
	 * @return integer that represents the version code
	 */
	private int getVersionCode(){
		// 0 is returned if the package lookup fails.
		int versionCode = 0;
		try {
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (Exception e){
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Determines if the application is the free version.
	 * @return true if free version, false if not
	 */
	private boolean isFree(){
		// A missing "free" string, or any value other than "true" (any case), counts as the paid
		// build.
		boolean free = false;
		int idFree = getResources().getIdentifier("free", "string", getPackageName());
		if(idFree != 0){
			free = Boolean.parseBoolean(getString(idFree));
		}
		return free;
	}
	
	private void finishLoading(){
		// Finishing first keeps this screen out of the back stack. The new activity still starts,
		// because finish only schedules teardown.
		finish();
        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
        startActivity(intent); 
	}
	
	/**
	 * Parses the book html in a background task.
	 */
	private void parseHtml(){
		ParseHTMLTask parser = new ParseHTMLTask(this);
		// The view argument is not read by doInBackground.
		parser.execute((View) findViewById(R.id.main_layout));
	}
	
	/**
	 * This class takes the html file that contains the whole book and parses it.
	 * Parsing the html file means splitting it into different .htm files.
	 */
	private class ParseHTMLTask extends AsyncTask<View, Object, String> {
		
		private static final String BOOK_PREFERENCE = "book";
		private static final String HTM_FILE = "book" + HTMLParser.HTM_FILE_EXTENSION;
		private static final String HTM_FILE_PATH = "/assets/";
		
		private Context mContext;

		public ParseHTMLTask(Context context){
			mContext = context;
		}
		
		@Override
		protected  String doInBackground(View... params) {	
			try{			
				if(MainActivity.existToc && MainActivity.tocItems != null && MainActivity.tocItems.size() > 0){
					TOCItem tocItem = MainActivity.tocItems.get(0);
					// Only the first anchor's file is checked. If it exists and the versions
					// match, every part is assumed present.
					if(!Book.existFile(tocItem.anchor+HTMLParser.HTM_FILE_EXTENSION, mContext) || (preferenceVersionCode != btgnVersionCode) || (preferenceVersionCode == -1)){
						HTMLParser.splitHTML(getBookString(), mContext);				
					}
				}else{
					// Without a TOC, the whole book is copied unchanged to book.htm.
					if(!Book.existFile(HTM_FILE, mContext) || (preferenceVersionCode != btgnVersionCode) || (preferenceVersionCode == -1)){
						HTMLParser.addHtmlInMemory(mContext, getBookString(), HTM_FILE);
						BookMarkUtils.saveBook(BOOK_PREFERENCE, mContext);
					}
				}

				// Reached only when nothing above threw. A failed write is therefore retried on
				// the next launch.
				BookMarkUtils.savePreferenceVersionCode(btgnVersionCode, mContext);
			}catch(Exception e){
				e.printStackTrace();
			}			
			// The result is ignored. onPostExecute moves on to HomeActivity even after a failure.
			return null;
		}
		
		public String getBookString()throws Exception{
			InputStream is = MainActivity.class.getResourceAsStream(HTM_FILE_PATH + HTM_FILE);	
			return HTMLParser.convertHTMLStreamToString(is);
		}

		@Override
		protected void onPostExecute(String content) {
			finishLoading();
		}	
	}
	
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private ProgressDialog mLicenseProgress;
	// A handler on the UI thread.
	private Handler mHandler;

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
            // Returns without dismissing the dialog or parsing once the activity is finishing.
            if (isFinishing()) {
                // Don't update the UI if the Activity is finishing.
                return;
            }
            
			if (mLicenseProgress != null) {
				mLicenseProgress.dismiss();
			}
			// Should allow user access.		        	
	        mHandler.post(new Runnable() {
	            public void run() {
	            	parseHtml();
	            }
	        });
        }

        public void dontAllow() {
			if (mLicenseProgress != null) {
				mLicenseProgress.dismiss();
			}

            if (isFinishing()) {
                // Don't update the UI if the Activity is finishing.
                return;
            }

	        mHandler.post(new Runnable() {
	            public void run() {
	            	AlertUtils.die(MainActivity.this, R.string.oops, R.string.dialog_license_failed_text);
	            }
	        });
        }

        public void applicationError(final ApplicationErrorCode errorCode) {
    		Log.e(MainActivity.class.getName(), errorCode.toString());

            // Application errors are handled the same way as a denied license.
            dontAllow();
        }
    }
}
