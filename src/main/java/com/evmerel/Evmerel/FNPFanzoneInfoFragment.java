/*
 * Shows one section of a bundled JSON asset as a styled list over a themed background.
 * onCreateView stores the section key from the fragment arguments, builds the list and then picks
 * the background: the image named in the shared fanzone appearance configuration, or the shared
 * background color when there is no configuration or no image. setupListView parses the asset
 * through loadConfigurationFromBundle, takes the object under the section key and copies its
 * element array into a list. It then adds optional header and footer rows and hands the list to
 * the inner adapter, which resolves each element's icon and text by resource name as rows are
 * drawn. The content field must be set before setupListView runs, because setupListView reads it.
 */
package com.evmerel.Evmerel;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FNPFanzoneInfoFragment extends Fragment {

    // argument constants
    // the key of the section of the info file to show
    public static final String FanzoneInfoArgumentContent = "content";

    /** File Access Constants **/
    static final String FNPFanzoneInfoContentFilename = "FNPFanzoneInfo.json";

    /**
     * These keys hold names of string resources rather than the text itself. The names are
     * resolved through getIdentifier, so a name with no matching resource leaves the header or
     * footer out.
     */
    static final String FNPFanzoneInfoContentKeyHeaderDescription = "header_description";
    static final String FNPFanzoneInfoContentKeyFooterDescription = "footer_description";

    /**
     * Each entry of the elements array names a string resource for its text and a drawable
     * resource for its icon.
     */
    static final String FNPFanzoneInfoContentKeyElements = "elements";
    static final String FNPFanzoneInfoContentKeyElementDescription = "description";
    static final String FNPFanzoneInfoContentKeyElementIcon = "icon";

    // internal state
    private String content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getArguments() returns null when the fragment was created without a Bundle, so the
        // fragment must always be given one. The key is read on every view creation, before
        // setupListView uses it.
        content = getArguments().getString(FanzoneInfoArgumentContent);
        View rootView = inflater.inflate(R.layout.evmerel_fanzone_info, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.fanzoneInfoListView);

        // now we can style our page
        setupListView(listView);

        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.fanzoneInfoBackgroundView);

        FNPFanzone fanzone = FNPFanzone.sharedInstance();
        // A null configuration and a configuration whose image does not load both end in the same
        // background-color fallback.
        JSONObject fanzoneConfiguration = fanzone.getAppearanceConfiguration();
        if (fanzoneConfiguration != null) {
            // optString yields an empty string when the key is absent, so loadFanzoneImage is
            // still called and the null check below decides the fallback.
            String fanzoneImageName = fanzoneConfiguration.optString("fanzone_image");
            Bitmap fanzoneBackgroundImage = fanzone.loadFanzoneImage(fanzoneImageName);
            if (fanzoneBackgroundImage != null) {
                backgroundImage.setImageBitmap(fanzoneBackgroundImage);
            } else {
                int color = FNPAppearanceController.sharedInstance().backgroundColor;
                backgroundImage.setBackgroundColor(color);
            }
        } else {
            int color = FNPAppearanceController.sharedInstance().backgroundColor;
            backgroundImage.setBackgroundColor(color);
        }

        return rootView;
    }

    /**
     * This method creates all items in the listView and stylizes them
     * @param listView the ListView to set all the items and stylize the ListView
     */
    private void setupListView(ListView listView) {

        JSONArray elementList = null;
        ArrayList<JSONObject> elements = null;

        FNPAppearanceController appearanceController = FNPAppearanceController.sharedInstance();
        JSONObject configuration = null;

        // Any missing key throws JSONException and the method returns early, whether it is the
        // section under content or its elements array. The list is then left with no dividers
        // cleared, no header or footer and no adapter, so it shows empty.
        try {
            JSONObject config = loadConfigurationFromBundle();
            if (config == null) {
                Log.e("FNPFanzoneInfoFragment", "Error parsing Info Description File");
                return;
            }
            // The section key comes from the fragment arguments. A key that is not present in the
            // asset lands in the catch below.
            configuration = config.getJSONObject(content);
            elementList = configuration.getJSONArray(FNPFanzoneInfoContentKeyElements);
            // Sized to the array length so that copying the elements does not grow the list.
            elements = new ArrayList<JSONObject>(elementList.length());
            for (int i=0; i< elementList.length(); i++) {
                elements.add(elementList.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e("FNPFanzoneInfoFragment", "Error parsing Info Description File");
            return;
        }

        // Get rid of the default divider & dividerHeight
        listView.setDivider(null);
        // Dividers are removed only once parsing succeeded; the element rows carry their own
        // spacing.
        listView.setDividerHeight(0);

        // Setup the Header
        ///////////////////////
        String headerDescriptionName = configuration.optString(FNPFanzoneInfoContentKeyHeaderDescription);
        // getIdentifier returns 0 for a name that matches no resource, and an absent key gives an
        // empty name. Either way the header is skipped.
        int headerDescriptionID = getResources().getIdentifier(headerDescriptionName, "string", getActivity().getPackageName());
        if (headerDescriptionID > 0 ) {
            // The list is passed as parent only so the row gets list layout parameters; attachment
            // is left to addHeaderView.
            View header = getActivity().getLayoutInflater().inflate(R.layout.evmerel_fanzone_info_element_header, listView, false);
            ((TextView) header.findViewById(R.id.fanzoneInfoHeaderDescription)).setTextColor(appearanceController.foregroundColor);
            ((TextView) header.findViewById(R.id.fanzoneInfoHeaderDescription)).setTypeface(appearanceController.regularFont);
            ((TextView) header.findViewById(R.id.fanzoneInfoHeaderDescription)).setText(headerDescriptionID);
            // Header and footer are added before setAdapter below. On Android versions before 4.4,
            // adding them after an adapter is set is not allowed.
            listView.addHeaderView(header);
        }

        // Setup the footer
        //////////////////////////
        String footerDescriptionName = configuration.optString(FNPFanzoneInfoContentKeyFooterDescription);
        int footerDescriptionID = getResources().getIdentifier(footerDescriptionName, "string", getActivity().getPackageName());
        // Only the typeface is styled on the footer; its text color stays as the layout defines
        // it.
        if (footerDescriptionID > 0 ) {
            View footer = getActivity().getLayoutInflater().inflate(R.layout.evmerel_fanzone_info_element_footer, listView, false);
            ((TextView) footer.findViewById(R.id.fanzoneInfoFooterDescription)).setText(footerDescriptionID);
            ((TextView) footer.findViewById(R.id.fanzoneInfoFooterDescription)).setTypeface(appearanceController.regularFont);
            listView.addFooterView(footer);
        }

        // Now comes the core attributes that needs to be set to support a list dynamically
        //
        // They are:
        // setAdapter() : set the adapter which provides the items for the ListView (one JSONObject represent one item)
        //
        ArrayAdapter<JSONObject> adapter = new FNPFanzoneInfoAdapter(getActivity(), elements);
        // When a header exists, ListView wraps this adapter, so adapter positions count element
        // rows only and start at 0 after the header.
        listView.setAdapter(adapter);
    }

    /**
     * Loads the configuration for the Info elements
     *
     * @return The JSONObject the configuration is parsed into
     */
    private JSONObject  loadConfigurationFromBundle() {
        // Stays null on any failure, whether the asset is missing, unreadable or not valid JSON;
        // setupListView logs the null.
        JSONObject result = null;

        try {
            // The name is looked up relative to the root of the app's assets folder.
            InputStream is = getActivity().getResources().getAssets().open(FNPFanzoneInfoContentFilename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bis = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line breaks. JSON does not allow raw line breaks inside string
            // values, so the joined text parses the same as the file.
            while ((line = bis.readLine()) != null)
            {
                sb.append(line);
            }

            bis.close();
            isr.close();
            is.close();

            result = new JSONObject(sb.toString());
        } catch (Exception jsonEx) {
            // a missing or invalid file yields null
        }
        return result;
    }

    /**
     * Builds rows from a shared list of element objects and keeps its own reference to that list
     * for indexing and size checks.
     */
    private class FNPFanzoneInfoAdapter extends ArrayAdapter<JSONObject>  {

        ArrayList<JSONObject> elements;

        FNPFanzoneInfoAdapter(Context context, ArrayList<JSONObject> elements) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view creation.
            super(context, 0, elements);
            this.elements = elements;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row still holds the previous icon and text; a name that does not resolve
            // clears it.
            if (convertView == null) {
                // A recycled row is reused as is, so every field below is set again on each call.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.evmerel_fanzone_info_element, parent, false);
            }

            JSONObject elementObject = elements.get(position);

            FNPAppearanceController appearanceController = FNPAppearanceController.sharedInstance();

            // setup the icon
            ///////////////////////
            ImageView iconView = (ImageView) convertView.findViewById(R.id.fanzoneInfoIcon);
            String iconName = elementObject.optString(FNPFanzoneInfoContentKeyElementIcon);
            // Resources are resolved through the enclosing fragment's activity. An unknown icon
            // name resolves to 0 and clears the image.
            int resourceID = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
            if (resourceID > 0) {
                iconView.setImageResource(resourceID);
            } else {
                iconView.setImageDrawable(null);
            }


            // now set the text of the element
            ///////////////////////////
            TextView descriptionView = (TextView) convertView.findViewById(R.id.fanzoneInfoDescription);
            String descriptionName = elementObject.optString(FNPFanzoneInfoContentKeyElementDescription);
            int descriptionID = getActivity().getResources().getIdentifier(descriptionName, "string", getActivity().getPackageName());
            if (descriptionID > 0) {
                descriptionView.setText(descriptionID);
            } else {
                descriptionView.setText("");
            }
            // The typeface is set on every bind so that recycled rows are styled the same as new
            // ones.
            descriptionView.setTypeface(appearanceController.regularFont);

            // we set the MinimumHeight of the element if there is only one
            /////////////////////
            if (elements.size() == 1) {
                // A single row is stretched to the list's current height to fill the page; for
                // example, a 1200 px tall list gives the row a minimum height of 1200 px.
                convertView.setMinimumHeight(parent.getHeight());
            }

            return convertView;
        }
    }
}
