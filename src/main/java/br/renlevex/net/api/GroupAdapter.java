package br.renlevex.net.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.renlevex.net.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid cells of the groups and operations: an icon glyph in the icon font over the name, in the
 * entry's text colour on its back colour. The names array decides how many cells there are; the
 * arrays already hold what each cell shows, so the server rows are not read again.
 */
public class GroupAdapter extends BaseAdapter {
    private final Context context;
    private final int resource;
    private final String[] names;
    private final String[] colors;
    private final String[] icons;
    private final String[] backColors;
    private final Typeface iconFont;

    public GroupAdapter(Context context, int resource, String[] names, String[] colors, String[] icons,
                        String[] backColors, ArrayList<HashMap<String, String>> rows) {
        this.context = context;
        this.resource = resource;
        this.names = names;
        this.colors = colors;
        this.icons = icons;
        this.backColors = backColors;
        this.iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);
        TextView icon = (TextView) cell.findViewById(R.id.txticon);
        TextView name = (TextView) cell.findViewById(R.id.txtgroupname);
        icon.setTypeface(iconFont);
        icon.setText(NetUtils.getIconText(context, icons[position]));
        name.setText(names[position]);
        icon.setTextColor(Color.parseColor(colors[position]));
        name.setTextColor(Color.parseColor(colors[position]));
        cell.setBackgroundColor(Color.parseColor(backColors[position]));
        return cell;
    }
}
