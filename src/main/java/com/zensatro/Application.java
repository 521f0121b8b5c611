package com.zensatro;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zensatro.controller.DatabaseHelper;
import com.zensatro.controller.tasks.GetUnreadMessagesServices;
import com.zensatro.model.Message;
import com.zensatro.model.OAuthToken;
import com.zensatro.model.Webform;
import com.zensatro.ui.activities.AbstractMenuActivity;
import com.zensatro.util.StringsUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * General application.
 *
 */
public class Application extends android.app.Application {
	/** tag of the application */
	private static final String TAG = "ZensaTro.Application";
	
	/** Application singleton. */
	private static Application instance = null;
	
	/** Preferences del objeto ufm */
	public final String PREFS_NAME = "ufm";
	/** Preferences que almacena el oauth token para reducir tiempo de acceso */
	public final String TOKEN_PREFS_NAME = "token";
	
	/** {@link DatabaseHelper Database helper class}. */
	private DatabaseHelper dbHelper;
	/** Resources Object. */
	private Resources resources;
	/** SharedPreferences singleton. */
	private SharedPreferences sharedPreferences;
	/** Connectivity Manager. */
	private ConnectivityManager connectivityManager;
	/** Display Width. */
	private int displayWidth;
	/** Font. */
	private Typeface font;
	/** Actual selected page view. */
	private AbstractMenuActivity pageSelected;
	/** Actual selected webform. */ 
	private Webform webformSelected = null;
	/** Static messages array. */
	private static Message[] messages;
	/** Number of total unread messages*/
	private int unReadMessages = 0;
	/** Is the app on background */
	private boolean isBackground = false;
	/** Service to get messages in background */
	private GetUnreadMessagesServices getUnreadService;
	/** Actual menu activity */
	private AbstractMenuActivity actualMenu;

	/**
	 * Return the one and only instance of this class.
	 * 
	 * @return  the singleton instance of this class.
	 */
	public static Application getInstance() {
		if (instance == null) {
			//should never happen at runtime
			throw new IllegalStateException("Application not created yet!");
		}
	
		return instance;
	}

	/**
	 * Default constructor.
	 */
	public Application() {
		// Empty
	}
	
	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		//Database
		dbHelper = new DatabaseHelper(this);
		//Shared preferences
		sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		//Some other static initializers
		instance.resources = getResources();
		instance.connectivityManager = (ConnectivityManager) getApplicationContext ().getSystemService (CONNECTIVITY_SERVICE);
		//Display width
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE); 
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    displayWidth = metrics.widthPixels;
		
	    //Początek Universal Image Loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.defaultDisplayImageOptions(
						new DisplayImageOptions.Builder().cacheInMemory(true)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.showImageForEmptyUri(null)
								.showImageOnLoading(null)
								.imageScaleType(ImageScaleType.EXACTLY).build())
				.build();
		ImageLoader.getInstance().init(config);
		//Final Universal Image Loader
		
		font = Typeface.createFromAsset(getAssets(), "fonts/Questrial-Regular.ttf");
		
		//Get messages service
		getUnreadService = new GetUnreadMessagesServices();
	}
	
	@Override
	public void onTerminate() {
		dbHelper.close();
		super.onTerminate();
	}
	
	/** 
	 * Get static messages array
	 * @return messages array.
	 */
	public static Message[] getMessages() {
		return messages;
	}

	/**
	 * Get static resources.
	 * 
	 * @return {@link Application#resources}
	 */
	public Resources getStaticResources() {
		return resources;
	}
	
	/**
	 * Get shared preferences.
	 * 
	 * @return {@link Application#sharedPreferences}
	 */
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}
	
	/**
	 * Get the OAUth Token
	 * @return {@link OAuthToken Token object}.
	 */
	public OAuthToken getToken() {
		OAuthToken token = null;
		Gson gson = new Gson();
		String json = getSharedPreferences().getString(TOKEN_PREFS_NAME, "");
		if(!StringsUtils.isEmpty(json)){
			token = gson.fromJson(json, OAuthToken.class);    
		}
	    return token;
	}
	
	/**
	 * Save OAUth token
	 * @param tokenResp the token to be saved
	 */
	public void saveToken(OAuthToken tokenResp) {
		final SharedPreferences.Editor prefsEditor = getSharedPreferences().edit();
		Gson gson = new Gson();
		String json = gson.toJson(tokenResp);
		prefsEditor.putString(TOKEN_PREFS_NAME, json);
		prefsEditor.commit();
	}
	
	/**
	 * Delete token
	 */
	public void removeToken() {
		final SharedPreferences.Editor prefsEditor = getSharedPreferences().edit();
		prefsEditor.putString(TOKEN_PREFS_NAME, "");
		prefsEditor.commit();
	}
	
	/**
	 * Test the internet connection.
	 * 
	 * @return  <code>true</code> if the is connected, <code>false</code> otherwise.
	 */
	public boolean isOnline() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();		
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Get the display width.
	 * 
	 * @return  {@link Application#displayWidth}
	 */
	public int getDisplayWidth() {
		return displayWidth;
	}
	
	/**
	 * Get the font
	 * @return {@link Application#font}
	 */
	public Typeface getFont() {
		return font;
	}
	
	/**
	 * Get the page selected when the user touch the menu icon.
	 * @return
	 * 		{@link AbstractMenuActivity}
	 */
	public AbstractMenuActivity getPageSelected() {
		return pageSelected;
	}

	/**
	 * Set the selected page
	 * @param pageSelected
	 * 		{@link AbstractMenuActivity}
	 */
	public void setPageSelected(AbstractMenuActivity pageSelected) {
		this.pageSelected = pageSelected;
	}
	
	/**
	 * Get the selected webform.
	 * 
	 * @return
	 * 		{@link Webform}
	 */
	public Webform getWebformSelected() {
		return webformSelected;
	}
	
	/**
	 * Set the selected webform.
	 * 
	 * @param webformSelected
	 * 		{@link Webform}
	 */
	public void setWebformSelected(Webform webformSelected) {
		this.webformSelected = webformSelected;
	}

	/**
	 * Get the total number of unread messages
	 * @return number of unred messages
	 */
	public int getUnReadMessages() {
		return unReadMessages;
	}

	/**
	 * Set the total number of unread messages
	 * @param unReadMessages number of unred messages.
	 */
	public void setUnReadMessages(int unReadMessages) {
		this.unReadMessages = unReadMessages;
		if(actualMenu != null) {
			actualMenu.refreshMessagesBadge();
		}
	}

	/**
	 * Get dbHelper Helper.
	 * 
	 * @return DatabaseHelper
	 */
	public DatabaseHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * Check if the app is on background
	 * @return is on  background
	 */
	public boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Get if app is on background
	 * @return isBackground
	 */
	public boolean isBackground() {
		return isBackground;
	}

	/**
	 * Set if app is on background
	 * @param isBackground the isBackground to set
	 */
	public void setBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}

	/**
	 * Get service of background to download unred messages
	 * @return getUnreadService
	 */
	public GetUnreadMessagesServices getGetUnreadService() {
		return getUnreadService;
	}

	/**
	 * Get actual menu activity
	 * @return actualMenu
	 */
	public AbstractMenuActivity getActualMenu() {
		return actualMenu;
	}

	/**
	 * Set actual menu activity
	 * @param actualMenu the actualMenu to set
	 */
	public void setActualMenu(AbstractMenuActivity actualMenu) {
		this.actualMenu = actualMenu;
	}
}
