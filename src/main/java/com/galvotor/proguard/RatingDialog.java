/*
 * Base prompt that inflates the rating layout and passes the three user actions to listener: a
 * star change made by the user goes to onRate, the submit button to onSubmit, and any other click
 * handled here to onRemindLater. listener must be set before the user can act, because each
 * callback uses it directly.
 */
package com.galvotor.proguard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.galvotor.common.tough.R;

/** The rating prompt: stars, submit and remind-later, each handed on to the listener. */
public class RatingDialog extends Dialog implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    public RatingDialogListener listener;

    public interface RatingDialogListener {
        void onRemindLater();

        void onRate(float rating);

        void onSubmit();
    }

    public RatingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.rating_title);
        setContentView(R.layout.rating_dialog);
        ((RatingBar) findViewById(R.id.rating_bar)).setOnRatingBarChangeListener(this);
        findViewById(R.id.rating_submit).setOnClickListener(this);
        findViewById(R.id.rating_later).setOnClickListener(this);
    }

    @Override
    public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
        // Changes made in code, such as the interactive hint's setRating calls, arrive with
        // fromUser false and are ignored.
        if (fromUser) {
            listener.onRate(rating);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rating_submit) {
            listener.onSubmit();
        } else {
            // The later button is the only other view that uses this listener, so its clicks land
            // here.
            listener.onRemindLater();
        }
    }
}
