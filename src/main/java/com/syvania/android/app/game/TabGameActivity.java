/*
 * Shows a list of games fetched from the server and lets the user either launch an installed game
 * or download a missing one and open its installer. onCreate builds the list adapter and sends a
 * getGame request, and response() turns each returned item into a DetailItem row. Each row's
 * button either launches the package or starts a DownloadAsyncTask that saves the APK under the
 * external Download folder, shows percent progress and then opens the file with the package
 * installer. The isDownload flag is set on a download click and cleared when the task ends. While
 * it is set, every row button ignores clicks, and both click paths also send a doGame request.
 */
package com.syvania.android.app.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabGameActivity extends NTHTemplateActivity {

	// for downloading
	private String downloadPackageName;
	/**
	 * Set from the clicked row just before the task starts; the task reads it to fetch the file
	 * and to rebuild the saved file name.
	 */
	private String downloadPackageUrl;
	private TextView txtDownloadPercent;
	private DownloadAsyncTask downloadAsyncTask;
	private RelativeLayout prograssLayout;
	// end downloading

	private TextView txtGame;
	private ListView lvGame;
	private DetailAdapter detailAdapter;
	private LinearLayout gameLayout;
	private ArrayList<DetailItem> items;
	private String mode;

	/**
	 * Incremented before each request, so the first getGame call sends page 1.
	 */
	private int page = 0;
	private final int limit = 10000;

	/**
	 * True from a download click until onPostExecute; while it is set, row buttons ignore clicks
	 * and onDestroy cancels the task.
	 */
	private boolean isDownload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_game);
		setTitle(getString(R.string.game_title));
		
		// init must run first, because it creates the adapter that response() appends parsed games
		// to.
		init();
		loadGame();
		// for downloading
		prograssLayout = (RelativeLayout) findViewById(R.id.gameDownloadProgressLayout);
		txtDownloadPercent = (TextView) findViewById(R.id.txtDownloadPercent);
	}

	private void loadGame() {
		page++;
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "getGame");
			jsonRequest.put("page", page);
			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		} catch (Exception e) {
			e.printStackTrace();
			Utility.sendException(e);
		}
	}

	private void init() {
		lvGame = (ListView) findViewById(R.id.lvGame);
		items = new ArrayList<DetailItem>();
		detailAdapter = new DetailAdapter(cntxt, items);
		lvGame.setAdapter(detailAdapter);
	}

	@Override
	protected void response() {
		super.response();
		if (!needLogin) {
			try {
				// Only getGame replies are parsed here; the doGame requests sent from row buttons
				// reuse jsonRequest, and their replies pass through this method without effect.
				if (jsonRequest.get("method").toString().equals("getGame")) {
					if (jsonResponse.get("result").toString().equals("OK")) {
						JSONArray jsonGame = jsonResponse
								.getJSONArray("item");
						// Any missing field throws and jumps to the catch, which shows the error
						// message; rows already added before the failing item stay in the list.
						for (int i = 0; i < jsonGame.length(); i++) {
							JSONObject rs = jsonGame.getJSONObject(i);
							DetailItem item = new DetailItem();
							item.setGameIcon(rs.getString("icon"));
							item.setTitle(rs.getString("title"));
							item.setInfo(rs.getString("info"));
							item.setDownCount(rs.getString("download_count"));
							item.setGameSize(rs.getString("size"));
							item.setPackageName(rs.getString("package_name"));
							item.setPackageUrl(rs.getString("download_url"));
							// The adapter wraps the items list, so adding here also makes the game
							// visible to aryMenus in getView at the same index.
							detailAdapter.add(item);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				closeMsg(getString(R.string.error_message));
			}
		}
	}

	/**
	 * Holds one game's fields as the strings read from the getGame reply, including the literal
	 * text null where the reply held a JSON null.
	 */
	private class DetailItem {

		private String gameIcon;
		private String downCount;
		private String gameSize;
		private String title;
		private String info;
		private String packageName;
		private String packageUrl;

		public DetailItem() {

		}

		public String getPackageName() {
			return this.packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public String getGameIcon() {
			return this.gameIcon;
		}

		public void setGameIcon(String gameIcon) {
			this.gameIcon = gameIcon;
		}

		public String getGameSize() {
			return this.gameSize;
		}

		public void setGameSize(String gameSize) {
			this.gameSize = gameSize;
		}

		public String getDownCount() {
			return this.downCount;
		}

		public void setDownCount(String downCount) {
			this.downCount = downCount;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getInfo() {
			return this.info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public String getPackageUrl() {
			return this.packageUrl;
		}

		public void setPackageUrl(String url) {
			this.packageUrl = url;
		}

	}

	/**
	 * Binds DetailItems to game_item rows; aryMenus is the list the adapter was built on, so a
	 * list position is also an index into it.
	 */
	private class DetailAdapter extends ArrayAdapter<DetailItem> {

		private final Context context;
		private final ArrayList<DetailItem> aryMenus;

		public DetailAdapter(Context context, ArrayList<DetailItem> menus) {
			super(context, R.layout.game_item, menus);
			this.context = context;
			this.aryMenus = menus;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.game_item, parent, false);
			com.syvania.android.ui.ImageView gameIcon = (com.syvania.android.ui.ImageView) rowView
					.findViewById(R.id.imgThumb);
			TextView title = (TextView) rowView.findViewById(R.id.txtTitle);
			TextView info = (TextView) rowView.findViewById(R.id.txtInfo);
			TextView downCount = (TextView) rowView
					.findViewById(R.id.gameDownloadCount);
			TextView gameSize = (TextView) rowView
					.findViewById(R.id.txtDownLoadSize);
			Button btnGame = (Button) rowView.findViewById(R.id.btnGame);
			ProgressBar prograss = (ProgressBar) rowView
					.findViewById(R.id.progressBar);
			prograss.setMax(100);

			String packageName = aryMenus.get(position)
					.getPackageName();

			try {
				// The button's action is chosen when the row is bound, based on whether the
				// package is installed at that moment.
				if (util.isPackageInstalled(packageName)) {
					mode = "execute";
					btnGame.setBackgroundResource(R.drawable.btn_excute);
					// Storing the position as the view id lets the click code find its row's item
					// through v.getId().
					btnGame.setId(position);
					btnGame.setOnClickListener(new Button.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!isDownload) {
								String packageName = aryMenus.get(
										v.getId()).getPackageName();
								Utility.log("PackageName : " + packageName);
								Intent itnt = cntxt.getPackageManager()
										.getLaunchIntentForPackage(packageName);
								// A package with no launcher activity gives a null intent; then
								// nothing starts and no doGame request is sent.
								if (itnt != null) {
									cntxt.startActivity(itnt);

									try {
										jsonRequest = util.getDefaultParams();
										jsonRequest.put("method", "doGame");
										jsonRequest.put("mode", "execute");
										jsonRequest.put("gamePackageName",
												packageName);
										jsonRequest.put("memberKey", cfg
												.getMemberKey());
										request();
									} catch (Exception e) {
										e.printStackTrace();
										closeMsg(getString(R.string.error_message));
									}
								}
							}
						}

					});

				} else {
					mode = "download";
					btnGame.setBackgroundResource(R.drawable.btn_download);
					btnGame.setId(position);
					btnGame.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							// download game process

							if (!isDownload) {

								downloadPackageName = aryMenus.get(
										v.getId()).getPackageName();
								downloadPackageUrl = aryMenus.get(
										v.getId()).getPackageUrl();
								Utility.log("PackageUrl : " + downloadPackageUrl);

								// request() runs before the flag is set; if building or sending
								// the request throws, the catch skips both the flag and the task,
								// so no download starts.
								try {
									jsonRequest = util.getDefaultParams();
									jsonRequest.put("method", "doGame");
									jsonRequest.put("mode", "download");
									jsonRequest.put("gamePackageName",
											downloadPackageName);
									jsonRequest.put("memberKey",
											cfg.getMemberKey());
									request();
									isDownload = true;
									downloadAsyncTask = new DownloadAsyncTask();
									downloadAsyncTask.execute();
								} catch (Exception e) {
									e.printStackTrace();
									closeMsg(getString(R.string.error_message));
								}
							}
						}
					});
				}

				// setImageURL can throw MalformedURLException; it is only logged, and the text
				// fields below are still filled.
				gameIcon.setImageURL(aryMenus.get(position).getGameIcon()
						.toString());

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			title.setText(aryMenus.get(position).getTitle());
			// org.json's getString turns a JSON null into the text null, which is kept out of the
			// view, leaving the layout's own text.
			if (!aryMenus.get(position).getInfo().equals("null")) {
				info.setText(aryMenus.get(position).getInfo());
			}

			downCount.setText(aryMenus.get(position).getDownCount());
			gameSize.setText(aryMenus.get(position).getGameSize());

			return rowView;
		}
	}

	private class DownloadAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			prograssLayout.setVisibility(View.VISIBLE);
			txtDownloadPercent.setText("0%");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strData) {
			// With no URL set, the task downloads nothing and returns null.
			if (downloadPackageUrl != null) {
				prograssLayout.setVisibility(View.VISIBLE);
				int count;
				InputStream input = null;
				OutputStream output = null;
				try {
					Utility.log("Download Start : " + strData);

					URL url = new URL(downloadPackageUrl);
					URLConnection conection = url.openConnection();
					conection.connect();

					// The reported length becomes the divisor for the progress percentage;
					// getContentLength gives -1 when the server sends no length.
					int lenghtOfFile = conection.getContentLength();
					input = new BufferedInputStream(url.openStream());

					String path = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					File sdcardHome = new File(path + "/Download");
					if (!sdcardHome.isDirectory()) {
						sdcardHome.mkdirs();
					}
					
					
					// The saved file takes the last path segment of the URL. For example, a URL
					// ending in /files/game.apk is written to Download/game.apk, and onPostExecute
					// rebuilds the same path.
					String[] filename = downloadPackageUrl.split("/");
					Utility.log("filname : " + filename[filename.length-1]);
					
					output = new FileOutputStream(path + "/Download/" + filename[filename.length-1]);

					byte data[] = new byte[1024];

					long total = 0;

					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
						// Both values are passed as strings: the bytes read so far, then the total
						// length.
						publishProgress("" + total, "" + lenghtOfFile);
					}
					output.flush();

				} catch (Exception e) {
					e.printStackTrace();
					// toasts must be shown on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(cntxt, cntxt.getString(R.string.network_error),
									Toast.LENGTH_SHORT).show();
						}
					});
					// A non-null result marks failure, so onPostExecute hides the progress view
					// and skips the installer.
					return e.toString();
				} finally {
					// Each stream is closed in its own try, so a failing close on one still lets
					// the other close.
					try {
						if (output != null)
							output.close();
					} catch (Exception e) {
					}

					try {
						if (input != null)
							input.close();
					} catch (Exception e) {
					}
				}

				return null;

			} else {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// For example, 256000 of 1024000 bytes gives 0.25 times 100, which is 25 and is shown
			// as 25%.
			int per = Math
					.round(Float.valueOf(progress[0])
							/ Float.valueOf(progress[1]) * 100);
			txtDownloadPercent.setText(per + "%");
			
			if(per==100){
				Utility.log("Download Completed");
			}
			

			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			prograssLayout.setVisibility(View.GONE);
			isDownload = false;
			if (result != null) return;

			// This uses the same file-name rule as doInBackground, so the intent points at the
			// file just written.
			String[] filename = downloadPackageUrl.split("/");
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()
					+ "/Download/" + filename[filename.length-1])), "application/vnd.android.package-archive");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		if (isDownload) {
			// cancel(false) lets a running read loop go on, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so the installer is not opened after the activity is gone.
			downloadAsyncTask.cancel(false);
		}
		super.onDestroy();
	}

}
