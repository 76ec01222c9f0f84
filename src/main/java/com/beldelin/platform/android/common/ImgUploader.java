/*
 * Lets the user pick an image from the gallery and sends it as a multipart form POST, then hands a
 * JSON-style result string to the subclass's onComplete. onCreate asks for external storage write
 * permission on API 23 and above when it is denied; the answer is handled for request code 1002,
 * and the picker is started with code 1001. onActivityResult turns the picked content URI into a
 * file path, runs uploadFile on a new thread, posts the result back to the UI thread and finishes
 * the host activity. Failures are reported as retcode strings: -1 for an empty reply, -2 for
 * refused permission, -3 for no usable selection, -10 for an upload exception, or the HTTP status
 * for non-200 replies.
 */
package com.beldelin.platform.android.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Subclasses choose the endpoint through the constructor and receive every outcome in onComplete.
 */
public abstract class ImgUploader extends BeldelinActivityControl {

    /**
     * Endpoint for the multipart POST, fixed at construction.
     */
    private String requestURL;

    protected ImgUploader(String requestURL) {
        this.requestURL = requestURL;
        BeldelinUtil.logd("ImgUploader", "requestURL:" + requestURL);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Below API 23 the permission is granted at install time, so the picker opens straight
        // away; when it is denied here, selectPic waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            int checkWriteExternalPermission = activity.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid());
            if (checkWriteExternalPermission == PackageManager.PERMISSION_DENIED) {
                CompatUtil.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                
                return;
            }
        }
        
        selectPic();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == 1002) {
            // Only the first grant result is checked, because one permission was requested.
            boolean selectPhoto = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            
            if (selectPhoto) selectPic();
            else {
                onComplete("{retcode:-2,errmsg:\"Need Write External Storage Permission.\"}");
                activity.finish();
            }
        }
    }
    
    private void selectPic() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, 1001);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        BeldelinUtil.logd("ImgUploader", "onActivityResult:" + requestCode + "|" + resultCode + "|" + data);
        // A cancelled pick, a different request code or missing data falls through to the -3
        // report at the end of the method.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            
            BeldelinUtil.logd("ImgUploader", "selectedImage:" + selectedImage);
            String filePathColumn[] = { MediaStore.Images.Media.DATA };
            // Reads the MediaStore DATA column to get a filesystem path for the picked image; a
            // null or empty cursor ends with -3.
            Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                activity.finish();
                onComplete("{retcode:-3,errmsg:\"System Error. Please try again later.\"}");
                
                return;
            }
            
            final String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            BeldelinUtil.logd("ImgUploader", "picturePath:" + picturePath);
            cursor.close();
            
            BeldelinToastUtil.showProgressDialog(activity, "", "");
            // The upload runs off the UI thread; the result is posted back to it, and this worker
            // thread then hides the spinner and finishes the activity.
            new Thread() {
                
                @Override
                public void run() {
                    final String result = uploadFile(picturePath);
                    
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // uploadFile returns an empty string only for a 200 reply with an
                            // empty body, and that case is reported as -1.
                            if (!TextUtils.isEmpty(result)) onComplete(result);
                            else onComplete("{retcode:-1,errmsg:\"Network Error. Please try again later.\"}");
                        }
                    });
                    
                    BeldelinToastUtil.hideProgressDialog();
                    activity.finish();
                }
            }.start();
            
            return;
        }
        
        BeldelinToastUtil.hideProgressDialog();
        activity.finish();
        onComplete("{retcode:-3,errmsg:\"System Error. Please try again later.\"}");        
    }

    private static final String TAG = "ImgUploader";
    private static final String PREFIX = "--";
    private static final String LINEND = "\r\n";
    private static final String MULTIPART_FROM_DATA = "multipart/form-data";
    private static final String CHARSET = "utf-8";
    /**
     * Builds the request body by hand: an opening boundary, the part headers naming field "file"
     * with the file's name and an octet-stream type, a blank line, the raw file bytes, a CRLF, and
     * the closing boundary.
     */
    private String uploadFile(String filePath) {
        BeldelinUtil.logd(TAG, "uploadFile:" + filePath);
        // A random UUID as the boundary makes it unlikely that the file bytes contain the same
        // sequence.
        String boundary = UUID.randomUUID().toString();
        String result = "";
        try {
            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both the connect and read timeouts are 60 seconds, so a stalled server ends in the
            // -10 exception path.
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(60 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + boundary);

            File file = new File(filePath);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(boundary);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
                      + file.getName() + "\"" + LINEND);
            sb.append("Content-Type: application/octet-stream; charset="
                      + CHARSET + LINEND);
            sb.append(LINEND);

            dos.write(sb.toString().getBytes());

            int len = 0;
            try (InputStream is = new FileInputStream(file)) {
                while ((len = is.read()) != -1) {
                    dos.write(len);
                }
            }
            dos.write(LINEND.getBytes());
            // A closing delimiter has "--" after the boundary, which marks that no more parts
            // follow.
            byte[] end_data = (PREFIX + boundary + PREFIX + LINEND).getBytes();
            dos.write(end_data);
            dos.flush();
            int res = conn.getResponseCode();
            BeldelinUtil.logd(TAG, "response code:" + res);
            InputStream input = null;
            // Non-200 bodies come from the error stream; if that stream is null, the loop below
            // reads nothing and the body is empty.
            if (res == 200) {
                input = conn.getInputStream();
            } else {
                input = conn.getErrorStream();
            }

            ByteArrayOutputStream bops = new ByteArrayOutputStream();
            while (input != null && (len = input.read()) != -1) {
                bops.write(len);
            }
            result = bops.toString();
            if(res != 200) {
                // Example: status 500 with the body Server "busy" and a newline becomes
                // {retcode:500,errmsg:"Server 'busy'"}; newlines are dropped and double quotes
                // become single quotes so the body cannot end the quoted errmsg early.
                result = "{retcode:" + res + ",errmsg:\"" + result.replace("\n","").replace("\"", "'") + "\"}";
            }
            BeldelinUtil.logd(TAG, "result:" + result);
        } catch (Exception e) {
            Log.e(TAG, "uploadFile Exception:" + e.getMessage());
            // JSONObject.quote wraps the exception message in quotes and escapes it.
            result = "{retcode:-10,errmsg:" + JSONObject.quote(e.getMessage()) + "}";
        }

        return result;
    }

    /**
     * On failure the string carries a negative retcode or the HTTP status; on success it is the
     * server's reply body unchanged.
     */
    public abstract void onComplete(String jsonString);
}
