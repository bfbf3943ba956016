/*
 * Prints a text snapshot of the launched screen: its title, each laid-out list row with the
 * activated one marked, the current track title, current and total time, and whether the play
 * button is visible.
 */
package com.soltenia.jefactorymp3;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (the launcher activity, with Host doing the system's part) and
 * prints what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        Audio495781 screen = Robolectric.buildActivity(Audio495781.class).setup().get();
        host.run();
        System.out.println(describe(screen));
    }

    /**
     * Builds the snapshot text, which start() prints to standard output.
     */
    static String describe(Audio495781 screen) {
        StringBuilder out = new StringBuilder("== " + screen.getTitle() + " ==\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Without a measure and a fixed layout, the RecyclerView has no child rows to print.
        list.layout(0, 0, 1080, 1920);
        for (int n = 0; n < list.getChildCount(); n++) {
            View row = list.getChildAt(n);
            // Each row is cast to TextView, so a row of any other view type would throw here.
            out.append(row.isActivated() ? " > " : "   ").append(((TextView) row).getText()).append('\n');
        }
        out.append("track: ").append(text(screen, R.id.track_title)).append('\n');
        out.append("time: ").append(text(screen, R.id.time_current)).append(" / ")
                .append(text(screen, R.id.time_total)).append('\n');
        // Any visibility other than VISIBLE, gone or invisible, prints as [pause].
        out.append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]");
        return out.toString();
    }

    private static CharSequence text(Audio495781 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
