/*
 * Shows a loading background and refreshes it from the server. First it displays the newest cached
 * image in the "bgImg" folder under internal storage, or the bundled asset if there is none. Then
 * it reads a JSON document from the configured "loadingBgUrl", and downloads the image named by
 * its "bgImg" field when no cached file has that name. The downloaded bytes go to a Handler, which
 * displays them, empties the cache folder and saves the new image. imageView, bgImgDir and
 * downloadImg are set by startLoadBg and its callbacks and read later by the Handler, so
 * startLoadBg must run before any message arrives.
 */
package com.valtavik.gamemania.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.valtavik.gamemania.utils.OkHttpUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import layaair.game.config.config;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BgLoader {
    private static final String TAG = BgLoader.class.getSimpleName();

    private ImageView imageView;
    private File bgImgDir;
    private File downloadImg;

    /**
     * Created without a Looper, so it handles messages on the thread that built this BgLoader. The
     * OkHttp callback threads hand it the image bytes so the ImageView is updated from that
     * thread.
     */
    Handler updateBGImage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //获取到服务器端传过来的图片的数据.
            byte[] bytes = msg.getData().getByteArray("data");
            //解析
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Bytes that do not decode to an image are ignored, and the old cache is kept.
            if (bm != null) {
                imageView.setImageBitmap(bm);
                try {
                    Log.i(TAG, "download complete");
                    // Every cached file is deleted before the new one is saved. This leaves a
                    // single file, which is the fileList[0] that startLoadBg shows next time.
                    File[] fileList = bgImgDir.listFiles();
                    for (int i = 0; i < fileList.length; i++) {
                        fileList[i].delete();
                    }
                    saveFile(bm, downloadImg.getName());
                } catch (IOException e) {
                    Log.e(TAG, null, e);
                }
            }
        }
    };


    public void startLoadBg(Context context, ImageView imageView) {
        this.imageView = imageView;
        bgImgDir = new File(context.getFilesDir(), "bgImg");
        //内部存储读取
        InputStream ins = null;
        File[] fileList = null;
        // Fallback order: first cached file, then the bundled asset if the folder is empty or the
        // file cannot be opened. The asset is also used when the folder did not exist and had to
        // be created.
        if (bgImgDir.exists()) {
            fileList = bgImgDir.listFiles();
            try {
                if (fileList.length > 0) {
                    ins = new FileInputStream(fileList[0]);
                } else {
                    ins = this.getClass().getResourceAsStream("/assets/bg_loading0.jpg");
                }
            } catch (FileNotFoundException e) {
                ins = this.getClass().getResourceAsStream("/assets/bg_loading0.jpg");
            }
        } else {
            bgImgDir.mkdirs();
            ins = this.getClass().getResourceAsStream("/assets/bg_loading0.jpg");
        }
        imageView.setImageBitmap(BitmapFactory.decodeStream(ins));
        try {
            if (ins != null) {
                ins.close();
            }
        } catch (IOException e) {
            Log.e(TAG, null, e);
        }


        //从服务器端获取图片
        String newBgUrl = config.GetInstance().getProperty("loadingBgUrl");
        Log.i(TAG, "download = " + newBgUrl);
        if (newBgUrl != null) {
            try {
                // Copied into an effectively final variable so the callback can capture it. It
                // stays null when the folder was just created.
                File[] finalFileList = fileList;
                OkHttpUtils.getRequest(newBgUrl, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, null, e);

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            // The first response must be JSON with a string field "bgImg" holding
                            // the image URL. If the field is missing, a JSONException is logged
                            // and nothing is downloaded.
                            String bgImg = new JSONObject(new String(response.body().bytes())).getString("bgImg");
                            downloadImg = new File(bgImg);

                            // Matching is by file name only. If "bg1.jpg" is cached, a URL ending
                            // in "/bg2.jpg" is downloaded, while any URL ending in "/bg1.jpg" is
                            // skipped, even if its content changed.
                            if (finalFileList == null || finalFileList.length == 0 || !isExists(finalFileList, downloadImg)) {
                                Log.i(TAG, "download = " + bgImg);
                                OkHttpUtils.getRequest(bgImg, new Callback() {

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.e(TAG, null, e);

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The raw bytes travel in a Bundle under "data", so
                                        // decoding happens on the Handler's thread rather than
                                        // here.
                                        Message msg = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putByteArray("data", response.body().bytes());
                                        msg.setData(bundle);
                                        updateBGImage.sendMessage(msg);

                                    }
                                });

                            } else {
                                Log.i(TAG, "not download");
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, null, e);
                        }


                    }
                });
            } catch (Exception e) {
                Log.e(TAG, null, e);
            }

        }


    }

    /**
     * Compares names only, ignoring paths, and stops at the first match. An empty array yields
     * false.
     */
    public boolean isExists(File[] fileList, File downloadImg) {
        boolean flag = false;

        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].getName().equals(downloadImg.getName())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 保存文件
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        // The folder may have been removed since startLoadBg, so it is recreated before writing.
        if (!bgImgDir.exists()) {
            bgImgDir.mkdir();
        }
        File imgFile = new File(bgImgDir, fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imgFile));
        // The format follows the extension, compared in lower case so ".PNG" also counts. Every
        // other name is written as JPEG, and both formats use quality 100.
        if (imgFile.getName().toLowerCase().endsWith(".png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } else {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }
        bos.flush();
        bos.close();
    }

}
