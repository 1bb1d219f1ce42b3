/*
 * Binds a list of AppItem objects to item_app rows for an AdapterView, caching each row's child
 * views in a ViewHolder kept in the row's tag. A row is scaled once when it is inflated, and every
 * getView call then fills all of that row's fields for its position. The static download formatter
 * can also be called from other code with its own Context.
 */
package com.veltera.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.LocaleUtils;

import java.util.List;
import java.util.Locale;

public class AppListAdapter extends BaseAdapter {

    private Context context;
    private List<AppItem> items;
    private LayoutInflater inflater;

    public AppListAdapter(Context context, List<AppItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    private String formatDownloads(int n) {
        return formatDownloadCount(context, n);
    }

    /** 根据系统语言格式化下载量 */
    public static String formatDownloadCount(Context context, int n) {
        if (n >= 10000) {
            // Counts of 10000 or more are shortened: Chinese locales divide by 10000 and other
            // locales by 1000, so 25000 yields 2.5 in Chinese and 25 elsewhere.
            double unit = LocaleUtils.isChineseLanguage(context) ? n / 10000.0 : n / 1000.0;
            String num;
            // From 100 units up, the fraction is cut off, so 1500000 gives 1500 outside Chinese.
            // Below that, Locale.US keeps a dot as the decimal separator and a trailing .0 is
            // dropped.
            if (unit >= 100) num = String.valueOf((long) unit);
            else {
                num = String.format(Locale.US, "%.1f", unit);
                if (num.endsWith(".0")) num = num.substring(0, num.length() - 2);
            }
            return context.getString(R.string.label_downloads_wan, num);
        }
        // Below 10000, the raw number is joined straight to the label string with nothing added
        // between them, so 9999 comes out as 9999 followed by the label.
        return n + context.getString(R.string.label_downloads);
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_app, parent, false);
            // Scaling only a freshly inflated row keeps a recycled row from being scaled a second
            // time.
            DeviceUtil.scaleViewTree(convertView, DeviceUtil.getScaleFactor(context));
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_app_name);
            holder.systemView = (TextView) convertView.findViewById(R.id.tv_system);
            holder.sizeView = (TextView) convertView.findViewById(R.id.tv_size);
            holder.archView = (TextView) convertView.findViewById(R.id.tv_arch);
            holder.downloadsView = (TextView) convertView.findViewById(R.id.tv_downloads);
            holder.ratingView = (SimpleStarView) convertView.findViewById(R.id.sv_rating);
            holder.ratingCountView = (TextView) convertView.findViewById(R.id.tv_rating_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppItem item = items.get(position);
        holder.nameView.setText(item.getName());
        holder.systemView.setText(item.getSystem());
        String size = item.getSize();
        String arch = item.getArch();
        // A null or empty size or architecture shows a dash instead of leaving the recycled row's
        // earlier text.
        holder.sizeView.setText((size != null && size.length() > 0) ? size : "-");
        holder.archView.setText((arch != null && arch.length() > 0) ? arch : "-");
        holder.downloadsView.setText(formatDownloads(item.getDownloads()));
        // Math.round rounds halves up, so a rating of 3.5 shows four stars and 3.49 shows three.
        int rating = (int) Math.round(item.getRating());
        holder.ratingView.setRating(rating);
        holder.ratingCountView.setText("(" + item.getRatingCount() + ")");

        // 加载图标
        String iconUrl = item.getIconUrl();
        if (iconUrl != null && iconUrl.length() > 0) {
            ImageLoader.getInstance().display(iconUrl, holder.icon);
        } else {
            // Setting the launcher icon when there is no URL also replaces an icon left over from
            // the row's earlier use.
            holder.icon.setImageResource(R.drawable.ic_launcher);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView systemView;
        TextView sizeView;
        TextView archView;
        TextView downloadsView;
        SimpleStarView ratingView;
        TextView ratingCountView;
    }
}
