/*
 * Turns each operation row into a list item. The operation name goes in one text view, and the
 * amount, state and date, joined by dashes, go in the other. Recycled rows are reused.
 */
package br.renlevex.net.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.renlevex.net.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the user's operations: the operation's name, then its amount, state and date.
 */
public class DataGalleryAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final int resource;

    public DataGalleryAdapter(Context context, int resource, ArrayList<HashMap<String, String>> rows) {
        super(context, resource, rows);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every field shown is set again below, so no text from
        // its earlier row remains.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // A missing key gives null, and the string concatenation in the detail line prints it as
        // the word null.
        HashMap<String, String> item = getItem(position);
        ((TextView) row.findViewById(R.id.txtopname)).setText(item.get("operation_name"));
        ((TextView) row.findViewById(R.id.txtopdetail)).setText(
                item.get("opitem_amount") + " ريال - " + item.get("opitem_state") + " - " + item.get("opitem_date"));
        return row;
    }
}
