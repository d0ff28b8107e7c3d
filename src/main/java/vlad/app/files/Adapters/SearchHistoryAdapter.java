/*
 * Shows earlier search queries as one-line rows; getText lets a caller read back the query at a
 * tapped position.
 */
package vlad.app.files.Adapters;

import android.view.View;

import java.util.ArrayList;

/**
 * Earlier search queries, one row each, in the order given.
 */
public class SearchHistoryAdapter extends RowAdapter {

    public SearchHistoryAdapter(ArrayList<String> items) {
        super(items);
    }

    /**
     * The raw list is cast, so every item must be a String.
     */
    public String getText(int position) {
        return (String) items.get(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(getText(position));
        // A query fills only the title line.
        holder.info.setVisibility(View.GONE);
    }
}
