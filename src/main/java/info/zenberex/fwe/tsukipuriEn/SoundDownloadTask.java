/*
 * Brings locally stored sound files in line with a server file list in the background, while a
 * horizontal progress dialog counts the bytes received. configure must be called before execute,
 * and the first execute argument is a base URL ending in a slash. The list is compared with the
 * record stored under SOUNDFILE_BACKUP: recorded files that are no longer listed or whose checksum
 * changed are deleted, unchanged ones are kept, and the rest are downloaded into app-private
 * storage. The callback gets false only when a download throws IOException; a list that cannot be
 * fetched or parsed still reports true.
 */
package info.zenberex.fwe.tsukipuriEn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Type arguments: base URL strings in, byte counts as progress, the overall result out.
 */
public final class SoundDownloadTask extends AsyncTask<String, Integer, Boolean> {
	MainActivity activity = null;
	ProgressDialog progressDialog = null;
    private ResultCallback callback;
    /**
     * Sent only with the file-list request. Set by configure, and must be non-null before execute.
     */
    private Map<String,String> headers;

    // ダウンロードの処理結果を引数に非同期処理の終わりに呼び出される(メインスレッド)
    public static class ResultCallback {
        public void onResult(Boolean result) { }
    }

    public SoundDownloadTask(Activity pActivity) {
    	activity = (MainActivity)pActivity;
    }

    /**
     * Returns null on JSON syntax or parse errors, and the caller treats null as nothing to do.
     */
    List<DownloadEntry> parseFileList(String json) {
        Gson gson = new Gson();
        List<DownloadEntry> result = null;
        try {
            result = gson.fromJson(json,
                    new TypeToken<ArrayList<DownloadEntry>>(){}.getType()
            );
        } catch (JsonSyntaxException e) {
            AppSettings.logDebug("Json Convert Error: JsonSyntaxException");
        } catch (JsonParseException e) {
            AppSettings.logDebug("Json Convert Error: JsonParseException");
        }
        return result;
    }

    @Override
    protected Boolean doInBackground(String... param) {
        HttpURLConnection connection = null;
        String jsonString = "";

        SharedPreferences prefs = activity.getSharedPreferences(
                "user_pref", Context.MODE_PRIVATE);
        final Gson gson = new Gson();

        try {
            URL url = new URL(param[0] + "game/manageapi/filelist");
            connection = (HttpURLConnection)url.openConnection();
            for (String key : headers.keySet()) {
                connection.addRequestProperty(key, headers.get(key));
            }
            // This User-Agent replaces any value set from headers and comes from the stored
            // USER-AGENT preference.
            connection.setRequestProperty("User-Agent", prefs.getString("USER-AGENT",null));
            connection.connect();
            // A non-200 response or an IOException leaves jsonString empty, and the task then
            // reports success without touching any files.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                jsonString = activity.readInputStreamToString(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (jsonString.length() == 0) {
            AppSettings.logDebug("ファイルリストが空です");
            return true;
        }

        AppSettings.logDebug("FileList: " + jsonString);
        final Type listType = new TypeToken<ArrayList<DownloadEntry>>(){}.getType();
        // Jsonを変換
        List<DownloadEntry> result = parseFileList(jsonString);

        if (result == null) {
            AppSettings.logDebug("ファイルリストJSON変換エラー");
            return true;
        }

        // Sum of every listed size in bytes; each size must be an int string, or parseInt throws
        // NumberFormatException.
        int totalSize = 0;
        for (DownloadEntry entry : result) {
            totalSize += Integer.parseInt(entry.size);
        }

        // 必要リソースのリストを作成
        List<DownloadEntry> shouldDownloadList =
                new ArrayList<>(result);

        // 既にダウンロード済のファイルリストを読み込み
        List<DownloadEntry> downloadedList =
                gson.fromJson(prefs.getString("SOUNDFILE_BACKUP", null), listType);
        if (downloadedList != null) {
            Iterator<DownloadEntry> iterator = downloadedList.iterator();
            while (iterator.hasNext()) {
                DownloadEntry downloadedEntry = iterator.next();

                boolean needRemove = true;
                // An entry counts as present only when both its file name and its checksum match a
                // listed entry; that entry then leaves the download list.
                for (int j = 0; j < shouldDownloadList.size(); j++) {
                    DownloadEntry shouldEntry = shouldDownloadList.get(j);
                    if (downloadedEntry.fileName.equals(shouldEntry.fileName)
                            && downloadedEntry.checksum.equals(shouldEntry.checksum)) {
                        // 最新リストに存在する場合、ダウンロード中リストから削除
                        shouldDownloadList.remove(shouldEntry);
                        // Sizes 100 and 200, with the 100-byte file already present, leave 200
                        // bytes to download.
                        totalSize -= Integer.parseInt(shouldEntry.size);
                        needRemove = false;
                    }
                }
                // Recorded entries with no match are deleted from storage and dropped from the
                // record.
                if (needRemove) {
                    // 最新リストに存在しないファイルを削除
                    activity.deleteFile(downloadedEntry.fileName);
                    iterator.remove();
                }
            }
        } else {
            downloadedList = new ArrayList<>();
        }

        // The pruned record is saved before any download, so deleted files are no longer listed if
        // the task stops partway.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(
                "SOUNDFILE_BACKUP", gson.toJson(downloadedList));
        edit.apply();

        AppSettings.logDebug("ダウンロードサイズ： " + totalSize);
        // Nothing new to fetch, including an empty list, so the method returns before touching the
        // dialog.
        if (totalSize == 0) {
            // ダウンロードファイルなし
            return true;
        }
        // The maximum is in bytes, matching the per-chunk byte counts published below.
        progressDialog.setMax(totalSize);
        boolean isSuccess = true;
        // 今回追加分をダウンロード
        for(DownloadEntry entry : shouldDownloadList) {
            try {
                URL url = new URL(entry.url);
                String filePath = entry.fileName;
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int responseCode = conn.getResponseCode();
                // Non-200 responses are skipped without clearing isSuccess.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    DataInputStream inData = new DataInputStream(in);

                    FileOutputStream fos = activity.openFileOutput(filePath, Context.MODE_PRIVATE);
                    DataOutputStream outData = new DataOutputStream(fos);

                    // Copies in 1024-byte chunks and publishes each chunk's size, so the bar
                    // advances by the bytes written.
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while (true) {
                        size = inData.read(buffer);
                        if (size == -1)
                            break;
                        publishProgress(size);
                        outData.write(buffer, 0, size);
                    }
                    inData.close();
                    fos.close();

                    inData.close();
                    in.close();

                    // The record is updated after each file, so files finished before a later
                    // failure are not downloaded again on the next run.
                    downloadedList.add(entry);
                    edit.putString(
                            "SOUNDFILE_BACKUP", gson.toJson(downloadedList));
                    edit.apply();
                }
            } catch (IOException e) {
                AppSettings.logDebug("ダウンロードエラー: " + entry.fileName);
                e.printStackTrace();
                isSuccess = false;
            }
        }
        // すべて成功した場合、最新のリストを保存
        if (isSuccess) {
            edit.putString(
                    "SOUNDFILE_BACKUP", gson.toJson(result));
            edit.apply();
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
        // Runs on the main thread; callback must have been set through configure.
        callback.onResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    	// Each value is one chunk's byte count.
    	progressDialog.incrementProgressBy(values[0]);
    }
    
    public void configure(ResultCallback callback, Map<String, String> headers) {
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    protected void onPreExecute() {
    	// A dialog that is already assigned is reused rather than rebuilt.
    	if (progressDialog == null) {
    		progressDialog = new ProgressDialog(activity);
	    	progressDialog.setMessage("Now Loading...");
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.setIndeterminate(false);
    	}
    	progressDialog.show();
    }
 }
