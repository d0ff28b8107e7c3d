/*
 * Base of the list adapters: it inflates each row from setting_item and caches its title and info
 * views in a ViewHolder, while subclasses such as PagesAdapter cast the item at a position and
 * fill those views in onBindViewHolder.
 */
package vlad.app.files.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import vlad.app.files.R;

/**
 * A list of setting_item rows (title and info) over a list of items; subclasses fill each row.
 */
abstract class RowAdapter extends RecyclerView.Adapter<RowAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; getItems returns this same object, and its size is the
     * row count.
     */
    protected ArrayList items;

    RowAdapter(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to RecyclerView, while the parent still gives it
        // layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView info;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding a reused row does no view search.
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
        }
    }
}
