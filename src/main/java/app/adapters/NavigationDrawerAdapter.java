/*
 * Adapts two parallel arrays, titles and icons, into drawer rows for a ListView. getCount and
 * getItem read only the titles, so the icons array is expected to hold an entry at every title's
 * index. getView inflates a row only when no recycled view is offered, then sets both the title
 * and the icon every time, so a reused row never keeps another row's content.
 */
package app.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirolor.callblocker.R;

/**
 * The navigation drawer's rows: one per title, with the icon at the same index. Positions match
 * the titles' indices, so the drawer's click handler can switch on them. Every row uses the
 * normal item layout.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int itemLayout;
    private final String[] titles;
    /**
     * Read on every getView call, so its owner must not recycle it while the adapter is in use.
     */
    private final TypedArray icons;

    public NavigationDrawerAdapter(Context context, int itemLayout, int headerLayout, int smallItemLayout,
                                   String[] titles, TypedArray icons) {
        this.inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;
        this.titles = titles;
        this.icons = icons;
    }

    public int getCount() {
        return titles.length;
    }

    public String getItem(int position) {
        return titles[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_nav_title)).setText(titles[position]);
        ((ImageView) convertView.findViewById(R.id.iv_nav_icon)).setImageDrawable(icons.getDrawable(position));
        return convertView;
    }
}
