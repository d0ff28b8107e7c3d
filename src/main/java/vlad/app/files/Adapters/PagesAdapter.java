package vlad.app.files.Adapters;

import java.util.ArrayList;

import vlad.app.files.Models.PageModel;

/**
 * Friends or groups: each row shows a PageModel's name and its status text.
 */
public class PagesAdapter extends RowAdapter {

    public PagesAdapter(ArrayList items) {
        super(items);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PageModel page = (PageModel) items.get(position);
        holder.title.setText(page.name);
        holder.info.setText(page.text);
    }
}
