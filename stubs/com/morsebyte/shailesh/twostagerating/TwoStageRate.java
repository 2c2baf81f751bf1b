// Stand-in for the TwoStageRate library, which no registry serves: the members this app calls.
// It keeps the first-use time, launches and events in preferences and shows the rating prompt
// once all three thresholds are met; a high rating leads to the confirm dialog, whose positive
// button opens the app's store page, a low one to the feedback dialog.
package com.morsebyte.shailesh.twostagerating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RatingBar;

public class TwoStageRate {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String FIRST_USE = "first_use";
    private static final String LAUNCHES = "launches";
    private static final String EVENTS = "events";
    private static final String STOPPED = "stopped";

    private final Context context;
    private final SharedPreferences prefs;
    private int installDays;
    private int launchTimes;
    private int eventsTimes;
    private boolean resetOnDismiss;
    private boolean resetOnFeedBackDeclined;
    private boolean resetOnRatingDeclined;
    private boolean showAppIcon;
    private String ratePromptTitle;
    private String ratePromptLaterText;
    private String ratePromptNeverText;
    private boolean ratePromptDismissible;
    private String confirmRateDialogTitle;
    private String confirmRateDialogDescription;
    private String confirmRateDialogPositiveText;
    private String confirmRateDialogNegativeText;
    private boolean confirmRateDialogDismissible;
    private String feedbackDialogTitle;
    private String feedbackDialogDescription;
    private String feedbackDialogPositiveText;
    private String feedbackDialogNegativeText;
    private boolean feedbackDialogDismissible;

    private TwoStageRate(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("two_stage_rate", Context.MODE_PRIVATE);
        if (!prefs.contains(FIRST_USE)) {
            prefs.edit().putLong(FIRST_USE, System.currentTimeMillis()).apply();
        }
        prefs.edit().putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1).apply();
    }

    /** Each call counts one launch. */
    public static TwoStageRate with(Context context) {
        return new TwoStageRate(context);
    }

    public TwoStageRate setInstallDays(int days) { installDays = days; return this; }
    public TwoStageRate setLaunchTimes(int times) { launchTimes = times; return this; }
    public TwoStageRate setEventsTimes(int times) { eventsTimes = times; return this; }
    public TwoStageRate resetOnDismiss(boolean reset) { resetOnDismiss = reset; return this; }
    public TwoStageRate resetOnFeedBackDeclined(boolean reset) { resetOnFeedBackDeclined = reset; return this; }
    public TwoStageRate resetOnRatingDeclined(boolean reset) { resetOnRatingDeclined = reset; return this; }
    public TwoStageRate setShowAppIcon(boolean show) { showAppIcon = show; return this; }
    public TwoStageRate setRatePromptTitle(String text) { ratePromptTitle = text; return this; }
    public TwoStageRate setRatePromptLaterText(String text) { ratePromptLaterText = text; return this; }
    public TwoStageRate setRatePromptNeverText(String text) { ratePromptNeverText = text; return this; }
    public TwoStageRate setRatePromptDismissible(boolean dismissible) { ratePromptDismissible = dismissible; return this; }
    public TwoStageRate setConfirmRateDialogTitle(String text) { confirmRateDialogTitle = text; return this; }
    public TwoStageRate setConfirmRateDialogDescription(String text) { confirmRateDialogDescription = text; return this; }
    public TwoStageRate setConfirmRateDialogPositiveText(String text) { confirmRateDialogPositiveText = text; return this; }
    public TwoStageRate setConfirmRateDialogNegativeText(String text) { confirmRateDialogNegativeText = text; return this; }
    public TwoStageRate setConfirmRateDialogDismissible(boolean dismissible) { confirmRateDialogDismissible = dismissible; return this; }
    public TwoStageRate setFeedbackDialogTitle(String text) { feedbackDialogTitle = text; return this; }
    public TwoStageRate setFeedbackDialogDescription(String text) { feedbackDialogDescription = text; return this; }
    public TwoStageRate setFeedbackDialogPositiveText(String text) { feedbackDialogPositiveText = text; return this; }
    public TwoStageRate setFeedbackDialogNegativeText(String text) { feedbackDialogNegativeText = text; return this; }
    public TwoStageRate setFeedbackDialogDismissible(boolean dismissible) { feedbackDialogDismissible = dismissible; return this; }

    /** Counts one event and shows the rating prompt once every threshold is met. */
    public void incrementEvent() {
        prefs.edit().putInt(EVENTS, prefs.getInt(EVENTS, 0) + 1).apply();
        if (!prefs.getBoolean(STOPPED, false)
                && System.currentTimeMillis() - prefs.getLong(FIRST_USE, 0) >= installDays * DAY_MILLIS
                && prefs.getInt(LAUNCHES, 0) >= launchTimes
                && prefs.getInt(EVENTS, 0) >= eventsTimes) {
            showRatePrompt();
        }
    }

    private void showRatePrompt() {
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(ratePromptTitle)
                .setView(ratingBar)
                .setCancelable(ratePromptDismissible)
                .setNegativeButton(ratePromptLaterText, (dialog, which) -> {
                    if (resetOnDismiss) {
                        resetCounts();
                    }
                })
                .setNeutralButton(ratePromptNeverText, (dialog, which) -> stop());
        if (showAppIcon) {
            builder.setIcon(context.getApplicationInfo().loadIcon(context.getPackageManager()));
        }
        AlertDialog prompt = builder.show();
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            prompt.dismiss();
            if (rating >= 4) {
                showConfirmDialog();
            } else {
                showFeedbackDialog();
            }
        });
    }

    private void showConfirmDialog() {
        new AlertDialog.Builder(context)
                .setTitle(confirmRateDialogTitle)
                .setMessage(confirmRateDialogDescription)
                .setCancelable(confirmRateDialogDismissible)
                .setPositiveButton(confirmRateDialogPositiveText, (dialog, which) -> {
                    stop();
                    openStorePage();
                })
                .setNegativeButton(confirmRateDialogNegativeText, (dialog, which) -> declined(resetOnRatingDeclined))
                .show();
    }

    private void showFeedbackDialog() {
        EditText feedback = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(feedbackDialogTitle)
                .setMessage(feedbackDialogDescription)
                .setView(feedback)
                .setCancelable(feedbackDialogDismissible)
                .setPositiveButton(feedbackDialogPositiveText, (dialog, which) -> {
                    stop();
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, feedback.getText().toString());
                    startIfPossible(Intent.createChooser(send, feedbackDialogTitle));
                })
                .setNegativeButton(feedbackDialogNegativeText, (dialog, which) -> declined(resetOnFeedBackDeclined))
                .show();
    }

    private void openStorePage() {
        String id = context.getPackageName();
        if (!startIfPossible(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)))) {
            startIfPossible(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    private boolean startIfPossible(Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** A declined follow-up starts the counts again when asked to, else stops the prompt. */
    private void declined(boolean reset) {
        if (reset) {
            resetCounts();
        } else {
            stop();
        }
    }

    private void resetCounts() {
        prefs.edit().putLong(FIRST_USE, System.currentTimeMillis()).putInt(LAUNCHES, 0).putInt(EVENTS, 0).apply();
    }

    private void stop() {
        prefs.edit().putBoolean(STOPPED, true).apply();
    }
}
