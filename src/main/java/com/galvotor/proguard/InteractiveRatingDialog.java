/*
 * Adds a hint to the rating prompt: after creation it posts itself to the star bar, and each run
 * lights one more star every 150 ms until all are lit, then clears them and stops. The static
 * hinted field ties the hint to one bar, and every pending run checks it first, so a touch,
 * reset() or the last step ends the hint.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galvotor.common.tough.R;

/** The rating prompt whose stars light up one by one when it opens, until the user rates. */
public class InteractiveRatingDialog extends RatingDialog implements Runnable {

    /**
     * Static so that reset() can stop whichever dialog is hinting; a newer dialog's onCreate
     * replaces it, and the older dialog's runs then return at once.
     */
    private static RatingBar hinted;
    private RatingBar bar;

    public interface Listener extends RatingDialogListener {
    }

    public InteractiveRatingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.rating_message)).setText(R.string.rating_tap_stars);
        bar = findViewById(R.id.rating_bar);
        hinted = bar;
        // A touch ends the hint and clears what it lit, so that the star the user touches is a change.
        bar.setOnTouchListener((v, event) -> {
            if (hinted == bar) {
                hinted = null;
                bar.setRating(0);
            }
            return false;
        });
        bar.postDelayed(this, 300);
    }

    @Override
    public void run() {
        if (hinted != bar) {
            return;
        }
        float next = bar.getRating() + 1;
        // With 5 stars the ratings go 1 to 5 in 150 ms steps; then next is 6, so the bar goes back
        // to 0 and the hint ends.
        bar.setRating(next > bar.getNumStars() ? 0 : next);
        if (next > bar.getNumStars()) {
            hinted = null;
        } else {
            bar.postDelayed(this, 150);
        }
    }

    /** Stops the lighting stars, so that they keep what the user chose. */
    public static void reset() {
        hinted = null;
    }
}
