/*
 * Downloads the file at a URL with one HTTP GET and writes its bytes into Config.DeviceFilePath
 * under the URL's last path segment; it returns true only when the status was 200 and the write
 * finished, and any error gives false.
 */
package com.meldebex.async;

import com.meldebex.init.Config;

import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//下载图片并缓存到数据目录
public class SaveImg2Sdcard {

    public boolean SaveImg(String url) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            FileOutputStream fos = new FileOutputStream(Config.DeviceFilePath + url.substring(url.lastIndexOf("/") + 1));
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
