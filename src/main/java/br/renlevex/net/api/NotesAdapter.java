/*
 * Binds each note map to a row that shows "title - date" and the note text. The row's delete
 * button posts the note's id and the API key to android/deleteNote through a RequestTask. Before
 * the request starts, the tapped position is stored in the static NotesActivity.selectedPosition,
 * so the activity, set as the result handler, can tell which row the reply belongs to.
 */
package br.renlevex.net.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.renlevex.net.NotesActivity;
import br.renlevex.net.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Note rows, each with a delete control: it marks the row in NotesActivity.selectedPosition and
 * sends "deletenote", whose reply the notes screen handles.
 */
public class NotesAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final int resource;
    private final NotesActivity activity;

    public NotesAdapter(Context context, int resource, ArrayList<HashMap<String, String>> rows, NotesActivity activity) {
        super(context, resource, rows);
        this.resource = resource;
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in place, and only a null convertView inflates a new one.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final HashMap<String, String> note = getItem(position);
        ((TextView) row.findViewById(R.id.txtnotetitle)).setText(note.get("notes_title") + " - " + note.get("notes_date"));
        ((TextView) row.findViewById(R.id.txtnotetext)).setText(note.get("notes_text"));
        // The listener is replaced on every bind, so a recycled row never keeps the position or
        // note of the row it showed before.
        row.findViewById(R.id.btndeletenote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotesActivity.selectedPosition = String.valueOf(position);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("notes_id", note.get("notes_id"));
                params.put("key", NetUtils.apiKey);
                RequestTask task = new RequestTask(activity, params, null, null, "deletenote");
                task.resultHandler = activity;
                task.execute(NetUtils.buildRequest("android/deleteNote", "POST"));
            }
        });
        return row;
    }
}
