package com.elreza.roostersound;

import android.support.v7.app.AppCompatActivity;

// SKELETON: the dashboard issue writes the grid.
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    protected abstract String[] getActivityClassNames();
}
