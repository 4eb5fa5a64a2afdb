/*
 * Checks a member key with the server in the background and reports the outcome to an
 * AnyTaskCallback. onPreExecute resets the status fields and shows a progress dialog that cannot
 * be cancelled. doInBackground posts the key as a form field and returns the raw response.
 * onPostExecute parses it, dismisses the dialog and calls back. mSuccess and mErrorMsg carry the
 * state across these steps.
 */
package com.syvania.android.buyer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvania.android.app.R;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckBuyerIDTask extends AsyncTask<String, Void, String> {
	private String TAG = "GetBuyerIDTask";

	private Context mContext;
	private ProgressDialog mDlg;
	private boolean mSuccess;
	private String mErrorMsg;
	private AnyTaskCallback mCallback;
	private String memberKey;
	/**
	 * Non-null only after a failure reported in a content field; in that case it is sent in place
	 * of mErrorMsg.
	 */
	private JSONObject mErrorContent;

	public CheckBuyerIDTask(Context context, String memKey,
			AnyTaskCallback callback) {
		mContext = context;
		memberKey = memKey;
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// initialize
		mErrorMsg = "";
		mSuccess = true;

		mDlg = new ProgressDialog(mContext);
		mDlg.setMessage(mContext.getString(R.string.loading));
		mDlg.setCancelable(false);
		mDlg.show();
	}

	@Override
	protected String doInBackground(String... urls) {
		String responds = "";

		// Post the member key to the member info API
		HttpClient httpClient = new DefaultHttpClient();

		try {
			// Arguments passed to execute are ignored; the URL is fixed and the key comes from the
			// constructor.
			URI url = new URI(GlobalDefine.SiteURLs.checkBuyerURLFormat);

			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("key", memberKey));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");
			HttpPost httpPost = new HttpPost();
			httpPost.setURI(url);
			httpPost.setEntity(entity);
			HttpParams httpPrameters = new BasicHttpParams();
			// 设置连接超时时间
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpPrameters,
					timeoutConnection);
			// 设置socket超时时间
			int timeoutSocket = 7000;
			HttpConnectionParams
					.setSoTimeout(httpPrameters, timeoutSocket);
			httpPost.setParams(httpPrameters);

			HttpResponse response = httpClient.execute(httpPost);
			responds = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (URISyntaxException e) {
			mSuccess = false;
			mErrorMsg = e.getMessage();
		} catch (ClientProtocolException e1) {
			mSuccess = false;
			mErrorMsg = e1.getMessage();
		} catch (IOException e1) {
			mSuccess = false;
			mErrorMsg = e1.getMessage();
		}

		// Runs after success and failure alike. On failure the empty responds string is returned,
		// and onPostExecute skips parsing because mSuccess is false.
		httpClient.getConnectionManager().shutdown();
		return responds;
	}

	@Override
	protected void onPostExecute(String result) {

		if (mSuccess) {
			// process check result
			try {
				// Success needs code 200, no content field, and a datas object that holds
				// member_info. A missing code counts as 0 and so fails.
				JSONObject loginResult = new JSONObject(result);
				int code = 0;
				if (loginResult.has("code"))
					code = loginResult.getInt("code");

				// On this path mErrorMsg keeps the empty string set in onPreExecute, so the
				// callback receives an empty message.
				if (code != 200) {
					// error happen
					mSuccess = false;

					Log.e(TAG, "result_code 200");
					
				} else {
					if (loginResult.has("content")) {
						// login fail
						mSuccess = false;
						// content is parsed from a JSON string. If it is not valid JSON, the catch
						// below substitutes the generic error message.
						mErrorContent = new JSONObject(loginResult.getString("content"));
					} else {
						// decode key to member info
						JSONObject loginInfo = null;

						if (loginResult.has("datas"))
							loginInfo = loginResult.getJSONObject("datas");

						if (loginInfo == null) {
							mSuccess = false;
							mErrorMsg = mContext
									.getString(R.string.error_message);
							Log.e(TAG, "result_msg " + mErrorMsg);							
						} else if (!loginInfo.has("member_info")) {
							mSuccess = false;
							if (loginInfo.has("error")) {
								mErrorMsg = loginInfo.getString("error");
								Log.e(TAG, "result_msg " + mErrorMsg);								
							}
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				mSuccess = false;
				mErrorMsg = mContext.getString(R.string.error_message);
			}
		}

		if (mDlg != null && mDlg.isShowing())
			mDlg.dismiss();

		// The callback receives null on success, else the parsed content object if there is one,
		// else the error string. The dialog is already dismissed by this point.
		if (mCallback != null) {
			if (mSuccess)
				mCallback.onResult(true, null);
			else
				if (mErrorContent != null)
					mCallback.onResult(false, mErrorContent);
				else
					mCallback.onResult(false, mErrorMsg);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
