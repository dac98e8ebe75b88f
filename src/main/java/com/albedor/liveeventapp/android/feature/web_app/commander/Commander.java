package com.albedor.liveeventapp.android.feature.web_app.commander;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.SetActionBarTitleExecutor;
import com.albedor.liveeventapp.android.base.helper.MessageExecutor;
import com.albedor.liveeventapp.android.base.navigation.ChangeNavigationDrawerExecutor;
import com.albedor.liveeventapp.android.base.rate_app.ShowPreviousScreenExecutor;
import com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration.KpsCommandExecutor;
import com.albedor.liveeventapp.android.feature.geofence.AddGeofenceExecutor;
import com.albedor.liveeventapp.android.feature.geofence.RemoveGeofenceExecutor;
import com.albedor.liveeventapp.android.feature.login.tic.TicLoginCommandExecutor;
import com.albedor.liveeventapp.android.feature.pdf_viewer.PDFExecutor;
import com.albedor.liveeventapp.android.feature.social_media.ShareOnFacebookExecutor;
import com.albedor.liveeventapp.android.feature.social_media.YouTubeVideoCommandExecutor;
import com.albedor.liveeventapp.android.feature.web_app.ShowSpinnerExecutor;
import com.albedor.liveeventapp.android.feature.web_app.image.ImageExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Main class for push commander communication. It's responsibility is to parse the webview loaded URLs
 * and fire the right {@link CommandExecutor} with the command parameter.
 */
public class Commander {

    private static final String COMMAND_NAME_PARAM = "commandName";
    private final Map<String, CommandExecutor> executors = new HashMap<>();
    private String commandUrl;
    private String commandUrlExternal;
    private View progressBar;

    /**
     * Constructor for {@link Commander}
     * @param activity current {@link Activity}
     * @param progressBar {@link View} shown by the spinner command
     */
    public Commander(Activity activity, String commandUrl, String commandUrlExternal, View progressBar) {
        // Must be set before init, because the spinner executor is built there with this view;
        // assigning it afterwards would hand that executor null.
        this.progressBar = progressBar;
        this.init(activity, commandUrl, commandUrlExternal);
    }

    /**
     * Registers one executor per command name. A repeated put with the same name would silently
     * replace the earlier executor.
     */
    protected void init(Activity activity, String commandUrl, String commandUrlExternal) {
        this.commandUrl = commandUrl;
        this.commandUrlExternal = commandUrlExternal;
        // The geofence executors share the service held by the application instance, so the app
        // must be initialised before a Commander is built.
        executors.put("addGeofence", new AddGeofenceExecutor(
                LeaApp.getInstance().getGeofenceService(), activity));
        executors.put("removeGeofence", new RemoveGeofenceExecutor(
                LeaApp.getInstance().getGeofenceService()));
        executors.put("setActionBarTitle", new SetActionBarTitleExecutor(activity));
        executors.put("changeNavigationDrawerSelectedItem", new ChangeNavigationDrawerExecutor(activity));
        executors.put(ImageExecutor.NAME, new ImageExecutor(activity));
        executors.put("ticSsoLogin", new TicLoginCommandExecutor());
        executors.put("shareWithFacebook", new ShareOnFacebookExecutor(activity));
        executors.put("openVideo", new YouTubeVideoCommandExecutor(activity));
        executors.put("showMessage", new MessageExecutor(activity));
        executors.put("openPDF", new PDFExecutor(activity));
        executors.put("kpspayment", new KpsCommandExecutor(activity));
        executors.put("showSpinner", new ShowSpinnerExecutor(activity, progressBar));
        executors.put("showPreviousScreen", new ShowPreviousScreenExecutor(activity));
    }

    /**
     * Checks for the push commander pattern
     *
     * @param urlToBeLoaded webview load url
     * @return <code>true</code> if the push commander pattern is matched, <code>false</code> otherwise
     */
    public boolean isUrlWithCommand(String urlToBeLoaded) {
        // Matching is by string prefix only, so any URL that begins with either configured URL
        // counts as a command, whatever follows it. A null URL is never a command.
        return urlToBeLoaded != null && (urlToBeLoaded.startsWith(commandUrl) || urlToBeLoaded.startsWith(commandUrlExternal));
    }

    /**
     * Executes a valid push commander command
     *
     * @param urlToBeLoaded url to be executed, containing the {@link #COMMAND_NAME_PARAM} param
     */
    public void executeCommand(String urlToBeLoaded) {
        // Only the query string matters here: the command name and every parameter the executor
        // reads come from it, not from the path.
        Uri uri = Uri.parse(urlToBeLoaded);
        String commandName = uri.getQueryParameter(COMMAND_NAME_PARAM);

        CommandExecutor commandExecutor = executors.get(commandName);

        // A missing commandName parameter looks up the null key and lands here too, as does a name
        // with different case, since map keys are matched exactly.
        if (commandExecutor == null) {
            // Unknown commands are not ignored; the caller must be ready for this exception or
            // call isUrlWithCommand with a URL whose commandName is registered.
            throw new RuntimeException(String.format("No executor found for command [%s]", commandName));
        }
        commandExecutor.executeCommand(uri);
    }
}
