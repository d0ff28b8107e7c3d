/*
 * Activity that lets the user choose a folder on external storage. The layout is built in code: a
 * button above a list. show() makes a folder current: it relabels the button and replaces the list
 * with that folder's subfolders. A tap on a row calls show() on that subfolder. The button ends
 * the activity with the current folder's path.
 */
package vlad.app.files;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder chooser: lists the folders of the current folder, a tap enters one, and the button
 * returns the current folder as the extra "chosenDir" with RESULT_OK.
 */
public class DirectoryPicker extends AppCompatActivity {

    /**
     * The folder on screen. The tap handler resolves names against it, and the button returns its
     * path, so show() must run before either handler.
     */
    private File dir;
    private Button choose;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        choose = new Button(this);
        ListView list = new ListView(this);
        layout.addView(choose);
        layout.addView(list);
        setContentView(layout);

        // The adapter starts with an empty list, and show() refills it on each move.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row text is a bare folder name, so it is joined to the current folder to get the
                // child.
                show(new File(dir, adapter.getItem(position)));
            }
        });
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("chosenDir", dir.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Browsing starts at the external storage root. The picker has no row that leads back up.
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        dir = folder;
        choose.setText("Выбрать " + dir.getAbsolutePath());
        ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when the folder can't be read or is not a directory, and the list
        // is then simply empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Plain files and hidden folders are left out.
                if (file.isDirectory() && !file.isHidden()) names.add(file.getName());
            }
        }
        // String order is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(names);
        // Clearing first makes the list show only the new folder.
        adapter.clear();
        adapter.addAll(names);
    }
}
