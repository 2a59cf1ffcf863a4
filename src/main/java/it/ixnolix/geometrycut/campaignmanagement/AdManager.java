/*
 * Chooses and shows a promotional interstitial from a list of campaigns, keeping its state in the
 * default shared preferences. The constructor parses a cached JSON list while it is fresh, or else
 * builds a query URL and passes it to ServerRequestAsyncTask. parseJson fills _adList and attaches
 * or downloads each picture, and DownloadImageAsyncTask calls cacheAd once a file is written.
 * showInterstitialIfNeeded applies the pause, first-run and 30-minute rules, resets repeat
 * counters once all are used up, takes an ad from getInterstitialToShow and shows it after a delay
 * in a full-screen dialog. Counters, show time, first-run flag and cached list all survive
 * restarts.
 */
package it.ixnolix.geometrycut.campaignmanagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.ixnolix.geometrycut.R;
import it.ixnolix.geometrycut.RBAppConstants;
import it.ixnolix.geometrycut.RBCoronaActivity;
import it.ixnolix.geometrycut.RBUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.json.JSONArray;

public class AdManager {

	private RBCoronaActivity redBitActivity;
	
	/**
	 * True from the moment the delayed runnable shows an interstitial until it is cancelled,
	 * closed or tapped; while it is true, showInterstitialIfNeeded shows nothing.
	 */
	private boolean interstitialOnScreen = false; 

	/**
	 * Campaigns kept by parseJson, in JSON order; the first pass of getInterstitialToShow depends
	 * on that order.
	 */
	private ArrayList<Ad> _adList;
	
	/**
	 * Prefix of the per-campaign preference keys: the counter for a campaign lives under this
	 * prefix followed by its campaign id.
	 */
	public static final String REPEAT_COUNTER_TAG = "REPEAT_COUNTER_";
	public static final String CACHED_JSON_TAG = "CACHED_JSON";
	public static final String TIMESTAMP_TAG = "TIMESTAMP";
	public static final String FIRST_EXECUTION_TAG = "FIRST_EXECUTION";
	
	/**
	 * Maximum number of status-1 ads that parseJson keeps from one list.
	 */
	public static final int MAX_LIST_COUNTER = 5;
	
	public AdManager(RBCoronaActivity rbActivity){
		
		redBitActivity = rbActivity;
		
		_adList = new ArrayList<Ad>();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(redBitActivity);
		// A date of 0 means nothing has been cached yet; kJsonCacheLimit is compared against
		// milliseconds, so the cache counts as fresh only while its age in milliseconds is below
		// it.
		long cachedJsonDate = prefs.getLong("CACHED_JSON_DATE", 0);
		String json = prefs.getString(CACHED_JSON_TAG, "");
		
		// if the cached JSON has been saved within the cache limit constant
		// just parse it, otherwise download the new one.
		
		if (cachedJsonDate != 0 &&
				cachedJsonDate > System.currentTimeMillis() - RBAppConstants.kJsonCacheLimit &&
				!json.isEmpty()){
			
			RBUtils.debugLog("AdManager::AdManager Using cached ads JSON");
			parseJson(json, false);
			
		} else {
			
			DisplayMetrics metrics = new DisplayMetrics();
			redBitActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// get app version
			PackageInfo pInfo;
			// Stays 0 if the package lookup fails, and 0 is then sent as the version.
			int versionCode = 0;
			try {
				pInfo = redBitActivity.getPackageManager().getPackageInfo(
						redBitActivity.getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (NameNotFoundException e) {
				RBUtils.debugLog("AdManager::AdManager " + e.getMessage());
			}


			// The query reports the OS level, language, screen size in pixels, app version and
			// ISO3 country; the request itself runs in ServerRequestAsyncTask, which also receives
			// this manager.
			final StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("https://ads.studio.example/service/1/?");

			urlBuilder.append("os_ver=").append(android.os.Build.VERSION.SDK_INT)
					.append("&");

			urlBuilder.append("os=").append("AND").append("&");

			urlBuilder.append("c=").append("GMTCTU")
					.append("&");

			urlBuilder.append("l=").append(Locale.getDefault().getLanguage())
					.append("&");

			urlBuilder.append("sdk_ver=").append("1.1.3")
					.append("&");

			urlBuilder.append("h=").append(metrics.heightPixels).append("&");

			urlBuilder.append("w=").append(metrics.widthPixels).append("&");

			urlBuilder.append("v=").append(versionCode).append("&");

			urlBuilder.append("cmd=").append("interstitial").append("&");

			urlBuilder.append("country=").append(Locale.getDefault().getISO3Country());

			new ServerRequestAsyncTask(this).execute(urlBuilder.toString());
			
		}
		
	}
	
	/**
	 * Parses a JSON array of campaigns and appends the kept ones to _adList without clearing it
	 * first, then gives each kept ad a picture: an existing file is attached at once through
	 * cacheAd, otherwise a download starts. A null string does nothing. Any exception, including a
	 * malformed status or repeat, stops the work midway: ads added so far stay in the list, but
	 * the text is not cached and no downloads start.
	 */
	public void parseJson(String json, boolean fromServer) {
		
		if (json != null) {
			
			RBUtils.debugLog(json);
				
			try {
				
				JSONArray jsonArr = new JSONArray(json);
				// Counts down the status-1 ads still allowed. With statuses 1,2,1,1,1,1 the 2 is
				// kept without being counted, and the loop breaks once the fifth 1 is added, so
				// the sixth entry is never read.
				int status1counter = MAX_LIST_COUNTER;

				// loop and filter out the installed apps
				for (int i = 0; i < jsonArr.length(); i++) {

					// Entries with status "0", and entries whose protocol names an app already
					// installed, are dropped before they are counted.
					if (!jsonArr.getJSONObject(i).getString(Ad.STATUS).equals("0") &&
							!isPackageInstalled(jsonArr.getJSONObject(i).getString(Ad.PROTOCOL))) {

						if (jsonArr.getJSONObject(i).getString(Ad.STATUS)
								.equals("1"))
							status1counter--;

						_adList.add(new Ad(jsonArr.getJSONObject(i)));

						if (status1counter == 0)
							break;
					}
				}
				
				// only a list that parses is cached, and a cached one keeps its date
				if (fromServer)
					cacheJson(json);
				
				RBUtils.debugLog(_adList.toString());

				for (Ad ad : _adList) {

					String absPath = redBitActivity.getFilesDir().getAbsolutePath();
					String campId = ad.get_campaignId();
					
					File picFile = new File(absPath +"/"+ campId); // the campaign id is the key name used to store the pic

					// A campaign id that resolves outside the files folder, for example one
					// holding "../", gets neither a file nor a download.
					if (!isInsideFolder(picFile, absPath)) {
						RBUtils.debugLog("AdManager::parseJson Invalid campaign id " + campId);
						continue;
					}

					if (picFile.exists()) { // pic exists and can be used
						RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
						cacheAd(ad.get_campaignId());
					} else {

						
						DownloadImageAsyncTask imageTask = new DownloadImageAsyncTask(this, campId, absPath);
						
						// The image variant follows the orientation at parse time, but the file is
						// named only by campaign id, so a picture saved in one orientation is
						// reused in the other.
						imageTask.execute(redBitActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait());
					}
				}
				
			} catch (Exception e) { // catches all exception, not only the JSONException
				RBUtils.debugLog("AdManager::parseJson " + e.getMessage());
			}
		}
		
	}
	
	/**
	 * Attaches the stored picture file to the first ad with this campaign id, which makes that ad
	 * pass the picture check in getInterstitialToShow. With no match nothing changes, and the
	 * success log is written either way.
	 */
	public void cacheAd(String _campaignId) {
		
		for (Ad ad : _adList) {
			if (ad.get_campaignId().equals(_campaignId)){
				String absPath = redBitActivity.getFilesDir().getAbsolutePath();
				File picFile = new File(absPath + "/" + _campaignId);
				if (!isInsideFolder(picFile, absPath)) {
					RBUtils.debugLog("AdManager::cacheAd Invalid campaign id " + _campaignId);
					return;
				}
				ad.picFile = picFile;
				break;
			}
		}
		
		RBUtils.debugLog("AdManager::cacheAd Ad " + _campaignId + " succesfully read.");
	}

	/**
	 * Picks a status-1 ad in two passes. The first pass needs a cached picture, an app that is not
	 * installed and a repeat counter below its limit. It returns the first match in list order,
	 * bumps its counter when the network is available and records the show time. If nothing
	 * qualifies, the second pass drops the repeat check and picks at random, changing neither
	 * counter nor timestamp. The result is null when no status-1 ad has both a picture and an
	 * uninstalled app.
	 */
	public Ad getInterstitialToShow() {
		
		ArrayList<Ad> tempAdList = new ArrayList<Ad>();
		
		for (Ad ad : _adList) {
			
			if (ad.get_status() == 1 && 
					canShowInterstitial(ad, true, true, true)) {
				
				tempAdList.add(ad);
				
			} 

		}
		
		Ad ad = null;
		if (tempAdList.size() > 0) {
			
			ad = tempAdList.get(0);
			
			// if there's internet connectivity shift the counter of the image to be shown
			if (redBitActivity.isNetworkAvailable())
				shiftRepeatCounter(ad);
			
			// set timestamp for cross promotion management
			setTimestamp();
			
		} else {
			
			for (Ad _ad : _adList) {
				if (_ad.get_status() == 1 && canShowInterstitial(_ad, true, true, false)) {
					tempAdList.add(_ad);
				}
			}
			
			if (tempAdList.size() > 0) {
				Random randomizer = new Random();
				int j = randomizer.nextInt(tempAdList.size());
				
				ad = tempAdList.get(j);
			}
		}
		
		return ad;
	}
	
	/**
	 * Compares canonical paths, so "." and ".." parts and symbolic links are resolved first; the
	 * trailing separator stops a sibling folder such as files2 from matching files. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File file, String folder) {
		try {
			String base = new File(folder).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Any package the package manager can find counts as installed; NameNotFoundException means it
	 * is not installed.
	 */
	private boolean isPackageInstalled(String packagename) {
		boolean installed;

		PackageManager packageManager = redBitActivity.getPackageManager();
		try {
			// just check if the package is installed on user device
			packageManager.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}
	
	/**
	 * Removes every key that starts with the counter prefix, including the counters of campaigns
	 * no longer in the list, and commits synchronously.
	 */
	private void resetRepeatValues(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
						redBitActivity);
		
		Editor editor = prefs.edit();
		
		Map<String, ?> allEntries = prefs.getAll();
		
		for (Entry<String, ?> entry : allEntries.entrySet()){
			
			String currentKey = entry.getKey();
			
			if (currentKey.indexOf(REPEAT_COUNTER_TAG) == 0){
				editor.remove(currentKey);
				
				RBUtils.debugLog("AdManager::resetRepeatValues cacheAd Map values: " + entry.getKey());
			}
		}
		
		editor.commit();
	}
	
	/**
	 * Returns false as soon as one ad's saved counter is below its repeat limit, and true
	 * otherwise, including for an empty list.
	 */
	private boolean isRepeatValueCapped(ArrayList<Ad> tempAdList){

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(redBitActivity);

		for (Ad ad : tempAdList){

			int savedRepeatValue = prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0);

			if (savedRepeatValue < ad.get_repeat())
				return false; // not all counters are capped

		}
		
		// if here than all counters are capped
		return true; 
	}
	
	/**
	 * True when no status-1 ad has both an uninstalled app and a counter below its limit; picture
	 * caching is ignored here. It is also true when there are no status-1 ads at all, so
	 * showInterstitialIfNeeded then clears every counter.
	 */
	private boolean areAllRepeatCountersCapped(){
		
		for (Ad ad : _adList) {
			if (ad.get_status() == 1 && canShowInterstitial(ad, false, true, true)) {
				// at least one counter is still below its repeat limit
				return false;
			}
		}
		
		// if here than all counters are capped
		return true; 
	}
	
	/**
	 * Adds one to the ad's stored counter but writes it only while it stays within the repeat
	 * limit. With repeat 3 and a saved 3, the new value 4 is discarded and false is returned, so a
	 * counter never exceeds its limit.
	 */
	private boolean shiftRepeatCounter(Ad ad){
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(redBitActivity);
		
		int savedRepeatValue = prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0);
		
		savedRepeatValue +=1;
		
		// saves the repeat counter only in the case it didn't exceed the limit imposed by the Ad counter
		if (savedRepeatValue <= ad.get_repeat()) {
			Editor editor = prefs.edit();
			editor.putInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), savedRepeatValue);
			editor.commit();
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A missing timestamp counts as over, so the first show has no wait.
	 */
	private boolean isTimeOver(){
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(redBitActivity);
		
		long savedTimestamp = prefs.getLong(TIMESTAMP_TAG, 0);
		
		// an interstitial may be shown again 30 minutes after the last one
		return savedTimestamp == 0 || System.currentTimeMillis() > savedTimestamp + 1800000L;
	}
	
	/**
	 * Written only when getInterstitialToShow takes its first pass, so a random fallback show does
	 * not restart the 30-minute wait.
	 */
	private void setTimestamp(){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(redBitActivity);
		
		Editor editor = prefs.edit();
		editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Clears the first-run flag only while it is still set; the flag reads as true when it has
	 * never been written.
	 */
	public void setFirstExecution() {
		
		if (isFirstExecution()) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(redBitActivity);

			Editor editor = prefs.edit();
			editor.putBoolean(FIRST_EXECUTION_TAG, false);
			editor.commit();
		}
	}
	
	private boolean isFirstExecution() {
		return PreferenceManager.getDefaultSharedPreferences(
				redBitActivity).getBoolean(FIRST_EXECUTION_TAG, true);
	}
	
	/**
	 * Stores the raw text together with the current time, which the constructor later compares
	 * against the cache limit.
	 */
	private void cacheJson(String json){
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(redBitActivity);
		Editor editor = prefs.edit();
		editor.putString(CACHED_JSON_TAG, json);
		editor.putLong("CACHED_JSON_DATE", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Shows nothing unless at least 120000 ms, two minutes, have passed since the saved
	 * ON_PAUSE_TIME and no interstitial is up. For a pause at T and a call at T+90 s, 90000 <
	 * 120000, so nothing happens. The very first call ever only clears the first-run flag; after
	 * that a show needs the 30-minute spacing and a non-empty list.
	 */
	public void showInterstitialIfNeeded(){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(redBitActivity);
		
		long pauseTimeStamp = prefs.getLong(
				"ON_PAUSE_TIME", 0);
		long currentTime = System.currentTimeMillis();
			
		// if we are returning to the app from a store or there's an interstitial already displayed, do not show ads
		if (currentTime >= pauseTimeStamp + 120000L 
				&&
				!interstitialOnScreen){

			if (isFirstExecution()){
			
				// don't show ad on first execution ever
				setFirstExecution();
			
			} else if (isTimeOver()) {
		
				if (_adList.size() != 0) { 

					// if all counter are capped, reset them all
					if (areAllRepeatCountersCapped()){
						// Clearing the counters first lets the first pass of getInterstitialToShow
						// find an ad again once every counter has reached its limit.
						resetRepeatValues();
					}
				
					final Ad adToShow = getInterstitialToShow();

					// The delay is read from the rb_internalInterstitialTimeout preference and is
					// 1500 ms when unset; the on-screen flag is set only when the runnable
					// actually runs.
					if (adToShow != null) {

						// delay before the interstitial is displayed
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {

								// show the interstitial
								showInterstitial(adToShow);
								interstitialOnScreen = true;

							}
						}, prefs.getLong(
											"rb_internalInterstitialTimeout", 1500));

					} else {
						RBUtils.debugLog("AdManager::showInterstitialIfNeeded no ad to show");
					}
				}
		    }
	    }
	}
	
	/**
	 * Builds a full-screen transparent dialog that holds the ad picture sized to the screen and
	 * fades it in; after 2000 ms it adds a close button and enables taps. The ad's picFile must be
	 * set, and getInterstitialToShow only returns ads that have one.
	 */
	private void showInterstitial(final Ad tempCampaign) {

		RBUtils.debugLog("AdManager::showInterstitial entering showInterstitial()");

		FrameLayout layout = redBitActivity.getWindow().getDecorView().findViewById(android.R.id.content);

		FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
		
		Bitmap imageBitmap = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());

        final ImageView imageView = new ImageView(redBitActivity);
		imageView.setLayoutParams(framelayout_params);
		imageView.setImageBitmap(imageBitmap);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// getting the dimensions of the image and creating an aspect ratio
		float imageAspectRatio = (float)imageBitmap.getHeight()/imageBitmap.getWidth();
		
		// we foresee these margins, as it seems that the status bar is the only
		// element with canvas overdraw.
		float offsetReductionPortrait = 30.0f;
		float offsetReductionLandscape = 60.0f;
		
		// expected JPEG size in Dp, the value has been set by analyzing some images.
		// it may require to be recalibrated if the images dimensions change
		float expJpegWidth = 640.0f;
		float expJpegHeight = 586.0f;
		
		// Small screens use a derived scale: in portrait (586 - 30) / 640 = 0.86875 of the screen
		// width, in landscape 640 / (586 - 60) ≈ 1.2167 of the screen height. Larger screens use
		// fixed scales.
		boolean isPortrait = redBitActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// one scale for small screen devices (up to 6 inches), a fixed one for larger screens
		float currentDeviceImageScale = isPortrait ? (redBitActivity.getScreenInches() <= 6.0 ? (expJpegHeight - offsetReductionPortrait) / expJpegWidth : 0.68619794f) :
			(redBitActivity.getScreenInches() <= 6.0 ? expJpegWidth/(expJpegHeight - offsetReductionLandscape) : 1.4573056f);

		// compute image dimension
		int actualWidth = isPortrait ? (int) (redBitActivity.getScreenWidth() * currentDeviceImageScale) :
			(int) (redBitActivity.getScreenHeight() * currentDeviceImageScale / imageAspectRatio);
		// Portrait fixes the width and derives the height through the aspect ratio, and landscape
		// does the reverse. For a 1080 px width on a small portrait screen with a 640 by 586
		// picture, the width is (int) 938.25 = 938 and the height is (int) (938.25 × 0.915625) =
		// 859.
		int actualHeight = isPortrait ? (int) (redBitActivity.getScreenWidth() * currentDeviceImageScale * imageAspectRatio) :
			(int) (redBitActivity.getScreenHeight() * currentDeviceImageScale);

		imageView.getLayoutParams().width = actualWidth;
		imageView.getLayoutParams().height = actualHeight;


		// Cancelling with the back key clears the on-screen flag, as closing and tapping do.
		final Dialog dial = new Dialog(redBitActivity);
		dial.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// closed with the back key
				interstitialOnScreen = false;
			}
		});
		dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dial.setContentView(imageView, imageView.getLayoutParams());

		Window window = dial.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(window.getAttributes());
		// The MATCH_PARENT window together with the transparent background lets the centred, sized
		// picture sit over the whole screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		window.setAttributes(lp);

		dial.show();

		// close button and image animation durations
		final long kCloseAnimOutDuration = 1000;
		final long kCloseAnimInDuration = 2000;
		final long kImageAnimDuration = 800;

        // Pop In animation
        Animation transitionIn = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_in);
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(kImageAnimDuration);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(transitionIn);
        imageView.startAnimation(animation);

		// get current density scale, this will be applied by default to buttons,
		// as set into the imported png asset
		float scale = redBitActivity.getResources().getDisplayMetrics().density;
		
		// The button is one eighth of the picture width in portrait, or of its height in
		// landscape, and the + 0.5 rounds the result. Below 0.3 × 160 (DENSITY_DEFAULT) × density
		// the size is raised to that floor: at density 3 a 938 px width gives 117, and 117 / 480 ≈
		// 0.24, so the button becomes 144 px.
		int closeButtonsize = (int) ((isPortrait ? actualWidth : actualHeight)/8 + 0.5f);
		closeButtonsize = (int) (closeButtonsize / (DisplayMetrics.DENSITY_DEFAULT*scale) < 0.3 ? 0.3*scale*DisplayMetrics.DENSITY_DEFAULT : closeButtonsize);
		
		FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(closeButtonsize, closeButtonsize, Gravity.NO_GRAVITY);

		// Both branches put the button's centre on the top-left corner of the centred picture: a
		// 1920 px screen height, an 859 px picture and a 144 px button give topMargin 1061 / 2 -
		// 72 = 458.
		if (isPortrait) {
			closeButtonParams.topMargin = (redBitActivity.getScreenHeight() - actualHeight)/2 - closeButtonsize/2;
			closeButtonParams.leftMargin = (redBitActivity.getScreenWidth() - actualWidth)/2 - closeButtonsize/2;	
		} else {
			closeButtonParams.topMargin = (redBitActivity.getScreenHeight() - actualHeight)/2 - closeButtonsize/2;
			closeButtonParams.leftMargin = (redBitActivity.getScreenWidth() - actualWidth)/2 - closeButtonsize/2;
		}

		// create the close button
		final ImageView closeButton = new ImageView(redBitActivity);
		closeButton.setId(R.id.close_button_id);
		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setImageResource(R.drawable.rb_close);

		closeButton.bringToFront();
		
		// Closing fades the picture out and dismisses the dialog 1000 ms later. Hiding and
		// disabling the button at once stops a second click from starting another fade and
		// dismiss.
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

                Animation transitionOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_out);
                Animation fadeOut = new AlphaAnimation(1f, 0f);
                fadeOut.setInterpolator(new DecelerateInterpolator());
                fadeOut.setDuration(kImageAnimDuration);

                AnimationSet animation = new AnimationSet(false);
				animation.addAnimation(fadeOut);
				animation.addAnimation(transitionOut);
				imageView.startAnimation(animation);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dial.dismiss();
						interstitialOnScreen = false;
					}
				}, kCloseAnimOutDuration);

				closeButton.setVisibility(View.INVISIBLE);
				closeButton.setEnabled(false);
			}
		});
		
		// A confirmed single tap, not a scroll or a double tap, dismisses the dialog and opens the
		// campaign's store URL through an ACTION_VIEW intent.
		final GestureDetector gestureDetector = new GestureDetector(new SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				interstitialOnScreen = false;
				dial.dismiss();

				Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(tempCampaign.get_storeUrl()));

				appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				redBitActivity.startActivity(appStoreIntent);
				
				return true;
			}
			
		});
		
		// the close button and tap handling are enabled after a delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// Until this runs, 2000 ms after the dialog appears, the picture has no touch
				// listener and there is no close button, so during the pop-in the ad can be
				// neither closed by the button nor tapped through.
				dial.addContentView(closeButton, closeButtonParams);
				
				imageView.setOnTouchListener(new OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return !gestureDetector.onTouchEvent(event);
				    }
				});
				
			}
		}, kCloseAnimInDuration);

		RBUtils.debugLog("AdManager::showInterstitial Showing interstitial: " + tempCampaign.toString());

	}
	
	/**
	 * True while the stored counter, which is 0 when never set, is below the ad's repeat limit; an
	 * ad with repeat 0 therefore never passes.
	 */
	private boolean validRepeatCounter(Ad ad){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(
						redBitActivity);

		RBUtils.debugLog("repeat counter: " + prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + " max: " + ad.get_repeat());
		return (prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat());
	}
	
	/**
	 * Each flag turns one check on, and a check that is turned off passes. Every check that is on
	 * must hold: picture attached, app not installed, repeat counter below its limit.
	 */
	private boolean canShowInterstitial(Ad ad, boolean considerImageCaching, boolean considerAppInstallation, boolean considerRepeatCounter){
		
		boolean imageOk = !considerImageCaching || (considerImageCaching && ad.picFile != null);
		boolean installationOk = !considerAppInstallation || (considerAppInstallation && !isPackageInstalled(ad.get_protocol()));
		boolean repeatOk = !considerRepeatCounter || (considerRepeatCounter && validRepeatCounter(ad));
		
		return imageOk && installationOk && repeatOk;
	}

}
