/*
 * Shows a one-column list built from two parallel string arrays, titles and class names, where
 * entry i of each belongs together, and a tap on row i starts the activity named by entry i of the
 * class names.
 */
package com.ObviLio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: lists the screens by title; a tap opens the screen. Every screen names this one as
 * its parent (R.array.activity_000_classes).
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        RecyclerView list = (RecyclerView) findViewById(R.id.launcher_list);
        // A grid with one column, so each screen title takes a full row.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new ScreenAdapter(getResources().getStringArray(R.array.launcher_screen_titles),
                getResources().getStringArray(R.array.launcher_screen_classes)));
    }

    private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] titles;
        private final String[] classNames;

        ScreenAdapter(String[] titles, String[] classNames) {
            this.titles = titles;
            this.classNames = classNames;
        }

        @Override
        public int getItemCount() {
            // The row count comes from the titles, so the class-name array must be at least as
            // long or a tap on a late row throws.
            return titles.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_row, parent, false);
            // An empty anonymous subclass because RecyclerView.ViewHolder is abstract; the row
            // view is all it needs.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            // The listener is attached once per holder; reading the position at click time keeps
            // recycled rows opening the screen they now show.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    // NO_POSITION is reported while the row is being removed or laid out, and such
                    // a tap is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        Intent intent = new Intent();
                        // The class name is resolved within this app's package, so every entry
                        // must be a full class name of an activity in it.
                        intent.setClassName(LauncherActivity.this, classNames[position]);
                        startActivity(intent);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
        }
    }
}
