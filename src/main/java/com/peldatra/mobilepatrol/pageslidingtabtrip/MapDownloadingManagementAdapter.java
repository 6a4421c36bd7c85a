/*
 * Backs the management list of maps already in the download list: each element of alist becomes a
 * group header showing the city name plus a status text and colour, and each group has exactly one
 * child row with view, download/pause and delete buttons. The child's buttons act through the
 * hosting MkOfflineMapSlidingTabActivity (offline_start, offline_pause, offline_update,
 * offline_remove) or open OfflineMapPreview. update_download_map_button sets each button's label,
 * transparency and clickability from the element's status. It must run after the listeners are
 * attached, and city_map must map each city id to its current index in alist for the download
 * button to act.
 */
package com.peldatra.mobilepatrol.pageslidingtabtrip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.peldatra.mobilepatrol.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MapDownloadingManagementAdapter extends BaseExpandableListAdapter {

    /**
     * Holder for a group header row: city name, status text and the expand arrow.
     */
    public static class ViewHolder {
        public TextView city_name;
        public TextView percent;
        public ImageView opt_button;
    }

    /**
     * Holder for the button row, kept in the row view's tag; the download and delete listeners
     * read city_id from it at click time.
     */
    public static class MgtViewHolder {
        public Button view_map;
        public Button download_map;
        public Button delete_map;
        public int city_id;
    }


    private Context context;
    private ArrayList<MKOLUpdateElement> alist = null;
    private Map<Integer, Integer> city_map = null;

    public MapDownloadingManagementAdapter(Context context, ArrayList<MKOLUpdateElement> element_list, Map<Integer, Integer> city_map) {
        this.context = context;
        this.city_map = city_map;
        this.alist = element_list;
    }

    @Override
    public int getGroupCount() {
        return alist.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every element has exactly one child, its button row.
        return 1;
    }

    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return alist.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child object is the group's own element; childPosition is ignored.
        return alist.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_map_downloading_management0, null);

            holder = new ViewHolder();
            holder.city_name = (TextView) convertView.findViewById(R.id.city_name);
            holder.percent = (TextView) convertView.findViewById(R.id.percent);
            holder.opt_button = (ImageView) convertView.findViewById(R.id.opt_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MKOLUpdateElement e = alist.get(groupPosition);

        holder.city_name.setText(e.cityName);

        // "Default" stays as the text for any status code the switch does not list, shown in blue.
        String percent_str = "Default";
        int textcolor = Color.BLUE;

        switch (e.status)
        {
            case 1:
                // Example: status 1 with ratio 42 shows the downloading string followed by "42%";
                // at ratio 100 this is replaced by the downloaded string alone.
                percent_str = String.format("%s %d%%", context.getString(R.string.downloading), e.ratio);
                holder.opt_button.setClickable(false);
                holder.opt_button.setClickable(false);
                if (e.ratio == 100) {
                    percent_str = String.format("%s", context.getString(R.string.downloaded));
                }
                break;
            case 3:
                percent_str = String.format("%s %d%%", context.getString(R.string.paused), e.ratio);
                textcolor = Color.RED;
                break;
            case 2:
                percent_str = String.format("%s", context.getString(R.string.waiting));
                textcolor = Color.GREEN;
                break;
            case 4:
                percent_str = String.format("%s", context.getString(R.string.downloaded));
                break;
            case 6:
            case 7:
            case 8:
                percent_str = String.format("%s %d%%", context.getString(R.string.net_exception), e.ratio);
                textcolor = Color.RED;
                break;
            default:
                break;
        }

        holder.percent.setText(percent_str);
        holder.percent.setTextColor(textcolor);

        // The arrow reflects whether the group is currently expanded.
        if ( isExpanded) {
            holder.opt_button.setImageResource(R.drawable.icon_arrow_up);
        } else {
            holder.opt_button.setImageResource(R.drawable.icon_arrow_down);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The element is fetched before the branch because both the new-view and recycled-view
        // paths bind it.
        final MKOLUpdateElement e = alist.get(groupPosition);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_map_downloading_management, null);

            MgtViewHolder holder = new MgtViewHolder();
            holder.view_map = (Button) convertView.findViewById(R.id.view_map);
            holder.download_map = (Button) convertView.findViewById(R.id.download_op);
            holder.delete_map = (Button) convertView.findViewById(R.id.delete_map);

            holder.city_id = e.cityID;

            // The view button carries the element itself as its tag, so its listener needs no
            // lookup.
            holder.view_map.setTag(e);

            holder.view_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MKOLUpdateElement e = (MKOLUpdateElement) v.getTag();
                    Intent intent = new Intent();
                    // The preview receives longitude as "x", latitude as "y" and the city name.
                    intent.putExtra("x", e.geoPt.longitude);
                    intent.putExtra("y", e.geoPt.latitude);
                    intent.putExtra("city", e.cityName);
                    intent.setClass(context, OfflineMapPreview.class);
                    context.startActivity(intent);
                }
            });

            holder.download_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reaches the holder through the button's parent tag, so the buttons must sit
                    // directly in the inflated root view that holds the MgtViewHolder.
                    MgtViewHolder holder = (MgtViewHolder)((View)v.getParent()).getTag();
                    if (city_map.containsKey(holder.city_id))
                    {
                        // Re-reads the element through city_map instead of using the captured one,
                        // so the action follows the latest status. Status 1 pauses. Statuses 3 and
                        // 6 to 8 start. Status 4 updates when an update exists, otherwise it dims
                        // download and enables delete, and then starts in both cases. Other codes
                        // such as 2 do nothing.
                        int pos = city_map.get(holder.city_id);
                        MKOLUpdateElement e = alist.get(pos);
                        switch (e.status)
                        {
                            case 1:
                                ((MkOfflineMapSlidingTabActivity) context).offline_pause(e.cityID);
                                break;
                            case 3:
                                ((MkOfflineMapSlidingTabActivity) context).offline_start(e.cityID);
                                break;
                            case 4:
                                if (e.update)
                                {
                                    ((MkOfflineMapSlidingTabActivity) context).offline_update(e.cityID);
                                } else
                                {
                                    enable_button(holder.download_map, false);
                                    enable_button(holder.delete_map, true);
                                }
                                ((MkOfflineMapSlidingTabActivity) context).offline_start(e.cityID);
                                break;
                            case 6:
                            case 7:
                            case 8:
                                ((MkOfflineMapSlidingTabActivity) context).offline_start(e.cityID);
                                break;
                        }
                    }
                }
            });

            holder.delete_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MgtViewHolder holder = (MgtViewHolder)((View)v.getParent()).getTag();
                    ((MkOfflineMapSlidingTabActivity) context).offline_remove(holder.city_id);
                }
            });
            // After the listeners: setOnClickListener makes a button clickable again.
            update_download_map_button( holder, e );
            convertView.setTag(holder);
        } else {
            // A recycled row reuses its listeners and only rebinds city_id, the buttons' state and
            // the view button's element.
            MgtViewHolder holder = (MgtViewHolder) convertView.getTag();
            holder.city_id = e.cityID;
            update_download_map_button( holder, e );
            holder.view_map.setTag(e);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Same sizing rule as the city list: 1536 bytes gives "1K" and 1572864 gives "1.5M".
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
     * Disabled buttons are dimmed to half opacity and made unclickable, so taps no longer reach
     * their listener; enabling restores full opacity.
     */
    private void enable_button( Button btn, boolean enable )
    {
        if (enable) {
            btn.setAlpha(1.0f);
        } else {
            btn.setAlpha(0.5f);
        }
        btn.setClickable(enable);
    }

    /**
     * Sets the download button's label and the enabled state of download and delete from the
     * status code. For example, status 1 at ratio 100 with no update dims download and enables
     * delete, while ratio below 100 enables download (pause) and dims delete. Status 2 (waiting)
     * leaves only delete usable.
     */
    private void update_download_map_button( MgtViewHolder holder, MKOLUpdateElement e )
    {
        switch (e.status) {
            case 1:
                if (e.update == true) {
                    holder.download_map.setText(R.string.pause_update);
                } else {
                    holder.download_map.setText(R.string.pause_downloading);
                }
                if (e.ratio < 100) {
                    enable_button(holder.download_map, true);
                    enable_button(holder.delete_map, false);
                } else
                {
                    if (e.update == true)
                    {
                        enable_button(holder.download_map, true);
                    } else
                    {
                        enable_button(holder.download_map, false);
                    }
                    enable_button(holder.delete_map, true);
                }
                break;
            case 2:
                enable_button(holder.download_map, false);
                enable_button(holder.delete_map, true);
                break;
            case 3:
                enable_button(holder.delete_map, true);
                if (e.update == true)
                {
                    holder.download_map.setText(R.string.resume_update);
                } else
                {
                    holder.download_map.setText(R.string.resume_downloading);
                }
                enable_button(holder.download_map, true);
                break;
            case 4:
                enable_button(holder.delete_map, true);
                if (e.update == true)
                {
                    holder.download_map.setText(R.string.update_map);
                    enable_button(holder.download_map, true);
                } else
                {
                    enable_button(holder.download_map, false);
                }
                break;
            case 6:
            case 7:
            case 8:
                enable_button(holder.download_map, true);
                enable_button(holder.delete_map, true);
                break;
            // Unlisted status codes leave both buttons exactly as the previous bind or the layout
            // left them.
            default:
                break;
        }
    }

}
