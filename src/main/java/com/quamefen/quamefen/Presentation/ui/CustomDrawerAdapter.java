/*
 * Binds a list of DrawerItem objects to list rows, inflating one layout per row. getView reuses
 * recycled rows through a holder of the name text and two icon views, and fills them from the item
 * at that position. It shows one icon or the other depending on the item's name. Each row click
 * goes to the DrawerItemClickListener given at construction, with the row view, its position and
 * its item.
 */
package com.quamefen.quamefen.Presentation.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    Context context;
    List<DrawerItem> drawerItemList;
    int layoutResID;
    /**
     * Callback for row taps; the adapter passes the clicked view, its list position and the item
     * bound to it.
     */
    public interface DrawerItemClickListener {
        void onItemClick(View view,int position,DrawerItem dItem);
    }
    DrawerItemClickListener listener;

    public CustomDrawerAdapter(Context context, int layoutResourceID,
                               List<DrawerItem> listItems, DrawerItemClickListener listener) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResourceID;
        this.listener = listener;

    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        DrawerItemHolder drawerHolder;
        View view = convertView;

        if (view == null) {
            // The context must be a BaseActivity, or this cast throws ClassCastException on the
            // first row inflated.
            LayoutInflater inflater = ((BaseActivity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();
            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.ItemName = (TextView) view.findViewById(R.id.drawer_itemName);
            drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
            drawerHolder.icon_mini = (ImageView) view.findViewById(R.id.drawer_icon_mini);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups, as
            // the else branch shows.
            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();

        }

        final DrawerItem dItem = (DrawerItem) this.drawerItemList.get(position);

        drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(dItem.getImgResID()));
        drawerHolder.icon_mini.setImageDrawable(view.getResources().getDrawable(dItem.getImgResID()));
        drawerHolder.ItemName.setText(dItem.getItemName());
        // Only entries named exactly "WE ARE 93" or "AM73" show the large icon. INVISIBLE rather
        // than GONE keeps the hidden icon's space in the row.
        if (dItem.getItemName().equals("WE ARE 93") || dItem.getItemName().equals("AM73")) {
            drawerHolder.icon.setVisibility(View.VISIBLE);
            drawerHolder.icon_mini.setVisibility(View.INVISIBLE);
        } else {
            drawerHolder.icon.setVisibility(View.INVISIBLE);
            drawerHolder.icon_mini.setVisibility(View.VISIBLE);
        }

        // The listener is attached again on every bind, so a recycled view reports its current
        // position and item rather than those of the row it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v,position,dItem);
            }
        });

        return view;
    }

    private static class DrawerItemHolder {
        TextView ItemName;
        ImageView icon;
        ImageView icon_mini;

    }
}
