/*
 * Keeps the state shared by a video ad screen and its optional question set, and drives both. For
 * video ads, VideoSourceTask starts playback and posts progressTicker and seekBarTicker onto
 * handler, which keep rescheduling themselves while the view plays; completion then leads to
 * onVideoFinished and finishWithResult, which reports the watched length once and ends the
 * activity, optionally after a phone number prompt. For question ads, buildLayout draws the first
 * question, and answerClickListener walks through currentAd.questions, collecting answer ids in
 * userAnswers before posting sendResultRequest. Each send runnable is posted to the handler but
 * does its network work on a new thread.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the state of a video ad shown in {@link VideoActivity}, including its optional quiz.
 */
final class VideoQuizController {

    VideoActivity activity;

    AdData currentAd;
    AdLoader adLoader;
    VideoAdManager adManager;

    EditText phoneInput;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the controller; every runnable and ticker here is posted through it.
     */
    Handler handler = new Handler();

    WebView htmlView;
    MeasuredVideoView videoView;
    LinearLayout startLayout, answersLayout;
    RelativeLayout rootLayout;
    ScrollView scrollView;
    TextView questionText, counterText;
    CircleProgressView progressBar;
    ImageView closeButton, volumeIcon;
    AudioManager audioManager;

    /**
     * questionIndex indexes currentAd.questions for the question on screen; durationMs is the
     * video length in milliseconds and totalSeconds the same truncated to whole seconds;
     * watchedSeconds is the furthest whole second reached and is what non-quiz result requests
     * report.
     */
    int resultCode, questionIndex, durationMs, totalSeconds, watchedSeconds, screenHeight, answerColor, maxVolume, currentVolume;
    /**
     * logSent is set when sendResultRequest's thread starts, so later finishes skip reposting it;
     * overlayPending marks that closeButton still has to appear at currentAd.cancelable seconds;
     * isPoll selects the quiz variants of the request types and parameters.
     */
    boolean logSent, overlayPending, playbackError, videoCompleted, isPoll, isReady;
    boolean started, pausedByFocusLoss;
    /**
     * Accumulates the 1-based id of each chosen answer followed by a separator, e.g. picking the
     * second and then the first answer gives "2|1|"; the trailing separator is removed before
     * sending.
     */
    String userAnswers = "";
    /**
     * Holds the answer views of the current question only; it is cleared whenever a new question's
     * answers are built.
     */
    ArrayList<TextView> answerViews = new ArrayList<>();

    VideoQuizController(VideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the quiz screen inside {@link #rootLayout}: background image, the first question
     * with its answers and a question counter. When {@link AdData#title} is set, a start
     * screen is shown first. Finally posts {@link #sendStartRequest}.
     */
    @SuppressLint("SetTextI18n")
    void buildLayout() {

        // buttonText is read as a hex colour without the leading hash, e.g. "FF0000" gives red;
        // Color.parseColor throws IllegalArgumentException for anything else, before any view is
        // added.
        answerColor = Color.parseColor("#" + currentAd.buttonText);
        adManager.needReload = true;
        rootLayout.setBackgroundColor(Color.WHITE);
        // All heights below are fractions of this value: 20% for the top area, 60% for the scroll
        // area, 15% for the question and 10% for each answer.
        screenHeight = AdUtils.getScreenHeight(activity);

        ImageView slideImage = new ImageView(activity);
        slideImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        slideImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The background is decoded from adManager.videoPath; when the file cannot be decoded,
        // decodeFile returns null and the image view stays empty.
        slideImage.setImageBitmap(BitmapFactory.decodeFile(adManager.videoPath));
        rootLayout.addView(slideImage);

        scrollView = new ScrollView(activity);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * .6));
        // Id 2000 belongs to progressLayout, created further down; RelativeLayout resolves the
        // rule among siblings at layout time, so the anchor only has to exist by then.
        rlp.addRule(RelativeLayout.BELOW, 2000);
        scrollView.setLayoutParams(rlp);

        LinearLayout questionLayout = new LinearLayout(activity);
        questionLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        questionLayout.setGravity(Gravity.CENTER);
        questionLayout.setOrientation(LinearLayout.VERTICAL);

        questionText = new TextView(activity);
        questionText.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * .15)));
        questionText.setTextColor(answerColor);
        questionText.setGravity(Gravity.CENTER);
        questionLayout.addView(questionText);

        // Uses questionIndex rather than 0, so the first screen shows whichever question is
        // current; an empty questions list throws IndexOutOfBoundsException here.
        AdRule current = currentAd.questions.get(questionIndex);
        questionText.setText(current.question);

        answersLayout = new LinearLayout(activity);
        answerViews.clear();
        answersLayout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < current.answers.length; i++) {
            TextView answerText = new TextView(activity);
            answerText.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * .1)));
            answerText.setTextColor(answerColor);
            answerText.setGravity(Gravity.CENTER);
            answerText.setText(current.answers[i]);
            answerText.setOnClickListener(answerClickListener);
            // Ids start at 1, so the id read back in answerClickListener is the answer's 1-based
            // position, e.g. 3 for the third answer.
            answerText.setId(i + 1);
            answerViews.add(answerText);
            answersLayout.addView(answerText);
        }

        questionLayout.addView(answersLayout);
        scrollView.addView(questionLayout);

        LinearLayout progressLayout = new LinearLayout(activity);
        // This id is the anchor for the scroll view's BELOW rule set earlier.
        progressLayout.setId(2000);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * .2));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressLayout.setLayoutParams(rlp);
        rootLayout.addView(progressLayout);
        rootLayout.addView(scrollView);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        counterText = new TextView(activity);
        counterText.setTextColor(answerColor);
        counterText.setGravity(Gravity.CENTER);
        // The counter starts at question 1 of the total count; answerClickListener rewrites it
        // with questionIndex + 1 on each step.
        counterText.setText("1 " + "از " + currentAd.questions.size());
        linearLayout.addView(counterText);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * .2));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(rlp);
        rootLayout.addView(linearLayout);

        // A non-empty title puts a start screen over the quiz, keeping the questions and counter
        // hidden until the start button reveals them; a null title throws here.
        if (!currentAd.title.equals("")) {
            scrollView.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);
            startLayout = new LinearLayout(activity);
            startLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            startLayout.setOrientation(LinearLayout.VERTICAL);
            startLayout.setGravity(Gravity.CENTER);
            TextView textView = new TextView(activity);
            textView.setTextColor(answerColor);
            textView.setGravity(Gravity.CENTER);
            textView.setText(currentAd.title);
            textView.setId(111);
            startLayout.addView(textView);
            Button startButton = new Button(activity);
            startButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            startButton.setGravity(Gravity.CENTER);
            startButton.setText("شروع");
            startLayout.addView(startButton);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.VISIBLE);
                }
            });
            rootLayout.addView(startLayout);
        }
        // Posted even while the start screen is showing, so the start is reported before the user
        // taps the button.
        handler.post(sendStartRequest);
    }

    /**
     * Handles a click on an answer.
     * Increments {@link #questionIndex} and adds the selected answer id to {@link #userAnswers}.
     * While questions remain, the next {@link AdRule} replaces the quiz content;
     * otherwise the answers are sent to the server and the quiz is finished.
     *
     * @see #questionIndex
     * @see #userAnswers
     */
    View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Advanced before the check, so with three questions the third click makes it 3 and
            // takes the else branch.
            questionIndex++;
            // The view id is the 1-based answer position set when the view was built.
            userAnswers += v.getId() + "|";
            if (questionIndex < currentAd.questions.size()) {
                AdRule current = currentAd.questions.get(questionIndex);
                questionText.setText(current.question);
                answersLayout.removeAllViews();
                answerViews.clear();
                for (int i = 0; i < current.answers.length; i++) {
                    TextView answerText = new TextView(activity);
                    answerText.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * .1)));
                    answerText.setTextColor(answerColor);
                    answerText.setGravity(Gravity.CENTER);
                    answerText.setText(current.answers[i]);
                    // Here this is the listener itself, so every new answer view reuses the same
                    // handler.
                    answerText.setOnClickListener(this);
                    answerText.setId(i + 1);
                    answerViews.add(answerText);
                    answersLayout.addView(answerText);
                }
                counterText.setText((questionIndex + 1) + " " + "از " + currentAd.questions.size());
            } else {
                // Drops the trailing separator, e.g. "2|1|3|" becomes "2|1|3"; at least one id was
                // appended in this same click, so the string is never empty here.
                userAnswers = userAnswers.substring(0, userAnswers.length() - 1);
                Toast.makeText(activity, "با تشکر", Toast.LENGTH_SHORT).show();
                handler.post(sendResultRequest);
                // Set before finishWithResult, which copies it into the activity result and passes
                // it to the result listener.
                resultCode = Dgad.DGAD_RESULT_OK;
                finishWithResult();
            }
        }
    };

    /**
     * sends url request of given data to callback url in a thread
     */
    final Runnable sendStartRequest = new Runnable() {
        @Override
        public void run() {
            // The request runs on a new thread because Android forbids network I/O on the main
            // thread; failures are dropped and nothing retries.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request object comes from adManager and is reconfigured in place:
                        // url, params and useCache are overwritten on every send.
                        HttpRequest request = adManager.request;
                        request.url = "http://api.adservice.example/v2/video_callback.php";
                        List params = new ArrayList<>();
                        params.add(new BasicNameValuePair("key", currentAd.key));
                        // Type is 4 when isPoll and 1 otherwise; the other runnables send 5 or 2,
                        // 8 and 3.
                        params.add(new BasicNameValuePair("type", isPoll ? "4" : "1"));
                        params.add(AdLoader.commonParam());
                        request.params = params;
                        request.useCache = false;
                        // Both the connect and read timeouts are 10000 ms.
                        request.connectTimeout(10000).readTimeout(10000).execute();
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
    };
    /**
     * sends url request of given data to callback url in a thread
     */
    Runnable sendResultRequest = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set at the start of the thread, before the request is built, so the
                        // guards in onVideoFinished and finishWithResult skip reposting this
                        // runnable even if the request then fails.
                        logSent = true;
                        HttpRequest request = adManager.request;
                        request.url = "http://api.adservice.example/v2/video_callback.php";
                        AdLoader loader = adLoader;
                        // Fields are copied into locals when the thread runs, not when the
                        // runnable was posted, so they hold the values current at that moment.
                        int watched = watchedSeconds;
                        String answers = userAnswers;
                        String key = currentAd.key;
                        boolean isQuiz = isPoll;
                        List params = new ArrayList<>();
                        params.add(new BasicNameValuePair("token", AdUtils.getToken(loader.context)));
                        params.add(new BasicNameValuePair("key", key));
                        params.add(new BasicNameValuePair("package", loader.context.getPackageName()));
                        params.add(new BasicNameValuePair("type", isQuiz ? "5" : "2"));
                        params.add(AdLoader.commonParam());
                        // Quiz ads report the joined answer ids, e.g. "2|1|3"; video ads report
                        // watchedSeconds as a decimal string.
                        if (isQuiz) {
                            params.add(new BasicNameValuePair("result", answers));
                        } else {
                            params.add(new BasicNameValuePair("length", String.valueOf(watched)));
                        }
                        request.params = params;
                        request.useCache = false;
                        request.connectTimeout(10000).readTimeout(10000).execute();
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
    };
    /**
     * sends url request of given data to callback url in a thread
     */
    final Runnable sendMobileRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpRequest request = adManager.request;
                        request.url = "http://api.adservice.example/v2/video_callback.php";
                        AdLoader loader = adLoader;
                        // Reads phoneInput on the worker thread; this runnable is only posted from
                        // the dialog in finishWithResult, which creates phoneInput before showing
                        // it.
                        String mobile = phoneInput.getText().toString();
                        String key = currentAd.key;
                        List params = new ArrayList<>();
                        params.add(new BasicNameValuePair("token", AdUtils.getToken(loader.context)));
                        params.add(new BasicNameValuePair("package", loader.context.getPackageName()));
                        // Besides the number, this request adds the values AdUtils returns for the
                        // MAC address, unique id and IMEI.
                        params.add(new BasicNameValuePair("type", "8"));
                        params.add(new BasicNameValuePair("mobile", mobile));
                        params.add(new BasicNameValuePair("key", key));
                        params.add(new BasicNameValuePair("mac", AdUtils.getMacAddress(loader.context)));
                        params.add(new BasicNameValuePair("nUni", AdUtils.getUniqueId(loader.context)));
                        params.add(new BasicNameValuePair("imei", AdUtils.getImei(loader.context)));
                        params.add(AdLoader.commonParam());
                        request.params = params;
                        request.useCache = false;
                        request.connectTimeout(10000).readTimeout(10000).execute();
                    } catch (Exception ignored) {
                    }
                }

            }).start();
        }
    };
    /**
     * sends url request of given data to callback url in a thread
     */
    final Runnable sendOpenRequest = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpRequest request = adManager.request;
                        request.url = "http://api.adservice.example/v2/video_callback.php";
                        AdLoader loader = adLoader;
                        String key = currentAd.key;
                        List params = new ArrayList<>();
                        params.add(new BasicNameValuePair("token", AdUtils.getToken(loader.context)));
                        params.add(new BasicNameValuePair("key", key));
                        params.add(new BasicNameValuePair("package", loader.context.getPackageName()));
                        // Posted by StoreClickListener after the store activity has been started.
                        params.add(new BasicNameValuePair("type", "3"));
                        params.add(AdLoader.commonParam());
                        request.params = params;
                        request.useCache = false;
                        request.connectTimeout(10000).readTimeout(10000).execute();
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
    };

    /**
     * updates related views when video has finished playing
     *
     * @see #volumeIcon
     * @see #videoCompleted
     * @see #videoView
     * @see #progressBar
     * @see #closeButton
     */
    final void onVideoFinished() {

        // Pauses rather than stops, so PlaybackClickListener can later seek to 0 and start the
        // same view again.
        videoView.pause();
        // This flag switches ContinueClickListener to finishing and PlaybackClickListener to
        // replaying.
        videoCompleted = true;

        // When slidePath equals "0" the ad finishes at once; otherwise closeButton and htmlView
        // take the place of the video and progress bar.
        if (adManager.slidePath.equals("0")) {
            finishWithResult();
        } else {
            closeButton.setVisibility(View.VISIBLE);
            htmlView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(AdUtils.getFilePath(activity, "rlbn")));
            // Video ads report watchedSeconds here once; finishWithResult has the same guard, so a
            // later finish does not post it again once logSent is set.
            if (!logSent && !isPoll) handler.post(sendResultRequest);
        }
    }

    /**
     * Sends the result if it was not sent yet and sets the result code on the parent activity.
     * If a mobile number prompt is configured, asks for the number in a dialog first;
     * then finishes the parent activity.
     *
     * @see #handler
     * @see #resultCode
     */
    void finishWithResult() {

        // Cleared first, so it is already false while the phone prompt is still open.
        AdState.videoShowing = false;
        if (!logSent && !isPoll) handler.post(sendResultRequest);
        Intent data = new Intent();
        // The result is set before any dialog so it is in place when finishActivity ends the
        // activity; the Intent carries no extras.
        activity.setResult(resultCode, data);

        // A null adManager.mobile skips the prompt; otherwise its text becomes the dialog message.
        if (adManager.mobile == null) finishActivity();
        else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(adManager.mobile);
            // The positive button closes without sending anything; only the negative button can
            // post sendMobileRunnable.
            alert.setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    finishActivity();
                }
            });
            alert.setNegativeButton("تایید", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The number is sent only when something was typed; either way the activity
                    // finishes.
                    if (phoneInput.getText().toString().length() > 0)
                        handler.post(sendMobileRunnable);
                    arg0.dismiss();
                    finishActivity();
                }
            });
            // Cancelling with back or an outside tap also finishes the activity, so every way out
            // of the dialog ends the ad.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishActivity();
                }
            });
            // Created just before the dialog is shown; sendMobileRunnable reads it from here.
            phoneInput = new EditText(activity);
            phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            phoneInput.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            alert.setView(phoneInput);
            alert.show();
        }
    }

    /**
     * reports the result code to the listener and finishes parent activity
     */
    void finishActivity() {
        // The listener gets the final resultCode before the activity finishes.
        if (adManager.resultListener != null) {
            adManager.resultListener.onResult(resultCode);
        }
        activity.finish();
    }

    /**
     * updates {@link #volumeIcon} according to the current music stream volume
     */
    void updateVolumeIcon() {

        // Reads the live music-stream volume and caches it in currentVolume; zero selects the
        // "mubn" icon file, any other value the "subn" one.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0)
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(AdUtils.getFilePath(activity, "mubn")));
        else
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(AdUtils.getFilePath(activity, "subn")));
    }

    /**
     * shows the remaining seconds on {@link #progressBar},
     * keeps the highest played second in {@link #watchedSeconds}
     * and shows {@link #closeButton} once the cancelable second is reached
     *
     * @see #watchedSeconds
     * @see #progressBar
     */
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Whole seconds played, truncated: 12900 ms gives 12, so with totalSeconds 30 the bar
            // text reads 18.
            int seconds = videoView.getCurrentPosition() / 1000;
            String text = String.valueOf(totalSeconds - seconds);
            progressBar.setText(text);
            // watchedSeconds only grows, so replaying from 0 does not lower the reported length.
            if (seconds > watchedSeconds) watchedSeconds = seconds;
            // Example: cancelable 5 on a 30 s video leaves overlayPending true, and the first tick
            // at or after 5 s shows closeButton and clears the flag, so it happens once.
            if (overlayPending && currentAd.cancelable <= seconds) {
                closeButton.setVisibility(View.VISIBLE);
                overlayPending = false;
            }
            // Reschedules itself every second only while playing; after a pause or completion the
            // chain stops and has to be posted again, as VideoSourceTask and PlaybackClickListener
            // do.
            if (videoView.isPlaying()) handler.postDelayed(this, 1000);
        }
    };
    /**
     * updates {@link #progressBar} with the remaining playback time while the video plays
     *
     * @see #progressBar
     */
    Runnable seekBarTicker = new Runnable() {
        @Override
        public void run() {
            // Progress is the remaining milliseconds against the max of durationMs set in
            // VideoSourceTask, so the bar drains from full to empty.
            progressBar.setProgress(durationMs - videoView.getCurrentPosition());
            // Runs every 50 ms, finer than the one-second text updates, and stops when playback
            // stops.
            if (videoView.isPlaying()) handler.postDelayed(this, 50);
        }
    };
}
