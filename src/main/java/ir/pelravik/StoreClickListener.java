/*
 * Sends the user to the current ad's link on click, then reports the open to the server and ends
 * the quiz. The work runs in a runnable posted to the controller's handler; on success it posts
 * sendOpenRequest before finishWithResult, and any exception skips the report but still finishes.
 */
package ir.pelravik;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the ad's store link, reports the click and finishes the quiz.
 */
final class StoreClickListener implements View.OnClickListener {

    final VideoQuizController quiz;

    StoreClickListener(VideoQuizController quiz) {
        this.quiz = quiz;
    }

    @Override
    public void onClick(View v) {
        quiz.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    storeIntent.setData(Uri.parse(quiz.currentAd.link));
                    // A link with this store's details prefix is pinned to that store's package;
                    // otherwise a non-empty packageName from the ad is used, and an empty one lets
                    // the system pick the handler.
                    if (quiz.currentAd.link.startsWith("bazaar://details?id=")) {
                        storeIntent.setPackage("com.farsitel.bazaar");
                    } else if (!quiz.currentAd.packageName.equals("")) {
                        storeIntent.setPackage(quiz.currentAd.packageName);
                    }
                    quiz.activity.startActivity(storeIntent);
                    quiz.handler.post(quiz.sendOpenRequest);
                    quiz.finishWithResult();
                } catch (Exception ignored) {
                    quiz.finishWithResult();
                }
            }
        });
    }
}
