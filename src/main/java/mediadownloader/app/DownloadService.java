package mediadownloader.app;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {


    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the URL from the intent
        String url = intent.getStringExtra("url");

        //Get the receiver back for publishing the progress
        ResultReceiver receiver = intent.getParcelableExtra("receiver");


        //Start the download
        if(!url.contains("::::")){
            // A single URL is labelled "1/1" so the progress text matches the multi-URL format.
            downloadFile(url, receiver, "1/1");
        }else{
            // Several URLs arrive joined by "::::". Each one is labelled by its 1-based position,
            // e.g. the second of three shows "2/3".
            String urls[] = url.split("::::");
            int urlCount = 1;
            for (String url1 : urls) {
                downloadFile(url1, receiver, urlCount + "/" + urls.length);
                urlCount++;

            }
        }

        //Set that it's finished
        Bundle finish = new Bundle();
        // 1000 is outside the 0–100 percent range sent while downloading, so it marks completion.
        // It is sent even when some downloads failed or were skipped.
        finish.putInt("progress", 1000);
        // Send a result to the receiver
        receiver.send(8344, finish);
    }

    /**
     * Streams one URL into the download directory, reporting a percentage after every chunk read.
     * Failures are printed and swallowed, so the caller moves on to the next URL.
     */
    private void downloadFile(String url, ResultReceiver receiver, String images){
        try {
            // Create a URL
            URL u = new URL(url);

            // Create the connection
            URLConnection ucon = u.openConnection();
            ucon.connect();

            // Get the size of the file
            int lengthOfFile = ucon.getContentLength();

            // Output stream
            String extStorage = Environment.getExternalStorageDirectory().toString();
            File directory = new File(extStorage + "/Downloader For Instagram");

            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    // If the directory cannot be created, this URL is skipped silently.
                    return;
                }
            }

            String filename = Uri.parse(url).getLastPathSegment();
            File outputFile = new File(directory, filename);
            // The resolved file must sit directly inside the download directory. A last path
            // segment that resolves elsewhere makes this URL skip silently.
            File parent = outputFile.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(directory.getCanonicalFile())) {
                return;
            }

            // Input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(ucon.getInputStream());

            OutputStream output = new FileOutputStream(outputFile);


            byte data[] = new byte[1024];

            long total = 0;

            int count;
            while ((count = input.read(data)) != -1) {
                // Update the total
                total += count;

                // Publish the progress
                Bundle bund = new Bundle();
                // Percentage of bytes read so far, e.g. 512 of 2048 bytes gives 25. An unknown
                // length (-1) or a zero one reports 0.
                int progresspercent = lengthOfFile > 0 ? (int)((total*100)/lengthOfFile) : 0;
                bund.putInt("progress", progresspercent);
                bund.putString("progresstext", "Downloading " + images + " " + progresspercent + "%" );
                receiver.send(8344, bund);

                // Write to output
                output.write(data, 0, count);
            }
            // Flush and close streams
            output.flush();
            output.close();
            input.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }


}
