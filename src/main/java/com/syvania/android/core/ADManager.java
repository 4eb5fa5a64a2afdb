/*
 * Fetches an ad list from a server in the background, keeps the showable ads in memory and in
 * Config under "ad", and reports views, clicks, actions and skips back to the server. The
 * constructor restores the saved list and takes one location reading, which ADLoader later uses to
 * drop location-bound ads farther away than their area. loadAd starts ADLoader, whose
 * onPostExecute replaces adInfo and calls the current listener, so setAdListener must come before
 * loadAd for a caller to hear the result. The index-based log methods read their ad from adInfo,
 * so a list must have been restored or loaded first.
 */
package com.syvania.android.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.syvania.android.app.R;
import com.syvania.android.service.LockerService;
import com.syvania.android.ui.NTHNotification;
import com.syvania.android.util.Config;
import com.syvania.android.util.GPSTracker;
import com.syvania.android.util.TripleDes;
import com.syvania.android.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADManager {
	private Context cntxt = null;
	
	private ADListener listener = null;
	
	/**
	 * Ads ready to show; restored from the "ad" entry at construction, replaced by each successful
	 * load and set to null when a load yields no ads.
	 */
	private JSONArray adInfo = new JSONArray(); 
	
	private Utility util = null;
	private GPSTracker gps = null;
	
	/**
	 * Device position read once in the constructor; it stays 0.0 without a location fix, which
	 * makes ADLoader skip every location-bound ad.
	 */
	private Double lat = 0.0;
	private Double lng = 0.0; 
	
	/**
	 * Shared instance; getInstance creates it lazily and the constructor also overwrites it, so
	 * the most recently constructed manager is the one getInstance returns.
	 */
	private static ADManager __inst  = null;
	private Config cfg;
	
	/**
	 * Not synchronized; only the context passed when no instance exists yet is kept.
	 */
	public static ADManager getInstance(Context context){
		if(__inst == null) {
			__inst = new ADManager(context);
		} 
		return __inst;
	}
	
	public ADManager(Context context) {
		this.cntxt = context;
		this.util = Utility.getInstance(context);
		this.cfg = new Config(context);
		this.gps = new GPSTracker(context);
		
		if (gps.canGetLocation()) {
			lat = gps.getLatitude();
			lng = gps.getLongitude();
		}
		
		// No-op default so onPostExecute can call listener without a null check until a caller
		// sets its own.
		this.setAdListener(new ADListener() {
			@Override public void onReceived(boolean result,String msg) {}
			@Override public void onPresentAd() {}
			@Override public void onAdClick() {}
			@Override public void onAdDismiss() {}
		});
		
		adInfo = new JSONArray();
		String adStr = cfg.getEnt("ad");
		
		try {
			// A missing or empty entry leaves adInfo empty; malformed JSON is logged and also
			// leaves it empty.
			if(adStr != null && !adStr.equals("")) {
				adInfo = new JSONArray(adStr);
			}
		} catch (JSONException e) {
			Utility.log("adStr : " + adStr);
			e.printStackTrace();
		}
		
		// Registers this object as the shared instance even when it is constructed directly, which
		// ADLoader relies on through __inst.loadAd().
		__inst = this;
	}
	
	/**
	 * The loaded list arrives later on the main thread through listener.onReceived, not as a
	 * return value.
	 */
	public void loadAd() {
		Utility.log("ADManager::loadAd()");

		ADLoader loader = null;
		
		try {
			loader = new ADLoader();
			loader.execute();
		} catch (Exception e) {
			e.printStackTrace();
			Utility.sendException(e);
		}
	}
	
	public void setAdListener(ADListener listener) {
		this.listener = listener;
	}
	
	public void startService() {
		Intent intent = new Intent(cntxt, LockerService.class);
		cntxt.startService(intent);
	}
	
	public void stopService() {
		Intent intent = new Intent(cntxt, LockerService.class);
		cntxt.stopService(intent);
	}
	
	/**
	 * Scans up to 40 running services and compares each class name with serviceName, so
	 * serviceName must be the fully qualified class name to match.
	 */
	public boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
		if (myList.size() <= 0) {
			return false;
		}

		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName().toString();
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
	
	public JSONArray getAd() {
		return adInfo;
	}
	
	/**
	 * Throws JSONException when index is out of range or the element is not an object.
	 */
	public JSONObject getAd(int index) throws JSONException {
		return adInfo.getJSONObject(index);
	}
	
	/**
	 * Ad being reported; shared by all log methods and read later by their background threads.
	 */
	JSONObject logAd;
	/**
	 * Stores today's date as dtLastLog, then sends viewAd for the ad at index on a new thread; a
	 * positive "income" in the reply is shown as a notification with {point} replaced, e.g. income
	 * 10 gives "10.0".
	 */
	public void logView(int index) {
		Utility.log("AdManager::logView(" + index + ")");
		
		try {
			logAd = (JSONObject) adInfo.get(index);
			
			String destDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			
			cfg.set("dtLastLog", destDate);
			new Thread(new Runnable() {
		        @Override public void run() {
		        	JSONObject request = util.getDefaultParams();
		        	
		        	try {
		        		request.put("method", "viewAd");
		        		request.put("memberKey", cfg.getMemberKey());
		        		request.put("sq_ad", logAd.get("sq_ad"));
		        		
		    			// The reply must be JSON with an income field; a non-JSON reply or missing
		    			// field throws, is only printed, and no notification appears.
		    			Float incomePoint = Float.valueOf(new JSONObject(util.requestServer(request)).get("income").toString());
		    			if(incomePoint > 0) {
		    				String desc = cntxt.getString(R.string.income_notification);
		    				desc = desc.replaceAll("\\{point\\}", Float.toString(incomePoint));
		    				NTHNotification.show(cntxt,desc);
		    			}
		    		} catch (Exception e) {
						e.printStackTrace();
					} 
		        }
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends clickAd for the ad at index and notifies income like logView; for ad_type "4" it also
	 * stores the ad, stamped with clicked_datetime, in the CPI_LOG list once per sq_ad.
	 */
	public void logClick(int index) {
		Utility.log("AdManager::logClick(" + index + ")");
		
		try {
			logAd = (JSONObject) adInfo.get(index);
			
			new Thread(new Runnable() {
		        @Override public void run() {
		        	JSONObject request = util.getDefaultParams();
		        	
		        	try {
		        		request.put("method", "clickAd");
		        		request.put("memberKey", cfg.getMemberKey());
						request.put("sq_ad", logAd.getString("sq_ad"));
						
		    			Float incomePoint = Float.valueOf(new JSONObject(util.requestServer(request)).get("income").toString());
		    			if(incomePoint > 0) {
		    				String desc = cntxt.getString(R.string.income_notification);
		    				desc = desc.replaceAll("\\{point\\}", Float.toString(incomePoint));
		    				NTHNotification.show(cntxt,desc);
		    			}
		    			
		    			if(logAd.get("ad_type").toString().equals("4")) {
		    				logAd.put("clicked_datetime", System.currentTimeMillis());
		    				
		    				ArrayList<String> cpiLog = cfg.get("CPI_LOG");
		    				
		    				boolean isCpiLogExists = false;
		    				
		    				// Duplicate check by sq_ad: a repeat click leaves the first stored
		    				// entry, with its original click time, in place.
		    				for(int i=0; i < cpiLog.size(); i++) {
		    					if(new JSONObject(cpiLog.get(i)).getString("sq_ad").equals(logAd.getString("sq_ad"))) {
		    						Utility.log("Exists CPI log : " + logAd.toString());
		    						isCpiLogExists = true;
		    						break;
		    					}
		    				}
		    				
		    				if(!isCpiLogExists) {
		    					Utility.log("Add CPI log : " + logAd.toString());
		    					cfg.add("CPI_LOG", logAd.toString());
		    				}
		    			}
		    		} catch (Exception e) {
						e.printStackTrace();
					} 
		        }
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the ad as a JSON string rather than an index, so it works on ads outside adInfo, such
	 * as CPI_LOG entries; a string that is not JSON is caught before any thread starts.
	 */
	public void logAction(String adStr) {
		Utility.log("AdManager::logAction - " + adStr);
		try {
			logAd = new JSONObject(adStr);
			
			new Thread(new Runnable() {
		        @Override public void run() {
		        	JSONObject request = util.getDefaultParams();
		        	
		        	try {
		        		request.put("method", "actionAd");
		        		request.put("memberKey", cfg.getMemberKey());
		        		request.put("sq_ad", logAd.get("sq_ad"));
		        		
		    			Float incomePoint = Float.valueOf(new JSONObject(util.requestServer(request)).get("income").toString());
		    			if(incomePoint > 0) {
		    				String desc = cntxt.getString(R.string.income_notification);
		    				desc = desc.replaceAll("\\{point\\}", Float.toString(incomePoint));
		    				NTHNotification.show(cntxt,desc);
		    				
		    				// Only a paid action stamps action_log_<sq_ad> with the current time;
		    				// zero income leaves no record.
		    				cfg.set("action_log_" + logAd.get("sq_ad"), System.currentTimeMillis());
		    			}
		    		} catch (Exception e) {
						e.printStackTrace();
					} 
		        }
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends skipAd without reading the reply, so no income notification follows.
	 */
	public void logSkip(int index) {
		Utility.log("AdManager::logSkip(" + index + ")");
		
		try {
			logAd = (JSONObject) adInfo.get(index);
			
			new Thread(new Runnable() {
		        @Override public void run() {
		        	JSONObject request = util.getDefaultParams();
		        	
		        	try {
		        		request.put("method", "skipAd");
		        		request.put("memberKey", cfg.getMemberKey());
						request.put("sq_ad", logAd.get("sq_ad"));
						
		    			util.requestServer(request);
		    		} catch (Exception e) {
						e.printStackTrace();
					} 
		        }
			}).start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Requests loadAD, saves the update fields and step flags from the reply, then filters the
	 * items: an ad is returned only if its media file is already stored locally and, when it has a
	 * location, it lies within ad_area of the device. Missing files are downloaded on separate
	 * threads and their ads are left out of this result.
	 */
	class ADLoader extends AsyncTask<String, String, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray result = new JSONArray();
			
			downloadList = new ArrayList<String>();
			try {
				Config cfg = new Config(cntxt);
				JSONObject request = util.getDefaultParams();
				request.put("method", "loadAD");
				request.put("memberKey", cfg.getMemberKey());
				
				JSONObject response = new JSONObject(util.requestServer(request));
				
				if(response.getString("result").equals("OK")) {
					cfg.set("appDownloadUrl", response.getString("appDownloadUrl"));
					cfg.set("appVersionCode", response.getString("appVersionCode"));

					// The step flags are only set to "1" here and never cleared by a later reply.
					if(response.getString("do_step1").equals("1"))cfg.set("do_step1", "1");
					if(response.getString("do_step2").equals("1"))cfg.set("do_step2", "1");
					if(response.getString("do_step3").equals("1"))cfg.set("do_step3", "1");
					
					JSONArray ads = response.getJSONArray("item");
					if(ads.length() >= 1) {
						
						for(int i=0; i < ads.length(); i++) {
							
							
							JSONObject ad = ads.getJSONObject(i);
							
							final String downloadFileUrl = ad.getString("ad_file");
							String tmp[] = downloadFileUrl.toString().split("/");
							// Local name is the MD5 of the URL plus the extension of its last path
							// segment, e.g. a URL ending in b.mp4 becomes <md5>.mp4.
							String filename = TripleDes.md5(downloadFileUrl) + "." + Utility.getExtension(tmp[tmp.length - 1]);
								
							boolean isFileExists = util.isExistsDataFile(filename);
							
							long fileSize = util.getFileSize(filename);
							
							long checkFileSize = Long.valueOf(ad.getString("ad_file_size"), 10);
							
							// A local copy whose size differs from ad_file_size is deleted.
							if(isFileExists && fileSize != checkFileSize) {
								util.deleteDataFile(filename);
							}
							
							
							String adUrl = ad.getString("ad_url");
							
							// Fills the {member}, {device}, {mobile}, {imei} and {mac}
							// placeholders with URL-encoded values.
							adUrl = adUrl.replaceAll("\\{member\\}", Uri.encode(cfg.getMemberKey()));
							adUrl = adUrl.replaceAll("\\{device\\}", Uri.encode(util.getDeviceId()));
							adUrl = adUrl.replaceAll("\\{mobile\\}", Uri.encode(util.getMobileNo()));
							adUrl = adUrl.replaceAll("\\{imei\\}", Uri.encode(util.getImei()));
							adUrl = adUrl.replaceAll("\\{mac\\}", Uri.encode(util.getMacAddress()));

							
							ad.put("ad_url",adUrl);
							
							// An ad with an empty ad_lat, ad_lng or ad_area has no location limit.
							if(ad.getString("ad_lat").equals("") || ad.getString("ad_lng").equals("") || ad.getString("ad_area").equals("")) {
								// 위치 정보 없음
							} else {
								Double adLat = Double.valueOf(ad.getString("ad_lat"));
								Double adLng = Double.valueOf(ad.getString("ad_lng"));
								Double adArea = Double.valueOf(ad.getString("ad_area"));
								
								if(lat == 0 || lng == 0) {
									// 내 위치를 모르면 위치 지정 광고는 제외
									continue;
								}
								
								// A zero coordinate or area in the ad skips the distance check, so
								// that ad is kept wherever the device is.
								if(adLat.equals(0.0) || adLng.equals(0.0) || adArea.equals(0.0) || lat.equals(0.0) || lng.equals(0.0)) {
									// 설정된 GPS정보가 이상함
								} else {
									// 내 위치와 광고 위치를 비교하여 출력 여부를 결정
									double distance = (Utility.distance(lat, lng, adLat, adLng));
									// Example: with ad_area 3, an ad at distance 4 by
									// Utility.distance is dropped and one at distance 2 is kept.
									if(distance > adArea) {
										continue;
									}
								}
							}

							if(!isFileExists) {
								// AD 파일이 없음. ( 다운로드 처리)
								
								if(!util.isOnline()) continue;
								if(util.isDataNetwork() && !cfg.getEnt("use_data_network").equals("1")) continue;
								
								// Using downloadList.size() as the index appends the URL.
								downloadList.add(downloadList.size(), downloadFileUrl);
								
								new Thread() {
									public void run() {
										util.fileDownload(downloadFileUrl);
									}
								}.start();

							} else {
								// AD 파일이 있음. ( 출력 )
								
								result.put(ad);
							}
						}
						// The first time items are processed, the flag is set and a second load
						// starts at once; later loads skip this because the flag is no longer
						// empty.
						if(cfg.getEnt("isFirstAdLoaded").equals("")) {
							cfg.set("isFirstAdLoaded", "1");
							__inst.loadAd();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A null result tells onPostExecute that the load failed.
				result = null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			Utility.log("ADLoader::onPostExecute");
			
			if(result == null ||  result.length() < 1) {
				adInfo = null;
				listener.onReceived(false,"");
			}
			else {
				adInfo = result;
				cfg.set("ad",result.toString());
				listener.onReceived(true,"");
			}
		}
	}
	
	/**
	 * URLs queued for download during the latest load; reset at the start of each run.
	 */
	private ArrayList<String> downloadList;
}
