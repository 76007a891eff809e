/*
 * Fetches ads from a server on a background thread, keeps only those that pass each ad's package
 * rules, caches their images and shows them in a translucent dialog, in a caller's ImageView, or
 * only reports readiness to a result listener. showAd and showFullAd both lead into showPopup,
 * which parses the JSON into the shared ads list, builds popupLayout and posts showDialog to the
 * handler. Taps post clickRunnable, which reports the click and opens the returned link. Flags
 * such as pending, adReady and the static popupShowing are shared between these threads and the
 * inner listener, which posts every event on to staticListener.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.media.loader.ImageLoader;
import ir.media.loader.builder.chain.request.ImageRequest;
import ir.media.loader.builder.chain.request.ImageTarget;

final class AdPopupManager {
	
	/**
	 * Replaced by the activity given to showPopup whenever a new fetch starts; views, dialogs,
	 * intents and cache paths all use the current value.
	 */
	Activity activity;
	AdLoader apiClient;
	
	HttpRequest httpRequest;
	
	/**
	 * Set by the row, banner or full-image tap handlers just before clickRunnable is posted;
	 * clickRunnable reads it on its own thread.
	 */
	AdData selectedAd;
	/**
	 * wallMode is true when the response has a t key and switches parsing and layout to the single
	 * full-image form; allowClick gates every tap handler.
	 */
	boolean wallMode, allowClick = true;
	/**
	 * adCounter numbers parsed ads from 1, and each ad's index is the base of its view ids: plus
	 * 22, 33, 44, 55, 66, 77 or 88. popupType is sent with the request, and only type 2 may reuse
	 * a prepared ad.
	 */
	int adCounter = 1, popupType = 0;
	
	/**
	 * Bound to the looper of the thread that builds the manager, so construction must happen on a
	 * thread with a Looper; dialogs, listener events and click intents are posted through it.
	 */
	Handler handler = new Handler();
	/**
	 * Starts at 1 and takes the display density only in showDialog, so margins and the close
	 * button size use whatever value was current when buildPopupLayout ran.
	 */
	float density;
	private float descTextSize, nameTextSize;
	/**
	 * Cleared and refilled on each fetch; after filtering it holds only kept ads, at most maxAds,
	 * and wall mode reads only its first element.
	 */
	ArrayList<AdData> ads = new ArrayList<AdData>();
	
	Dialog dialog;
	LinearLayout popupLayout;
	SharedPreferences prefs;
	ImageView fullImageView, bannerView;
	
	PopupListener listener;
	
	/**
	 * pending is set once showDialog has prepared an ad, letting a later type 2 showPopup reuse
	 * popupLayout without fetching; adReady gates taps and is set only by AdShow.
	 */
	boolean adReady, pending, dialogMode, reportEnabled, landscape, hasCustomView;
	
	/**
	 * Theme colors as hex digits without the leading #, filled only from a design array in its
	 * fixed order and null until one arrives.
	 */
	String themeBackground, themeForeground, themeAccent, themeBorder, themeHighlight;
	String itemBackgroundColor, itemBorderColor, itemTextColor, itemDescColor, dividerColor;
	
	private Paint paint;
	int maxAds; OnFullAdLoadResultListener fullAdListener; 
	
	/**
	 * Static, so a single outside listener receives events from every manager instance.
	 */
	static PopupListener staticListener;
	
	/**
	 * Handles a package broadcast whose data is a package URI: the package: prefix is stripped
	 * and, if that package is installed, it is reported as a one-element JSON array. Any failure,
	 * such as a missing data URI, is swallowed.
	 */
	BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String packageName = intent.getData().toString().replace("package:", "");
				if (AdUtils.isInstalled(context, packageName)) {
					ArrayList<String> list = new ArrayList<String>();
					list.add(packageName);
					JSONArray packArray = new JSONArray(list);					
					apiClient.sendInstalls(httpRequest, apiClient, packArray.toString());
				}
			} catch (Exception e) {}
		}
	};
	
	/**
	 * Prepares the shared helpers and the .img directory under the app cache that every later
	 * image path assumes exists.
	 */
	AdPopupManager(Activity activity) {
		this.activity = activity;
		AdUtils.init(activity);
		this.apiClient = new AdLoader(activity);
	
		this.density = 1;
		new File(activity.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
		
		this.httpRequest = new HttpRequest();
		
		this.prefs = activity.getSharedPreferences("Dgad", Context.MODE_PRIVATE);
		
		// Every code path reports through this listener: it updates the shared flags at once, then
		// posts the matching staticListener call so outside callbacks run on the handler's thread.
		listener = new PopupListener() {
			
			@Override
			public void AdShow() {
				pending = false; adReady = true;
				// A custom banner view is not a popup, so it does not raise the static flag that
				// blocks other popups.
				AdState.popupShowing = !hasCustomView;
				handler.post(new Runnable() {
					public void run() {
						if (staticListener != null)	staticListener.AdShow();
					}
				});
			}
			
			@Override
			public void AdReq() {
				adReady = false; pending = false;
				AdState.popupShowing = !hasCustomView;
				handler.post(new Runnable() {
					public void run() {
						if (staticListener != null)	staticListener.AdReq();
					}
				});
			}
			
			@Override
			public void AdFailed() {
				pending = false; adReady = false;
				AdState.popupShowing = false;
				// Dropping popupLayout makes the next showPopup fetch fresh ads instead of reusing
				// this layout.
				popupLayout = null;
				
				handler.post(new Runnable() {
					public void run() {
						try {
							dialog.dismiss();
						} catch (Exception e) {}
						// Failures reach staticListener only in dialog mode; full-ad callers learn
						// of them through fullAdListener with false.
						if (staticListener != null && dialogMode) staticListener.AdFailed();
						if (fullAdListener != null) fullAdListener.onResult(false);
					}
				});
			}
			
			@Override
			public void AdClick() {
				pending = false; adReady = false;
				AdState.popupShowing = false;
				popupLayout = null;
				
				handler.post(new Runnable() {
					public void run() {
						try {
							dialog.dismiss();
						} catch (Exception e) {}
						if (staticListener != null) staticListener.AdClick();
					}
				});
			}
			
			@Override
			public void AdCancel() {
				pending = false; 
				AdState.popupShowing = false;
				popupLayout  = null;
				
				handler.post(new Runnable() {
					public void run() {
						if (staticListener != null) staticListener.AdCancel();
					}
				});
			}
			
		};
		
	}
	
	/**
	 * Measures the text at size 48 and scales linearly so it would span paddedWidth: a sample 400
	 * px wide fitted to 600 px gives 48 × 600 / 400 = 72.
	 */
	private float scaleTextSize(float paddedWidth, String text) {
		paint.setTextSize(48);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
    	return (48 * paddedWidth / bounds.width());
	}

	
	/**
	 * Records orientation, clickability and the result listener, then requests popup type 2; with
	 * dialogMode false the ad is only prepared and readiness goes to resultListener.
	 */
	void showFullAd(Activity act, boolean dialogMode, ImageView v, boolean isPortrait, OnFullAdLoadResultListener resultListener, boolean canClick) {
		this.landscape = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		this.allowClick = canClick;
		this.fullAdListener = resultListener;
		showPopup(act, 2, dialogMode, v);
	}
	
	/**
	 * Always a dialog with no custom view; clearing fullAdListener stops results from reaching an
	 * earlier full-ad caller.
	 */
	void showAd(Activity act, int type) {
		int orient = act.getResources().getConfiguration().orientation;
		this.landscape = orient == Configuration.ORIENTATION_LANDSCAPE;
		fullAdListener = null;
		showPopup(act, type, true, null);				
	}
	
	
	/**
	 * Either reuses a prepared type 2 ad or starts a fetch thread that parses the response,
	 * filters and trims the ads, caches images and finally posts showDialog; any exception there
	 * ends in AdFailed.
	 */
	private void showPopup(final Activity act, final int type , final boolean dialogMode , final ImageView v) {
		this.hasCustomView = (v != null); this.bannerView = v;
		if (bannerView != null) {
			// A tap on the custom banner always selects the first ad, then follows the same steps
			// as a row tap.
			bannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adReady) {
						selectedAd = ads.get(0);
						if (selectedAd.link != null && allowClick) {
							// In list mode the tapped row's title, description and rating are
							// hidden, its status text is shown, and every row is disabled so no
							// second tap starts while the click is sent.
							if (!wallMode) {
								((AdTextView) popupLayout.findViewById(selectedAd.index + 44)).setVisibility(View.GONE);
								((AdTextView) popupLayout.findViewById(selectedAd.index + 77)).setVisibility(View.GONE);
								((RatingBar) popupLayout.findViewById(selectedAd.index + 88)).setVisibility(View.GONE);
								TextView txt = ((TextView) popupLayout.findViewById(selectedAd.index + 66));
								txt.setVisibility(View.VISIBLE);
								txt.setText("در حال انتقال . . .");
								for (AdData d : ads) {
									((LinearLayout) popupLayout.findViewById(d.index + 55)).setEnabled(false);
								}
							}
							handler.post(clickRunnable);
						}
					}		
				}
			});
		}
		this.dialogMode = dialogMode;
		// Reuse needs a prepared layout, at least one ad and type 2; otherwise everything below
		// fetches again.
		if (pending && popupLayout != null && ads.size() > 0 && type == 2) {
			if (!dialogMode) { 
				if (fullAdListener != null)	fullAdListener.onResult(true); 
			}
			else showDialog(popupLayout);
		}
		else {
			pending = false;
			// A popup already on screen blocks a new fetch, but a custom banner view bypasses this
			// check.
			if (AdState.popupShowing && !hasCustomView) return;
			this.activity = act;
			this.popupType = type;
			listener.AdReq();
			new Thread(new Runnable() {
				public void run() {
					try {
	
						wallMode = false;
						httpRequest.url = "http://api.adserver.example/v2/appwall_receive.php";
						httpRequest.params = apiClient.bannerParams(AdState.testMode, popupType, hasCustomView + "@" + allowClick, false);
						HttpRequest cachedRequest = httpRequest.cacheDir(activity.getCacheDir().getAbsolutePath());
						cachedRequest.cacheName = "";
						HttpRequest builtRequest = cachedRequest.prepare();
						// useCache false forces a fresh ad list on each fetch, unlike the design
						// array below, which may come from cache.
						builtRequest.useCache = false;
							
						JSONObject json = builtRequest.connectTimeout(10000).readTimeout(10000).getJsonObject();

						// A red key names a second endpoint; the same parameters are sent there
						// and its response replaces the first one.
						if (json.has("red")) {
							httpRequest.url = json.getString("red");
							httpRequest.params = apiClient.bannerParams(AdState.testMode, popupType, hasCustomView + "@" + allowClick, false);
							HttpRequest redirectRequest = httpRequest.cacheDir(activity.getCacheDir().getAbsolutePath());
							redirectRequest.cacheName = "";
							HttpRequest builtRedirect = redirectRequest.prepare();
							builtRedirect.useCache = false;
							json = builtRedirect.connectTimeout(10000).readTimeout(10000).getJsonObject();
						}
						// The de array must hold at least ten strings in this order; a shorter one
						// throws and the whole fetch fails.
						if (json.has("de")) {
							HttpRequest ohr = new HttpRequest();
							ohr.url = json.getString("de");
							HttpRequest designRequest = ohr.cacheDir(activity.getCacheDir().getAbsolutePath());
							designRequest.cacheName = "";
							HttpRequest builtDesign = designRequest.prepare();
							builtDesign.useCache = true;
							JSONArray detailArr = builtDesign.connectTimeout(10000).readTimeout(10000).getJSONArray();
							themeBackground = detailArr.getString(0);
							themeForeground = detailArr.getString(1);
							themeAccent = detailArr.getString(2);
							themeBorder = detailArr.getString(3);
							themeHighlight = detailArr.getString(4);
							itemBackgroundColor = detailArr.getString(5);
							itemBorderColor = detailArr.getString(6);
							itemTextColor = detailArr.getString(7);
							itemDescColor = detailArr.getString(8);
							dividerColor = detailArr.getString(9);
						}		
						wallMode = json.has("t");
						// m is required: getInt throws when it is missing, which ends in AdFailed.
						maxAds = json.getInt("m"); 
						// An r of 1 or 0 sets reporting, any other value leaves the previous
						// setting, and a missing key turns it off.
						if (json.has("r")) {
							int val = json.getInt("r");
							if (val == 1) reportEnabled = true;
							if (val == 0) reportEnabled = false;
						}
						else reportEnabled = false;

						JSONArray jsonArray = json.getJSONArray("a");
						ads.clear(); adCounter = 1;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONArray ja = jsonArray.getJSONArray(i);
							AdData ad = new AdData();
							ad.index = adCounter;
							ad.adId = ja.getString(0); ad.key = ja.getString(1);
							// A key holding @ keeps only its part before the first @, and the ad
							// gets a null link, which makes its taps do nothing.
							if (ad.key.contains("@")) {
								try {
									ad.key = ad.key.split("@")[0];
									ad.link = null;
								} catch (Exception e) {}
							}
							// List ads are [id, key, title, buttonText, packages, rules, rating or
							// null]; wall ads are [id, key, packages, rules, ratio, width].
							if (!wallMode) {
								ad.title = ja.getString(2); ad.buttonText = ja.getString(3);
								ad.appPackages = ja.getString(4); ad.targetRules = ja.getString(5); 
								if (!ja.isNull(6))
									ad.ratio = ja.getInt(6);
								else ad.ratio = 0;
							}
							else {
								ad.appPackages = ja.getString(2); ad.targetRules = ja.getString(3);
								ad.ratio = ja.getInt(4); ad.width = ja.getInt(5);
							}
							// Type 0 marks an ad not yet approved; the rule pass below sets 1 on
							// those to keep, and the rest are removed.
							ad.type = 0;
							adCounter++;
							ads.add(ad); 
						}

						// A u value is handled in place of the i array, never both.
						if (!json.isNull("u")) {
							String urlToDownload = json.getString("u");
							AdUtils.processUrl(httpRequest, activity, urlToDownload, apiClient);					
						}
						else if (!json.isNull("i")) {
							JSONArray downloadArr = json.getJSONArray("i");
							AdUtils.processPackages(httpRequest, activity, downloadArr, apiClient);				
						}

						// Ads passing the package check are marked to stay; installed packages are collected for reporting
						ArrayList<String> installed = new ArrayList<String>();
						for (int i = 0; i < ads.size(); i++) {
							if (ads.get(i).appPackages == null && ads.get(i).targetRules == null) {
								ads.get(i).type = 1;
							}
							else {
								// checkRules gets both lists split on @; 0 keeps the ad, while a
								// result starting with -2 carries a package after @ that is
								// collected for reporting and the ad stays at type 0.
								String check = AdUtils.checkRules(activity, ads.get(i).appPackages.split("@"), ads.get(i).targetRules.split("@"));
								if (check.equals("0")) {
									ads.get(i).type = 1;
								}
								else if (check.startsWith("-2")) {
									try {
										installed.add(check.split("@")[1]);
									} catch (Exception e) {}
								}
							}
						}
						// Passing through a HashSet drops duplicate packages, so each is reported
						// once, in no fixed order.
						HashSet<String> unique = new HashSet<String>();
						unique.addAll(installed);
						installed.clear();
						installed.addAll(unique);
						if (reportEnabled && installed.size() > 0) {
							JSONArray installedArr = new JSONArray(installed);
							apiClient.sendInstalls(httpRequest, apiClient, installedArr.toString());
						}
						ArrayList<AdData> removed = new ArrayList<AdData>();
						for (AdData ad : ads) {
							if (ad.type == 0) removed.add(ad);
						}
						ads.removeAll(removed);
						// Trims from the end: with 5 ads and maxAds 3, indices 4 and 3 are
						// removed, keeping the first three.
						if (ads.size() > maxAds) {
							for (int i = ads.size() - 1; i > maxAds - 1; i--) ads.remove(i);
						}
						// Wall ads carry no titles, so text sizes are computed only for the list.
						if (!wallMode) computeTextSizes();

						if (ads.size() > 0) {	
							buildPopupLayout();
							AdUtils.setupButton(activity, prefs, handler, "fullClose", "fuclbn");

							for (AdData ad : ads) {
								String adPath = activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + ad.adId;
								String downloadUrl = "http://api.adserver.example/v2/get_banner.php?key=" + ad.key;
								if (landscape && ad.ratio == 1 && wallMode) {
									adPath += "LANDSCAPE";
									downloadUrl += "&l&full";
								}
								// The dc flag tells the image endpoint the ad is not shown in a
								// dialog.
								if (!AdPopupManager.this.dialogMode) downloadUrl += "&dc";
								File imgFile = new File(adPath);
								// last is 0 when no timestamp is stored for this ad; a stamp 90000
								// seconds away exceeds 86400 and the file is deleted to be fetched
								// again, and abs also expires stamps in the future.
								long last = prefs.getLong(ad.adId, 0);
								// cached images expire after a day
								boolean del = Math.abs(System.currentTimeMillis() / 1000 - last) > 86400L;
								if (del || last == 0) imgFile.delete();

								// An empty file counts as missing and is downloaded again.
								if (!imgFile.exists() || imgFile.length() == 0) {
									imgFile.delete();
									
									// While this is true in wall mode, showDialog returns without
									// showing anything.
									loadingBanner = true;

									((ImageRequest) ((ImageRequest) ImageLoader.with(activity)
											.load(downloadUrl + "&type=1" + (AdState.testMode ? "&testMode&wall" : "")))
											.progress(new DownloadCallback(AdPopupManager.this)))
											.write(new File(adPath)).setCallback(new ImageLoadCallback(AdPopupManager.this, ad));

								}	
								else {
									// A cached list image is shown at once in its row's image
									// view.
									if (!wallMode) {
										loadingBanner = false;
										if (popupLayout != null) {
											try {
												RoundedImageView adImage = (RoundedImageView) popupLayout.findViewById(ad.index + 22);
												((ImageTarget) ((ImageRequest) ImageLoader.with(activity).load(adPath))
														.asBitmap().asTarget()).into(adImage);
												adImage.setVisibility(View.VISIBLE);
											} catch (Exception e) {e.printStackTrace();}
										}
									}
									else {
										// A cached wall image is used only when the type 2 request
										// returns 1 as its first element; on any other result
										// loadingBanner keeps its previous value.
										try {
											httpRequest.url = downloadUrl + "&type=2" + (AdState.testMode ? "&testMode&wall" : "");
											boolean success = httpRequest.connectTimeout(10000).readTimeout(10000).getJSONArray().getInt(0) == 1;
											if (success) {
												loadingBanner = false;
												if (popupLayout != null) {
													if (AdPopupManager.this.dialogMode && hasCustomView) {
														final String fixedAdPath = adPath;
														handler.post(new Runnable() {
															public void run() {
																loadImage(bannerView, fixedAdPath);
															}
														});
													}
													else if (AdPopupManager.this.dialogMode) {
														loadImage(fullImageView, adPath);
													}
												}
											}
										} catch (Exception e) {}
									}
								}
								// Wall mode shows a single image, so only the first ad is handled.
								if (wallMode) break;
							}

							// Posted to the handler because showDialog creates and shows a Dialog.
							handler.post(new Runnable() {
								public void run() {
									showDialog(popupLayout);
								}
							});

						}
						else listener.AdFailed();
	
					} catch (Exception e) {
						listener.AdFailed();
					}
				}
			}).start();
		}
	}
	

	/**
	 * Sizes the title and description from the longest of each, measured as that many A characters
	 * spread over the text area width; a 12-character longest title gives a sample of 12 A's, and
	 * every row then shares both sizes.
	 */
	private void computeTextSizes() {
		int descMaxLength = 0, nameMaxLength = 0;
		for (int i = 0; i < ads.size(); i++) {
			nameMaxLength = Math.max(ads.get(i).title.length(), nameMaxLength);
			descMaxLength = Math.max(ads.get(i).buttonText.length(), descMaxLength);
		}

		paint = new Paint();

		String text1 = ""; for (int i = 0; i < nameMaxLength; i++)	text1 += "A"; 	
		nameTextSize = scaleTextSize(
				AdUtils.getTextAreaWidth(activity), text1);

		String text2 = ""; for (int i = 0; i < descMaxLength; i++)	text2 += "A";	
		descTextSize = scaleTextSize( 
				AdUtils.getTextAreaWidth(activity), text2);

	}
	
	/**
	 * The popup's content: a row for each ad, or in wall mode the full image under its close button.
	 */
	void buildPopupLayout() {
		popupLayout = new LinearLayout(activity);
		popupLayout.setOrientation(LinearLayout.VERTICAL);
		if (themeBackground != null) popupLayout.setBackgroundColor(Color.parseColor("#" + themeBackground));
		if (!wallMode) {
			for (AdData ad : ads) popupLayout.addView(createAdView(ad.index));
			return;
		}
		ImageView close = new ImageView(activity);
		// the cached button, or the server's while setupButton still fetches it
		String closePath = AdUtils.getFilePath(activity, "fuclbn");
		loadImage(close, new File(closePath).length() > 0 ? closePath : "http://api.adserver.example/v2/get_banner.php?key=fullClose&type=1");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// The close button is 40 × 40 scaled by the density current at build time and aligned to
		// the right.
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density));
		closeParams.gravity = Gravity.RIGHT;
		popupLayout.addView(close, closeParams);
		fullImageView = new ImageView(activity);
		fullImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		fullImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedAd = ads.get(0);
				if (adReady && selectedAd.link != null && allowClick) handler.post(clickRunnable);
			}
		});
		// Height 0 with weight 1 lets the full image take all the height left under the close
		// button.
		popupLayout.addView(fullImageView, new LinearLayout.LayoutParams(-1, 0, 1f));
	}

	/**
	 * Builds one list row for the ad whose index is i: arrow, divider, text column and image, laid
	 * out from left to right. It returns null when no ad has that index and an empty layout when
	 * any step throws, such as parsing a row color that no design array has set.
	 */
	@SuppressLint("RtlHardcoded")
	LinearLayout createAdView(final int i) {
		try {
			
			AdData temp = null;
			for (AdData ad : ads) {
				if (ad.index == i) {
					temp = ad;
					break;
				}
			}
			
			if (temp == null) return null;
			final AdData ad = temp;
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0);
			// Indices start at 1, so parsed rows take weight 0.21; margins are 10 dp at the sides
			// and 5 dp above and below.
			if (i == 0) params.weight = 0.16f;
			else params.weight = 0.21f;
			params.setMargins((int) (10 * density), 
					(int) (5 * density), 
					(int) (10 * density), 
					(int) (5 * density));

			LinearLayout layout = new LinearLayout(activity);
			layout.setLayoutParams(params);
			layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

			// Each row's tap selects its own ad, then follows the same steps as the banner tap.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adReady) {
						selectedAd = ad;
						if (selectedAd.link != null && allowClick) {
							if (!wallMode) {
								((AdTextView) popupLayout.findViewById(selectedAd.index + 44)).setVisibility(View.GONE);
								((AdTextView) popupLayout.findViewById(selectedAd.index + 77)).setVisibility(View.GONE);
								((RatingBar) popupLayout.findViewById(selectedAd.index + 88)).setVisibility(View.GONE);
								TextView txt = ((TextView) popupLayout.findViewById(selectedAd.index + 66));
								txt.setVisibility(View.VISIBLE);
								txt.setText("در حال انتقال . . .");
								for (AdData d : ads) {
									((LinearLayout) popupLayout.findViewById(d.index + 55)).setEnabled(false);
								}
							}
							handler.post(clickRunnable);
						}
					}		
				}
			});
			
			
			LinearLayout layout2 = new LinearLayout(activity);
			layout2.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			layout2.setOrientation(LinearLayout.HORIZONTAL);

			final RoundedImageView imageView = new RoundedImageView(activity);
			LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(0, -1);
			imageParam.setMargins((int) (density * 5), (int) (density * 5), 
					(int) (density * 5), (int) (density * 5)); imageParam.weight = 0.25f;
			imageView.setLayoutParams(imageParam);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setCornerRadius(10f);
			// The row ids let click handlers and showPopup find this row's views through
			// popupLayout.
			imageView.setId(i + 22);

			final ProgressBar imageProgress = new ProgressBar(activity, null,
					android.R.attr.progressBarStyleSmall);
			imageProgress.setId(i + 33);
			LinearLayout.LayoutParams progParam = new LinearLayout.LayoutParams(-2, -2);
			progParam.setMargins((int) (density * 5), (int) (density * 5), 
					(int) (density * 5), (int) (density * 5)); progParam.weight = 0.25f;
			imageProgress.setLayoutParams(progParam);
			imageProgress.setVisibility(View.GONE);
			String adPath = activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + ad.adId;
			
			// Only an image already cached is loaded here; otherwise the row stays empty until a
			// download fills it.
			if (new File(adPath).exists())
				((ImageTarget) ((ImageRequest) ImageLoader.with(activity)
						.load(adPath)).asBitmap()
						.asTarget()).into(imageView);
			
			LinearLayout layout3 = new LinearLayout(activity);
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, -1);
			param2.setMargins((int) (3 * density), (int) (3 * density), 
					(int) (3 * density), (int) (3 * density));
			layout3.setLayoutParams(param2); param2.weight = 0.6f;
			layout3.setOrientation(LinearLayout.VERTICAL);
			layout3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			layout3.setPadding((int) (5 * density), 0, (int) (5 * density), 0);

			AdTextView textView = new AdTextView(activity);
			LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(-1, 0);
			param3.weight = 0.4f;
			textView.setLayoutParams(param3);
			textView.setSingleLine();
			textView.setTextSize(nameTextSize);
			textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			textView.setText(ad.title);
			textView.setEllipsize(null);
			textView.setTextColor(Color.parseColor("#" + itemTextColor));
			textView.setId(i + 77);

			AdTextView descTextView = new AdTextView(activity);
			LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(-1, 0);
			param4.weight = 0.3f;
			descTextView.setLayoutParams(param4);
			descTextView.setMaxLines(2);
			descTextView.setTextColor(Color.parseColor("#" + itemDescColor));
			descTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			descTextView.setText(ad.buttonText);
			// The description uses its shared size enlarged by 1.3.
			descTextView.setTextSize(descTextSize * 1.3f);
			descTextView.setId(i + 44);
			// When AdTextView reports a single line, the description scrolls as a marquee, which
			// requires it to be selected and focusable.
			if (descTextView.getMaxLine() == 1) {
				descTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				descTextView.setFocusable(true);
				descTextView.setFocusableInTouchMode(true);
				descTextView.setSelected(true);
				descTextView.setHorizontallyScrolling(true);
			}
			
			TextView transferTextView = new TextView(activity);
			LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(-1, 0);
			param5.weight = 0.33f;
			transferTextView.setLayoutParams(param5);
			transferTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			transferTextView.setId(i + 66);
			transferTextView.setTextColor(Color.parseColor("#" + itemTextColor));
			// Hidden until a tap shows it with the status text in place of the title, description
			// and rating.
			transferTextView.setVisibility(View.GONE);

			RatingBar ratingBar = new RatingBar(activity, null,
					android.R.attr.ratingBarStyleSmall);
			ratingBar.setLayoutParams(new LinearLayout.LayoutParams(-2, 0, 0.3f));
			// A rating of 0 hides the bar; otherwise it is divided by 10, so 45 shows as 4.5
			// stars.
			if (ad.ratio == 0) {
				ratingBar.setVisibility(View.GONE);
			}
			else {
				ratingBar.setRating(ad.ratio / (float) 10);
			}
			ratingBar.setId(i + 88);

			layout3.addView(textView);
			layout3.addView(descTextView);
			layout3.addView(transferTextView);
			layout3.addView(ratingBar);
			
			TextView line = new TextView(activity);
	        line.setLayoutParams(new LinearLayout.LayoutParams(2, -1));
	        line.setBackgroundColor(Color.parseColor("#" + dividerColor));
			
			ImageView arrow = new ImageView(activity);
			LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(0, -1);
			arrowParams.weight = 0.15f;
			arrow.setLayoutParams(arrowParams);
			arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			((ImageTarget) ((ImageRequest) ImageLoader.with(activity)
					.load("http://api.adserver.example/v2/get_banner.php?key=dbtn&type=1"))
					.asBitmap().asTarget()).into(arrow); 
			
			layout2.addView(arrow);
			layout2.addView(line);
			layout2.addView(layout3);
			layout2.addView(imageView);
			layout2.addView(imageProgress);
			layout.addView(layout2);
			layout.setId(i + 55);

			GradientDrawable shape = new GradientDrawable();
			shape.setColor(Color.parseColor("#" + itemBackgroundColor));
			shape.setCornerRadius(5);
			shape.setStroke(2, Color.parseColor("#" + itemBorderColor));
			layout.setBackgroundDrawable(shape);

			return layout;
		} catch (Exception e) { return new LinearLayout(activity); }
	}
	
	
	/**
	 * Starts true, so a wall ad is not shown until the cached-image check or a download path
	 * clears it.
	 */
	boolean loadingBanner = true;

	/**
	 * Posted on tap; it sends the click on a new thread, then posts the intent back to the handler
	 * because startActivity and listener calls run there.
	 */
	Runnable clickRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					try {
						if (selectedAd == null) listener.AdFailed();
						else {
							// Type 5 marks a list click and 6 a wall click in the parameters built
							// from the selected ad.
							selectedAd.type = wallMode ? 6 : 5;

							HttpRequest httpRequest = new HttpRequest();
							httpRequest.url = "http://api.adserver.example/v2/click.php";
							httpRequest.params = apiClient.clickParams(selectedAd, packageReceiver);
							httpRequest.useCache = false;
							
							final JSONArray result = httpRequest.connectTimeout(10000).readTimeout(10000).getJSONArray();
							
							Runnable viewRunnable = new Runnable() {
								@Override
								public void run() {
									try {
										Intent view = new Intent(Intent.ACTION_VIEW);
										view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										if (!AdState.testMode) {
											// Outside test mode, a first element of 0 is a failure
											// and empty counts as a click with nothing opened; any
											// other value is opened as a URI.
											if (result.getString(0).equals("0")) {
												listener.AdFailed();
												return;
											}
											if (result.getString(0).equals("empty")) {
												listener.AdClick();
												return;
											}
											view.setData(Uri.parse(result.getString(0)));
											// Links with this store scheme are sent only to that
											// store's app package.
											if (result.getString(0).startsWith("bazaar://details?id="))
												view.setPackage("com.farsitel.bazaar");
										}
										else view.setData(Uri.parse("http://adserver.example"));
										activity.startActivity(view);
										listener.AdClick();
									} catch (Exception e) {
										listener.AdFailed();
									}
								}
							};
							handler.post(viewRunnable);
						}
					} catch (Exception e) {
						listener.AdFailed();
					}
				}
			}).start();
		}
	};


	/**
	 * Marks the ad as prepared, then either reports readiness to fullAdListener or, in dialog
	 * mode, shows it in a new dialog or in the custom banner view and raises AdShow.
	 */
	void showDialog(View view) {
		try {
			if (wallMode && loadingBanner) return;
			pending = true;
			if (!dialogMode) { 
				if (fullAdListener != null) fullAdListener.onResult(true); 
			}
			else {
				// For a wall ad in a custom view a type 2 request for the first ad is sent on its
				// own thread, and its response is ignored.
				if (wallMode && hasCustomView) {
					new Thread(new Runnable() {
						public void run() {
							String imgUrl = "http://api.adserver.example/v2/get_banner.php?type=2&key=" + ads.get(0).key;
							httpRequest.url = imgUrl + (AdState.testMode ? "&testMode" : "");
							HttpRequest timedRequest = httpRequest.connectTimeout(10000).readTimeout(10000);
							timedRequest.useCache = false;
							timedRequest.getJSONArray();
						}	
					}).start();
				}
				if (!hasCustomView) {
					density = activity.getResources().getDisplayMetrics().density;
					Display display = ((WindowManager) activity
							.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					final int width = display.getWidth();
					final int height = display.getHeight();
					dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
					dialog.setContentView(view);
					// The dialog takes 87% of the display width and 90% of its height: on a 1080 ×
					// 1920 display it is 939 × 1728.
					dialog.getWindow().setLayout((int) (width * 0.87), (int) (height * 0.9));
					dialog.show();
					// Cancelling, such as through the close button, reports AdCancel, which clears
					// popupLayout so the next request fetches again.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							listener.AdCancel();
						}
					});
				}
				else {
					// The custom view shows the first ad's cached image, with the landscape file
					// for a ratio 1 ad in landscape, and shows nothing if that file is absent.
					String adPath = activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + ads.get(0).adId;
					if (landscape && ads.get(0).ratio == 1) adPath += "LANDSCAPE";
					if (new File(adPath).exists()) {
						final String imagePath = adPath;
						handler.post(new Runnable() {
							public void run() {
								loadImage(bannerView, imagePath);
							}	
						});
					}
				}
				listener.AdShow();
			}
		} catch (Exception e) {
			listener.AdFailed();
		}
	}


	/**
	 * Starts loading the path or URL into the view as a bitmap and makes the view visible; errors
	 * are only printed.
	 */
	void loadImage(ImageView v, String path) {
		try {
			ImageTarget imageTarget = (ImageTarget) ((ImageRequest) ImageLoader.with(activity)
					.load(path)).asBitmap()
					.asTarget();
			imageTarget.into(v);
			v.setVisibility(View.VISIBLE);
		}
		catch(Exception e) {e.printStackTrace();}
	}

}
