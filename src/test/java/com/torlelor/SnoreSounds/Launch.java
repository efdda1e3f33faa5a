/*
 * Prints the launched screen as plain text: the action bar title, one numbered line per playlist
 * row, and the control bar's visible texts with [play] or [pause] markers. texts() walks the view
 * tree depth-first, so the printout follows view order.
 */
package com.torlelor.SnoreSounds;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens Audio225689 from its launcher intent under Robolectric, lets the playlist
 * arrive, and prints what the screen shows. Run with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // The Host is built first so its binders are registered before the screen binds.
        Host host = new Host();
        Intent launcher = host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName());
        Audio225689 screen = Robolectric.buildActivity(Audio225689.class, launcher).setup().get();
        host.run();

        System.out.println();
        System.out.println("== " + screen.getActionBar().getTitle() + " ==");
        // The test assumes the recycler's first child is the ListView of rows.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are numbered from 1, and each row view is built fresh by the adapter.
            System.out.println((i + 1) + ". " + texts(list.getAdapter().getView(i, null, list)));
        }
        System.out.println("-- " + texts(screen.findViewById(R.id.music_controls))
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : "")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : ""));
        System.out.println();
    }

    /** The visible texts of a view and its children, joined with " | ". */
    private static String texts(View view) {
        // A hidden view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // TextView subclasses such as buttons return their own text, with no recursion.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    // The separator goes only between non-empty parts, so visible texts "Soft
                    // Snoring" and "0:00" plus an empty child give "Soft Snoring | 0:00".
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
