/*
 * Builds the fanzone screen from two shared singletons, FNPFanzone for content and
 * FNPAppearanceController for colours and fonts, plus an info JSON read once from the assets in
 * onCreate. onCreate paints the background and the optional background, header and footer images,
 * fills the list through an inner adapter, and wires the close button to back navigation. A row
 * click goes to openElement, which either starts EvmerelActivity with a set of states and a client
 * mode or swaps a web view fragment into the main layout. The info button swaps in an info
 * fragment the same way, and both fragments go on the back stack, so back returns to the list.
 */
package com.evmerel.Evmerel;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerel.Evmerel.FNPLiveController.EvmerelState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONObject;

/**
 * The fanzone hub, started by the app's EvmerelActivityLauncher with the extra "hideCloseButton".
 * Shows the rows of the fanzone configuration; a row opens what its id names: EvmerelActivity for
 * lightshow, fanbingo and soundless fanbingo, the web view for a row with a url. A row whose id has
 * a section in FNPFanzoneInfo.json has an info button that opens that section.
 */
public class FNPFanzoneActivity extends Activity {

    private FNPFanzone fanzone;
    private FNPAppearanceController appearance;
    /**
     * Keys are section names; getView reads this for every row, so it must be loaded before the
     * adapter is set.
     */
    private JSONObject info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evmerel_fanzone);

        fanzone = FNPFanzone.sharedInstance();
        appearance = FNPAppearanceController.sharedInstance();
        info = loadInfo();

        findViewById(R.id.fanzoneLayout).setBackgroundColor(appearance.backgroundColor);
        JSONObject appearanceConfiguration = fanzone.getAppearanceConfiguration();
        if (appearanceConfiguration != null) {
            // optString gives "" for a missing key, which showImage passes on as a null
            // description.
            showImage((ImageView) findViewById(R.id.fanzoneBackgroundView), appearanceConfiguration.optString(FNPFanzone.FNPFanzoneConfigKeyFanzoneImage));
            showImage((ImageView) findViewById(R.id.fanzoneSponsorHeaderView), appearanceConfiguration.optString(FNPFanzone.FNPFanzoneConfigKeyFanzoneSponsorHeaderImage));
            showImage((ImageView) findViewById(R.id.fanzoneSponsorFooterView), appearanceConfiguration.optString(FNPFanzone.FNPFanzoneConfigKeyFanzoneSponsorFooterImage));
        }

        ArrayList<JSONObject> elements = fanzone.getFanzoneElements();
        ListView listView = (ListView) findViewById(R.id.fanzoneListView);
        // A null element list becomes an empty one, so the adapter always gets a list and the
        // screen simply shows no rows.
        listView.setAdapter(new FNPFanzoneAdapter(this, elements != null ? elements : new ArrayList<JSONObject>()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openElement((JSONObject) parent.getItemAtPosition(position));
            }
        });

        PPTintImage.tintImageButton((ImageButton) findViewById(R.id.closeButton), appearance.foregroundColor);
        // INVISIBLE rather than GONE keeps the button's space in the layout; the extra defaults to
        // false, so the button shows when the intent lacks it.
        if (getIntent().getBooleanExtra(EvmerelActivity.EvmerelActivityIntentKeyHideCloseButton, false)) {
            findViewById(R.id.closeButton).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a fragment on the back stack, back pops that fragment first; otherwise the
                // activity finishes.
                onBackPressed();
            }
        });
    }

    /** Shows the named fanzone image (resource, cached file); https images not yet cached stay hidden. */
    private void showImage(ImageView view, String imageDescription) {
        Bitmap bitmap = fanzone.loadFanzoneImage(imageDescription.isEmpty() ? null : imageDescription);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
        } else {
            // Drawables that are not bitmaps (shapes, vectors) can't be decoded by loadFanzoneImage.
            int resID = getResources().getIdentifier(imageDescription, "drawable", getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and the view's visibility is
            // then left as the caller set it.
            if (resID != 0) {
                view.setImageResource(resID);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void openElement(JSONObject element) {
        // optString returns "" for a missing key, so the equals and isEmpty checks below never see
        // null.
        String id = element.optString(FNPFanzone.FNPFanzoneConfigKeyID);
        String url = element.optString(FNPFanzone.FNPFanzoneConfigKeyURL);
        // The id checks come before the url check, so a lightshow or fanbingo row opens
        // EvmerelActivity even if it also has a url; a row with an unknown id and no url does
        // nothing.
        if (id.equals(FNPFanzone.FNPFanzoneConfigIDValueLightshow)) {
            startEvmerel(EnumSet.of(EvmerelState.Lightshow, EvmerelState.Live), FNPEventController.EvmerelClientMode.Audio);
        } else if (id.equals(FNPFanzone.FNPFanzoneConfigIDValueFanbingo)) {
            // Both fanbingo ids use only the Fanbingo state and differ just in client mode, Audio
            // here and Network below.
            startEvmerel(EnumSet.of(EvmerelState.Fanbingo), FNPEventController.EvmerelClientMode.Audio);
        } else if (id.equals(FNPFanzone.FNPFanzoneConfigIDValueNetworkFanbingo)) {
            startEvmerel(EnumSet.of(EvmerelState.Fanbingo), FNPEventController.EvmerelClientMode.Network);
        } else if (!url.isEmpty()) {
            Bundle args = new Bundle();
            args.putString(FNPWebViewFragment.WebViewArgumentURL, url);
            args.putBoolean(FNPWebViewFragment.WebViewArgumentFullscreen, true);
            // The row id doubles as the fragment tag and back-stack name.
            showFragment(new FNPWebViewFragment(), args, id);
        }
    }

    private void startEvmerel(EnumSet<EvmerelState> states, FNPEventController.EvmerelClientMode mode) {
        Intent intent = new Intent(this, EvmerelActivity.class);
        // Every launch carries the fanzone's app and event-group selectors along with the
        // requested states and mode.
        intent.putExtra(EvmerelActivity.EvmerelActivityIntentKeyAppSelector, fanzone.getAppSelector());
        intent.putExtra(EvmerelActivity.EvmerelActivityIntentKeyEventGroupSelector, fanzone.getEventGroupSelector());
        intent.putExtra(EvmerelActivity.EvmerelActivityIntentKeySupportedStates, states);
        intent.putExtra(EvmerelActivity.EvmerelActivityIntentKeyClientMode, mode);
        startActivity(intent);
    }

    private void showFragment(Fragment fragment, Bundle args, String name) {
        fragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Fades are given for both showing the fragment and popping it again.
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
        // Replaces the whole fanzoneLayout, list included; the back-stack entry lets back restore
        // the list.
        ft.replace(R.id.fanzoneLayout, fragment, name);
        ft.addToBackStack(name);
        ft.commit();
    }

    /** The sections of FNPFanzoneInfo.json, or an empty object when it can't be read. */
    private JSONObject loadInfo() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(FNPFanzoneInfoFragment.FNPFanzoneInfoContentFilename)));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, and parsing waits until the whole asset has
                // been read.
                text.append(line);
            }
            reader.close();
            return new JSONObject(text.toString());
        } catch (Exception e) {
            // A missing asset or malformed JSON gives an empty object, so every info button stays
            // hidden.
            return new JSONObject();
        }
    }

    private class FNPFanzoneAdapter extends ArrayAdapter<JSONObject> {
        FNPFanzoneAdapter(Context context, ArrayList<JSONObject> elements) {
            // Passes 0 as the layout resource because getView inflates evmerel_fanzone_element
            // itself.
            super(context, 0, elements);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row keeps its old content, so every field below is set again rather than
            // only after inflating.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.evmerel_fanzone_element, parent, false);
            }
            final JSONObject element = getItem(position);

            TextView title = (TextView) convertView.findViewById(R.id.fanzoneElementTitle);
            title.setText(element.optString(FNPFanzone.FNPFanzoneConfigKeyTitle));
            title.setTextColor(appearance.foregroundColor);
            title.setTypeface(appearance.boldFont);
            TextView subtitle = (TextView) convertView.findViewById(R.id.fanzoneElementSubtitle);
            subtitle.setText(element.optString(FNPFanzone.FNPFanzoneConfigKeySubtitle));
            subtitle.setTextColor(appearance.foregroundColor);
            subtitle.setTypeface(appearance.regularFont);

            ImageView icon = (ImageView) convertView.findViewById(R.id.fanzoneElementIcon);
            // Cleared first because showImage sets an image only on success, and a recycled row
            // would otherwise keep its previous icon.
            icon.setImageDrawable(null);
            showImage(icon, element.optString(FNPFanzone.FNPFanzoneConfigKeyIcon));
            ImageView sponsor = (ImageView) convertView.findViewById(R.id.fanzoneElementSponsorImage);
            // Hidden first and shown again only if showImage finds an image, so a row without a
            // sponsor leaves no gap.
            sponsor.setVisibility(View.GONE);
            showImage(sponsor, element.optString(FNPFanzone.FNPFanzoneConfigKeySponsorImage));

            final String id = element.optString(FNPFanzone.FNPFanzoneConfigKeyID);
            View infoButton = convertView.findViewById(R.id.fanzoneElementInfoButton);
            // Shown only for rows whose id names a section of the info JSON.
            infoButton.setVisibility(info.has(id) ? View.VISIBLE : View.GONE);
            // An ImageButton takes the focus, which would keep the row itself from being clicked.
            infoButton.setFocusable(false);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString(FNPFanzoneInfoFragment.FanzoneInfoArgumentContent, id);
                    // The info fragment receives only the section id and is tagged with it, like
                    // the web view fragment.
                    showFragment(new FNPFanzoneInfoFragment(), args, id);
                }
            });
            return convertView;
        }
    }
}
