/*
 * Runs one banner ad inside its parent AdView. A worker thread fetches an ad list from a server
 * and picks the first ad whose targeting passes. It caches that ad's image for up to a day, then
 * shows it with hide and show animations on the handler's thread. setupViews must run before
 * anything else, because it builds the views, tracker, listener, preferences and shared
 * HttpRequest, and it schedules the first fetch after 500 ms. The inner listener connects the
 * flow: a shown ad schedules the next refresh in 60 s, failures retry after 1 s up to a limit, and
 * a click runs clickTask, which asks the server for a target to open.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.media.async.callback.DownloadListener;
import ir.media.loader.ImageLoader;
import ir.media.loader.builder.chain.request.ImageRequest;
import ir.media.loader.builder.chain.request.ImageTarget;

/**
 * Handles the drawing of the banner ad view
 */
final class AdBanner {

	/**
	 * The AdListener Class
	 * This class will trigger AdClick(), AdShow(), AdFailed() and AdReq() methods
	 */
	DgadListener listener;

	/**
	 * Ad Window Animating Status
	 */
	boolean animating;

	/**
	 * Times that ad provider failed
	 */
	int failCount;

	/**
	 * Android Handler
	 */
	Handler handler = new Handler();

	/**
	 * Show Banner Ad
	 * @param path Address of image file
	 */
	void showAd(final String path) {
		// Called from worker threads (download callback and refresh thread), so all view work is
		// posted to the handler, which is bound to the thread that constructed this object.
		handler.post(new Runnable() {
			@Override
			public void run() {

				adView.setVisibility(View.VISIBLE);
				adView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// animating ignores repeated taps while a click is being handled; AdShow
						// or a failure path clears it again.
						if (!animating) {
							// clickTask compares against this time so the target is never opened
							// sooner than 1000 ms after the tap.
							lastShowTime = System.currentTimeMillis();
							animating = true;
							// Pending refresh and text rotation are cancelled so neither replaces
							// the banner while the click is in progress.
							handler.removeCallbacks(refreshTask);
							handler.removeCallbacks(textRotator);

							AnimationSet anim = AnimationFactory.hideAnimation();
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override public void onAnimationStart(Animation animation) { }
								@Override public void onAnimationRepeat(Animation animation) { }
								@Override
								public void onAnimationEnd(Animation animation) {
									// When the hide ends, the banner switches to its waiting
									// state: progress bar and waitLayout shown, content and both
									// images hidden, on a translucent rounded background.
									progressBar.setVisibility(View.VISIBLE);
									contentLayout.setVisibility(View.GONE);
									bannerImage.setVisibility(View.GONE);
									bannerLayout.setVisibility(View.GONE);
									waitLayout.setVisibility(View.VISIBLE);
									GradientDrawable shape = new GradientDrawable();
									shape.setColor(Color.parseColor("#55FFFFFF"));
									shape.setCornerRadius(5);
									waitLayout.setBackgroundDrawable((shape));

									bannerLayout.setBackgroundColor(Color.parseColor("#00000000"));
									adView.setBackgroundColor(Color.parseColor("#00000000"));
									AnimationSet enterAnim = AnimationFactory.showAnimation();
									bannerLayout.startAnimation(enterAnim);

									imageView.setVisibility(View.GONE);
									bannerLayout.setVisibility(View.VISIBLE);

									titleView.setVisibility(View.GONE);
									textSwitcher.setVisibility(View.GONE);
									messageView.setText("لطفا صبر کنید - adnet.example");
								}
							});
							bannerLayout.startAnimation(anim);

							// clickTask starts at once, in parallel with the hide animation; its
							// network call runs on its own thread.
							handler.post(clickTask);
						}
					}
				});

				// Types 2 and 4 are the entries parsed with title, texts and colour, and are drawn
				// by showBannerAd; types 1 and 3 are drawn as a plain image by showImageAd. Other
				// types draw nothing here.
				if (currentAd.type == 2 || currentAd.type == 4) {
					final String _path = path;
					// When a banner is already showing, it is hidden first and the new content is
					// filled in only when that animation ends, so the swap is not visible
					// mid-animation.
					if (bannerLayout.getVisibility() == View.VISIBLE) {
						AnimationSet anim = AnimationFactory.hideAnimation();
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation animation) { }
							@Override public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								AnimationSet ani = AnimationFactory.showAnimation();
								bannerLayout.startAnimation(ani);
								showBannerAd(_path);
							}
						});
						// This branch animates adView, while the image branch below animates
						// bannerLayout.
						adView.startAnimation(anim);
					} else {
						// Show Animation
						AnimationSet anim = AnimationFactory.showAnimation();
						bannerLayout.startAnimation(anim);
						bannerLayout.setVisibility(View.VISIBLE);
						showBannerAd(_path);
					}
				} else if (currentAd.type == 1 || currentAd.type == 3) {
					// Set the background of the ad view
					try {
						adView.setBackgroundColor(Color.parseColor("#00000000"));
					} catch (Exception e) {
						adView.setBackgroundColor(Color.parseColor("#FFFFFF"));
					}

					// Same pattern as above: the old banner hides, then the layout is reset and
					// the image ad loads when the animation ends.
					if (bannerLayout.getVisibility() == View.VISIBLE) {
						final String _path = path;
						AnimationSet anim = AnimationFactory.hideAnimation();
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation animation) { }
							@Override public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								bannerImage.setVisibility(View.GONE);
								resetLayout();

								bannerLayout.setBackgroundColor(Color.parseColor("#00000000"));
								adView.setBackgroundColor(Color.parseColor("#00000000"));
								AnimationSet anim = AnimationFactory.showAnimation();
								bannerLayout.startAnimation(anim);
								showImageAd(_path);
							}
						});
						bannerLayout.startAnimation(anim);
					} else {
						// The text-banner image is hidden so that only imageView shows for this ad
						// type.
						bannerImage.setVisibility(View.GONE);
						AnimationSet anim = AnimationFactory.showAnimation();
						bannerLayout.startAnimation(anim);
						resetLayout();

						bannerLayout.setVisibility(View.VISIBLE);
						showImageAd(path);
					}
				}
			}
		});
	}

	/**
	 * Show Image/Text Banner
	 * @param path Address of image file
	 */
	void showBannerAd(String path) {
		// If parseColor throws on a null or malformed backgroundColor, adView turns white and the
		// rest of the try, including resetLayout, is skipped.
		try {
			((ImageTarget) ((ImageRequest) ImageLoader.with(context).load(path))
					.asBitmap().asTarget()).into(bannerImage);
			bannerImage.setVisibility(View.VISIBLE);
			resetLayout();
			adView.setBackgroundColor(Color.parseColor("#00000000"));
			// The stored colour has no leading '#', so "FFEECC" becomes "#FFEECC".
			bannerLayout.setBackgroundColor(Color.parseColor("#" + currentAd.backgroundColor));
		} catch (Exception e) {
			adView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
		imageView.setVisibility(View.GONE);

		titleView.setVisibility(View.VISIBLE);
		textSwitcher.setVisibility(View.VISIBLE);
		titleView.setText(Html.fromHtml(currentAd.title));
		textSwitcher.setText(Html.fromHtml(currentAd.buttonText));
		titleView.setTextColor(Color.parseColor("#000000"));
		descriptionView.setTextColor(Color.parseColor("#444444"));
		// An empty buttonText hides the switcher entirely, although textRotator may still
		// alternate it below.
		if (currentAd.buttonText.equals("")) {
			textSwitcher.setVisibility(View.GONE);
		} else {
			textSwitcher.setVisibility(View.VISIBLE);
		}
		// AdShow clears animating, resets failCount and schedules the next refresh in 60 s.
		listener.AdShow();

		// Removing before posting keeps a single rotation chain; the first swap comes after 3 s,
		// then every 7 s.
		handler.removeCallbacks(textRotator);
		handler.postDelayed(textRotator, 3000);
	}

	/**
	 * Show Image Banner
	 * @param path Address of image file
	 */
	void showImageAd(String path) {
		try {
			// Image ads have no rotating text, so any running rotation is stopped.
			handler.removeCallbacks(textRotator);
			imageView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
			textSwitcher.setVisibility(View.GONE);

			((ImageTarget) ((ImageRequest) ImageLoader.with(context).load(path))
					.asBitmap().asTarget()).into(imageView);
			// Clicks on the image follow the same flow as clicks on adView: debounce, cancel
			// tasks, show the waiting state, then run clickTask.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!animating) {
						lastShowTime = System.currentTimeMillis();

						animating = true;
						handler.removeCallbacks(refreshTask);
						handler.removeCallbacks(textRotator);
						AnimationSet anim = AnimationFactory.hideAnimation();
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) { }
							@Override
							public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								progressBar.setVisibility(View.VISIBLE);
								contentLayout.setVisibility(View.GONE);
								bannerImage.setVisibility(View.GONE);
								bannerLayout.setVisibility(View.GONE);
								waitLayout.setVisibility(View.VISIBLE);
								GradientDrawable shape = new GradientDrawable();
								shape.setColor(Color.parseColor("#55FFFFFF"));
								shape.setCornerRadius(5);
								waitLayout.setBackgroundDrawable((shape));

								bannerLayout.setBackgroundColor(Color.parseColor("#00000000"));
								adView.setBackgroundColor(Color.parseColor("#00000000"));
								AnimationSet enterAnim = AnimationFactory.showAnimation();
								bannerLayout.startAnimation(enterAnim);

								imageView.setVisibility(View.GONE);
								bannerLayout.setVisibility(View.VISIBLE);

								titleView.setVisibility(View.GONE);
								textSwitcher.setVisibility(View.GONE);
								messageView.setText("لطفا صبر کنید - adnet.example");
							}
						});
						bannerLayout.startAnimation(anim);
						handler.post(clickTask);
					}
				}
			});
			listener.AdShow();
		} catch (Exception e) {
			// Failures here are only logged; AdFailed is not called, so no retry is scheduled from
			// this path.
			e.printStackTrace();
		}
	}

	Context context;
	SharedPreferences prefs;

	// Layout Views
	LinearLayout bannerLayout;
	/**
	 * waitLayout holds the progress bar and messageView shown while a click is processed or after
	 * an error.
	 */
	LinearLayout waitLayout;
	LinearLayout contentLayout;
	AdTextView descriptionView;
	AdTextView titleView;
	TextSwitcher textSwitcher;
	AdTextView messageView;
	ProgressBar progressBar;
	ImageView imageView;
	ImageView bannerImage;

	// Ad-Loader Object
	AdLoader tracker;

	// Last AD Data
	AdData currentAd;

	// Whether installed packages are reported back
	boolean trackingEnabled;
	/**
	 * Milliseconds of the last tap; stays 0 until the first click.
	 */
	long lastShowTime = 0;

	// A Collection of AD's
	ArrayList<AdData> ads = new ArrayList<AdData>();

	/**
	 * TextSwitcher View Factory Class
	 * Used for changing banner text time by time
	 */
	ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {
		// Builds a child for a TextSwitcher when registered as its factory; each call overwrites
		// descriptionView, so later uses of that field reach only the last view made.
		@SuppressLint("SetTextI18n") public View makeView() {
			descriptionView = new AdTextView(context);
			descriptionView.setText("Description");
			descriptionView.setTextSize(100.0f);
			descriptionView.setGravity(Gravity.CENTER);
			descriptionView.setSingleLine();
			descriptionView.setVisibility(View.GONE);
			descriptionView.setTextColor(Color.parseColor("#555555"));
			descriptionView.setEllipsize(null);
			descriptionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return descriptionView;
		}
	};

	/**
	 * TextSwitcher Runnable to changing texts time by time
	 */
	Runnable textRotator = new Runnable() {
		@Override
		public void run() {
			// Swaps between buttonText and buttonLabel each run; if either is null the chain stops
			// without reposting.
			if (currentAd.buttonText != null && currentAd.buttonLabel != null) {
				if (showingTitle) {
					textSwitcher.setText(Html
							.fromHtml(currentAd.buttonText));
				} else {
					textSwitcher
							.setText(Html.fromHtml(currentAd.buttonLabel));
				}
				// showingTitle records which text was set last so the next run shows the other
				// one.
				showingTitle = !showingTitle;
				handler.postDelayed(this, 7000);
			}
		}
	};

	// The Status Of Time Switcher
	boolean showingTitle;

	// TimeOut Milliseconds
	int timeoutMillis = 20000;

	// HTTP request (used by refreshTask; clickTask makes its own)
	HttpRequest request;

	/**
	 * Refresh Task to capture new ads from server
	 */
	Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// A disabled AdView stops the refresh chain, because nothing is reposted from this
			// path.
			if (AdView.disabled) return;
			listener.AdReq();
			// Network and parsing run on a new thread; results reach the views only through showAd
			// and the listener, which post back to the handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						// The shared request is reused for every fetch, so url and params are
						// overwritten each time; caching is turned off after prepare.
						request.url = ("http://api.adnet.example/v2/banner_receive.php");
						request.params = tracker.bannerParams(AdState.testMode,
								0, currentAd.adId, false);
						HttpRequest cached = request.cacheDir(context.getCacheDir()
								.getAbsolutePath());
						cached.cacheName = ("");
						HttpRequest prepared = cached.prepare();
						prepared.useCache = false;
						JSONObject res = prepared.connectTimeout(timeoutMillis).readTimeout(
								timeoutMillis).getJsonObject();
						// A "red" key redirects: the same parameters are sent to that URL with
						// fixed 10 s timeouts, and its reply replaces res.
						if (res.has("red")) {
							request.url = res.getString("red");
							request.params = tracker.bannerParams(AdState.testMode, 0,
									currentAd.adId, false);
							HttpRequest redirectCached = request.cacheDir(context.getCacheDir()
									.getAbsolutePath());
							redirectCached.cacheName = ("");
							HttpRequest redirectPrepared = redirectCached.prepare();
							redirectPrepared.useCache = false;
							res = redirectPrepared.connectTimeout(10000).readTimeout(10000).getJsonObject();
						}
						int r;
						// "r" equal to 1 enables install reporting and 0 or a missing key disables
						// it; any other value leaves the previous setting unchanged.
						if (res.has("r")) {
							r = res.getInt("r");
							if (r == 1) {
								trackingEnabled = true;
							}
							if (r == 0) {
								trackingEnabled = false;
							}
						} else {
							trackingEnabled = false;
						}
						// Each element of "a" is an array [adId, key, type, ...]; for types 2 and
						// 4, positions 3 to 6 hold title, buttonText, buttonLabel and a colour,
						// where an empty colour keeps the default.
						JSONArray collection = res.getJSONArray("a");
						ads.clear();
						for (int i = 0; i < collection.length(); i++) {
							JSONArray entry = collection.getJSONArray(i);
							AdData ad = new AdData();
							ad.adId = entry.getString(0);
							ad.key = entry.getString(1);
							ad.type = entry.getInt(2);
							if (ad.type == 2 || ad.type == 4) {
								ad.title = entry.getString(3);
								ad.buttonText = entry.getString(4);
								ad.buttonLabel = entry.getString(5);
								if (!entry.getString(6).equals("")) {
									ad.backgroundColor = entry.getString(6);
								}
							}
							// Targeting starts after the type-specific fields: a type 1 entry [id,
							// key, 1, pkgs, rules] reads indexes 3 and 4, and a type 2 entry reads
							// 7 and 8. A null at that index leaves both fields null, which marks
							// the ad as untargeted.
							int index = (ad.type == 2 || ad.type == 4) ? 7 : 3;
							if (!entry.isNull(index)) {
								ad.appPackages = entry.getString(index);
								index++;
								ad.targetRules = entry.getString(index);
							}
							ads.add(ad);
						}

						// "u" takes precedence; "i" is processed only when "u" is absent or null.
						if (!res.isNull("u")) {
							String url = res.getString("u");
							AdUtils.processUrl(request, context, url, tracker);
						} else if (!res.isNull("i")) {
							JSONArray installed = res.getJSONArray("i");
							AdUtils.processPackages(request, context, installed, tracker);
						}
						// JSONObject looping to find best ad
						// save installed ads in tracking
						ArrayList<String> installs = new ArrayList<String>();
						// currentAd becomes the first ad, in list order, that is untargeted or
						// whose checkRules result is "0". Results starting with "-2" are still
						// collected after a selection is made.
						boolean needMoreSelection = true;
						for (int i = 0; i < ads.size(); i++) {
							if (ads.get(i).appPackages == null && ads.get(i).targetRules == null &&
									needMoreSelection) {
								currentAd = ads.get(i);
								needMoreSelection = false;
							} if (ads.get(i).appPackages != null && ads.get(i).targetRules != null) {
								String check = AdUtils.checkRules(context, ads.get(i).appPackages.split("@"), ads.get(i).targetRules.split("@"));
								if (check.equals("0") && needMoreSelection) {
									currentAd = ads.get(i);
									needMoreSelection = false;
								} else if (check.startsWith("-2")) {
									// The package name follows the first '@'; a result without one
									// throws, and that entry is skipped.
									try {
										installs.add(
												check.split("@")[1]);
									} catch (Exception e) {
									}
								}
							}
						}
						// Duplicates are removed through a HashSet, so the original order of
						// installs is not kept.
						final HashSet<String> unique = new HashSet<String>();
						unique.addAll(installs);
						installs.clear();
						installs.addAll(unique);
						if (trackingEnabled) {
							if (installs.size() > 0) {
								JSONArray installedAd = new JSONArray(installs);
								tracker.sendInstalls(request, tracker,
										installedAd.toString());
							}
						}
						// No acceptable ad was found, so the request fails and AdFailed schedules
						// the retries.
						if (needMoreSelection) {
							animating = false;
							listener.AdFailed();
						} else {
							needMoreSelection = false;
							// Get Image From Cache or Create New File
							final String path = context.getCacheDir().getAbsolutePath()
									+ "/.img/.ad" + currentAd.adId;

							// "&type=1" downloads the image; "&type=2" asks the server whether an
							// already cached image may be shown.
							final String pathSmall = "http://api.adnet.example/v2/get_banner.php?key=" + currentAd.key;
							File file = new File(path);
							// Canonical paths reject an adId such as "../x" that would resolve
							// outside cache/.img, failing the request before the file is touched.
							if (!isInsideDir(new File(context.getCacheDir(), ".img"), file)) {
								animating = false;
								listener.AdFailed();
								return;
							}
							// Preferences map each adId to the epoch second of its last download.
							// A missing entry or an age over 86400 s forces a new download; for
							// example, stored 1000 and now 90000 gives 89000 > 86400. Math.abs
							// also catches a clock that moved backwards.
							long m = prefs.getLong(currentAd.adId, 0);
							long n = System.currentTimeMillis() / 1000L;
							long time = Math.abs(n - m);
							if (time > 86400 || m == 0) {
								file.delete();
							}
							// A zero-length file from an earlier broken download counts as
							// missing.
							if (!file.exists() || file.length() == 0) {
								file.delete();
								((ImageRequest) ImageLoader.with(context)
										.load(pathSmall + "&type=1" + (AdState.testMode ? "&testMode" : "")))
										.write(new File(path))
										.setCallback(new DownloadListener() {
											@Override
											public void onComplete(Exception e, Object result) {
												// A null result means the download failed, so no
												// timestamp is stored.
												File f = (File) result;
												if (f != null) {
													try {
														long q = System.currentTimeMillis() / 1000L;
														// The timestamp is written only after a successful
														// download, so a failed one is retried on the next
														// fetch.
														prefs.edit().putLong(currentAd.adId, q).apply();
														showAd(f.getAbsolutePath());
													} catch (Exception e1) { }
												} else {
													animating = false;
													listener.AdFailed();
												}
											}
										});
							} else {
								try {
									// In test mode a cached image is shown without asking;
									// otherwise the server's reply array must start with 1.
									if (!AdState.testMode) {
										request.url = pathSmall + "&type=2";
										if (request.connectTimeout(timeoutMillis).readTimeout(timeoutMillis).getJSONArray().getInt(0) == 1) {
											showAd(path);
										} else {
											animating = false;
											listener.AdFailed();
										}
									} else {
										showAd(path);
									}
								} catch (Exception e) {
									animating = false;
									listener.AdFailed();
								}
							}
						}
					} catch (Exception e) {
						// Any network, JSON or file error ends in AdFailed, which decides whether
						// and when to retry.
						animating = false;
						listener.AdFailed();
					}
				}
			}).start();
		}
	};

	/**
	 * Handles Setting Up Views
	 */
	void setupViews() {
		bannerLayout = new LinearLayout(context);
		contentLayout = new LinearLayout(context);
		titleView = new AdTextView(context);
		textSwitcher = new TextSwitcher(context);
		waitLayout = new LinearLayout(context);
		messageView = new AdTextView(context);
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		imageView = new ImageView(context);
		bannerImage = new ImageView(context);

		// AdUtils.init runs before AdLoader is created, in case the tracker relies on it.
		AdUtils.init(context);
		tracker = new AdLoader(context);
		// An empty AdData gives the first request a currentAd to read adId from before any ad is
		// chosen.
		currentAd = new AdData();
		listener = new DgadListener() {
			@Override
			public void AdShow() {
				// A successful show ends any click in progress and resets the consecutive failure
				// count.
				animating = false;
				failCount = 0;

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (AdView.listener != null) {
							AdView.listener.AdShow();
						}
					}
				});
				// Removing before posting keeps at most one pending refresh.
				handler.removeCallbacks(refreshTask);
				handler.postDelayed(refreshTask, 60000);
			}

			@Override
			public void AdReq() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The outer listener only hears requests and failures while failCount is
						// at most 1, so repeated failures are reported once in a row.
						if (AdView.listener != null && failCount <= 1) {
							AdView.listener.AdReq();
						}
					}
				});
			}

			@Override
			public void AdFailed() {
				// failCount is incremented on the calling thread before posting, and AdShow resets
				// it to 0.
				failCount++;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (AdView.listener != null && failCount <= 1) {
							AdView.listener.AdFailed();
						}
						if (adView.getVisibility() == View.VISIBLE) {
							// animating means a click failed. For failCount 1 or 2, clickTask is
							// retried after 1 s. From the third failure on, pending tasks are
							// cancelled and the hide runs; when it ends, an error message shows
							// and one refresh is posted after 1 s.
							if (animating) {
								AnimationSet anim = AnimationFactory.hideAnimation();
								anim.setAnimationListener(new Animation.AnimationListener() {
									@Override public void onAnimationStart(Animation animation) { }
									@Override public void onAnimationRepeat(Animation animation) { }
									@Override
									public void onAnimationEnd(Animation animation) {
										adView.setBackgroundColor(Color.parseColor("#00000000"));
										bannerLayout.setBackgroundColor(Color.parseColor("#00000000"));
										titleView.setVisibility(View.GONE);
										textSwitcher.setVisibility(View.GONE);
										imageView.setVisibility(View.GONE);
										AnimationSet enterAnim = AnimationFactory.showAnimation();
										bannerLayout.startAnimation(enterAnim);
										messageView.setText("خطا");
										messageView.setPadding(10, 5, 5, 5);
										progressBar.setVisibility(View.GONE);
										handler.postDelayed(refreshTask, 1000);
									}
								});
								if (failCount <= 2) {
									handler.postDelayed(clickTask, 1000);
								} else {
									bannerLayout.startAnimation(anim);
									handler.removeCallbacks(refreshTask);
									handler.removeCallbacks(clickTask);
									handler.removeCallbacks(textRotator);
								}
							} else {
								// No click was in progress. For failCount 1 or 2, a refresh
								// retries after 1 s; from 3 on, tasks are cancelled and adView is
								// hidden when the animation ends, with no refresh scheduled here.
								AnimationSet anim = AnimationFactory.hideAnimation();
								anim.setAnimationListener(new Animation.AnimationListener() {
									@Override public void onAnimationStart(Animation animation) { }
									@Override public void onAnimationRepeat(Animation animation) { }
									@Override
									public void onAnimationEnd(Animation animation) {
										adView.setVisibility(View.GONE);
									}
								});
								if (failCount <= 2) {
									handler.postDelayed(refreshTask, 1000);
								} else {
									bannerLayout.startAnimation(anim);
									handler.removeCallbacks(refreshTask);
									handler.removeCallbacks(clickTask);
									handler.removeCallbacks(textRotator);
								}
							}
						} else {
							// For a hidden banner, only two retries are made; from the third
							// consecutive failure on, nothing is scheduled.
							if (failCount <= 2) {
								handler.postDelayed(refreshTask, 1000);
							}
						}
					}
				});
			}

			@Override
			public void AdClick() {
				// A click notifies the outer listener, clears the banner animation after 500 ms
				// and refreshes the ad after 1 s.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (AdView.listener != null) {
							AdView.listener.AdClick();
						}
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								bannerLayout.clearAnimation();
							}
						}, 500);
						handler.postDelayed(refreshTask, 1000);
					}
				});
			}
		};

		prefs = context.getSharedPreferences("Dgad", Context.MODE_PRIVATE);

		// Ensures cache/.img exists so that the image downloads and isInsideDir have a real
		// directory to resolve.
		new File(context.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
		adView.setVisibility(View.GONE);
		adView.setBackgroundColor(Color.parseColor("#00000000"));

		// One request object is shared by the fetch code, AdUtils processing, sendInstalls and
		// packageReceiver.
		request = new HttpRequest();

		// Runs the same fetch as refreshTask once, 500 ms after setup; later fetches come from
		// refreshTask through the listener.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AdView.disabled) return;
				listener.AdReq();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							request.url = ("http://api.adnet.example/v2/banner_receive.php");
							request.params = tracker.bannerParams(AdState.testMode,
									0, currentAd.adId, false);
							HttpRequest cached = request.cacheDir(context.getCacheDir()
									.getAbsolutePath());
							cached.cacheName = ("");
							HttpRequest prepared = cached.prepare();
							prepared.useCache = false;
							JSONObject res = prepared.connectTimeout(timeoutMillis).readTimeout(
									timeoutMillis).getJsonObject();
							if (res.has("red")) {
								request.url = res.getString("red");
								request.params = tracker.bannerParams(AdState.testMode, 0,
										currentAd.adId, false);
								HttpRequest redirectCached = request.cacheDir(context.getCacheDir()
										.getAbsolutePath());
								redirectCached.cacheName = ("");
								HttpRequest redirectPrepared = redirectCached.prepare();
								redirectPrepared.useCache = false;
								res = redirectPrepared.connectTimeout(10000).readTimeout(10000).getJsonObject();
							}
							int r;
							if (res.has("r")) {
								r = res.getInt("r");
								if (r == 1) {
									trackingEnabled = true;
								}
								if (r == 0) {
									trackingEnabled = false;
								}
							} else {
								trackingEnabled = false;
							}
							JSONArray collection = res.getJSONArray("a");
							ads.clear();
							for (int i = 0; i < collection.length(); i++) {
								JSONArray entry = collection.getJSONArray(i);
								AdData ad = new AdData();
								ad.adId = entry.getString(0);
								ad.key = entry.getString(1);
								ad.type = entry.getInt(2);
								if (ad.type == 2 || ad.type == 4) {
									ad.title = entry.getString(3);
									ad.buttonText = entry.getString(4);
									ad.buttonLabel = entry.getString(5);
									if (!entry.getString(6).equals("")) {
										ad.backgroundColor = entry.getString(6);
									}
								}
								int index = (ad.type == 2 || ad.type == 4) ? 7 : 3;
								if (!entry.isNull(index)) {
									ad.appPackages = entry.getString(index);
									index++;
									ad.targetRules = entry.getString(index);
								}
								ads.add(ad);
							}

							if (!res.isNull("u")) {
								String url = res.getString("u");
								AdUtils.processUrl(request, context, url, tracker);
							} else if (!res.isNull("i")) {
								JSONArray installed = res.getJSONArray("i");
								AdUtils.processPackages(request, context, installed, tracker);
							}
							// JSONObject looping to find best ad
							// save installed ads in tracking
							ArrayList<String> installs = new ArrayList<String>();
							boolean needMoreSelection = true;
							for (int i = 0; i < ads.size(); i++) {
								if (ads.get(i).appPackages == null && ads.get(i).targetRules == null &&
										needMoreSelection) {
									currentAd = ads.get(i);
									needMoreSelection = false;
								} if (ads.get(i).appPackages != null && ads.get(i).targetRules != null) {
									String check = AdUtils.checkRules(context, ads.get(i).appPackages.split("@"), ads.get(i).targetRules.split("@"));
									if (check.equals("0") && needMoreSelection) {
										currentAd = ads.get(i);
										needMoreSelection = false;
									} else if (check.startsWith("-2")) {
										try {
											installs.add(
													check.split("@")[1]);
										} catch (Exception e) {
										}
									}
								}
							}
							final HashSet<String> unique = new HashSet<String>();
							unique.addAll(installs);
							installs.clear();
							installs.addAll(unique);
							if (trackingEnabled) {
								if (installs.size() > 0) {
									JSONArray installedAd = new JSONArray(installs);
									tracker.sendInstalls(request, tracker,
											installedAd.toString());
								}
							}
							if (needMoreSelection) {
								animating = false;
								listener.AdFailed();
							} else {
								needMoreSelection = false;
								// Get Image From Cache or Create New File
								final String path = context.getCacheDir().getAbsolutePath()
										+ "/.img/.ad" + currentAd.adId;

								final String pathSmall = "http://api.adnet.example/v2/get_banner.php?key=" + currentAd.key;
								File file = new File(path);
								if (!isInsideDir(new File(context.getCacheDir(), ".img"), file)) {
									animating = false;
									listener.AdFailed();
									return;
								}
								long m = prefs.getLong(currentAd.adId, 0);
								long n = System.currentTimeMillis() / 1000L;
								long time = Math.abs(n - m);
								if (time > 86400 || m == 0) {
									file.delete();
								}
								if (!file.exists() || file.length() == 0) {
									file.delete();
									((ImageRequest) ImageLoader.with(context)
											.load(pathSmall + "&type=1" + (AdState.testMode ? "&testMode" : "")))
											.write(new File(path))
											.setCallback(new DownloadListener() {
												@Override
												public void onComplete(Exception e, Object result) {
													File f = (File) result;
													if (f != null) {
														try {
															long q = System.currentTimeMillis() / 1000L;
															prefs.edit().putLong(currentAd.adId, q).apply();
															showAd(f.getAbsolutePath());
														} catch (Exception e1) { }
													} else {
														animating = false;
														listener.AdFailed();
													}
												}
											});
								} else {
									try {
										if (!AdState.testMode) {
											request.url = pathSmall + "&type=2";
											if (request.connectTimeout(timeoutMillis).readTimeout(timeoutMillis).getJSONArray().getInt(0) == 1) {
												showAd(path);
											} else {
												animating = false;
												listener.AdFailed();
											}
										} else {
											showAd(path);
										}
									} catch (Exception e) {
										animating = false;
										listener.AdFailed();
									}
								}
							}
						} catch (Exception e) {
							animating = false;
							listener.AdFailed();
						}
					}
				}).start();
			}
		}, 500);
	}
	/**
	 * Checks whether a file lies within the given directory
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Appending the separator stops a sibling such as ".img2" from matching the prefix of
		// ".img"; getCanonicalPath resolves ".." parts, and its IOException falls into the
		// caller's catch.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Hides the progress bar and shows the banner content
	 * @return always null
	 */
	Drawable resetLayout() {
		// Reverses the waiting state shown on click: hides progress and waitLayout and shows
		// bannerLayout and its content.
		progressBar.setVisibility(View.GONE);
		bannerLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		waitLayout.setVisibility(View.GONE);
		return null;
	}

	/**
	 * Package Receiver
	 */
	BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent in) {
			try {
				// A package data URI "package:com.x" becomes "com.x"; the package is reported
				// whenever it is installed, regardless of trackingEnabled.
				String packageName = in.getData().toString().replace("package:", "");
				if (AdUtils.isInstalled(ctx, packageName)) {
					ArrayList<String> installs = new ArrayList<String>();
					installs.add(packageName);
					JSONArray installedAd = new JSONArray(installs);
					tracker.sendInstalls(request, tracker, installedAd.toString());
				}
			} catch (Exception e) { }
		}
	};

	/**
	 * Click Task
	 * Called when user clicks on banner view
	 */
	Runnable clickTask = new Runnable() {
		@Override
		public void run() {
			// Uses its own HttpRequest so that it does not overwrite the url and params of the
			// shared request used by refreshTask.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpRequest request = new HttpRequest();
						request.url = "http://api.adnet.example/v2/click.php";
						request.params = tracker.clickParams(currentAd, packageReceiver);
						request.useCache = false;
						// The first element of the reply decides the outcome: "0" counts as a
						// failure, "empty" as a click with nothing opened, and any other value is
						// a URI to open.
						final JSONArray result = request.connectTimeout(timeoutMillis).readTimeout(timeoutMillis).getJSONArray();
						Runnable openTask = new Runnable() {
							@Override
							public void run() {
								try {
									Intent viewIntent = new Intent(Intent.ACTION_VIEW);
									viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context
									// is not an Activity.
									viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									if (AdState.testMode) {
										viewIntent.setData(Uri.parse("http://adnet.example"));
									} else {
										if (result.getString(0).equals("0")) {
											listener.AdFailed();
											return;
										} else if (result.getString(0).equals("empty")) {
											listener.AdClick();
											return;
										}
										viewIntent.setData(Uri.parse(result.getString(0)));
										// Links with this details prefix are restricted to one
										// fixed package instead of any handler.
										if (result.getString(0).startsWith("bazaar://details?id=")) {
											viewIntent.setPackage("com.farsitel.bazaar");
										}
									}
									context.startActivity(viewIntent);
									listener.AdClick();
								} catch (Exception e) {
									listener.AdFailed();
								}
							}
						};
						// Delays the opening until 1000 ms after the tap; for example, a reply 300
						// ms after the tap waits 700 ms more, while a reply after more than 1 s
						// opens at once.
						long pass = System.currentTimeMillis() - lastShowTime;
						long offset = 1000 - pass;
						if (offset < 0) offset = 0;
						handler.postDelayed(openTask, offset);
					} catch (Exception e) {
						listener.AdFailed();
					}
				}
			}).start();
		}
	};

	/**
	 * Parent Banner View
	 */
	AdView adView;
	/**
	 * Intializor
	 * @param adView The parent view of AdBanner
	 */
	AdBanner(AdView adView) {
		// Only stores the parent; setupViews must be called afterwards, before showAd or any task
		// runs.
		this.adView = adView;
	}
}
