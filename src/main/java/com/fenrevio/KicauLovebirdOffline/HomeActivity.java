/*
 * Fills a vertical list with one row per entry of the class-name resource array, using the title
 * at the same index. A tap opens the class at that row's index. The class-name array sets the row
 * count, so the titles array must have at least as many entries.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the app's screens (R.array.home_classes with R.array.home_titles) and opens
 * the one tapped. The e-mail entry is not a screen: it starts a mail composer.
 */
public class HomeActivity extends AndromoActivity
{
    private String[] classNames;
    private String[] titles;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both arrays are read before the adapter is set, because the adapter indexes them by row
        // position.
        classNames = getResources().getStringArray(R.array.home_classes);
        titles = getResources().getStringArray(R.array.home_titles);
        RecyclerView list = findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
            {
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The position is read when the tap happens rather than kept from binding,
                        // so it stays correct after rows move. It can be -1 while the row is being
                        // removed.
                        open(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount()
            {
                return classNames.length;
            }
        });
        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
    }

    void open(int position)
    {
        // A row tapped after it left the adapter reports -1, which is dropped here.
        if (position < 0)
            return;
        // The match is by exact, fully qualified class name. Any other name is started as an
        // activity in this app.
        if (Email26849.class.getName().equals(classNames[position]))
            new Email26849().runIntent(this);
        else
            startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
