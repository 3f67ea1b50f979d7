/*
 * Application subclass that sets up process-wide services and keeps session values such as token,
 * user id, phone and device number in memory. attachBaseContext and onCreate both return early in
 * a process whose name contains ":mini". In the main process on pre-Lollipop devices,
 * attachBaseContext compares the classes2.dex digest with the one saved for this version; if it
 * changed, it starts LoadResActivity and blocks until the saved digest matches or a timeout
 * passes, then installs MultiDex. onCreate then publishes the static instance, context and
 * SharedPref, installs crash handlers and configures the image loader. Persistent key/value
 * settings are delegated to ConfigStore.
 */
package com.td.three.mmb.pay.net;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.td.three.mmb.pay.tool.SharedPref;
import com.td.three.mmb.pay.view.LoadResActivity;
import com.umeng.socialize.UMShareAPI;
import com.cylalix.mpos.api.DeviceApi;
import com.xyf.app.ts.pay.R;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;

public class AppContext extends Application {
	/**
	 * Key under which saveDexSha1 stores, and isDexChanged reads, the classes2.dex digest, in a
	 * preference file named after the version name.
	 */
	public static final String DEX_SHA1_DIGEST_KEY = "dex2-SHA1-Digest";
    // 定义成单例模式 start
    public static final  int TYPE_PRIMARY	= 1;
    public static final  int TYPE_SECONDARY = 2;
    public static final  int TYPE_TERTIARY	= 3;
	/**
	 * Assigned in onCreate in the main process only; in the ":mini" process onCreate returns
	 * early, so this and the other static fields stay null there.
	 */
	public static AppContext instance = null;
	public static final int MAX_RETRY_COUNT=20;
	public static SharedPref sharedPref = null;
	private String token;
	private String userId;
	private String phoneNumber;
	private String deviceNo;

	public String getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(String deviceNo) {
		this.deviceNo = deviceNo;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getUserID() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public static AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}
    // 定义成单例模式 end

	public static Context appContext;
	public Context getAppContext() {
		return getApplicationContext();
	}

	public static DeviceApi deviceApi = null;
	@Override
	public void onCreate() {
		super.onCreate();
		// A process whose name contains ":mini" skips all initialization below, including the
		// static fields and the crash handlers.
		if (isMiniProcess()) {
			return;
		}
		instance = this;
		appContext = getApplicationContext();
		sharedPref = SharedPref.getInstance("sharedpref",this);

		CrashHandler.getInstance().init(getApplicationContext());
		
		// Installed after CrashHandler.init, so this default handler is the one in effect even if
		// that init also set one.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler2(AppContext.getInstance()));//未捕获异常捕获类
		initImageLoader();//初始化图片加载器
		UMShareAPI.get(this);
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** The logged-in user's phone number (login name). */
	public String getUserName() {
		return sharedPref.getSharePrefString("username");
	}

	/** The PIN key the login reply issued (PINKEY), hex. */
	public String getPinKey() {
		return com.td.three.mmb.pay.config.PayConstants.pinKey;
	}

	/** The app's package name and version, as "name/versionName". */
	public String getAppInfo() {
		PackageInfo info = getAppPackageInfo();
		return getPackageName() + "/" + info.versionName;
	}

	/**
	 * The first call with no stored value creates a random UUID and persists it through
	 * ConfigStore; later calls return the same string for as long as the config file keeps it.
	 */
	public String getOrCreateUniqueId() {
		String uniqueID = getProperty(ConfigStore.KEY_UNIQUE_ID);
		if (StringUtils.isEmpty(uniqueID)) {
			uniqueID = UUID.randomUUID().toString();
			saveProperty(ConfigStore.KEY_UNIQUE_ID, uniqueID);
		}
		return uniqueID;
	}
	public boolean isRingerSilent() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	}

	/**
	 * True while connected or still connecting; with no active network the result is false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
	public static boolean isSdkAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}
	
	/**
	 * Never returns null. If the lookup fails, an empty PackageInfo is returned whose versionName
	 * is null, so getAppInfo would then yield "package/null".
	 */
	public PackageInfo getAppPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (info == null)
			info = new PackageInfo();
		return info;
	}

	private boolean hasInternalFile(String name) {
		return getFileStreamPath(name).exists();
	}

	public boolean hasProperty(String key) {
		return getProperties().containsKey(key);
	}
	
	public void saveProperties(Properties ps) {
		ConfigStore.getInstance(this).updateProperties(ps);
	}

	public Properties getProperties() {
		return ConfigStore.getInstance(this).loadProperties();
	}

	public void saveProperty(String key, String value) {
		ConfigStore.getInstance(this).setProperty(key, value);
	}

	public String getProperty(String key) {
		return ConfigStore.getInstance(this).getProperty(key);
	}

	public void removeProperties(String...keys) {
		ConfigStore.getInstance(this).removeProperties(keys);
	}
	
	private void initImageLoader(){
		// The stub, empty and error drawables cover loading, empty URIs and failures. RGB_565
		// stores 2 bytes per pixel instead of 4, and images are cached both in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		// Three download threads with 3-second connect and read timeouts. LIFO runs the most
		// recently requested image first, and disk files are named by an MD5 of the URI.
		// Memory-cached bitmaps are capped at 480x800, and only one size per URI is kept in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.memoryCacheExtraOptions(480, 800)
				.memoryCacheSize(2*1024*1024)
				.diskCacheSize(50*1024*1024)
				.diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(getApplicationContext())))
				.threadPoolSize(3)
				.imageDownloader(new BaseImageDownloader(this, 3*1000, 3*1000))
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
				ImageLoader.getInstance().init(config);
	}
	
	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		if (isMiniProcess()) {
			return;
		}
		// Only pre-Lollipop runtimes need MultiDex.install, since newer ones load every dex file
		// themselves; if the digest changed, waitForDexLoad blocks here first.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if(isDexChanged(base)) {
				waitForDexLoad(base);
			}
			MultiDex.install(this);
		}
		
	}
	
	
	/**
	 * getCurrentProcessName may return null, which StringUtils.contains treats as no match, so an
	 * unidentified process is handled as the main one.
	 */
	public  boolean isMiniProcess() {
		boolean ret = false;
		String processName = getCurrentProcessName(this);
		if(StringUtils.contains(processName, ":mini")) {
			Log.d("loadDex", ":mini start!");
			ret =  true;
		}
		return ret;
	}
	
	/**
	 * Compares the current digest with the one saved in this version's preference file. A missing
	 * saved value reads as "" and a failed read gives null, and because null never equals a
	 * string, either case counts as changed.
	 */
	private boolean isDexChanged(Context ctx) {
		boolean ret = false;
		String dex2Sha1 = readDexSha1(ctx);
		Log.d("loadDex", "dex2-sha1 " + dex2Sha1);
		SharedPreferences sp = ctx.getSharedPreferences(getPackageInfoOf(ctx).versionName, Context.MODE_MULTI_PROCESS);
		
		String last_dex2_sha1 = sp.getString(DEX_SHA1_DIGEST_KEY, "");
		if(!StringUtils.equals(dex2Sha1, last_dex2_sha1)) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Reads the SHA1-Digest attribute of the classes2.dex entry in the installed APK's manifest;
	 * any failure, such as the entry being absent, is caught and yields null.
	 */
	private String readDexSha1(Context ctx) {
		String dex2Sha1 = null;
		ApplicationInfo ai = ctx.getApplicationInfo();
		String source = ai.sourceDir;
		
        JarFile jfd;
		try {
			jfd = new JarFile(source);
			Manifest mf = jfd.getManifest();
	        Map map = mf.getEntries();
	        Attributes classes2Dex = (Attributes) map.get("classes2.dex");
	        
	        dex2Sha1 = classes2Dex.getValue("SHA1-Digest");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return dex2Sha1;
	}
	
	/**
	 * Writes the current digest under DEX_SHA1_DIGEST_KEY with a synchronous commit;
	 * MODE_MULTI_PROCESS makes other processes reload the file, so isDexChanged elsewhere sees it.
	 */
	public void saveDexSha1(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(getPackageInfoOf(ctx).versionName,  Context.MODE_MULTI_PROCESS);
		sp.edit().putString(DEX_SHA1_DIGEST_KEY, readDexSha1(ctx)).commit();
	}
	
	/**
	 * Looks up this pid among the running app processes; returns null if none matches or the
	 * lookup throws.
	 */
	public static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
	
	/**
	 * Starts LoadResActivity in a new task, then polls isDexChanged every 200 ms until it reports
	 * no change or the wait reaches 10 s (20 s below API 12). For example, if the digest is saved
	 * after 1.3 s, the loop exits at the next poll, near 1.4 s; if it is never saved, the loop
	 * exits at the first poll past 10000 ms. The calling thread stays blocked the whole time.
	 */
	public void waitForDexLoad(Context ctx) {
		Intent in1 = new Intent();
		Intent intent = in1.setComponent(new ComponentName("com.xyf.app.ts.pay", LoadResActivity.class.getName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    ctx.startActivity(intent);
	    long s = System.currentTimeMillis();
	    long max = 10000;
	    if(Build.VERSION.SDK_INT < 12) {
	    	max = 20000;
	    }
	    while(true) {
	    	if(this.isDexChanged(ctx) == true) {
	    		long wait = System.currentTimeMillis() - s;
	    		Log.d("loadDex", "wait ms :" + wait);
	    		if(wait < max) {
	    			try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			continue;
	    		} else {
	    			break;
	    		}
	    	} else {
	    		break;
	    	}
	    }
	}
	
	/**
	 * Static counterpart of getAppPackageInfo for any context; when the lookup fails it logs the
	 * error and returns an empty PackageInfo whose versionName is null.
	 */
	public static PackageInfo getPackageInfoOf(Context ctx){
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi = new PackageInfo();
		try {
			pi = pm.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("--->", e.getLocalizedMessage());

		}
		return pi;
	}
}
