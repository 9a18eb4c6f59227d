/*
 * Fills the list from the activity_000_titles array and passes the position of a tapped row to
 * openEntry.
 */
package com.mivorio.dev137436.app280188;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's entries and opens the one tapped.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

    /**
     * Lays out dashboard_main, which holds the R.id.list that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        // The activity itself is the row listener, so taps arrive at onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openEntry(position);
    }
}
