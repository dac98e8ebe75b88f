/*
 * Picks a JSON configuration by comparing the "version" of the copy in the app's assets with the
 * copy cached in app-private storage, then starts background work: downloading a remote
 * configuration, downloading the images it names, and refreshing an event cache through
 * FNPEventController. All of this state lives in one shared instance. Each background job
 * increments a counter before it starts and decrements it when it finishes. When the counter
 * reaches zero, the handler registered by configure or configureWithVersion is called, and it
 * reports failure if any job set the shared error flag. The getters and loadFanzoneImage read the
 * chosen configuration and the context that configure stores, so they return null until a
 * configure call has succeeded.
 */
package com.evmerel.Evmerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FNPFanzone {
    /**
     * Called once the background work started by configure has finished; success is false if any
     * download or the event cache update failed.
     */
    public interface ConfigurationResultHandler {
        void handle(Boolean success);
    }

    /**
     * Same as ConfigurationResultHandler, but also reports whether a higher-versioned
     * configuration (bundled or remote) replaced the one in use.
     */
    public interface ConfigurationResultHandlerWithVersion {
        void handleWithVersion(Boolean success, Boolean configChanged);
    }

    /**
     * Package-visible identifier values and JSON keys that other classes in the package use to
     * read configuration elements.
     */
    static final String FNPFanzoneConfigIDValueFanbingo = "fanbingo";
    static final String FNPFanzoneConfigIDValueNetworkFanbingo = "sl_fanbingo";
    static final String FNPFanzoneConfigIDValueLightshow = "lightshow";
    static final String FNPFanzoneConfigIDValuePulse = "pulse";
    static final String FNPFanzoneConfigIDValueSoundcheck = "soundcheck";
    static final String FNPFanzoneConfigIDValueOnline = "online";
    static final String FNPFanzoneConfigIDValueRaffle = "raffle";
    static final String FNPFanzoneConfigIDValueDefault = "default";

    static final String FNPFanzoneConfigKeyTitle = "title";
    static final String FNPFanzoneConfigKeySubtitle = "subtitle";
    static final String FNPFanzoneConfigKeyID = "id";
    static final String FNPFanzoneConfigKeyIcon = "icon";

    static final String FNPFanzoneConfigKeyRegularFontName = "regular_font_name";
    static final String FNPFanzoneConfigKeyBoldFontName = "bold_font_name";
    static final String FNPFanzoneConfigKeyForegroundColor = "foreground_color";
    static final String FNPFanzoneConfigKeyBackgroundColor = "background_color";
    static final String FNPFanzoneConfigKeyHighlightColor = "highlight_color";
    static final String FNPFanzoneConfigKeyButtonColor = "button_color";
    static final String FNPFanzoneConfigKeyScrollingEnabled = "scrolling_enabled";

    static final String FNPFanzoneConfigKeyURL = "url";

    static final String FNPFanzoneConfigKeyFanzoneGradient = "fanzone_gradient";
    static final String FNPFanzoneConfigKeyFanzoneImage = "fanzone_image";
    static final String FNPFanzoneConfigKeyFanzoneSponsorHeaderImage = "fanzone_sponsor_header_image";
    static final String FNPFanzoneConfigKeyFanzoneSponsorFooterImage = "fanzone_sponsor_footer_image";
    static final String FNPFanzoneConfigKeySponsorImage = "sponsor_image";

    /**
     * Top-level sections of the configuration JSON, read only inside this class.
     */
    private static final String FNPFanzoneConfigKeyFanzone = "fanzone";
    private static final String FNPFanzoneConfigKeyAppearance = "appearance";
    private static final String FNPFanzoneConfigKeyClient = "client";

    private static final String FNPFanzoneConfigKeyEventGroupSelector = "event_group_selector";
    private static final String FNPFanzoneConfigKeyAppSelector = "app_selector";
    private static final String FNPFanzoneConfigKeyVersion = "version";

    /**
     * The same name is used for the asset file and for the cache file in private storage.
     */
    private static final String FNPFanzoneConfigFilename = "FNPFanzone.json";

    /**
     * Created on first use by sharedInstance and cleared by purge.
     */
    private static FNPFanzone sharedInstance = null;

    /**
     * Set by any failed background job. It is reset only at the start of configure or
     * configureWithVersion, so one failure turns the whole run into a failure.
     */
    private boolean backgroundProcessError;
    /**
     * Background jobs still in flight. The registered handler is called each time this returns to
     * zero.
     */
    private int backgroundProcessCount;

    private Context context;
    private ConfigurationResultHandler resultHandler;
    private ConfigurationResultHandlerWithVersion resultHandlerWithVersion;

    /**
     * True when this configure run replaced the configuration with a higher version. It is passed
     * to handleWithVersion.
     */
    private Boolean configDidChange = false;
    boolean isConfigured = false;
    private JSONObject configuration = null;

    /**
     * Image downloads started but not yet completed successfully. When the last one succeeds, the
     * configuration, now holding local file paths, is written back to the cache.
     */
    private int pendingDownloads = 0;

    /**
     * Returns the shared instance, creating it on the first call.
     */
    static FNPFanzone sharedInstance()
    {
        if (sharedInstance == null)
            sharedInstance = new FNPFanzone();
        return sharedInstance;
    }

    /**
     * Drops only the static reference, so the next sharedInstance call builds a fresh instance
     * with no configuration or context. Existing references still point to the old object.
     */
    void purge(){
        sharedInstance = null;
    }

    private FNPFanzone() {
    }

    /**
     * Returns false without starting any background work if the bundled configuration is missing
     * or invalid, or if either version cannot be read. Otherwise it returns true at once, while
     * the download and event cache update continue asynchronously and resultHandler is called
     * later. Example: bundled version 5 and cached version 3 select the bundled copy, write it to
     * the cache and set configDidChange; a cached version of 7 keeps the cached copy.
     */
    public static boolean configure(@NonNull Context context, @Nullable ConfigurationResultHandler resultHandler){
        FNPFanzone fanzone = sharedInstance();
        fanzone.context = context;
        fanzone.configDidChange = false;
        fanzone.backgroundProcessError = false;
        boolean result = false;

        // Read failures on the cache, such as a missing file on first launch, come back as null
        // rather than throwing.
        JSONObject cachedConfiguration = fanzone.loadConfigurationFromCache();
        JSONObject bundledConfiguration = fanzone.loadConfigurationFromBundle();

        // The bundled copy is required even when a valid cached copy exists.
        if (bundledConfiguration == null || !fanzone.validateConfiguration(bundledConfiguration)) {
            return result;
        } else if (cachedConfiguration == null || !fanzone.validateConfiguration(cachedConfiguration)) {
            // A missing or invalid cache is replaced by the bundled copy. This does not count as a
            // configuration change.
            fanzone.writeConfigurationToCache(bundledConfiguration);
            fanzone.configuration = bundledConfiguration;
        } else{
            try{
                // getLong throws if "version" is absent or not numeric. The catch below then
                // returns false, although context and the flags have already been reset.
                long cachedVersion = cachedConfiguration.getLong("version");
                long bundledVersion = bundledConfiguration.getLong("version");

                if (bundledVersion > cachedVersion) {
                    fanzone.writeConfigurationToCache(bundledConfiguration);
                    fanzone.configuration = bundledConfiguration;
                    fanzone.configDidChange = true;
                } else {
                    fanzone.configuration = cachedConfiguration;
                }
            } catch (Exception e){
                return result;
            }
        }

        // Runs after the configuration field is set, so the chosen copy is in place when the
        // appearance controller is updated.
        FNPAppearanceController.sharedInstance().updateConfiguration(context);

        // Only one handler kind is active at a time. Clearing the other keeps
        // decreaseBackgroundProcessCount from calling a handler left over from a previous
        // configure call.
        fanzone.resultHandler = resultHandler;
        fanzone.resultHandlerWithVersion = null;
        // Both calls increment the counter before starting their async work, so the handler cannot
        // run until both have finished.
        fanzone.updateConfiguration();
        fanzone.updateEventCache();

        fanzone.isConfigured = true;
        return true;
    }

    /**
     * Uses the same selection rules as configure, but registers a handler that also receives
     * configDidChange. Unlike configure, it does not update the appearance controller here; that
     * happens when the configuration download completes.
     */
    public static boolean configureWithVersion(@NonNull Context context, @Nullable ConfigurationResultHandlerWithVersion resultHandler){
        FNPFanzone fanzone = sharedInstance();
        fanzone.context = context;
        fanzone.configDidChange = false;
        fanzone.backgroundProcessError = false;
        boolean result = false;

        JSONObject cachedConfiguration = fanzone.loadConfigurationFromCache();
        JSONObject bundledConfiguration = fanzone.loadConfigurationFromBundle();

        if (bundledConfiguration == null || !fanzone.validateConfiguration(bundledConfiguration)) {
            return result;
        } else if (cachedConfiguration == null || !fanzone.validateConfiguration(cachedConfiguration)) {
            fanzone.writeConfigurationToCache(bundledConfiguration);
            fanzone.configuration = bundledConfiguration;
        } else{
            try{
                long cachedVersion = cachedConfiguration.getLong("version");
                long bundledVersion = bundledConfiguration.getLong("version");

                if (bundledVersion > cachedVersion) {
                    fanzone.writeConfigurationToCache(bundledConfiguration);
                    fanzone.configuration = bundledConfiguration;
                    fanzone.configDidChange = true;
                } else {
                    fanzone.configuration = cachedConfiguration;
                }
            } catch (Exception e){
                return result;
            }
        }

        // Same handler swap as in configure, with the roles reversed.
        fanzone.resultHandlerWithVersion = resultHandler;
        fanzone.resultHandler = null;
        fanzone.updateConfiguration();
        fanzone.updateEventCache();

        fanzone.isConfigured = true;
        return true;
    }

    /**
     * A configuration is valid when its "client" object holds non-empty event_group_selector and
     * app_selector strings. A missing client object or key throws and counts as invalid. Example:
     * an event_group_selector of "" yields false. The version is not checked here, so a copy that
     * passes can still fail the version read in configure.
     */
    private boolean validateConfiguration(JSONObject configuration) {
        boolean result = true;
        try {
            String eventGroupID = configuration.getJSONObject(FNPFanzoneConfigKeyClient).getString(FNPFanzoneConfigKeyEventGroupSelector);
            String appID = configuration.getJSONObject(FNPFanzoneConfigKeyClient).getString(FNPFanzoneConfigKeyAppSelector);
            result = eventGroupID.length() >= 1 && appID.length() >= 1;
            if (result == false) {
                Log.e("FNPFanzone", "Error parsing Evmerel configuration file.");
            }
        } catch (Exception e) {
            Log.e("FNPFanzone", "Error parsing Evmerel configuration file.");
            result = false;
        }
        return result;
    }

    /**
     * Reads the asset line by line and joins the lines without separators. This still parses as
     * JSON, because line breaks there are only whitespace between tokens. Any failure is logged
     * and yields null.
     */
    private JSONObject loadConfigurationFromBundle(){
        JSONObject result = null;
        try {
            InputStream is = context.getResources().getAssets().open(FNPFanzoneConfigFilename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder jsonString = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                jsonString.append(line);
            }

            bufferedReader.close();
            isr.close();
            is.close();

            // Throws if the text is not a JSON object; the catch below then leaves the result
            // null.
            result =  new JSONObject(jsonString.toString());
        } catch (Exception e) {
            Log.e("FNPFanzone", "Error parsing bundled Fanzone configuration file. Make sure FNPFanzone.json is a valid JSON and located in your projects assets folder.");
        }
        return result;
    }

    /**
     * Reads the cache the same way from app-private files. A missing file or a parse error
     * silently yields null.
     */
    private JSONObject loadConfigurationFromCache(){
        JSONObject result = null;
        try {
            FileInputStream is = context.openFileInput(FNPFanzoneConfigFilename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder jsonString = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                jsonString.append(line);
            }

            bufferedReader.close();
            isr.close();
            is.close();

            result = new JSONObject(jsonString.toString());
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the cache file in private mode. Failures are only logged, so the in-memory
     * configuration stays in use even if it was not persisted.
     */
    private void writeConfigurationToCache(JSONObject configuration) {
        try {
            FileOutputStream fos = context.openFileOutput(FNPFanzoneConfigFilename, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter bufferedWriter = new BufferedWriter(osw);
            bufferedWriter.write(configuration.toString());

            bufferedWriter.flush();
            bufferedWriter.close();
            osw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("FNPFanzone", "Error writing data to Cache. File not found.");
        } catch (IOException e) {
            Log.e("FNPFanzone", "Error writing data to Cache. I/O exception.");
        }
    }

    /**
     * Must run before a job starts its async work so the counter cannot reach zero early.
     */
    private void increaseBackgroundProcessCount(){
        backgroundProcessCount++;
    }

    /**
     * resultHandler takes precedence when both are set. Example run with two images: config
     * download and event update raise the count to 2, cacheImages adds 2 to make 4, the download's
     * decrement gives 3, the two images bring it to 1, and the event update's decrement reaches 0
     * and calls the handler.
     */
    private void decreaseBackgroundProcessCount(){
        backgroundProcessCount--;
        if (backgroundProcessCount == 0 && resultHandler != null){
            resultHandler.handle(backgroundProcessError ? false : true);
        } else if (backgroundProcessCount == 0 && resultHandlerWithVersion != null){
            resultHandlerWithVersion.handleWithVersion(backgroundProcessError ? false : true, configDidChange);
        }
    }

    /**
     * A "debugServerPath" string in shared preferences selects an alternate host. Otherwise the
     * URL is built from the event group selector of the configuration just chosen.
     */
    private void updateConfiguration(){
        increaseBackgroundProcessCount();
        SharedPreferences settings = context.getSharedPreferences("com.evmerel.Evmerel", Context.MODE_PRIVATE);

        String debug = settings.getString("debugServerPath", null);

        String urlString;
        if (debug != null){
            urlString = "http://debug.example/" + debug + "/fanzone.json";
        } else {
            urlString = "https://storage.googleapis.com/static.example/appmanager/v1/event-group/" + getEventGroupSelector() + "/fanzone.json";
        }
        DownloadFanzoneConfigurationTask downloadTask = new DownloadFanzoneConfigurationTask();
        // The download runs off the main thread. Its onPostExecute decrements the counter that was
        // incremented above.
        downloadTask.execute(urlString);
    }

    /**
     * Fetches the remote configuration text in the background. onPostExecute then compares
     * versions on the main thread.
     */
    private class DownloadFanzoneConfigurationTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            String result = null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The connection attempt gives up after 5000 ms. Disabling caches forces a fresh
                // copy of the file to be fetched.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setUseCaches(false);

                StringBuilder response = new StringBuilder();
                int responseCode = urlConnection.getResponseCode();
                // Any status below 400 counts as success and its body is read. A status of 400 or
                // above returns null, which onPostExecute records as an error.
                if (responseCode < 400){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null){
                        response.append(line);
                    }
                    reader.close();
                    urlConnection.disconnect();
                    result = response.toString();
                } else {
                    Log.i("FNPFanzone", "No online Fanzone config found.");
                }
            }catch(MalformedURLException e) {
                Log.e("FNPFanzone", "Found invalid URL for configuration file.");
            }catch(IOException e) {
                Log.e("FNPFanzone", "Could not open connection to download configuration file.");
            }
            return result;
        }

        /**
         * The remote copy replaces the configuration only if its version is strictly greater.
         * Example: remote version 8 against a current 7 is cached and marked as a change. A parse
         * error or missing version is only logged and does not set the error flag; only a failed
         * download (null) does.
         */
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject remoteConfiguration = new JSONObject(result);
                    long remoteVersion = remoteConfiguration.getLong("version");
                    long cachedVersion = configuration.getLong("version");

                    int comparisonResult = Long.compare(remoteVersion, cachedVersion);

                    if (comparisonResult > 0) {
                        Log.i("FNPFanzone", "Fanzone config updated.");
                        writeConfigurationToCache(remoteConfiguration);
                        configuration = remoteConfiguration;
                        configDidChange = true;
                        FNPAppearanceController.sharedInstance().updateConfiguration(context);
                    } else {
                        Log.i("FNPFanzone", "No updated Fanzone config found.");
                    }
                } catch (Exception e) {
                    Log.e("FNPFanzone", "Error parsing Fanzone config. " + e.getMessage());
                }
            } else {
                backgroundProcessError = true;
            }

            // Image caching runs after every download attempt, whether or not the configuration
            // changed. cacheImages increments the counter for each image before the decrement
            // below, so the handler waits for the images too.
            FNPFanzone fanzone = FNPFanzone.this;
            fanzone.cacheImages();
            FNPAppearanceController.sharedInstance().updateConfiguration(context);
            fanzone.decreaseBackgroundProcessCount();
        }
    }

    private void cacheImages() {
        JSONObject appearance = getAppearanceConfiguration();
        if (appearance != null) {
            String imageID = appearance.optString(FNPFanzoneConfigKeyFanzoneSponsorHeaderImage);
            if (imageID != null && imageID.startsWith("https://")) {
                pendingDownloads++;
                increaseBackgroundProcessCount();
                DownloadImageTask task = new DownloadImageTask();
                // The task edits this object. Because org.json returns the nested object itself
                // rather than a copy, the edit lands inside configuration, and that is what gets
                // persisted.
                task.fanzoneConfigObject = getAppearanceConfiguration();
                task.objectImageKey = FNPFanzoneConfigKeyFanzoneSponsorHeaderImage;
                task.execute(imageID);
            }

            imageID = appearance.optString(FNPFanzoneConfigKeyFanzoneSponsorFooterImage);
            if (imageID != null && imageID.startsWith("https://")) {
                pendingDownloads++;
                increaseBackgroundProcessCount();
                DownloadImageTask task = new DownloadImageTask();
                task.fanzoneConfigObject = getAppearanceConfiguration();
                task.objectImageKey = FNPFanzoneConfigKeyFanzoneSponsorFooterImage;
                task.execute(imageID);
            }

            imageID = appearance.optString(FNPFanzoneConfigKeyFanzoneImage);
            if (imageID != null && imageID.startsWith("https://")) {
                pendingDownloads++;
                increaseBackgroundProcessCount();
                DownloadImageTask task = new DownloadImageTask();
                task.fanzoneConfigObject = getAppearanceConfiguration();
                task.objectImageKey = FNPFanzoneConfigKeyFanzoneImage;
                task.execute(imageID);
            }
        }

        // Null covers a missing, non-array or empty fanzone section alike.
        ArrayList<JSONObject> fanzoneObjects = getFanzoneElements();
        if (fanzoneObjects != null) {
            for (JSONObject fobject : fanzoneObjects) {
                String imageID = fobject.optString(FNPFanzoneConfigKeySponsorImage);
                if (imageID != null && imageID.startsWith("https://")) {
                    pendingDownloads++;
                    increaseBackgroundProcessCount();
                    DownloadImageTask task = new DownloadImageTask();
                    task.fanzoneConfigObject = fobject;
                    task.objectImageKey = FNPFanzoneConfigKeySponsorImage;
                    task.execute(imageID);
                }
            }
        }
    }

    /**
     * Downloads one image into private storage, named after the last segment of its URL path. On
     * success it rewrites the given key on the owning JSON object to point at the local file.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, String> {
        JSONObject fanzoneConfigObject;
        String objectImageKey;

        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            try{
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setUseCaches(false);

                int responseCode = urlConnection.getResponseCode();
                if (responseCode < 400){
                    // Example: a URL path of /a/b/logo.png gives the file name "logo.png".
                    String filename = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
                    InputStream in = urlConnection.getInputStream();
                    FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    byte[] buffer = new byte[4096];
                    int n;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.close();
                    urlConnection.disconnect();
                    result = filename;
                }
            }catch(MalformedURLException e) {
                Log.e("FNPFanzone", "Found invalid URL for configuration file.");
            }catch(IOException e) {
                Log.e("FNPFanzone", "Could not open connection to download configuration file.");
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // A failure sets the error flag but does not decrement pendingDownloads. The
            // configuration is then not re-persisted in this run, and the https URL stays in place
            // for a later attempt.
            if (result == null) {
                Log.i("FNPFanzone", "Error downloading image resource.");
                FNPFanzone.this.backgroundProcessError = true;
                FNPFanzone.this.decreaseBackgroundProcessCount();
            } else {
                try {
                    fanzoneConfigObject.put(objectImageKey, "file://" + result);
                }catch (Exception e) {
                    Log.i("FNPFanzone", "Error updating Configuration image resource.");
                }
                FNPFanzone fanzone = FNPFanzone.this;
                fanzone.pendingDownloads = fanzone.pendingDownloads - 1;
                // Persist the configuration with local image paths once all downloads are done
                if (fanzone.pendingDownloads == 0){
                    fanzone.writeConfigurationToCache(fanzone.configuration);
                }
                fanzone.decreaseBackgroundProcessCount();
            }
        }
    }

    /**
     * Counted as a background job like the downloads. It uses the event group selector of the
     * current configuration, and its callback decrements the counter on both success and failure.
     */
    private void updateEventCache() {
        increaseBackgroundProcessCount();
        FNPEventController eventController = FNPEventController.sharedInstance();
        // Context and group ID are set on the shared event controller before the update, which
        // depends on them.
        eventController.context = context;
        eventController.setEventGroupID(getEventGroupSelector());
        eventController.updateEventCache(new FNPEventController.CacheUpdateHandler() {
            @Override
            public void handle(FNPEventController.CacheUpdateErrorCode errorCode) {
                if (errorCode == FNPEventController.CacheUpdateErrorCode.DownloadsFinishedSuccessfully) {
                    Log.i("FNPFanzone", "Event Cache Update succeeded.");

                    SharedPreferences settings = context.getSharedPreferences("com.evmerel.Evmerel", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Stores seconds rather than milliseconds: 90500 ms becomes 90.
                    editor.putLong("lastEventCacheUpdate", System.currentTimeMillis() / 1000);
                    editor.apply();
                } else {
                    Log.i("FNPFanzone", "Event Cache Update failed.");
                    backgroundProcessError = true;
                }
                decreaseBackgroundProcessCount();
            }
        });
    }

    /**
     * Returns null before configuration or when the "client" section is absent.
     */
    JSONObject getClientConfiguration(){
        JSONObject result = null;
        if (configuration != null) {
            try{
                result = configuration.getJSONObject(FNPFanzoneConfigKeyClient);
            } catch (JSONException ignored) {}
        }
        return result;
    }

    /**
     * Returns null when there is no configuration, when the "fanzone" array is missing or empty,
     * or when any element is not an object. Callers cannot tell these cases apart.
     */
    ArrayList<JSONObject> getFanzoneElements(){
        if (configuration == null) {
            return null;
        } else {
            try {
                JSONArray array = configuration.getJSONArray(FNPFanzoneConfigKeyFanzone);
                if (array.length() == 0) {
                    return null;
                } else {
                    ArrayList<JSONObject> result = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        result.add(array.getJSONObject(i));
                    }
                    return result;
                }
            } catch (JSONException e) {
                return null;
            }
        }
    }

    JSONObject getAppearanceConfiguration(){
        JSONObject result = null;
        if (configuration != null) {
            try{
                result = configuration.getJSONObject(FNPFanzoneConfigKeyAppearance);
            } catch (JSONException ignored) {}
        }
        return result;
    }

    /**
     * Used both for the remote configuration URL and for the event controller. Returns null before
     * configuration.
     */
    String getEventGroupSelector(){
        String result = null;
        if (configuration != null) {
            try{
                result = configuration.getJSONObject(FNPFanzoneConfigKeyClient).getString(FNPFanzoneConfigKeyEventGroupSelector);
            } catch (JSONException ignored) {}
        }
        return result;
    }

    String getAppSelector(){
        String result = null;
        if (configuration != null) {
            try{
                result = configuration.getJSONObject(FNPFanzoneConfigKeyClient).getString(FNPFanzoneConfigKeyAppSelector);
            } catch (JSONException ignored) {}
        }
        return result;
    }

    /**
     * Generates a random UUID on the first call and stores it under "uuid". Later calls return the
     * stored value, and the empty-string default marks it as absent.
     */
    String getDeviceID() {
        SharedPreferences settings = context.getSharedPreferences("com.evmerel.Evmerel", Context.MODE_PRIVATE);

        String deviceID = settings.getString("uuid", "");
        if (deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("uuid", deviceID);
            editor.apply();
        }
        return deviceID;
    }

    /**
     * Resolves an image description to a Bitmap. A null input or an "https:" value that has not
     * been downloaded yet gives null. A "file:" value is decoded from private storage. Any other
     * value is looked up as a drawable resource name, then as a mipmap name.
     */
    Bitmap loadFanzoneImage(String imageDescription){
        Bitmap result = null;

        if (imageDescription != null) {
            if (imageDescription.startsWith("https:")) {
                return result;
            } else if (imageDescription.startsWith("file:")) {
                try {
                    // Strip the "file://" prefix to get the local file name
                    FileInputStream inputStream = context.openFileInput(imageDescription.substring(7));
                    result = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                    return result;
                }
            } else {
                int resID = context.getResources().getIdentifier(imageDescription, "drawable", context.getPackageName());
                // getIdentifier returns 0 when no resource of that name and type exists, so 0
                // triggers the mipmap lookup.
                if (resID == 0) {
                    resID = context.getResources().getIdentifier(imageDescription, "mipmap", context.getPackageName());
                }

                if (resID != 0) {
                    result = BitmapFactory.decodeResource(context.getResources(), resID);
                } else {
                    return result;
                }
            }
        }

        return result;
    }
}
