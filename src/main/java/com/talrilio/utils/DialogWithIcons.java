/*
 * Shows an AlertDialog list with one row per non-null Item: an optional icon beside the text. A
 * tap dismisses the dialog, then passes the tapped Item to the subclass's onItemClick. The item
 * list is built fresh on each show call, and the click listener captures it so tapped positions
 * map to the right Item.
 */
package com.talrilio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talrilio.R;

import java.util.ArrayList;

/**
 * A titled list dialog whose rows have an icon and a text. Subclasses handle the chosen item in
 * onItemClick; the dialog closes before it runs.
 */
public abstract class DialogWithIcons {

    /**
     * A row: id and tag are for the caller, iconId 0 shows no icon.
     */
    public static class Item {
        public final int id;
        public final String text;
        public final int iconId;
        public final Object tag;

        public Item(int id, String text, int iconId) {
            this(id, text, iconId, null);
        }

        public Item(int id, String text, int iconId, Object tag) {
            this.id = id;
            this.text = text;
            this.iconId = iconId;
            this.tag = tag;
        }

        @Override
        public String toString() {
            // ArrayAdapter writes this text into R.id.dialog_item_text.
            return text;
        }
    }

    private final Context context;

    public DialogWithIcons(Context context) {
        this.context = context;
    }

    public abstract void onItemClick(Item item);

    /**
     * Empty slots (null entries) of the array are left out.
     */
    public void show(Item[] items, int titleId) {
        // Compacting the array keeps list positions equal to the "which" index the click listener
        // receives. Example: items {A, null, B} give rows A, B, and a tap on row 1 gives B.
        final ArrayList<Item> list = new ArrayList<>();
        for (Item item : items) {
            if (item != null) list.add(item);
        }

        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, R.layout.dialog_with_icons_item, R.id.dialog_item_text, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView may reuse convertView, so both branches set the icon's visibility;
                // otherwise a reused row could show the previous row's icon.
                View view = super.getView(position, convertView, parent);
                ImageView icon = (ImageView) view.findViewById(R.id.dialog_item_icon);
                int iconId = getItem(position).iconId;
                if (iconId != 0) {
                    icon.setImageResource(iconId);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                return view;
            }
        };

        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which indexes the compacted list, the same one the adapter shows.
                        onItemClick(list.get(which));
                    }
                })
                .show();
    }
}
