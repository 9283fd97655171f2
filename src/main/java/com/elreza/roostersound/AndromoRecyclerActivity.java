/*
 * Shows a dashboard grid with one entry for each activity class name the subclass returns. Each
 * entry is labelled with that activity's manifest label, or with the bare name if the package
 * manager cannot find it. Tapping an entry starts the activity. The adapter keeps the name array,
 * and every bind rebuilds the component for its position, so the label, the click target and the
 * count all come from the same array.
 */
package com.elreza.roostersound;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

// The dashboard: a grid with one entry per activity named by getActivityClassNames(); tapping an
// entry opens that activity.

public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
    // Names relative to the package, e.g. "AudioplayerActivity"
    protected abstract String[] getActivityClassNames();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, or the lookup below returns null.
        setContentView(R.layout.dashboard);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // getActivityClassNames is called once here; the adapter keeps the returned array for
        // every later bind and count.
        recyclerView.setAdapter(new EntryAdapter(getActivityClassNames()));
    }

    /**
     * Holds the label view found once per inflated entry, so binding does not search the view tree
     * again when a holder is reused.
     */
    static final class EntryHolder extends RecyclerView.ViewHolder
    {
        final TextView label;

        EntryHolder(View itemView)
        {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.dashboardEntryLabel);
        }
    }

    /**
     * An inner (non-static) class, so binds can call the activity's getPackageName,
     * getPackageManager and startActivity.
     */
    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder>
    {
        private final String[] activityClasses;

        EntryAdapter(String[] activityClasses)
        {
            this.activityClasses = activityClasses;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position)
        {
            // The app's package name plus "." plus the relative name, e.g. "AudioplayerActivity"
            // becomes "<package>.AudioplayerActivity".
            final ComponentName component = new ComponentName(AndromoRecyclerActivity.this, getPackageName() + "." + activityClasses[position]);
            final PackageManager packageManager = getPackageManager();

            try {
                holder.label.setText(packageManager.getActivityInfo(component, 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: show the bare name
                holder.label.setText(activityClasses[position]);
            }

            // Set again on every bind, because a recycled holder may now stand for another
            // position; the click uses the component captured for this bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    startActivity(new Intent().setComponent(component));
                }
            });

            // The fade-in is posted to the item view's queue, so it runs after this bind returns,
            // and it runs again each time the entry is rebound.
            holder.itemView.post(new AnimationStarter(holder.itemView, AnimationUtils.loadAnimation(AndromoRecyclerActivity.this, android.R.anim.fade_in)));
        }

        @Override
        public int getItemCount()
        {
            // An empty array gives an empty grid.
            return activityClasses.length;
        }
    }
}
