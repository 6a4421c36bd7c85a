/*
 * Backs an expandable list of offline map cities from search records. A record with cityType 1
 * becomes a group whose children are its childCities, and any other record is a single
 * downloadable row. The download state comes from two caller-owned structures: city_map maps a
 * city id to an index in alist, and alist holds the download elements that update_status turns
 * into a coloured status label and a disabled download icon. Expanding a single-city row, or
 * tapping a child row, calls offline_start on the hosting activity for any city not yet in
 * city_map. Because of that cast, the context must be an MkOfflineMapSlidingTabActivity.
 */
package com.peldatra.mobilepatrol.pageslidingtabtrip;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.peldatra.mobilepatrol.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class Map2DownloadCitiesListAdapter extends BaseExpandableListAdapter {
    /**
     * Row holder stored in the row view's tag; city_id is what the child click listener reads back
     * when the row is tapped.
     */
    public static class ViewHolder {
        public TextView city_name;
        public TextView status;
        public TextView size;
        public ImageView opt_button;
        public int city_id;
        public TextView percent;
    }

    private Context context;
    private ArrayList<MKOLUpdateElement> alist = null;
    /**
     * Maps a city id to its index in alist; presence of a key means the city is already in the
     * download list.
     */
    private Map<Integer, Integer> city_map = null;
    private ArrayList<MKOLSearchRecord> mkolrecords = null;


    /**
     * Keeps references to the caller's lists and map rather than copies, so caller-side changes
     * show up on the next redraw.
     */
    public Map2DownloadCitiesListAdapter(Context context, ArrayList<MKOLSearchRecord> mkol_list, ArrayList<MKOLUpdateElement> element_list, Map<Integer, Integer> city_map) {
        this.context = context;
        this.mkolrecords = mkol_list;
        this.city_map = city_map;
        this.alist = element_list;
    }

    @Override
    public int getGroupCount() {
        return mkolrecords.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        MKOLSearchRecord mkr = mkolrecords.get(groupPosition);
        // Only cityType 1 records expand into children; every other record is a leaf shown in its
        // own group row.
        if (mkr.cityType == 1) {
            return mkr.childCities.size();
        }
        return 0;
    }

    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);

        MKOLSearchRecord mkr = mkolrecords.get(groupPosition);

        // Expanding a leaf city row (not type 1) starts its download, but only when city_map has
        // no entry for it, so already queued cities are not started twice from here.
        if (!city_map.containsKey(mkr.cityID) && mkr.cityType != 1) {
            ((MkOfflineMapSlidingTabActivity) context).offline_start(mkr.cityID);
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mkolrecords.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mkolrecords.get(groupPosition).childCities.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so a child id is unique only within its own group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_map_to_download_cities0, null);

            holder = new ViewHolder();
            holder.city_name = (TextView) convertView.findViewById(R.id.city_name);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.size = (TextView) convertView.findViewById(R.id.progress_or_size);
            holder.opt_button = (ImageView) convertView.findViewById(R.id.opt_button);
            // city_id is refreshed in both branches because a recycled view may previously have
            // shown a different group.
            holder.city_id = mkolrecords.get(groupPosition).cityID;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.city_id = mkolrecords.get(groupPosition).cityID;
        }

        MKOLSearchRecord mkr = mkolrecords.get(groupPosition);

        if (mkr != null) {
            // Type 1 headers show an up or down arrow matching isExpanded and have their button
            // listener cleared.
            if (mkr.cityType == 1) {
                holder.city_name.setText(mkr.cityName);
                holder.size.setText(formatDataSize(mkr.size));
                holder.status.setText(null);
                if (isExpanded) {
                    holder.opt_button.setImageResource(R.drawable.icon_arrow_up);
                } else {
                    holder.opt_button.setImageResource(R.drawable.icon_arrow_down);
                }

                holder.opt_button.setOnClickListener(null);
            } else {
                holder.city_name.setText(mkr.cityName);
                holder.size.setText(formatDataSize(mkr.size));
                holder.opt_button.setImageResource(R.drawable.localmap_citylist_download_btn_enabled_new);
                holder.status.setText(null);

                // Leaf rows get the download icon first; update_status then swaps it for the
                // disabled icon when the city is already in the download list.
                update_status(mkr.cityID, holder);
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_map_to_download_cities, null);

            holder = new ViewHolder();
            holder.city_name = (TextView) convertView.findViewById(R.id.city_name);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.size = (TextView) convertView.findViewById(R.id.progress_or_size);
            holder.opt_button = (ImageView) convertView.findViewById(R.id.opt_button);
            convertView.setTag(holder);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Adapter", "child onClick********** ");
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (!city_map.containsKey(holder.city_id)) {
                        ((MkOfflineMapSlidingTabActivity) context).offline_start(holder.city_id);
                    }
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MKOLSearchRecord mkr = mkolrecords.get(groupPosition).childCities.get(childPosition);
        if (mkr != null) {
            holder.city_name.setText(mkr.cityName);
            holder.city_id = mkr.cityID;
            holder.size.setText(formatDataSize(mkr.size));
            holder.opt_button.setImageResource(R.drawable.localmap_citylist_download_btn_enabled_new);
            update_status(holder.city_id, holder);
            // Also dims the button when city_map holds the id but its index is past the end of
            // alist. For example, with index 5 and a three-element alist, update_status shows
            // nothing, yet the button is still dimmed here.
            if (city_map.containsKey(holder.city_id)) {
                holder.opt_button.setImageResource(R.drawable.localmap_citylist_download_disabled_new);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Bytes to a short label: under 1 MiB, integer KiB (512000 becomes "500K", and anything below
     * 1024 becomes "0K"); otherwise one-decimal MiB (5242880 becomes "5.0M"), using the default
     * locale's decimal separator.
     */
    public String formatDataSize(int size) {
        String ret;
        if (size < (1024 * 1024)) {
            ret = String.format(Locale.getDefault(), "%dK", size / 1024);
        } else {
            ret = String.format(Locale.getDefault(), "%.1fM", size / (1024 * 1024.0));
        }
        return ret;
    }

    /**
     * Clears the status text first so a recycled row never keeps another city's text. Then, for a
     * city found in city_map, it disables the button and maps the element's status code to a
     * bracketed label. Codes outside 1, 2, 3, 4 and 6 to 8 leave the label blank.
     */
    private void update_status( int city_id, ViewHolder holder)
    {
        holder.status.setText(null);
        if (city_map.containsKey(city_id))
        {
            int pos = city_map.get(city_id);
            // Bounds check so a city_map index that is stale relative to alist is ignored instead
            // of throwing.
            if (pos < alist.size())
            {
                // the city is in the download list, show its download status
                MKOLUpdateElement e = alist.get(pos);
                holder.opt_button.setImageResource(R.drawable.localmap_citylist_download_disabled_new);
                switch (e.status) {
                    case 1:
                        // Code 1 with ratio 100 is shown as downloaded rather than downloading.
                        if (e.ratio < 100) {
                            holder.status.setText(String.format("(%s)", context.getString(R.string.downloading)));
                            holder.status.setTextColor(Color.BLUE);
                        } else
                        {
                            holder.status.setText(String.format("(%s)", context.getString(R.string.downloaded)));
                            holder.status.setTextColor(Color.BLUE);

                        }
                        break;
                    case 3:
                        holder.status.setText(String.format("(%s)", context.getString(R.string.paused)));
                        holder.status.setTextColor(Color.RED);
                        break;
                    case 2:
                        holder.status.setText(String.format("(%s)", context.getString(R.string.waiting)));
                        holder.status.setTextColor(Color.GREEN);
                        break;
                    case 4:
                        holder.status.setText(String.format("(%s)", context.getString(R.string.downloaded)));
                        holder.status.setTextColor(Color.BLUE);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        holder.status.setText(String.format("(%s)", context.getString(R.string.net_exception)));
                        holder.status.setTextColor(Color.RED);
                        break;
                }
            }
        }
    }

}
