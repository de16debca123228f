package com.selrizo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.galvotor.proguard.InteractiveRatingDialog;
import com.galvotor.proguard.RatingDialog;
import com.galvotor.proguard.RatingReporter;

/**
 * Builds and shows the rating dialog. Every outcome writes state through the shared editor and
 * reports through RatingReporter.
 */
final class Grade$1 implements Runnable {
    final SharedPreferences.Editor editor;
    final Context context;
    Grade$1(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }
    @Override
    public final void run() {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        int showCount = prefs.getInt("show_count", 0);
        // Outcomes store and report the count including this showing. For example, a stored 2
        // becomes 3. Grade stops showing the dialog at 10.
        final int showCount2server = showCount + 1;

        // The dialog style follows Grade.newRatingDialog from the rate config.
        if (1 == Grade.newRatingDialog) {
            final InteractiveRatingDialog dialog = new InteractiveRatingDialog(context);
            dialog.listener = new InteractiveRatingDialog.Listener() {
                @Override
                public void onRemindLater() {
                    // lastAction 0 marks leaving without submitting, and 1 marks a submit.
                    Grade.lastAction = 0;
                    Grade.postponeRating(context, editor, dialog, showCount2server);
                }

                @Override
                public void onRate(float rating) {
                    Grade.lastRating = rating;
                    InteractiveRatingDialog.reset();
                    // Only a full five stars acts at once. It opens the store and stops future
                    // prompts. Lower ratings wait for submit.
                    if (rating == 5.0f) {
                        Grade.openPlayStore(context);

                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount2server);
                            Grade.applyEditor(editor);
                        }
                        dialog.dismiss();
                        RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                    }
                }

                @Override
                public void onSubmit() {
                    Grade.lastAction = 1;
                    // lastRating is 0 when no star was chosen, so submitting without a rating
                    // postpones whenever minStars is positive.
                    if (Grade.lastRating < Grade.minStars) {
                        Grade.postponeRating(context, editor, dialog, showCount2server);
                    } else {
                        Grade.openPlayStore(context);

                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount2server);
                            Grade.applyEditor(editor);
                        }
                        dialog.dismiss();
                        RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                    }
                }


            };

            // Cancelling with back or an outside tap is handled like remind later.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Grade.lastAction = 0;
                    Grade.postponeRating(context, editor, dialog, showCount2server);
                }
            });
            dialog.show();
        } else {
            // Same outcomes as the branch above, without the reset call.
            final RatingDialog dialog = new RatingDialog(context);
            dialog.listener = new RatingDialog.RatingDialogListener() {
                @Override
                public void onRemindLater() {
                    Grade.lastAction = 0;
                    Grade.postponeRating(context, editor, dialog, showCount2server);
                }

                @Override
                public void onRate(float rating) {
                    Grade.lastRating = rating;
                    if (rating == 5.0f) {
                        Grade.openPlayStore(context);

                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount2server);
                            Grade.applyEditor(editor);
                        }
                        dialog.dismiss();
                        RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                    }
                }

                @Override
                public void onSubmit() {
                    Grade.lastAction = 1;
                    if (Grade.lastRating < Grade.minStars) {
                        Grade.postponeRating(context, editor, dialog, showCount2server);
                    } else {
                        Grade.openPlayStore(context);

                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount2server);
                            Grade.applyEditor(editor);
                        }
                        dialog.dismiss();
                        RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                    }
                }


            };
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Grade.lastAction = 0;
                    Grade.postponeRating(context, editor, dialog, showCount2server);
                }
            });
            dialog.show();
        }
    }
}
