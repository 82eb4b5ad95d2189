/*
 * Acts as the app-wide singleton that routes navigation, sends network requests and caches their
 * responses, downloads and installs skin and offline-cache archives, and builds dialogs. Templates
 * are registered in mapControllers. Each maps either to a view class, started as an Activity, or
 * to the name of a (String, String) method of this class, which navigateToTemplate calls by
 * reflection. Responses are cached in the app cache directory under the MD5 of their URL, with
 * ETags in an etag subfolder and a downloaded zip archive as a fallback. Background threads report
 * progress and completion through Runnables posted to currentActivity's UI thread, so
 * currentActivity and applicationContext must be set before those paths run. Settings, counters
 * and flags live in the shared preferences held by Model.
 */
package com.mivevex.app.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivevex.app.Main;
import com.mivevex.app.core.cache.FileLoader;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.navigator.DDNavigator;
import com.mivevex.app.core.parser.IATParser;
import com.mivevex.app.core.parser.ParserGenerate_pdf;
import com.mivevex.app.core.parser.ParserGetFavoriteToolList;
import com.mivevex.app.core.parser.ParserGetLinkHomepage;
import com.mivevex.app.core.parser.ParserGetLinkPrice;
import com.mivevex.app.core.parser.ParserGetRequestList;
import com.mivevex.app.core.request.ATVSRFormRequest;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.favorites.ATFavoriteJSONItem;
import com.mivevex.app.model.favorites.ATFavoriteJSONModel;
import com.mivevex.app.model.popup.ATPopUpItem;
import com.mivevex.app.model.vo.ATCatalogueListVO;
import com.mivevex.app.model.vo.ATFamilyProductVO;
import com.mivevex.app.model.vo.ATMetaVO;
import com.mivevex.app.model.vo.ATProductGalleryVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.about.ATAboutViewController;
import com.mivevex.app.view.cache.ATCacheFileViewController;
import com.mivevex.app.view.catalog.ATCatalogViewController;
import com.mivevex.app.view.designer.ATDesignerListViewController;
import com.mivevex.app.view.family.ATFamilyViewController;
import com.mivevex.app.view.favorites.ATFavoriteListViewController;
import com.mivevex.app.view.form.ATFormViewController;
import com.mivevex.app.view.groupList.ATGroupListViewController;
import com.mivevex.app.view.home.ATHomeViewController;
import com.mivevex.app.view.magazine.ATMagazineListViewController;
import com.mivevex.app.view.manufacturer.ATManufacturerListViewController;
import com.mivevex.app.view.moreList.ATMoreListViewController;
import com.mivevex.app.view.news.ATNewsViewController;
import com.mivevex.app.view.newsfeeddetail.ATNewsFeedDetailViewController;
import com.mivevex.app.view.offline.ATOfflineListViewController;
import com.mivevex.app.view.product.ATProductViewController;
import com.mivevex.app.view.productList.ATProductListViewController;
import com.mivevex.app.view.profile.ATProfileViewController;
import com.mivevex.app.view.project.ATProjectViewController;
import com.mivevex.app.view.projectList.ATProjectListViewController;
import com.mivevex.app.view.promo.ATPromoViewController;
import com.mivevex.app.view.qrreader.ATQRViewController;
import com.mivevex.app.view.retailerList.ATRetailerListViewController;
import com.mivevex.app.view.search.ATSearchListViewController;
import com.mivevex.app.view.tabbar.ATTabView;
import com.mivevex.app.view.video.ATVideoListViewController;
import com.mivevex.app.view.web.ATURLViewController;
import com.bugsense.trace.BugSenseHandler;
import com.dorvotec.app.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created only through getInstance. Every field below is shared by all its callers, including the
 * background download threads.
 */
public class Controller {
    private static Controller instance = null;
    /**
     * The screen in front, set by code outside this class. Dialogs, runOnUiThread calls and
     * request loaders cast it to Activity or Context, so it must be a live Activity whenever those
     * methods run.
     */
    public IATView currentActivity = null;
    /**
     * True while a skin download runs. downloadSkinFile checks it, so a second call only shows the
     * progress again; DownloadHandler clears it when it ends or fails.
     */
    public Boolean isDownloading = false;
    /**
     * True while a CacheHandler runs. downloadCache sets it; pause, cancel, an unzip failure or
     * completion clear it.
     */
    public Boolean isDownloadingCache = false;


    private Model model = Model.getInstance();


    /**
     * Counts per Activity simple class name, filled by showQuitAppInfo.
     */
    private HashMap<String, Integer> resumeCount = new HashMap<String, Integer>();


    protected static final byte UPDATE_AVAILABLE = 4;



    protected static final byte INITSTATE = 0;
    protected static final byte PAUSED = 1;
    protected static final byte LOADING = 2;
    protected static final byte COMPLETE = 3;

    /**
     * At most one link or list request is tracked here. Each load method stops the previous loader
     * before creating a new one, and _urlHandler stops it once a result is handled.
     */
    private LoadingController requestLoader;

    /**
     * Entries shown by showRequestList and showFavoriteList. _urlHandler replaces them before
     * either is called, and they are read again by index when the user picks an item.
     */
    private ArrayList<ATCatalogueListVO> requestList;


    /**
     * Set by _urlHandler when a generated favorites PDF comes back, so getPdf uses other dialog
     * texts once and then resets it.
     */
    private Boolean didLoadFavorites = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * getInstance must first be called on the main thread for these callbacks and their Toasts to
     * run there. It receives the FileLoader result of getPdf as a File under the key result.
     */
    private Handler pdfLoadingHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();
            File file = null;
            if (b != null) {
                file = (File) b.getSerializable("result");
            }


            // A missing or unsaved download ends in an error Toast instead of an intent with no
            // file behind it.
            if (file != null && file.exists())
            {
                openPDF(file);
            }
            else
            {
                Toast.makeText(getCurrentAlertContext(), Translate.__("error"), Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Private so the single instance comes from getInstance; model is read from Model once, at
     * construction.
     */
    private Controller() {

    }

    /**
     * Posts Informer to the UI thread so the current screen reloads its images, for example after
     * a new skin has been parsed.
     */
    public void informViews() {
        ((Activity) currentActivity).runOnUiThread(new Informer());
    }

    public void updatePromoTime() {
        // Whole seconds rather than milliseconds, so the value fits the int preference that
        // lastPromoTime reads.
        long time = (Calendar.getInstance().getTimeInMillis() / 1000);
        SharedPreferences.Editor editor = model.userDefaults.edit();
        editor.putInt(ATAppSettings.PROMO_SHOWN, (int) time);
        editor.commit();
    }

    /**
     * Returns 0 when updatePromoTime has never run.
     */
    public int lastPromoTime() {
        return model.userDefaults.getInt(ATAppSettings.PROMO_SHOWN, 0);
    }

    /**
     * applicationContext must hold the Main instance or this cast fails; quit, progress and the
     * cache-clear progress all depend on it.
     */
    public Main getApplication() {
        return (Main) applicationContext;
    }

    public void quit() {
        getApplication().finish();
    }

    public void showQuitAppInfo(Context context, Boolean isTab) {
        // Only tab screens are counted. The key is the context's simple class name, and a first
        // visit stores 1.
        if (isTab)
        {
            String key = context.getClass().getSimpleName();// e.g. : ATTabView
            int intValue = 0;
            if (resumeCount.containsKey(key))
            {
                intValue = resumeCount.get(key);
            }
            intValue++;
            resumeCount.put(key, intValue);
        }
    }

    public void debug(String tag, String message)
    {
        // The tag is appended to the app tag, so logAppInfo, which passes the app tag itself, logs
        // under that tag repeated twice.
        Log.v(ATAppSettings.TAG_APPLICATION + tag, message);
    }

    public void logAppInfo()
    {
        // Writes settings and device facts to the verbose log; the two keys are printed masked.
        debug(ATAppSettings.TAG_APPLICATION, "** Sample App **");
        debug(ATAppSettings.TAG_APPLICATION, "   - Application Version : " + ATAppSettings.MIVEVEX_RELEASE_VERSION);
        debug(ATAppSettings.TAG_APPLICATION, "   - Current language    : " + model.getPreferedLanguage());
        debug(ATAppSettings.TAG_APPLICATION, "   - firstRun            : " + model.userDefaults.getBoolean(ATAppSettings.FIRST_RUN, true));
        debug(ATAppSettings.TAG_APPLICATION, "   - skinUnzipped        : " + model.userDefaults.getBoolean(ATAppSettings.SKIN_UNZIPPED, true));
        debug(ATAppSettings.TAG_APPLICATION, "   - DeviceId            : " + model.userDefaults.getString(ATAppSettings.DEVICE_ID, "0"));
        debug(ATAppSettings.TAG_APPLICATION, "   - VSR ID              : " + ATAppSettings.MIVEVEX_SETTING_DEALER_ID);
        debug(ATAppSettings.TAG_APPLICATION, "   - DATA-URL            : " + ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL);
        debug(ATAppSettings.TAG_APPLICATION, "   - DATA-KEY            : ***");
        debug(ATAppSettings.TAG_APPLICATION, "   - REQ-URL             : " + ATAppSettings.MIVEVEX_SETTING_REQUEST_URL);
        debug(ATAppSettings.TAG_APPLICATION, "   - REQ-KEY             : ***");
        debug(ATAppSettings.TAG_APPLICATION, "   - DEVICETYP TABLET    : " + Model.isTablet);

        String densityString = "";

        // Densities other than these five, such as DENSITY_TV, leave the string empty.
        switch (Model.density)
        {
            case DisplayMetrics.DENSITY_LOW:densityString = "DENSITY_LOW";  break;
            case DisplayMetrics.DENSITY_MEDIUM: densityString="DENSITY_MEDIUM"; break;
            case DisplayMetrics.DENSITY_HIGH:densityString="DENSITY_HIGH";  break;
            case DisplayMetrics.DENSITY_XHIGH:densityString="DENSITY_XHIGH"; break;
            case DisplayMetrics.DENSITY_XXHIGH:densityString="DENSITY_XXHIGH"; break;

        }

        debug(ATAppSettings.TAG_APPLICATION, "   - DENSITY             : " + densityString);
    }


    public String cleanURL(String url)
    {
        return url.replace("//", "/").replace("http:/", "http://").replace("https:/", "https://");
    }

    public void parseMeta(JSONObject meta)
    {
        // Does nothing when the meta carries no pop-up. Otherwise the per-item counter, keyed by
        // the pop-up id, is raised and stored before the alert is posted to the UI thread, so a
        // pop-up with id 7 that arrives twice stores 2.
        ATMetaVO metaVo = ATMetaVO.valueObjectFromJson(meta);

        // REMOTE PROMO
        if (metaVo != null && metaVo.popupItem != null)
        {
            String popupItemKey = "mivevex_pop_up_" + metaVo.popupItem.id;

            int count = getPopUpCountForKey(popupItemKey);

            count++;

            savePopUpCountForKey(count, popupItemKey);

            PopUpCreator creator = new PopUpCreator();
            // The item travels in a field because Runnable.run takes no arguments.
            creator.popUpItem = metaVo.popupItem;
            ((Activity) currentActivity).runOnUiThread(creator);


        }

    }

    public void createAlertForPopUpItem(final ATPopUpItem popup) {

        // Without both a template and a link the alert has only OK. Otherwise OK follows the link:
        // homepage and price templates go through openUrlWithDialog with the item's leave-app
        // text, and any other template goes through navigateToTemplate with the application
        // context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentAlertContext());

        builder.setTitle(popup.title);
        builder.setMessage(popup.text);
        builder.setCancelable(true);

        if (popup.template == null || popup.link == null) {
            builder.setPositiveButton(Translate.__("Ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

        } else {
            builder.setPositiveButton(Translate.__("Ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    if (popup.template.equals(Template.GET_LINK_HOMEPAGE) || popup.template.equals(Template.GET_LINK_PRICE)) {

                        Controller.getInstance().openUrlWithDialog(popup.template, popup.link, popup.leaveAppMessage);

                    } else {
                        Controller.getInstance().navigateToTemplate(Controller.getInstance().applicationContext, popup.template, popup.linkPrefix, popup.link);
                    }

                }
            });
            builder.setNegativeButton(Translate.__("Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        // BadTokenException is thrown when the context's window is gone, as with a finished
        // Activity. It is then reported to the crash handler and no alert appears.
        try {
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            BugSenseHandler.sendExceptionMessage("PopUpItem","createAlertForPopUpItem", e);
        }
    }


    public Boolean parseWordingList(JSONObject data) {
        // Registers each keyword and name pair from meta.wording_list with Translate. A missing
        // key or a malformed item returns false, but the pairs registered before it stay in place.
        try {
            JSONArray wording = data.getJSONObject("meta").getJSONArray("wording_list");

            for (int i = 0; i < wording.length(); i++) {
                JSONObject item = wording.getJSONObject(i);
                Translate.registerKey(item.getString("keyword"), item.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void handleDeviceOptions(Header[] headers)
    {
        // Header names are compared case-sensitively. If several such headers arrive, each is
        // saved in turn, so the last one wins.
        for (Header h : headers)
        {
            if (h.getName().equals("x-device-options"))
            {
                saveDeviceOptions(h.getValue());
            }
        }
    }

    /**
     * Carries a pop-up item to the UI thread for createAlertForPopUpItem.
     */
    public class PopUpCreator implements Runnable {
        public ATPopUpItem popUpItem;

        public void run() {
            createAlertForPopUpItem(popUpItem);
        }
    }

    public class Informer implements Runnable {
        public void run() {
            currentActivity.setAllImages();
        }
    }

    /**
     * Reads cacheProgressValue when it runs, not when posted, so it may show a later value than
     * the one that queued it. With no registered view it does nothing.
     */
    public class ProgressInformer implements Runnable {
        public void run() {
            if (downloadView != null) {
                downloadView.setProgress(cacheProgressValue);
            }
        }
    }

    /**
     * Both branches clear isDownloadingCache. With no registered view the user gets a finished
     * alert instead.
     */
    public class CompleteInformer implements Runnable {
        public void run() {
            if (downloadView != null) {
                isDownloadingCache = false;
                downloadView.cacheCompleted();
            }
            // download complete
            else {
                isDownloadingCache = false;
                makeAlert(Translate.__("library_download_finished"), "", null);
            }
        }
    }

    public boolean hasNetConnection(Context context)
    {
        // Returns true on the first network reported CONNECTED whose type is Wi-Fi or mobile.
        // Other types, a missing service or no network info give false.
        boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
            {
                for (NetworkInfo anInfo : info)
                {
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED)
                    {
                        if (anInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            return true;
                        }
                        if (anInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            return true;
                        }
                    }
                }
            }
        }
        return connected;
    }


    // Send request
    public void sendFormRequest(Context context, String url, Handler handler, JSONObject formdata, LoadingController loader)
    {
        // Unlike sendRequest, the URL is only cleaned and not prefixed with the interface URL, so
        // it must be absolute. A given loader tracks the thread under the MD5 of the URL, the same
        // name its cached response would get.
        String s = cleanURL(url);
        ATVSRFormRequest request = new ATVSRFormRequest(context, s, handler, formdata);
        if (loader != null) {
            loader.addThread(convertURLToCachePath(s), request);
        }
        request.start();
    }




    // Send request
    public void sendRequest(Context context, String template, String url, Handler handler, LoadingController loader)
    {
        ATVSRRequest request = null;
        // Refreshes the version name from the package on every call; if the lookup fails, the
        // previous value stays.
        try {
            ATAppSettings.MIVEVEX_RELEASE_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Resolves url to an absolute address. A lone slash becomes the interface URL itself, and
        // anything not starting with http is appended to it. cleanURL then collapses the joint, so
        // a base ending in a slash plus /getHome leaves one slash.
        if (url.equals("/"))
        {
            url = "";
        }

        if (!url.startsWith("http"))
        {
            url = ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL + url;
        }

        url = cleanURL(url);

        request = new ATVSRRequest(context, template, url, handler);
        // Registered under the MD5 of the final URL, which is also the response's cache file name.
        if (loader != null) {
            loader.addThread(convertURLToCachePath(url), request);
        }
        request.start();
    }


    // Check if cache expired
    public Boolean requestExpired(String hash)
    {
        // A missing file has lastModified 0, so it always counts as expired. Otherwise the age in
        // seconds is compared with the one-day policy: a file written 25 hours ago is expired, one
        // written 23 hours ago is not.
        File f = new File(getATCacheDirectory(), hash);
        long created = f.lastModified() / 1000;
        long time = Calendar.getInstance().getTimeInMillis() / 1000;

        if ((time - created) > ATAppSettings.CACHE_POLICY_ONE_DAY) {
            return true;
        }

        return false;
    }

    // API Cache Directory
    public File getATCacheDirectory() {
        // Every cached response, the ETag folder and the offline archive live under the platform
        // cache directory, which the system may clear when storage runs low.
        return applicationContext.getCacheDir();
    }

    public File getATETagDirectory() {
        // Creates the etag subfolder on first use and returns null if it cannot be made.
        File dir = new File(getATCacheDirectory(), "/etag/");
        if (!dir.exists())
        {
            if (!dir.mkdir())
            {
                dir = null;
            }
        }

        return dir;
    }


    // Request cache


    public Boolean requestExistsInCache(String url) {

        // Counts as cached only if the MD5-named file exists and is not empty. Unlike
        // retrieveRequestFromCache, this check does not look in the archive.
        String filename = convertURLToCachePath(url);

        File f = new File(getATCacheDirectory(), filename);

        debug(ATAppSettings.TAG_CACHE, "-----------------------------------------------------------------");
        debug(ATAppSettings.TAG_CACHE, "URL: " + url);
        debug(ATAppSettings.TAG_CACHE, "Cache: " + getATCacheDirectory() + "/" + filename);
        debug(ATAppSettings.TAG_CACHE, "State: " + f.exists() +" --> "+ f.length());

        if (f.exists() && f.length() > 0) {
            debug(ATAppSettings.TAG_CACHE, "request exists in File Cache");
            return true;
        }
        else
        {
            debug(ATAppSettings.TAG_CACHE, "nothing found");
        }
        return false;
    }

    public Boolean imageExistsInCache(String hash) {

        // The hash is used as the file name as given. When no non-empty file exists, the archive
        // named after CACHE_LAST_TIMESTAMP is opened and searched for an entry of that name. If
        // that archive is absent, the IOException is logged and the result is false.
        File file = new File(getATCacheDirectory(), hash);

        if (file.exists() && file.length() > 0) {
            return true;
        } else {
            int cacheTimestamp = model.userDefaults.getInt(ATAppSettings.CACHE_LAST_TIMESTAMP, 0);

            File zipFile = new File(getATCacheDirectory(), "cache_" + cacheTimestamp + ".zip");

            try {
                ZipFile zip = new ZipFile(zipFile);
                ZipEntry entry = zip.getEntry(hash);

                if (entry != null) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return false;

    }


    public File retrieveFileFromCache(String url) {
        // Maps a URL to its cache file without checking that the file exists.
        String filename = convertURLToCachePath(url);

        File file = new File(getATCacheDirectory(), filename);

        return file;
    }

    public String retrieveRequestFromCache(String url) {

        // Reads the cached file line by line. readLine drops line breaks, so a multi-line response
        // comes back joined. A missing or empty file leaves the text empty, which triggers the
        // archive lookup below.
        String filename = convertURLToCachePath(url);

        File f = new File(getATCacheDirectory(), filename);

        String text = "";

        try {

            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null) {
                text += line;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        debug(ATAppSettings.TAG_CACHE, "-----------------------------------------------------------------");
        debug(ATAppSettings.TAG_CACHE, "Request retrieved: " + url);
        debug(ATAppSettings.TAG_CACHE, "File    : " + getATCacheDirectory() + "/" + filename);

        // Falls back to the entry named after the URL's MD5 inside cache_<timestamp>.zip. If
        // neither source has content, the result is an empty string.
        if (text.equals("")) {
            int cacheTimestamp = model.userDefaults.getInt(ATAppSettings.CACHE_LAST_TIMESTAMP, 0);

            File zipFile = new File(getATCacheDirectory(), "cache_" + cacheTimestamp + ".zip");

            if (zipFile.exists()) {
                try {

                    ZipFile zip = new ZipFile(zipFile);
                    ZipEntry entry = zip.getEntry(filename);

                    if (entry != null) {

                        StringBuilder s = new StringBuilder();
                        byte[] buffer = new byte[1024];

                        InputStream inputStream = zip.getInputStream(entry);

                        int read;
                        while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                            s.append(new String(buffer, 0, read));
                        }

                        return s.toString();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        return text;
    }


    public String retrieveETagFromCache(String url) {

        // Returns the stored ETag for the URL, or an empty string when none was saved. Lines are
        // joined without breaks, as in retrieveRequestFromCache.
        String filename = convertURLToCachePath(url);
        File f = new File(getATETagDirectory(), filename);
        String text = "";
        try {

            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null) {
                text += line;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            debug(ATAppSettings.TAG_ETAG, "Etag not found: " + f.getAbsolutePath());
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return text;
        }
        debug(ATAppSettings.TAG_ETAG, "-----------------------------------------------------------------");
        debug(ATAppSettings.TAG_ETAG, "Etag found: " + url + " ---> " + text);

        return text;
    }


    /**
     * Overwrites the response file named after the URL's MD5 with the default-charset bytes of
     * result. Then, if etag is not null, writes it under the same name in the etag folder. A
     * failure in the first write is logged and does not stop the ETag write.
     */
    public void storeRequestInCache(String result, String url, String etag) {
        FileOutputStream out = null;
        try {


            String filename = convertURLToCachePath(url);

            File file = new File(getATCacheDirectory(), filename);
            out = new FileOutputStream(file);

            try {
                out.write(result.getBytes());
                // Closing here and again in finally does no harm: closing an already closed
                // FileOutputStream has no effect.
                out.close();

                debug(ATAppSettings.TAG_ETAG, "-----------------------------------------------------------------");
                debug(ATAppSettings.TAG_ETAG, "Request saved: " + url);
                debug(ATAppSettings.TAG_ETAG, "File    : " + getATCacheDirectory() + "/" + filename);
                debug(ATAppSettings.TAG_ETAG, result);


            } catch (IOException e) {
                e.printStackTrace();
                debug(ATAppSettings.TAG_ETAG, "Error writing data for: " + url);
            }

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            debug(ATAppSettings.TAG_ETAG, "Error creating file for: " + url);

        } finally {

            try {

                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // also ETag given?
        if (etag != null)
        {
            try
            {
                String filename = convertURLToCachePath(url);

                File file = new File(getATETagDirectory(), filename);
                debug(ATAppSettings.TAG_ETAG, "Try to save etag : " + getATETagDirectory() + "/"+ filename);
                out = new FileOutputStream(file);

                try {
                    out.write(etag.getBytes());
                    out.close();

                    debug(ATAppSettings.TAG_ETAG, "-----------------------------------------------------------------");
                    debug(ATAppSettings.TAG_ETAG, "ETAG saved: " + url + " -----> " + etag);
                    debug(ATAppSettings.TAG_ETAG, "File    : " + getATETagDirectory() + "/" + filename);


                } catch (IOException e) {
                    e.printStackTrace();
                    debug(ATAppSettings.TAG_ETAG, "Error writing etag for: " + url);
                }

            } catch (FileNotFoundException e) {

                e.printStackTrace();
                debug(ATAppSettings.TAG_ETAG, "Error creating file for etag: " + url);

            } finally {

                try {

                    if (out != null) {
                        out.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }



    }

    /**
     * Returns the digest as 32 lowercase hex digits. OR-ing 0x100 forces three hex digits so a
     * leading zero survives: byte 0x0a becomes 10a, and substring(1, 3) keeps 0a. If MD5 is
     * unavailable, the input text is returned unchanged.
     */
    public String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte digestByte : array) {
                sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return text;
    }


    /**
     * Every cache file name, ETag file name and loader key derives from this, so changing it
     * orphans all files already cached.
     */
    public String convertURLToCachePath(String url) {

        return MD5(url);
    }


    public void share() {
    }


    /**
     * Copies the whole source file through a channel transfer; FileOutputStream first truncates
     * any existing dst.
     */
    public void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }




    /**
     * Reached through the GET_PDF mapping by reflection. The downloaded copy lives in the public
     * Downloads folder as the MD5 of the link plus .pdf. When the user confirms, that copy is
     * opened; otherwise FileLoader fetches it and pdfLoadingHandler opens the result.
     */
    private void getPdf(String template, final String link) {

        final String hash = MD5(link) + ".pdf";

        String message = Translate.__("You will leave the application for pdf");
        String title = Translate.__("Open link in Safari");

        // Set only by the generated-favorites path in _urlHandler. It swaps the texts for this one
        // dialog and is reset here.
        if (didLoadFavorites)
        {
            message = Translate.__("Open link in Safari");
            title = "";
            didLoadFavorites = false;

        }

        makeAlertDialog(message, title, Translate.__("OK"), Translate.__("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

                // Offline, links containing vsrapp are served from the app cache file named after
                // the MD5 of the link. The file is copied to Downloads, without the .pdf suffix,
                // because the private cache directory is not readable by an outside viewer. When
                // no cached copy exists, nothing happens.
                if (link.contains("vsrapp") && !hasNetConnection(applicationContext))
                {

                    File cachedPdf = new File(getATCacheDirectory() + "/"+MD5(link));
                    if (cachedPdf.exists())
                    {
                        File publicPdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), MD5(link));
                        try {
                            copy(cachedPdf, publicPdf);
                            openPDF(publicPdf);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
                else {

                    // Online, or for other links, a file already in Downloads is reused instead of
                    // being downloaded again.
                    File downloadedPdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), hash);

                    if (downloadedPdf.exists()) {
                        openPDF(downloadedPdf);
                    } else {
                        FileLoader loader = new FileLoader(pdfLoadingHandler, null, link, hash);
                        loader.start();
                    }

                }
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void openPDF(File pdfFile) {
        // A missing file is ignored. When no app can view PDFs, the user gets a Toast instead.
        if (pdfFile.exists()) {
            Uri path = Uri.fromFile(pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                getCurrentAlertContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getCurrentAlertContext(), Translate.__("No Application Available to View PDF"), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Matches the (String, String) signature the CLEAR_OFFLINE_FILES mapping needs for reflection.
     * Both arguments are ignored and the cached first request is kept.
     */
    public void clearCache(String template, String link) {
        clearCache(true);
    }

    //  - - - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -

    // maps all controllers
    public void mapControllers() {

        // related navigator for the desired templates

        // Load custom sub views
        DDNavigator.addNavigatorWithTemplate(Template.CLEAR_OFFLINE_FILES, "clearCache", new Class[]{String.class, String.class});

        // Load full screen view
        DDNavigator.addNavigatorWithTemplate(Template.PROMO, ATPromoViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypePush);

        // Load custom full screen view
        DDNavigator.addNavigatorWithTemplate(Template.GET_HOME, ATHomeViewController.class);

        // Three forms are used. A method name with parameter types is resolved by
        // navigateToTemplate through getDeclaredMethod on this class, so each named method must
        // stay a (String, String) method of Controller. A bare view class is started as an
        // Activity, and a view class can also be given a presentation type.
        DDNavigator.addNavigatorWithTemplate(Template.GET_CATALOG, ATCatalogViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);
        DDNavigator.addNavigatorWithTemplate(Template.GET_GROUP_LIST, ATGroupListViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_MAGAZINE_LIST, ATMagazineListViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_VIDEO_LIST, ATVideoListViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);

        DDNavigator.addNavigatorWithTemplate(Template.GET_WEBVIEW, ATURLViewController.class);

        DDNavigator.addNavigatorWithTemplate(Template.GET_MORE, ATMoreListViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);

        DDNavigator.addNavigatorWithTemplate(Template.GET_MANUFACTURER_LIST, ATManufacturerListViewController.class);
        // Top partners share the manufacturer list screen.
        DDNavigator.addNavigatorWithTemplate(Template.GET_TOPPARTNER_LIST, ATManufacturerListViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_DESIGNER_LIST, ATDesignerListViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_PRODUCT_LIST, ATProductListViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_PROJECT_LIST, ATProjectListViewController.class);

        // Family and collection lists reuse the product list screen. navigateToTemplate passes the
        // template as an extra, so one view class serves several templates.
        DDNavigator.addNavigatorWithTemplate(Template.GET_FAMILY_LIST, ATProductListViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_COLLECTION_LIST, ATProductListViewController.class);

        DDNavigator.addNavigatorWithTemplate(Template.GET_SEARCH, ATSearchListViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);
        DDNavigator.addNavigatorWithTemplate(Template.GET_NEWS_FEED, ATNewsViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_NEWS_FEED_DETAIL, ATNewsFeedDetailViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_NEWSVIEWER_HTML, ATNewsViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);
        DDNavigator.addNavigatorWithTemplate(Template.GET_ABOUT, ATAboutViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);
        DDNavigator.addNavigatorWithTemplate(Template.GET_FAMILY, ATFamilyViewController.class);

        DDNavigator.addNavigatorWithTemplate(Template.GET_PRODUCT, ATProductViewController.class);

        DDNavigator.addNavigatorWithTemplate(Template.GET_PROJECT, ATProjectViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_PROFILE, ATProfileViewController.class);

        DDNavigator.addNavigatorWithTemplate(Template.GET_SCANNER, ATQRViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);

        DDNavigator.addNavigatorWithTemplate(Template.GET_RETAILER_LIST, ATRetailerListViewController.class);
        DDNavigator.addNavigatorWithTemplate(Template.GET_OFFLINE_LIST, ATOfflineListViewController.class);

        // GET_PDF, GET_RELOAD, GET_REQUEST_LIST, GET_FAVORITE_TOOLLIST and both link templates map
        // to methods of this class rather than to screens.
        DDNavigator.addNavigatorWithTemplate(Template.GET_PDF, "getPdf", new Class[]{String.class, String.class});
        DDNavigator.addNavigatorWithTemplate(Template.GET_FAVORITES, ATFavoriteListViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeShared);
        DDNavigator.addNavigatorWithTemplate(Template.GET_OFFLINE_FILE,ATCacheFileViewController.class);

        DDNavigator.addNavigatorWithTemplate(Template.GET_RELOAD, "checkForSkinUpdate", new Class[]{String.class, String.class});

        // Forms
        DDNavigator.addNavigatorWithTemplate(Template.GET_REQUEST_CATALOGUE, ATFormViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeModal);
        // Every request form template opens the same form screen modally.
        DDNavigator.addNavigatorWithTemplate(Template.GET_REQUEST_PRICE, ATFormViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeModal);
        DDNavigator.addNavigatorWithTemplate(Template.GET_REQUEST_PRODUCT, ATFormViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeModal);
        DDNavigator.addNavigatorWithTemplate(Template.GET_REQUEST_CONTACT, ATFormViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeModal);
        DDNavigator.addNavigatorWithTemplate(Template.GET_REQUEST_LINK, ATFormViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeModal);
        DDNavigator.addNavigatorWithTemplate(Template.GET_REQUEST_DEALER, ATFormViewController.class, DDNavigator.DDNavigatorViewType.DDNavigatorViewTypeModal);
        DDNavigator.addNavigatorWithTemplate(Template.GET_REQUEST_LIST, "loadRequestList", new Class[]{String.class, String.class});

        // favorites
        DDNavigator.addNavigatorWithTemplate(Template.GET_FAVORITE_TOOLLIST, "loadFavoriteToolList", new Class[]{String.class, String.class});

        // request links

        DDNavigator.addNavigatorWithTemplate(Template.GET_LINK_HOMEPAGE, "openUrlWithDialog", new Class[]{String.class, String.class});
        // Both link templates map to openUrlWithDialog, but navigateToTemplate first resolves
        // links that are not absolute through a request.
        DDNavigator.addNavigatorWithTemplate(Template.GET_LINK_PRICE, "openUrlWithDialog", new Class[]{String.class, String.class});

    }



    //  - - - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -

    public void makeAlertDialog(String message, String title, String positiveBtnTxt, String negativeBtnTxt, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // Uses getCurrentAlertContext, so currentActivity must be set.
        makeAlertDialog(message, title, positiveBtnTxt, negativeBtnTxt, positiveListener, negativeListener, getCurrentAlertContext());
    }

    public void makeAlertDialog(String message, String title, String positiveBtnTxt, String negativeBtnTxt, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, Context context) {
        // The dialog cannot be dismissed with Back or an outside tap. A button appears only when
        // both its text and its listener are given, so passing neither leaves no way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        if (positiveBtnTxt != null && positiveListener != null) {
            builder.setPositiveButton(positiveBtnTxt, positiveListener);
        }
        if (negativeBtnTxt != null && negativeListener != null) {
            builder.setNegativeButton(negativeBtnTxt, negativeListener);
        }

        AlertDialog alert = builder.create();

        // BadTokenException means the window behind the context is gone; the dialog is then
        // silently not shown.
        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }


    public void makeAlert(String message, String title, DialogInterface.OnClickListener listener, Context context) {
        // Picks the buttons by matching message against translated texts, or the title against the
        // quickfixtitle marker, so callers must pass exactly the same translated string. The
        // send-success message gets OK alone and the other matches get OK and Cancel, all wired to
        // listener. Any other message gets a neutral OK that only closes the dialog. A null title
        // shows as empty.
        if (title == null) {
            title = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        // simply show message
        builder.setMessage(message);
        builder.setCancelable(true);


        if (message.equals(Translate.__("Message send request successfully")))
        {
            builder.setPositiveButton(Translate.__("OK"), listener);
        }
        else if (title.equals("quickfixtitle")) {
            // The marker title only selects this case and is cleared before the dialog is shown.
            builder.setTitle("");
            builder.setPositiveButton(Translate.__("OK"), listener);
            builder.setNegativeButton(Translate.__("Cancel"), listener);

        } else if (message.equals(Translate.__("Update available"))) {
            builder.setPositiveButton(Translate.__("OK"), listener);
            builder.setNegativeButton(Translate.__("Cancel"), listener);
        } else if (message.equals(Translate.__("alert_delete_offline"))) {
            builder.setPositiveButton(Translate.__("OK"), listener);
            builder.setNegativeButton(Translate.__("Cancel"), listener);
        } else if (message.equals(Translate.__("alert_download_offline"))) {
            builder.setPositiveButton(Translate.__("OK"), listener);
            builder.setNegativeButton(Translate.__("Cancel"), listener);
        }
        // neutral button that only closes the dialog
        else {
            builder.setNeutralButton(Translate.__("OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void makeAlert(String message, String title, DialogInterface.OnClickListener listener) {
        // Shows on applicationContext, not on the current Activity.
        makeAlert(message, title, listener, applicationContext);
    }

    public void progress(float value) {
        // Forwards skin download progress, as a percentage, to Main.
        getApplication().skinProgress(value);
    }

    // ---------------------------------------------------------------
    // completely download of cache
    // ---------------------------------------------------------------
    public void progressCache(float value) {

        // Kept in a field for ProgressInformer, which reads it later on the UI thread.
        cacheProgressValue = value;
        ((Activity) currentActivity).runOnUiThread(new ProgressInformer());
    }

    private float cacheProgressValue = 0;

    /**
     * Called from CacheHandler on its own thread; the completion work runs on the UI thread.
     */
    public void cacheInstalled() {
        ((Activity) currentActivity).runOnUiThread(new CompleteInformer());
    }

    // ------------------------
    // Clear cache
    // ------------------------

    public void clearCache(boolean remainFirstRequest) {

        // Main's clear progress opens before deletion and closes after it. path is the cache name
        // of the interface root URL, the response kept when remainFirstRequest is true.
        getApplication().createCacheClearProgress();

        String path = convertURLToCachePath(ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL);

        File dir = Controller.getInstance().getATCacheDirectory();

        for (File child : dir.listFiles()) {

            // && binds tighter than ||. When remainFirstRequest is false every child is deleted.
            // When it is true, the response cached for the interface root URL and any name
            // containing ".tmp" are kept. Folders, such as etag, go with all they hold.
            if (!remainFirstRequest
                    || !".".equals(child.getName())
                    && !"..".equals(child.getName())
                    && !path.equals(child.getName())
                    && !child.getName().contains(".tmp")) {
                FileUtils.deleteQuietly(child); // delete child file or folder
            }
        }

        // Resets the registered archive timestamp, so archive lookups no longer point at the
        // downloaded cache.
        SharedPreferences.Editor editor = model.userDefaults.edit();
        editor.putInt(ATAppSettings.CACHE_LAST_TIMESTAMP, 0);
        editor.commit();


        getApplication().destroyCacheClearProgress();
    }

    // -----------------------------------------------------------------
    // Static
    // -----------------------------------------------------------------
    public static synchronized Controller getInstance() {

        // Synchronized so two threads cannot each build an instance.
        if (instance == null) {
            instance = new Controller();
        }

        return instance;
    }

    // CacheProgressBar
    private ATCacheFileViewController downloadView;

    // ---------------------------------------------------------------
    // register the view receiving cache download progress
    // ---------------------------------------------------------------
    public void registerCacheDownloadView(ATCacheFileViewController view) {
        // Only one view receives progress; a later registration replaces the earlier one.
        downloadView = view;
    }

    public void unregisterCacheProgressBar() {
        downloadView = null;
    }

    /**
     * Set by code outside this class. It must be the Main instance, since getApplication casts it,
     * and it must be set before any cache method runs.
     */
    public Context applicationContext;


    private class SkinFailure implements Runnable {
        public void run() {
            // Posted to the UI thread when the skin archive is missing or cannot be extracted.
            makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
        }
    }

    /**
     * The last thread started by downloadCache; pause and cancel act on it.
     */
    public CacheHandler cacheDownloader;


    // ---------------------------------------------------------------
    // handle class for background cache downloading
    // ---------------------------------------------------------------
    public class CacheHandler extends Thread {


        // the url
        public String url = "";
        /**
         * Names the archive cache_<timestamp>.zip and is stored as CACHE_LAST_TIMESTAMP once the
         * cache is installed.
         */
        public int timestamp = 0;
        public File folder = null;
        /**
         * Checked once per 1024-byte buffer in run, so a stop or pause takes effect at the next
         * read.
         */
        public Boolean interrupted = false;
        public Boolean paused = false;

        /**
         * Downloads the offline cache archive into the cache directory, resuming any partial file
         * with the same timestamp. It then unzips the archive there and registers the timestamp.
         * The thread runs at NORM_PRIORITY minus 3, below ordinary threads.
         */
        CacheHandler(String _url, int _timestamp) {

            super("downloadCache");

            // set folder
            folder = Controller.getInstance().getATCacheDirectory();

            url = _url;
            timestamp = _timestamp;

            setPriority(Thread.NORM_PRIORITY - 3);
        }

        public void doStop() {
            // When the run loop sees this, it deletes the partial file.
            interrupted = true;
        }

        public void doPause() {
            // The run loop returns and keeps the partial file, so a later download with the same
            // timestamp resumes it.
            paused = true;
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            OutputStream fileOutput = null;
            InputStream responseInput = null;
            File file = null;

            // An empty url skips all work.
            if (!url.equals("")) {

                float totalLoaded      = 0f;

                try {


                    String filename = "cache_" + timestamp + ".zip";

                    URL sourceUrl = new URL(url);

                    file = new File(folder, filename);

                    // resume a partial download
                    if (file.exists()) {
                        // totalLoaded starts at the bytes already on disk, so progress counts
                        // them.
                        long loaded = file.length();
                        totalLoaded += loaded;

                    }


                    urlConnection = (HttpURLConnection) sourceUrl.openConnection();
                    // Asks the server for the bytes from the current length on; a new file sends
                    // bytes=0-. The file is opened in append mode below, so the new bytes follow
                    // the old ones.
                    urlConnection.setRequestProperty("Range", "bytes=" + file.length() + "-");

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(false);

                    // After a ranged request the content length covers only the remaining bytes,
                    // so the bytes already on disk are added to it. A length of -1 (unknown)
                    // makes the progress value wrong.
                    float lengthOfFile = urlConnection.getContentLength() + totalLoaded;

                    fileOutput = new FileOutputStream(file, true);

                    responseInput = new BufferedInputStream(urlConnection.getInputStream());

                    byte[] data = new byte[1024];
                    int count;

                    while ((count = responseInput.read(data)) != -1) {

                        // A stop deletes the partial file. The return skips the install and
                        // timestamp steps, though finally still closes the streams.
                        if (interrupted) {
                            file.delete();
                            return;
                        }

                        // pause state
                        if (paused) {
                            // Returning here keeps the partial file and posts no completion.
                            return;
                        }

                        // Computed before this buffer is counted, so it lags by one buffer. With
                        // 4000 bytes on disk and 6000 still to come, the first buffer reports 40.
                        float progress = totalLoaded / lengthOfFile * 100;

                        totalLoaded += count;

                        progressCache(progress);

                        fileOutput.write(data, 0, count);
                    }

                    fileOutput.flush();
                    fileOutput.close();
                    responseInput.close();
                    urlConnection.disconnect();


                } catch (IOException e) {
                    // Other I/O failures are only logged; execution goes on to the install step
                    // with whatever file exists.
                    Log.d("ImageManager", "Error: " + e);
                } finally {

                    if (urlConnection != null) urlConnection.disconnect();

                    try {
                        if (responseInput != null) responseInput.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        if (fileOutput != null) fileOutput.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }


                //  set progress to 100
                progressCache(100);
                // install DownloadedQueue
                if (file.exists()) {
                    try {
                        // Entries are extracted straight into the cache directory, so each entry
                        // name becomes a cache file name beside the MD5-named responses.
                        String destinationPath = Controller.this.getATCacheDirectory() + "/";


                        ZipFile zipfile = new ZipFile(file);
                        int totalFiles = zipfile.size();
                        float currentFile = 0;


                        for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                            currentFile++;
                            ZipEntry entry = e.nextElement();
                            unzipEntry(zipfile, entry, destinationPath);
                            // A percentage, as in the download loop. With 50 entries, the 10th
                            // entry reports 20.
                            progressCache(currentFile / totalFiles * 100);

                        }

                        // The archive is deleted after extraction, so the archive fallbacks in
                        // imageExistsInCache and retrieveRequestFromCache find it only while it is
                        // still on disk.
                        file.delete();


                    } catch (Exception e) {
                        Controller.this.debug(ATAppSettings.TAG_ERROR, e.getMessage());
                        // On an unzip error the method returns before CACHE_LAST_TIMESTAMP is
                        // stored, so the new cache is not registered, and a later download may
                        // start again. The finally block still deletes the archive.
                        isDownloadingCache = false;
                        return;
                    } finally {
                        file.delete();
                    }


                }

                // REGISTER new Cache hash
                isDownloadingCache = false;

                // Reached after the download step whatever its outcome, so the timestamp is also
                // stored when no archive file existed.
                SharedPreferences.Editor editor = model.userDefaults.edit();
                editor.putInt(ATAppSettings.CACHE_LAST_TIMESTAMP, timestamp);
                editor.commit();

                // only for Non UI thread
                cacheInstalled();

            } // url not empty
        }


        /**
         * Skips names starting with . or _ and any entry whose resolved path leaves outputDir.
         * Directories are created and files copied. A copy failure propagates and aborts the whole
         * install, unlike the outer unzipEntry.
         */
        private File unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
                throws IOException {

            if (entry.getName().startsWith(".") || entry.getName().startsWith("_")) {
                return null;
            }

            if (!isInsideDirectory(new File(outputDir, entry.getName()), outputDir)) {
                return null;
            }


            if (entry.isDirectory()) {
                createDir(new File(outputDir, entry.getName()));
                return null;
            }

            File outputFile = new File(outputDir, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }

            BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            try {

                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }

            return outputFile;
        }

        /**
         * A failing mkdirs becomes a RuntimeException, which the install step's catch handles.
         */
        private void createDir(File dir) {

            if (dir.exists()) {
                return;
            }
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }

    }
    public void downloadCache(String url, int timestamp) {
        // Ignored while isDownloadingCache is true, so a second call does not start a parallel
        // thread.
        if (!isDownloadingCache) {
            isDownloadingCache = true;
            cacheDownloader = new CacheHandler(url, timestamp);
            cacheDownloader.start();
        }
    }

    public void pauseDownload() {
        if (cacheDownloader != null) {
            // Clears the flag at once, so downloadCache may start a new thread with the same
            // timestamp, which resumes the partial file.
            isDownloadingCache = false;
            cacheDownloader.doPause();
        }
    }

    public void cancelDownload() {
        if (cacheDownloader != null) {
            isDownloadingCache = false;
            cacheDownloader.doStop();

            // Also resets CACHE_LAST_TIMESTAMP to 0, so the earlier archive is no longer
            // registered.
            SharedPreferences.Editor editor = model.userDefaults.edit();
            editor.putInt(ATAppSettings.CACHE_LAST_TIMESTAMP, 0);
            editor.commit();

        }
    }

    // ---------------------------------------------------------------
    // handle class for background skin downloading
    // ---------------------------------------------------------------
    private class DownloadHandler extends Thread {

        // the url
        public String url = "";
        public File folder = null; // save folder for the downloaded skin

        /**
         * Parent of the skin_<dealer id> folder that the archive is extracted into.
         */
        public File destinationFolder = null;

        /**
         * Downloads the skin archive and replaces the skin folder with its contents. It then marks
         * the skin as unzipped and restarts the app through doRestart.
         */
        DownloadHandler(File _destinationFolder, File _folder, String _url) {

            super("downloadChapter");

            url = _url;
            folder = _folder;
            destinationFolder = _destinationFolder;

            setPriority(Thread.NORM_PRIORITY - 3);
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            OutputStream fileOutput = null;
            InputStream responseInput = null;
            File file = null;
            if (!url.equals("")) {
                try {

                    // The archive file is named after the dealer id.
                    String filename = "skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + ".zip";

                    URL sourceUrl = new URL(url);

                    file = new File(folder, filename);
                    urlConnection = (HttpURLConnection) sourceUrl.openConnection();

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(false);

                    float totalLoaded = 0f;
                    // Progress is counted before each buffer is added. For a 2000-byte archive the
                    // first buffer reports 0 and the last report stays below 100; progress(100)
                    // follows after extraction.
                    float lengthOfFile = urlConnection.getContentLength();

                    fileOutput = new FileOutputStream(file, true);

                    responseInput = new BufferedInputStream(urlConnection.getInputStream());

                    byte[] data = new byte[1024];
                    int count;
                    while ((count = responseInput.read(data)) != -1) {


                        Controller.this.progress((totalLoaded / lengthOfFile) * 100);
                        totalLoaded += count;
                        fileOutput.write(data, 0, count);
                    }

                    fileOutput.flush();
                    fileOutput.close();
                    responseInput.close();
                    urlConnection.disconnect();


                } catch (IOException e) {

                    // HttpURLConnection throws FileNotFoundException for a missing resource such
                    // as a 404. That case shows the alert, clears isDownloading and stops. Other
                    // I/O errors fall through to the install step.
                    if (e instanceof FileNotFoundException) {
                        Controller.this.progress(100);
                        ((Activity) currentActivity).runOnUiThread(new SkinFailure());
                        Controller.this.isDownloading = false;
                        return;
                    }
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                    try {
                        if (responseInput != null) responseInput.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        if (fileOutput != null) fileOutput.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                // remove actual directory
                File f = new File(destinationFolder, "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID);

                // File.delete removes a folder only when it is empty, so old skin files that the
                // archive does not overwrite may remain.
                if (f.exists()) {
                    f.delete();
                }
                if (file.exists()) {
                    try {

                        // Extracts into destinationFolder/skin_<dealer id>. This is the folder
                        // unzipLocalSkin uses when destinationFolder is the files directory, which
                        // is what checkForSkinUpdate passes.
                        String destinationPath = destinationFolder + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID;
                        ZipFile zipfile = new ZipFile(file);
                        for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                            ZipEntry entry = e.nextElement();
                            unzipEntry(zipfile, entry, destinationPath);
                        }

                        file.delete();

                    } catch (Exception e) {
                        // On an extraction error the alert is shown and the thread returns before
                        // SKIN_UNZIPPED is set, the skin is parsed and the app restarts.
                        Controller.this.debug(ATAppSettings.TAG_ERROR, e.getMessage());
                        Controller.this.progress(100);
                        ((Activity) currentActivity).runOnUiThread(new SkinFailure());
                        Controller.this.isDownloading = false;
                        return;
                    } finally {
                        file.delete();
                    }


                } else {
                    ((Activity) currentActivity).runOnUiThread(new SkinFailure());
                }

                // set update process finished
                Controller.this.isDownloading = false;

                // remove tempSkinURL
                model.tempSkinURL = "";


                // Set even when no archive existed, since the else branch above only posts the
                // failure alert.
                SharedPreferences.Editor editor = model.userDefaults.edit();
                editor.putBoolean(ATAppSettings.SKIN_UNZIPPED, true);
                editor.commit();


                Controller.this.progress(100);

                // The new skin is parsed before the views refresh and the app restarts from Main.
                Skin.getInstance().parseSkin();

                informViews();

                doRestart((Context) currentActivity);
            }
        }


        /**
         * Same rules as CacheHandler.unzipEntry: names starting with . or _ and paths leaving
         * outputDir are skipped, and copy failures propagate.
         */
        private File unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

            if (entry.getName().startsWith(".") || entry.getName().startsWith("_")) {
                return null;
            }

            if (!isInsideDirectory(new File(outputDir, entry.getName()), outputDir)) {
                return null;
            }

            if (entry.isDirectory()) {
                createDir(new File(outputDir, entry.getName()));
                return null;
            }

            File outputFile = new File(outputDir, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }

            BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            try {

                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }

            return outputFile;
        }

        private void createDir(File dir) {

            if (dir.exists()) {
                return;
            }
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }

    }

    // - - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - - 
    // download skin
    // - - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - - 


    public void downloadSkinFile(File destinationFolder, File file) {
        // While a download runs, a second call only shows the progress again. Otherwise
        // model.tempSkinURL must be non-empty; an empty value means no update, and the user is
        // told so.
        if (!isDownloading) {
            if (!model.tempSkinURL.equals("")) {


                isDownloading = true;

                getApplication().createSkinProgress();

                DownloadHandler download = new DownloadHandler(destinationFolder, file, model.tempSkinURL);
                download.start();

            } else {
                makeAlert(Translate.__("No update available"), "", null);
            }
        } else {
            getApplication().createSkinProgress();
        }
    }


    // ---------------------------------------------------------------
    // handle local zip
    // ---------------------------------------------------------------
    public Boolean unzipLocalSkin(File file) {
        try {

            // Extracts into filesDir/skin_<dealer id>/. finally deletes the archive whether
            // extraction succeeds or not, and SKIN_UNZIPPED is set only on success.
            String destinationPath = applicationContext.getFilesDir() + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/";

            ZipFile zipfile = new ZipFile(file);
            for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                unzipEntry(zipfile, entry, destinationPath);

            }

            // delete downloaded File
            file.delete();


        } catch (Exception e) {
            debug(ATAppSettings.TAG_ERROR, e.getMessage());
            return false;
        } finally {
            file.delete();
        }

        SharedPreferences.Editor editor = model.userDefaults.edit();
        editor.putBoolean(ATAppSettings.SKIN_UNZIPPED, true);
        editor.commit();

        return true;

    }


    /**
     * Also skips names containing /. so hidden files in subfolders are left out. A copy failure is
     * logged and the partly written file is returned, so the entries after it are still extracted.
     */
    private File unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

        File outputFile = null;

        if (entry.getName().startsWith("promo")) {
            Log.v("blab", "bla");
        }

        if (entry.getName().startsWith(".") || entry.getName().startsWith("_") || entry.getName().contains("/.")) {
            return outputFile;
        }

        if (!isInsideDirectory(new File(outputDir, entry.getName()), outputDir)) {
            return outputFile;
        }


        if (entry.isDirectory()) {
            createDir(new File(outputDir, entry.getName()));

        } else {

            outputFile = new File(outputDir, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }

            BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {

                IOUtils.copy(inputStream, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                outputStream.close();
                inputStream.close();
            }
        }

        return outputFile;
    }

    private void createDir(File dir) {

        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }

    }


    /**
     * Compares canonical paths, which resolve .. and symbolic links. With outputDir /data/skin,
     * entry ../etc/x resolves to /data/etc/x and is rejected. The appended separator also rejects
     * a sibling such as /data/skinny, while outputDir itself is accepted.
     */
    private boolean isInsideDirectory(File file, String outputDir) throws IOException {
        String base = new File(outputDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }


    public Boolean copyAndUnzipLocalSkin(File folder) {
        // Copies the bundled asset skin_<id>.skin into folder as skin_<id>.zip and hands it to
        // unzipLocalSkin. That method extracts into the files directory whatever folder was given.
        // An error while opening or writing the copy returns false.
        AssetManager assetManager = this.applicationContext.getAssets();

        String desiredFilename = "skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + ".zip";
        String filenameAssets = "skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + ".skin";

        InputStream in = null;
        OutputStream out = null;
        try {


            in = assetManager.open(filenameAssets);
            String destinationPath = folder + "/" + desiredFilename;
            out = new FileOutputStream(destinationPath);

            copyStream(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;


        } catch (Exception e) {
            Log.e(ATAppSettings.TAG_APPLICATION + "_error", "1: " + e.getStackTrace());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        File f = new File(folder, desiredFilename);

        return unzipLocalSkin(f);

    }

    /**
     * Copies in 4096-byte blocks until end of stream. Errors are logged, not thrown, so callers
     * cannot tell a partial copy from a full one.
     */
    public void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[4096];
            int count = 0;

            while ((count = is.read(bytes, 0, 4096)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (Exception e) {
            Log.e(ATAppSettings.TAG_APPLICATION + "_error", "1: " + e.getStackTrace());
        }
    }

    // --------------------------------------------------------------------------------------------
    // GRID COLUMN WIDTH
    // --------------------------------------------------------------------------------------------

    public void calculateColumnWidth() {

        // get size of the cellspacing
        int desiredCellSpacing = applicationContext.getResources().getDimensionPixelOffset(R.dimen.gridViewCellSpacing) / 2;
        // The spacing above is half the dimension, the same half that configureGridView applies
        // between cells.
        int desiredCellCorrection = applicationContext.getResources().getDimensionPixelOffset(R.dimen.gridViewCellCorrection);
        // get screen width
        WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        // Landscape is detected as width greater than height on the default display, so the result
        // reflects the orientation at the time of the call.
        Display display = wm.getDefaultDisplay();

        // Phones use 2 columns and tablets 3 in portrait; in landscape they use 4 and 5.
        float gridViewColumns = 2f;

        if (Model.isTablet) gridViewColumns = 3f;

        if (display.getWidth() > display.getHeight()) {
            gridViewColumns = 4f;
            if (Model.isTablet) gridViewColumns = 5f;
        }

        // One spacing is taken for each gap and for both edges, so columns + 1 in all. The rest is
        // split among the columns, then the correction is subtracted. At 1080 px with 2 columns,
        // half-spacing 10 and correction 2: (1080 - 3 × 10) / 2 - 2 = 523.
        float t = ((display.getWidth() - ((1f + gridViewColumns) * desiredCellSpacing)) / gridViewColumns) - desiredCellCorrection;

        int cbw = (int) t;

        // Stored for configureGridView.
        Model.columnWidth = cbw;
    }


    // configure Default GridView
    public void configureGridView(GridView gridView, AbsListView.OnScrollListener _scrollListener) {
        // set columns
        gridView.setNumColumns(-1);
        // set stretch mode
        gridView.setStretchMode(GridView.NO_STRETCH);
        // set columnwidth
        gridView.setColumnWidth(Model.columnWidth);
        // spacing

        gridView.setVerticalSpacing(applicationContext.getResources().getDimensionPixelOffset(R.dimen.gridViewCellSpacing) / 2);
        // setNumColumns(-1) above is GridView.AUTO_FIT with no stretching, so the number of
        // columns follows Model.columnWidth. calculateColumnWidth must therefore have run first.
        gridView.setHorizontalSpacing(applicationContext.getResources().getDimensionPixelOffset(R.dimen.gridViewCellSpacing) / 2);

        gridView.setOnScrollListener(_scrollListener);

        // set cache color hint
        gridView.setCacheColorHint(0x00000000);
        // padding
        gridView.setPadding(5, 5, 5, 0);

        // The 5 px padding above is raw pixels, not dp. Turning clipToPadding off lets items
        // scroll under it.
        gridView.setClipChildren(true);
        gridView.setClipToPadding(false);
        gridView.setDrawSelectorOnTop(true);

        gridView.setHorizontalFadingEdgeEnabled(false);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setFadingEdgeLength(0);


        gridView.setSelector(R.drawable.stub_grid);
    }

    public void configureListView(ListView listView) {
        listView.setSelector(R.drawable.selector);
    }


    // initialise default values in user defaults
    public void setupUserDefaults() {
        // Gives the device a random UUID the first time, while DEVICE_ID still reads as 0. The
        // other puts write back the value just read, so each missing key is stored with its
        // default; a stored false FIRST_RUN or true SKIN_UNZIPPED is left alone.
        SharedPreferences.Editor editor = model.userDefaults.edit();


        if (model.userDefaults.getString(ATAppSettings.DEVICE_ID, "0").equals("0")) {
            editor.putString(ATAppSettings.DEVICE_ID, UUID.randomUUID().toString());
        }



        Boolean firstRun = model.userDefaults.getBoolean(ATAppSettings.FIRST_RUN, true);

        if (firstRun) {
            editor.putBoolean(ATAppSettings.FIRST_RUN, true);
        }

        Boolean skinUnzipped = model.userDefaults.getBoolean(ATAppSettings.SKIN_UNZIPPED, false);

        if (!skinUnzipped) {
            editor.putBoolean(ATAppSettings.SKIN_UNZIPPED, false);
        }


        int promoStamp = model.userDefaults.getInt(ATAppSettings.PROMO_SHOWN, 0);

        if (promoStamp == 0) {
            editor.putInt(ATAppSettings.PROMO_SHOWN, 0);
        }

        editor.commit();
    }


    public void saveUserFormData(String key, String value) {
        // Form values share the preferences file used for settings, so a key equal to a setting's
        // name overwrites that setting.
        SharedPreferences.Editor editor = model.userDefaults.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getUserFormData(String key) {
        // Returns an empty string for a key never saved.
        String data = model.userDefaults.getString(key, "");
        return data;
    }



    public void saveDeviceOptions(String options) {
        // Stores the raw value of the x-device-options header, as handed over by
        // handleDeviceOptions.
        SharedPreferences.Editor editor = model.userDefaults.edit();
        editor.putString("x_device_options", options);
        editor.commit();
    }

    public String getDeviceOptions() {
        return model.userDefaults.getString("x_device_options", "");
    }


    public void savePopUpCountForKey(int count, String key) {
        // Pop-up counters share the settings preferences, keyed by the name parseMeta builds from
        // the pop-up id.
        SharedPreferences.Editor editor = model.userDefaults.edit();
        editor.putInt(key, count);
        editor.commit();
    }

    public int getPopUpCountForKey(String key) {
        return model.userDefaults.getInt(key, 0);
    }


    // Load Url ALERT DIALOG

    public void openUrlWithDialog(String template, String url) {
        // The (String, String) form that the link mappings invoke by reflection; it shows the
        // default leave-app text.
        openUrlWithDialog(template, url, null);
    }

    public void openUrlWithDialog(String template, final String url, String message) {

        // Text precedence: the homepage text, replaced for price links, replaced again by message
        // when one is given; message itself is passed through Translate.
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentAlertContext());
        builder.setMessage(Translate.__("You will leave the application for homepage"));
        builder.setCancelable(true);

        if (template.equals(Template.GET_LINK_PRICE)) {
            builder.setMessage(Translate.__("You will leave the application for price list"));
        }

        if (message != null) {
            builder.setMessage(Translate.__(message));
        }


        builder.setPositiveButton(Translate.__("Open link in Safari"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Confirming opens url in an outside app through ACTION_VIEW, started from
                // currentActivity.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ((Activity) currentActivity).startActivity(browserIntent);

            }
        });
        builder.setNegativeButton(Translate.__("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        AlertDialog alert = builder.create();
        alert.show();

    }


    // Navigate by template
    public void navigateToTemplate(Context context, String template, String linkPrefix, String link) {
        navigateToTemplate(context, template, linkPrefix, link, null);
    }

    public void navigateToTemplate(Context context, String template, String linkPrefix, String link, HashMap<String, String> dictionary) {

        // Unknown templates are only logged. A mapping with a selector calls that method of this
        // class by reflection with the template and linkPrefix + link. A mapping with a view class
        // starts that Activity.
        DDNavigator navigator = DDNavigator.getNavigatorForTemplate(template);

        if (navigator == null) {
            debug(ATAppSettings.TAG_LOG, "ViewController not found for template " + template);
            return;
        }

        if (navigator.selector != null) {
            // price and homepage links that are not plain http links are resolved by a request first
            if (template.equals(Template.GET_LINK_PRICE) || template.equals(Template.GET_LINK_HOMEPAGE))
            {
                // A null or absolute link is opened at once. Any other link goes through
                // loadLinkTemplates, and its response yields an absolute URL that _urlHandler
                // passes back here.
                if (link == null || link.startsWith("http")) {


                    debug(ATAppSettings.TAG_LOG, "handle " + template + " => " + linkPrefix + link);
                    Class thisClass = getClass();

                    try {
                        // getDeclaredMethod searches only Controller itself and also finds private
                        // methods such as getPdf. A missing method or one that throws is only
                        // logged.
                        Method m = thisClass.getDeclaredMethod(navigator.selector, navigator.params);

                        try {
                            m.invoke(this, template, linkPrefix + link);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();

                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                } else {
                    loadLinkTemplates(template, linkPrefix + link);
                }
            }

            else {
                debug(ATAppSettings.TAG_LOG, "handle " + template + " => " + linkPrefix + link);
                Class thisClass = getClass();
                try {
                    Method m = thisClass.getDeclaredMethod(navigator.selector, navigator.params);

                    try {
                        m.invoke(this, template, linkPrefix + link);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();

                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

            }
        } else if (navigator.viewClass != null) {

            // create intent to invoke view in UI thread
            debug(ATAppSettings.TAG_LOG, "active ViewController " + template + " => " + navigator.viewClass);
            Intent intent = new Intent().setClass(context, navigator.viewClass);
            intent.putExtra(ExtrasKeys.LINK, linkPrefix + link);
            intent.putExtra(ExtrasKeys.TEMPLATE, template);

            // Each entry is copied as a string extra and then removed through the iterator, so the
            // caller's map is empty afterwards.
            if (dictionary != null) {
                Iterator<Map.Entry<String, String>> it = dictionary.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    intent.putExtra(entry.getKey(), entry.getValue());
                    it.remove(); // avoids a ConcurrentModificationException
                }
            }


            // Single-mode templates start their own Activity. The rest open inside the parent tab
            // host, keyed by link, when there is one, and as a plain Activity otherwise.
            if (Template.launchSingleMode(template)) {
                context.startActivity(intent);

            } else {
                ATTabView tab = (ATTabView) ((Activity) context).getParent();
                if (tab != null) {
                    tab.startChildActivity(link, intent);
                } else {
                    context.startActivity(intent);
                }
            }

        } else {
            debug(ATAppSettings.TAG_LOG, "unknown mapping for template " + template);
        }

    }


    // - - - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -  - -

    public void loadLinkTemplates(String template, String link) {

        // Stops any earlier tracked request first, so only the latest one runs under
        // requestLoader. The response comes back to _urlHandler, which chooses the next step by
        // parser type.
        if (requestLoader != null) {
            requestLoader.stop();
            requestLoader = null;
        }

        requestLoader = new LoadingController((Context) currentActivity);

        sendRequest((Context) currentActivity, template, link, _urlHandler, requestLoader);
    }

    public void loadFavoriteToolList(String template, String link) {

        // Same flow as loadLinkTemplates; _urlHandler shows the returned tool list as the
        // favorites menu.
        if (requestLoader != null) {
            requestLoader.stop();
            requestLoader = null;
        }

        requestLoader = new LoadingController((Context) currentActivity);

        sendRequest((Context) currentActivity, template, link, _urlHandler, requestLoader);
    }

    public void loadRequestList(String template, String link) {

        // Same flow; _urlHandler shows the returned entries through showRequestList.
        if (requestLoader != null) {
            requestLoader.stop();
            requestLoader = null;
        }

        requestLoader = new LoadingController((Context) currentActivity);

        sendRequest((Context) currentActivity, template, link, _urlHandler, requestLoader);
    }




    // show AlertView for RequestList
    public void showRequestList(String title) {
        // Builds the choices from the names in requestList, which must already be set. A pick
        // navigates to the entry's template with an empty prefix.
        CharSequence[] items = new CharSequence[requestList.size()];

        for (int i = 0; i < items.length; i++) {
            ATCatalogueListVO f = requestList.get(i);
            items[i] = f.name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentAlertContext());
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final ATCatalogueListVO selection = requestList.get(which);
                navigateToTemplate((Activity) currentActivity, selection.template, "", selection.link);

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Bound to the Looper of the thread that built the singleton, like pdfLoadingHandler. The
     * bundle carries either an error or, under RESULT, the id of a parser in model.parserCache;
     * the parser's class picks the follow-up.
     */
    private Handler _urlHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String error = null;
            if (bundle != null) {
                error = bundle.getString(ATVSRRequest.ERROR);
            }

            // A parse error only shows the generic alert.
            if (error != null && error.equals(ATAppSettings.PARSE_ERROR)) {
                Controller.this.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
            } else {

                if (bundle != null) {
                    String _parserID = bundle.getString(ATVSRRequest.RESULT);

                    IATParser parser = model.parserCache.get(_parserID);

                    // Link parsers yield an absolute URL, so the second navigateToTemplate call
                    // opens it directly instead of requesting again.
                    if (parser instanceof ParserGetLinkHomepage) {
                        ParserGetLinkHomepage p = (ParserGetLinkHomepage) model.parserCache.get(_parserID);
                        if (p != null) {
                            navigateToTemplate((Context) Controller.this.currentActivity, Template.GET_LINK_HOMEPAGE, "", p.urlLink);
                        }
                    } else if (parser instanceof ParserGetLinkPrice) {
                        ParserGetLinkPrice p = (ParserGetLinkPrice) model.parserCache.get(_parserID);
                        if (p != null) {
                            navigateToTemplate((Context) Controller.this.currentActivity, Template.GET_LINK_PRICE, "", p.urlLink);
                        }
                    } else if (parser instanceof ParserGetRequestList) {

                        ParserGetRequestList p = (ParserGetRequestList) model.parserCache.get(_parserID);

                        requestList = p.dataProvider;

                        showRequestList(p.title);

                    } else if (parser instanceof ParserGetFavoriteToolList) {

                        ParserGetFavoriteToolList p = (ParserGetFavoriteToolList) model.parserCache.get(_parserID);


                        ATFavoriteJSONModel favorites = new ATFavoriteJSONModel();


                        // With no saved favorites, outside the favorites screen, download and
                        // share are dropped. On the favorites screen, show, add and share are
                        // dropped. Anywhere else only share is dropped, so share never reaches the
                        // menu.
                        if (favorites.dataProvider.size() == 0 && !(currentActivity instanceof ATFavoriteListViewController)) {

                            ArrayList<ATCatalogueListVO> newList = new ArrayList<ATCatalogueListVO>();

                            for (ATCatalogueListVO item : p.dataProvider) {

                                if (!item.template.equals(Template.DOWNLOAD_FAVORITES) && !item.template.equals(Template.SHARE_FAVORITES)) {
                                    newList.add(item);
                                }
                            }

                            requestList = newList;

                        } else if (currentActivity instanceof ATFavoriteListViewController) {

                            ArrayList<ATCatalogueListVO> newList = new ArrayList<ATCatalogueListVO>();
                            for (ATCatalogueListVO item : p.dataProvider) {
                                if (!item.template.equals(Template.SHOW_FAVORITES) && !item.template.equals(Template.ADD_TO_FAVORITES) && !item.template.equals(Template.SHARE_FAVORITES)) {
                                    newList.add(item);
                                }
                            }
                            requestList = newList;
                        } else {

                            ArrayList<ATCatalogueListVO> newList = new ArrayList<ATCatalogueListVO>();

                            for (ATCatalogueListVO item : p.dataProvider) {

                                if (!item.template.equals(Template.SHARE_FAVORITES)) {
                                    newList.add(item);
                                }
                            }
                            requestList = newList;
                        }

                        showFavoriteList();


                    } else if (parser instanceof ParserGenerate_pdf) {
                        ParserGenerate_pdf p = (ParserGenerate_pdf) parser;
                        // Marks the next getPdf call as coming from the favorites flow, which
                        // changes its dialog texts.
                        didLoadFavorites = true;
                        navigateToTemplate((Context) Controller.this.currentActivity, Template.GET_PDF, "", p.pdfUrl);
                    }

                }
                // Reached for every parser type once a bundle is handled, ending the tracked
                // request.
                requestLoader.stop();
            }
        }
    };

    public void showFavoriteList() {
        // Like showRequestList, but titled Favorites. A pick is handled here by
        // handleFavoriteChoice instead of being navigated to.
        CharSequence[] items = new CharSequence[requestList.size()];

        for (int i = 0; i < items.length; i++) {
            ATCatalogueListVO f = requestList.get(i);
            items[i] = f.name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentAlertContext());
        builder.setTitle(Translate.__("Favorites"));
        builder.setCancelable(true);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final ATCatalogueListVO selection = requestList.get(which);
                handleFavoriteChoice(selection.template);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    public void handleFavoriteChoice(String template) {


        if (template.equals(Template.ADD_TO_FAVORITES)) {

            ATFavoriteJSONItem item = new ATFavoriteJSONItem();

            // On a family screen the first product of its list is saved. On a product screen the
            // gallery image at the current index is used with the screen's own link and an empty
            // prefix. Either way the favorite opens as GET_PRODUCT.
            if (currentActivity instanceof ATFamilyViewController) {

                ATFamilyViewController view = (ATFamilyViewController) currentActivity;
                ATFamilyProductVO product = view.family.product_list.get(0);

                item.image = product.image_host + product.image;

                item.name = product.name;
                item.link = product.link;
                item.linkPrefix = product.link_prefix;


                item.template = Template.GET_PRODUCT;

            } else if (currentActivity instanceof ATProductViewController) {

                ATProductViewController view = (ATProductViewController) currentActivity;

                ATProductGalleryVO gallery = view.family.gallery.get(view.currentImageIndex);

                item.image = view.family.image_host + gallery.image;

                item.name = view.family.name;
                item.link = view.link;
                item.linkPrefix = "";

                item.template = Template.GET_PRODUCT;
            }

            // The item is added and the whole list is written back.
            ATFavoriteJSONModel favorites = new ATFavoriteJSONModel();

            favorites.addToFavorites(item);

            favorites.saveFavorites();

        } else if (template.equals(Template.SHOW_FAVORITES)) {
            navigateToTemplate((Activity) currentActivity, Template.GET_FAVORITES, "", "");

        } else if (template.equals(Template.DOWNLOAD_FAVORITES)) {

            // Product ids are cut from each favorite link and joined with commas:
            // /promat/getProduct/id/12 and /promat/getFamily/id/7 give 12,7. That text is
            // Base64-encoded into the generator URL.
            String ids = "";
            String sep = "";

            ATFavoriteJSONModel favorites = new ATFavoriteJSONModel();

            for (ATFavoriteJSONItem fav : favorites.dataProvider) {
                ids += sep;

                String productId = fav.link.replace("/id/", "").replace("/promat/getFamily", "").replace("/promat/getProduct", "");

                ids += productId;
                sep = ",";
            }


            String b64 = Base64.encodeToString(ids.getBytes(), Base64.DEFAULT);

            String generatorUrl = ATAppSettings.AT_PDFGENERATOR_URL + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + Template.GENERATE_PDF + "/" + b64 + "/2";

            // Base64.DEFAULT wraps lines and ends with a newline, so every newline is removed
            // before the text goes into the URL.
            generatorUrl = generatorUrl.replace("\n", "");

            requestLoader = new LoadingController((Context) currentActivity);
            // The response is parsed as GENERATE_PDF, so _urlHandler opens the returned PDF
            // through GET_PDF.
            sendRequest(applicationContext, Template.GENERATE_PDF, generatorUrl, _urlHandler, requestLoader);

        } else if (template.equals(Template.SHARE_FAVORITES)) {

            // Same as the download branch except for the final path segment, 1 instead of 2.
            String ids = "";
            String sep = "";

            ATFavoriteJSONModel favorites = new ATFavoriteJSONModel();

            for (ATFavoriteJSONItem fav : favorites.dataProvider) {
                ids += sep;

                String productId = fav.link.replace("/id/", "").replace("/promat/getFamily", "").replace("/promat/getProduct", "");

                ids += productId;
                sep = ",";
            }


            String b64 = Base64.encodeToString(ids.getBytes(), Base64.DEFAULT);

            String generatorUrl = ATAppSettings.AT_PDFGENERATOR_URL + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + Template.GENERATE_PDF + "/" + b64 + "/1";

            generatorUrl = generatorUrl.replace("\n", "");

            requestLoader = new LoadingController((Context) currentActivity);
            sendRequest(applicationContext, Template.GENERATE_PDF, generatorUrl, _urlHandler, requestLoader);

        }

    }

    public void checkForSkinUpdate(String template, String link) {
        // Invoked by reflection for GET_RELOAD. The skin is extracted into the files directory and
        // downloaded into the private downloads folder, created with mode 0.
        debug(ATAppSettings.TAG_LOG, "handle getReload");
        Controller.getInstance().downloadSkinFile(applicationContext.getFilesDir(), applicationContext.getDir("downloads", 0));
    }


    public Context getCurrentAlertContext() {
        // Inside a tab host the application context is returned; otherwise the current Activity
        // itself, which dialogs and Toasts then use.
        ATTabView tab = (ATTabView) ((Activity) currentActivity).getParent();

        if (tab == null) {
            return (Context) currentActivity;
        } else {
            return applicationContext;
        }

    }

    /**
     * navigateUpTo needs API level 16, so the annotation marks this method; it returns
     * currentActivity's stack to Main.
     */
    @TargetApi(16)
    public void restart(Context context)
    {
        ((Activity)currentActivity).navigateUpTo(new Intent((Activity) context, Main.class));
    }



    /**
     * Static so the skin thread and the home button can call it with any Context. Clears the
     * in-memory image cache, then starts Main with NEW_TASK and CLEAR_TASK, which finish every
     * Activity of the task before Main appears.
     */
    public static void doRestart(Context c) {
        SmartImageLoader.getSharedInstance(c).clearMemoryCache();


        Intent intent = new Intent().setClass(c, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(intent);
    }



    public Button addHomeButton(final Context context, RelativeLayout titlebar) {




        // add home button to header
        Boolean showHomeButton = Skin.getInstance().getBoolValue("showhomebutton");


        Button button = null;
        if (showHomeButton) {
            final Button homeButton = new Button(context);
            button = homeButton;
            // The icon arrives asynchronously and the tinted drawable is set in the callback, so
            // the button starts without a background and keeps none if the bitmap is null.
            Skin.getInstance().getColorizedBitmap(Skin.HOME, Skin.ICONS, context, new SmartImageLoaderHandler() {
                public void run() {

                    if (bitmap != null) {
                        BitmapDrawable bm = new BitmapDrawable(bitmap);
                        bm.setTargetDensity(Model.density);

                        bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR, Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);

                        homeButton.setBackgroundDrawable(bm);
                    }
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dpToPxRounded(40.0F), Utils.dpToPxRounded(40.0F));
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.leftMargin = Utils.dpToPxRounded(5.0F);


            button.setLayoutParams(lp);

            // Pressing it restarts the app from Main, dropping every open screen.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doRestart(context);
                }
            });

            if (titlebar != null) {

                titlebar.addView(button);
            }
        }

        return button;
    }


    public void share(final String  shareText) {


        // Offers shareText through the system chooser, with a translated subject and chooser
        // title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, Translate.__("sharing_subject")); // subject
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText); // text

        getCurrentAlertContext().startActivity(Intent.createChooser(intent, Translate.__("share_chooser_text")));

    }


}
