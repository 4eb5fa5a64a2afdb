/*
 * Exchanges a member key for login data by posting it to the server with the device info, the
 * fixed client value android and the stored push user id. The result goes to an AnyTaskCallback.
 * onPreExecute resets mSuccess and mErrorMsg and shows a dialog that cannot be cancelled.
 * doInBackground returns the raw response body. onPostExecute parses it, dismisses the dialog and
 * calls back with either a JSON object or a message.
 */
package com.syvania.android.buyer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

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

public class GetShoppingKeyTask extends AsyncTask<String, Void, String> {
	String base = "";

	private Context mContext;
	private ProgressDialog mDlg;
	private boolean mSuccess;
	private String mErrorMsg;
	private AnyTaskCallback mCallback;
	private String memberKey;
	private String devInfo;

	public GetShoppingKeyTask(Context context, String memKey, String deviceInfo,
			AnyTaskCallback callback) {
		mContext = context;
		memberKey = memKey;
		devInfo = deviceInfo;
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
	protected String doInBackground(String... keys) {
		String responds = "";

		HttpClient httpClient = new DefaultHttpClient();

		try {
			// Arguments passed to execute are ignored; the URL is fixed and every value comes from
			// the constructor or from UserInfo.
			URI url = new URI(
					GlobalDefine.SiteURLs.getBuyerURLFormat);

			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("member_key", memberKey));
			formparams.add(new BasicNameValuePair("dev_info", devInfo));
			formparams.add(new BasicNameValuePair("client", "android"));
			// UserInfo.mPushUserID is read when the request runs, so whatever value it holds at
			// that moment is the one sent.
			formparams.add(new BasicNameValuePair("push_token", UserInfo.mPushUserID));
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
			// The body is returned even for non-200 HTTP statuses; only the JSON code field and
			// the later parsing decide success.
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

		httpClient.getConnectionManager().shutdown();
		return responds;
	}

	@Override
	protected void onPostExecute(String result) {

		// loginInfo also serves as the callback payload: it holds the datas object on success, or
		// the parsed content object on a content failure.
		JSONObject loginInfo = null;

		if (mSuccess) {
			try {
				JSONObject loginResult = new JSONObject(result);
				int code = 0;
				if (loginResult.has("code"))
					code = loginResult.getInt("code");

				// A missing code counts as 0, so a response without one fails with the generic
				// message.
				if (code != 200) {
					// error happen
					mSuccess = false;
					mErrorMsg = mContext.getString(R.string.error_message);
				} else {
					// A content field set to JSON null is ignored here, so a null content with a
					// valid datas object still succeeds.
					if (loginResult.has("content") && !loginResult.isNull("content")) {
						// login fail
						mSuccess = false;
						loginInfo = new JSONObject(loginResult.getString("content"));
					} else {
						// decode key to member info
						if (loginResult.has("datas"))
							loginInfo = loginResult.getJSONObject("datas");

						if (loginInfo == null) {
							mSuccess = false;
							mErrorMsg = mContext
									.getString(R.string.error_message);
						} else if (loginInfo.has("error")) {
							mSuccess = false;
							mErrorMsg = loginInfo.getString("error");
							if (mErrorMsg.isEmpty()
									|| mErrorMsg.equalsIgnoreCase("null")) {
								mErrorMsg = mContext
										.getString(R.string.error_message);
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

		// On failure a non-null loginInfo takes precedence over mErrorMsg. When datas held an
		// error, loginInfo is that datas object, so the object is sent instead of the message.
		if (mCallback != null) {
			if (mSuccess)
				mCallback.onResult(true, loginInfo);
			else
				if (loginInfo != null)
					mCallback.onResult(false, loginInfo);
				else
					mCallback.onResult(false, mErrorMsg);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
