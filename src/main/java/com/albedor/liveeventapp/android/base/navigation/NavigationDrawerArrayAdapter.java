/*
 * Builds one drawer row for each string in the list. A row whose text equals the footer marker
 * gets the footer layout, which shows the logo and the app version. Every other row is inflated
 * from the given layout and shows its label. Footer rows are reported as disabled, so they cannot
 * be clicked. When the boldSelectedDrawerItem config is on and a position has been set, only that
 * row is bold and the rest use the normal font. Otherwise every item row is bold.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontUtils;

import java.util.List;

/**
 * ArrayAdapter for the navigation drawer. The main use of this adapter is to
 * use a different layout for footer element.
 */
public class NavigationDrawerArrayAdapter extends ArrayAdapter<String>
{
    
    private final List<String>  data;
    private int                 layoutResourceId;
    private LayoutInflater      inflater;
    /**
     * Starts at -1, meaning no row has been chosen yet. While it is -1, every item row is drawn
     * bold.
     */
    private int                 positionSelected;
    private Activity            context;
    
    public NavigationDrawerArrayAdapter(Activity context, int layoutResourceId, List<String> data)
    {
        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
        this.inflater = context.getLayoutInflater();
        this.positionSelected = -1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // if the item is footer (which is identified by a token label), we use
        // a different layout
        
        View row;
        // The check is a plain equals, so any label equal to the marker string is drawn as the
        // footer.
        boolean isItemFooter = data.get(position).equals(NavigationDrawerActivity.DRAWER_FOOTER_MARKER);
        if (isItemFooter)
        {
            row = inflater.inflate(R.layout.navigation_footer, parent, false);
            TextView appVersionTextView = (TextView) row.findViewById(R.id.appVersion);
            ImageView image = (ImageView) row.findViewById(R.id.navDrawerLogo);
            image.setImageResource(R.drawable.bottom_logo);
            
            // set dynamically the version number
            NavigationDrawerActivity.setupVersionNumber(context, appVersionTextView);
        }
        else
        {
            // A new row is inflated on each call, and convertView is not used.
            row = inflater.inflate(layoutResourceId, parent, false);
            // setting the text to the element
            TextView itemTextView = (TextView) row.findViewById(R.id.elementName);
            itemTextView.setText(data.get(position));
            boolean fontConfigurable = LeaApp.getInstance().getConfig().getBoolean("boldSelectedDrawerItem");
            // The single & evaluates both sides. For example, with the config on and
            // positionSelected 2, row 2 is bold and rows 0, 1 and 3 use the normal font.
            if (fontConfigurable&positionSelected!=-1)
            {
                if(position == positionSelected)
                {
                    itemTextView.setTypeface(FontUtils.getBold());                    
                }
                else
                {
                    itemTextView.setTypeface(FontUtils.getNormal());
                }
                
            }
            else
            {
                itemTextView.setTypeface(FontUtils.getBold());
            }
            
        }
        return row;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        // This keeps the footer row from being selected or clicked in the ListView.
        return !data.get(position).equals(NavigationDrawerActivity.DRAWER_FOOTER_MARKER);
    }

    public void setPositionSelected(int positionSelected)
    {
        // This does not redraw the rows. notifyDataSetChanged must be called afterwards for the
        // bold row to change.
        this.positionSelected = positionSelected;
    }
}
