/*
 * An ImageView that loads its picture from a web address and keeps a copy in app-private storage,
 * named by the TripleDes.md5 hash of the address plus the extension of its last path segment.
 * setImageURL shows a stored copy at once or starts a background thread, whose getDownloadImage
 * fetches, decodes and saves the bitmap. The result comes back through uiHandler, and downloadUrl
 * records the latest request so that late results are ignored.
 */
package com.syvania.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.syvania.android.app.R;
import com.syvania.android.util.TripleDes;
import com.syvania.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageView extends android.widget.ImageView {
    
	private final Context cntxt;
	private final Utility util;
			
	/** constructor */
    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cntxt  = context;
        util = Utility.getInstance(cntxt);
    }
    
    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cntxt  = context;
        util = Utility.getInstance(cntxt);
    }
    
    public ImageView(Context context) {
        super(context);
        cntxt  = context;
        util = Utility.getInstance(cntxt);
    }
    
    /** set image by url path */
    public void setImageURL(String addr) throws MalformedURLException{
    	
    	try {
    		
    		// A null addr throws here and, like any other failure, ends in the catch below with
    		// the icon shown.
    		if (addr.equals("")) {
    			this.setImageResource(R.drawable.icon);
    		} else {
    			URL url = new URL(addr);
    			
    			// local file
    			String[] tmp = url.toString().split("/");
    			String filename = TripleDes.md5(url.toString()) + "." + Utility.getExtension(tmp[tmp.length - 1]);
    			
    			// Set before the cache branch, so even a cache hit makes any pending download for
    			// an earlier address stale.
    			this.downloadUrl = url;
    			if (!util.isExistsDataFile(filename)) {
    			
	    			final URL requested = url;
                    	
	    			new Thread(new Runnable() {
	    				public void run() {
	    			        Bitmap downloadImg = getDownloadImage(requested);
	                        Message msg = uiHandler.obtainMessage(0, new Object[] {requested, downloadImg});
	                        uiHandler.sendMessage(msg);
	    				}
	    			}).start();
                    
    			} else {
    		
    				File file = cntxt.getFileStreamPath(filename);
    				// The file's modification time is reset to now on every cache hit.
    				file.setLastModified(System.currentTimeMillis());
                    Bitmap img = BitmapFactory.decodeFile(file.getPath());
                    this.setImageBitmap(img);
    			}
    		}
               
    	} catch (Exception e) {
    		e.printStackTrace();
    		Utility.sendException(e);
    		this.setImageResource(R.drawable.icon);
    	}
    }
    
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the view.
     */
    protected Handler uiHandler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
        	// Only the last requested picture is shown; an earlier download that ends later is dropped.
        	Object[] done = (Object[]) msg.obj;
        	// The test is by reference: a second request for the same address makes a new URL
        	// object, so only the later request's result is shown. A failed download delivers
        	// null, which clears the image.
        	if (done[0] == downloadUrl) ImageView.this.setImageBitmap((Bitmap) done[1]);
        }
    };
    
    private URL downloadUrl;

    /** download data from url by Stream and save to local */
    private Bitmap getDownloadImage(URL url){
    	
		Bitmap bitmap;
    	
    	try {
			URLConnection con = url.openConnection();
			// Only the connect step is limited to 3000 ms; no read timeout is set here.
			con.setConnectTimeout(3000);
			con.setUseCaches(true);
			InputStream input =  con.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			// A stream that is not a decodable image becomes an IOException, so it takes the same
			// null-returning path as network errors and nothing is saved.
			if (bitmap == null) {
				input.close();
				throw new IOException("cannot decode image");
			}
			
			// save file
			String[] tmp = url.toString().split("/");
			String filename = TripleDes.md5(url.toString()) + "." + Utility.getExtension(tmp[tmp.length - 1]);
			FileOutputStream output = cntxt.openFileOutput(filename, Context.MODE_PRIVATE);
			// The bitmap is always stored as PNG, whatever extension the filename has; the quality
			// of 100 does not change PNG output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); 
			output.flush();
			output.close();
			input.close();
			
			Utility.log("Save file : " + filename);
		} catch (IOException e) {
			e.printStackTrace();
			Utility.log("failed to load image from " + url.toString());
			// Any IOException, from connecting, decoding or saving, makes the method return null.
			bitmap = null;
    	}
		return bitmap;

	}
    
}
