/*
 * Shows a settings list where each row is a title and a description chosen by its position in
 * onBindViewHolder. When ApplicationLoader.warnm is set, a two-row set is used; otherwise the full
 * set is. Texts come from AppSettings and the VK login state, and rows whose action is unavailable
 * are dimmed to half alpha. Clicks are wired when the adapter attaches to a RecyclerListView.
 */
package vlad.app.files.Adapters;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import vlad.app.files.API.VK;
import vlad.app.files.AppSettings;
import vlad.app.files.ApplicationLoader;
import vlad.app.files.Help.RecyclerListView;
import vlad.app.files.R;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Alpha is restored first because a recycled holder may still be dimmed from an earlier
        // bind.
        holder.itemView.setAlpha(1);
        // In warnm mode position 0 clears search history and position 1 logs out.
        if (ApplicationLoader.warnm) {
            switch (position) {
                case 0:
                    holder.title.setText("Очистить историю поиска");
                    holder.info.setText("Нажмите что бы очистить");
                    break;
                case 1:
                    // The logout row is dimmed when VK reports no logged-in account.
                    if (!VK.getInstance().checkLogin())
                        holder.itemView.setAlpha(0.5f);
                    holder.title.setText("Выйти");
                    holder.info.setText("Сменить аккаунт");
                    break;
                default:
                    holder.title.setText("");
                    holder.info.setText("");
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    holder.title.setText("Папка музыки");
                    // With the system downloader, the public Downloads path is shown and the row
                    // is dimmed; otherwise the folder from AppSettings.getFolder() is shown.
                    holder.info.setText(AppSettings.systemDownloader() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() : AppSettings.getFolder());
                    if (AppSettings.systemDownloader())
                        holder.itemView.setAlpha(0.5f);
                    break;
                case 1:
                    holder.title.setText("Очистить историю поиска");
                    holder.info.setText("Нажмите что бы очистить");
                    break;
                case 2:
                    holder.title.setText("Загрузчик");
                    holder.info.setText(AppSettings.systemDownloader() ? "Системный" : "Программный");
                    break;
                case 3:
                    holder.title.setText("Музыкальный плеер");
                    holder.info.setText(AppSettings.openIn() ? "Внутри приложения" : "Другой плеер");
                    break;
                case 4:
                    if (!VK.getInstance().checkLogin())
                        holder.itemView.setAlpha(0.5f);
                    holder.title.setText("Выйти");
                    holder.info.setText("Сменить аккаунт");
                    break;
                case 5:
                    holder.title.setText("Группа");
                    // Html.fromHtml renders the bold tags in the description.
                    holder.info.setText(Html.fromHtml("Вступи: <b>club.example/music</b>"));
                    break;
                case 6:
                    holder.title.setText("Отдельное спасибо");
                    holder.info.setText(Html.fromHtml("<b>Ивану Петрову</b> за аккаунт в Google Play"));
                    break;
                case 7:
                    holder.title.setText("Помощь");
                    holder.info.setText("Ответы на все вопросы");
                    break;
                // Any position without a case gets blank title and description.
                default:
                    holder.title.setText("");
                    holder.info.setText("");
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Gives 2 rows in warnm mode and 5 otherwise, so normal mode binds positions 0 through 4.
        return ApplicationLoader.warnm ? 2 : 5;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView info;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);

            // Same reference as itemView.
            view = itemView;

            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The cast needs the attached view to be a RecyclerListView, or it throws
        // ClassCastException.
        RecyclerListView recyclerListView = (RecyclerListView) recyclerView;
        recyclerListView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A click only logs its position and changes no setting.
                Log.e("SettingAdapter", "click" + position);
            }
        });
    }
}
