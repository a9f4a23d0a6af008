package mediadownloader.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Use this to make sure the app gives the rating reminder.
 * */
public class AppRater {


    /**
     * Counts the launches and shows the rate dialog once the stored count is greater than 3.
     */
    public static void checkLaunchCount(Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(
                "apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // The default of 3 means a fresh install counts to 4 on its first launch and sees the
        // dialog at once.
        long launch_count = prefs.getLong("launch_count", 3);
        launch_count++;
        final SharedPreferences.Editor editor = prefs.edit();

        //let`s show the rater dialog
        if (launch_count > 3) {
            // Nothing is stored on this path. Only the dialog buttons write, so closing the dialog
            // without a button shows it again on the next launch.
            showRateDialog(context, editor);
        } else {
            // Stores one more than the count. After a reset to 0 the stored value goes to 2, then
            // 4, and the dialog returns on the third launch.
            editor.putLong("launch_count", launch_count + 1);
            editor.commit();
        }
    }

    /**
     * This method will ask the user if he/she wants to rate the app, with the following options:
     *  Yes, take them to the market
     *  No
     *  Remind me later, when it should ask again
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rate_message)
                .setIcon(R.drawable.message_heart)
                .setTitle(R.string.rate_title);

        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=mediadownloader.app")));

                        // The editor may be null here, and then the choice is not stored.
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                    }
                });
        // Declining sets the same flag as rating, so both end the reminders for good.
        builder.setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                    }
                });
        builder.setNegativeButton(R.string.remind_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (editor != null) {
                            // Resetting to 0 restarts the countdown in checkLaunchCount, while
                            // dontshowagain stays false.
                            editor.putLong("launch_count", 0);
                            editor.commit();
                        }
                    }
                });
        builder.create().show();
    }
}
