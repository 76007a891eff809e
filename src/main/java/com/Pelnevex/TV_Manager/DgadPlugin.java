/*
 * Connects the game runner to the Dgad ad library: each public method hands the library call to
 * RunnerActivity.ViewHandler and returns without waiting for it. Results come back through
 * listeners that build a runner DS map with a "type" key naming the source and a "result" key
 * naming the outcome, then raise it as an async event. Numeric flags arrive as doubles, with 0
 * meaning false and any other value meaning true. The static activity and readyResult are shared
 * by all instances.
 */
package com.Pelnevex.TV_Manager;

import android.app.Activity;
import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

import ir.pelravik.Dgad;
import ir.pelravik.OnAudioDownloadCompleteListener;
import ir.pelravik.OnAudioResultListener;
import ir.pelravik.OnAvailableAudioListener;
import ir.pelravik.OnAvailableVideoListener;
import ir.pelravik.OnVideoDownloadCompleteListener;
import ir.pelravik.PopupListener;
import ir.pelravik.miladesign.DgadInit;
import ir.pelravik.miladesign.DgadVideoListener;

public class DgadPlugin extends Activity {

	/**
	 * Used as the event kind for every map this class raises, so the game receives all Dgad
	 * results through one async event and tells them apart by the "type" key.
	 */
	private static final int EVENT_OTHER_SOCIAL = 70;
	/**
	 * Read once when the class is initialised, so a later change to RunnerActivity.CurrentActivity
	 * is not seen by the methods that use this field.
	 */
	private static Activity mActivity = RunnerActivity.CurrentActivity;
	/**
	 * Holds 1 or 0 from the latest readiness check; it stays 0 until a posted check has run.
	 */
	private static double readyResult = 0;
	
	/**
	 * Runs on the caller's thread, not posted; for example 0 gives false, while 2.5, -1 and NaN
	 * (NaN == 0 is false) all give true. Always returns 0.
	 */
	public double dgad_setTest(double _test){
		if (_test == 0){
			Dgad.setTest(false);
		} else {
			Dgad.setTest(true);
		}
		return 0;
	}

	/**
	 * The same 0/non-zero mapping as dgad_setTest, but the call is posted, so the return of 0 can
	 * come before the setting takes effect.
	 */
	public double dgad_setDisabled(double _set){
		if (_set == 0){
			RunnerActivity.ViewHandler.post(new Runnable() {
				@Override
				public void run() {
					Dgad.setDisabled(false);
				}
			});
		} else {
			RunnerActivity.ViewHandler.post(new Runnable() {
				@Override
				public void run() {
					Dgad.setDisabled(true);
				}
			});			
		}
		return 0;
	}
	

	/**
	 * Posted because the ad is shown against an activity; returns before the popup appears.
	 */
	public void dgad_randomPopup() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.showRandomPopup(mActivity);
			}
		});
	}
	
	public void dgad_fullAd() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.showFullAd(mActivity);
				Log.i("yoyo", "dgad_fullAd");
			}
		});
	}

	public void dgad_appWall() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.showAppWall(mActivity);
				Log.i("yoyo", "dgad_appWall");
			}
		});
	}
	
	/**
	 * The code string is passed to DgadInit unchanged when the posted task runs.
	 */
	public void dgad_initVideo(final String code) {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				DgadInit.init(mActivity, code);
				Log.i("yoyo", "initVideo");
			}
		});
	}

	public void dgad_showVideo() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				// A new VideoListener is made for each show, and its setResult raises the
				// "VideoResult" event.
				DgadInit.showVideo(mActivity, new VideoListener());
				Log.i("yoyo", "showVideo");
			}
		});
	}

	public void dgad_cancelableVideo(final double cancelable, final String code) {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				// A cancelable of 0 gives false; for example 1.0 gives true.
				Dgad.cancelableVideo(mActivity, cancelable!=0, code);
				Log.i("yoyo", "cancelableVideo");
			}
		});
	}

	public void dgad_initAudio(final String code) {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.initAudio(mActivity, code);
				Log.i("yoyo", "initAudio");
			}
		});
	}

	public void dgad_showAudio() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				// Reads CurrentActivity when the task runs rather than the value cached in
				// mActivity.
				Dgad.showAudio(RunnerActivity.CurrentActivity);
				Log.i("yoyo", "showAudio");
			}
		});
	}

	/**
	 * Registers one listener whose five callbacks each raise an event with type "Popup" and the
	 * callback's own name as the result, for example "AdFailed".
	 */
	public void dgad_setPopupListener() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.setPopupListener(new PopupListener() {
					@Override
					public void AdShow() {
						// Each callback makes a fresh map, so events raised close together do not
						// share data.
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "Popup");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", "AdShow");
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}

					@Override
					public void AdReq() {
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "Popup");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", "AdReq");
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}

					@Override
					public void AdFailed() {
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "Popup");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", "AdFailed");
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}

					@Override
					public void AdClick() {
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "Popup");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", "AdClick");
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}

					@Override
					public void AdCancel() {
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "Popup");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", "AdCancel");
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}
				});
			}
		});
	}
	
	/**
	 * Each availability response raises one event: true gives "onAvailable", false gives
	 * "onNotAvailable", with type "OnAvailableVideo".
	 */
	public void dgad_setOnAvailableVideoListener() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.setOnAvailableVideoListener(mActivity,
				new OnAvailableVideoListener() {
					@Override
					public void onResponse(boolean isAvailable) {
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						String result = (isAvailable) ? "onAvailable" : "onNotAvailable" ;
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "OnAvailableVideo");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", result);
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}
				});
			}
		});
	}
	
	/**
	 * A true response gives "onDownload", false gives "onNotDownload", under type
	 * "OnVideoDownload".
	 */
	public void dgad_setOnVideoDownloadCompleteListener() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.setOnVideoDownloadCompleteListener(mActivity,
				new OnVideoDownloadCompleteListener() {
					@Override
					public void onResponse(boolean isReady) {
						String result = (isReady) ? "onDownload" : "onNotDownload" ;
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "OnVideoDownload");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", result);
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}
				});
			}
		});
	}
	
	/**
	 * Same shape as the video availability listener but tagged "OnAvailableAudio".
	 */
	public void dgad_setOnAvailableAudioListener() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.setOnAvailableAudioListener(mActivity,
				new OnAvailableAudioListener() {
					@Override
					public void onResponse(boolean isAvailable) {
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						String result = (isAvailable) ? "onAvailable" : "onNotAvailable" ;
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "OnAvailableAudio");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", result);
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}
				});
			}
		});
	}
	
	/**
	 * Same shape as the video download listener but tagged "OnAudioDownload".
	 */
	public void dgad_setOnAudioDownloadCompleteListener() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.setOnAudioDownloadCompleteListener(mActivity,
				new OnAudioDownloadCompleteListener() {
					@Override
					public void onResponse(boolean isReady) {
						String result = (isReady) ? "onDownload" : "onNotDownload" ;
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "OnAudioDownload");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", result);
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}
				});
			}
		});
	}
	
	public void dgad_setOnAudioResultListener() {
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Dgad.setOnAudioResultListener(mActivity,
				new OnAudioResultListener() {
					@Override
					public void onResult(int result) {
						String Sresult;
						// Only DGAD_RESULT_OK maps to "onAudioOK"; every other code maps to
						// "onAudioFailed".
						if (result == Dgad.DGAD_RESULT_OK){
							Sresult = "onAudioOK";
						} else {
							Sresult = "onAudioFailed";
						};
						int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
						RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "AudioResult");
						RunnerJNILib.DsMapAddString(DS_Map_Index, "result", Sresult);
						RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
					}
				});
			}
		});
	}	
	
	/**
	 * Returns 1 or 0 as a double. Because the check is posted, the first call can return 0 even
	 * when a video is ready, and a later call returns the value the earlier check stored.
	 */
	public double dgad_isReadyVideoToShow(){
		// The check runs later on the UI thread; this returns the last stored result.
        RunnerActivity.ViewHandler.post(new Runnable() {
			@Override
			public void run() {
				readyResult = (Dgad.isReadyVideoToShow(mActivity)) ? 1 : 0 ;
			}
		});
		// Logs the value about to be returned, not the result of the check just posted.
		Log.i("yoyo", Double.toString(readyResult));
		return readyResult;
	}
	
    /**
     * Inner class, so each instance can reach EVENT_OTHER_SOCIAL and raises its event with type
     * "VideoResult".
     */
    class VideoListener implements DgadVideoListener{
        @Override
        public void setResult(int result) {
        	// A code matching none of the three constants leaves this null, which is still put in
        	// the map and logged as "Dgad Result: null".
        	String mapResult = null;
            if (result == Dgad.DGAD_RESULT_OK)
                mapResult = "OK";
            else if (result == Dgad.DGAD_RESULT_USER_CANCEL)
            	mapResult = "Canceled";
            else if (result == Dgad.DGAD_RESULT_FAILED)
            	mapResult = "Failed";

			int DS_Map_Index = RunnerJNILib.jCreateDsMap(null, null, null);
			RunnerJNILib.DsMapAddString(DS_Map_Index, "type", "VideoResult");
			RunnerJNILib.DsMapAddString(DS_Map_Index, "result", mapResult);
			RunnerJNILib.CreateAsynEventWithDSMap(DS_Map_Index, EVENT_OTHER_SOCIAL);
            Log.i("yoyo", "Dgad Result: " + mapResult);
        }
    }
}
