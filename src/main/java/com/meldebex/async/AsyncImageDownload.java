/*
 * Downloads an image over HTTP on a background thread and shows it in an ImageView.
 * AsyncSetImgView stores the URL and the view in instance fields and then starts the inner task,
 * which reads those fields. The task makes the view non-focusable first, buffers the whole
 * response and decodes it, and on success sets the bitmap and makes the view focusable again. Both
 * fields are shared by every task started from one instance, so a later call replaces the URL and
 * view that a still-pending task will read.
 */
package com.meldebex.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncImageDownload {
    private String myFileUrl;
    private ImageView myImgView;
    
    public AsyncImageDownload() {
        myFileUrl=null;
        myImgView=null;
    }

    public void AsyncSetImgView(String FileUrl, ImageView ImgView) {  
        this.myImgView=ImgView;
        this.myFileUrl=FileUrl;
        SetImageView SetImgView=new SetImageView();
        SetImgView.execute();
    }

    private class SetImageView extends AsyncTask<Bitmap, Integer, Bitmap> {
 
        @Override
        protected Bitmap doInBackground(Bitmap... param) { 
            try {
                Bitmap bmp=null;  
                HttpClient httpClient = new DefaultHttpClient();  
                HttpGet httpGet = new HttpGet(myFileUrl);
                HttpResponse response = httpClient.execute(httpGet);   
                HttpEntity entity = response.getEntity();   
                InputStream is = entity.getContent();  
                if (is!=null) {   
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();  
                    byte[] buf = new byte[128];  
                    int ch = -1;
                    // Copies the body in 128-byte chunks until read returns -1, so the full image
                    // is in memory before decoding.
                    while ((ch = is.read(buf)) != -1) {
                        baos.write(buf, 0, ch);
                    }  
                    is.close();
                    // decodeByteArray returns null for bytes it cannot decode, so a non-image
                    // response takes the same path as a failed download.
                    bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                }   
                return bmp;
            }   catch(Exception e){
                return null;
            }  

        }
 
        @Override   
        protected void onPreExecute() {  
            // Runs on the UI thread before doInBackground starts.
            myImgView.setFocusable(false); 
        }  
     
        @Override  
        protected void onPostExecute(Bitmap result) {
            // On a null result the view keeps its old image and stays non-focusable.
            if (result!=null) {
                myImgView.setImageBitmap(result);   
                myImgView.setFocusable(true);  
                myImgView.invalidate();  
            }
        }  
    }
    
}
