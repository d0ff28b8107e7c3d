/*
 * Fills the shared title-and-info rows with catalog sections; RowAdapter inflates and counts the
 * rows, and this class only binds them.
 */
package vlad.app.files.Adapters;

import android.view.View;

import java.util.ArrayList;

import vlad.app.files.Models.CatalogModel;

/**
 * Catalog sections: each row shows a CatalogModel's title.
 */
public class CatalogAdapter extends RowAdapter {

    public CatalogAdapter(ArrayList items) {
        super(items);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(((CatalogModel) items.get(position)).title);
        // A section has only a title, so the second line is hidden.
        holder.info.setVisibility(View.GONE);
    }
}
