/*
 * Main screen: it takes a pasted post link and runs MediaFetchTask to scrape and store the post.
 * It then hands the media URLs to DownloadService and lists saved posts from the `main` table in a
 * RecyclerView through MediaAdapter. The database handle opened in onCreate is shared by the fetch
 * task, the list loaders and removeItem, which the adapter calls on delete. Progress comes back
 * through ProgressReceiver, which updates the dialog text and, when progress reaches 1000, closes
 * it and prepends the newest row. A license check starts on every download tap and shows a
 * blocking dialog on denial or error.
 */
package mediadownloader.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.l;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    // Salt for the license response obfuscator
    private static final byte[] salt = new byte[]{
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * Passed to MediaAdapter by reference, so the loaders and removeItem change it in place and
     * then notify the adapter.
     */
    List<MediaItem> mediaList;
    DatabaseHelper dbHelper;
    /**
     * Opened once in onCreate and reused for every query and delete; MediaFetchTask also receives
     * it and inserts from its background thread.
     */
    SQLiteDatabase database;
    /**
     * Reused for every fetch: shown in startFetch, closed on a null fetch result or when progress
     * reaches 1000.
     */
    ProgressDialog progressDialog;
    MediaAdapter adapter;
    TextView downloadButton;
    private Handler handler;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Uses request code 1, which onRequestPermissionsResult matches; the download tap checks
        // again because the user may deny this prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        handler = new Handler();
        licenseCallback = new LicenseCallback();
        // Built once here; checkAccess is only called from checkLicense, and results arrive on
        // licenseCallback.
        licenseChecker = new LicenseChecker(
                this,
                new l(this, new AESObfuscator(
                        salt, getPackageName(), android_id)),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtkbSD4SDA0Xub+oMY2wu2+9VvtkFyJnVbLpFLJv2p6XvVvOfjVE9hSau4vXGgy1OoxaFZMaj1an6Cit+bRGJfZqr66GO72Ka1PKtdQQmVZa3L+IdZiCshN+UFkBLJgaOCoRLcBdbiDwOKp3FGsWvyf7gy7TREzyDmfSWjOHoG68GqvhZvhNssEpl7B4L+ii1//AU8khH7Pvih8R1wmMW85wSaxMAzLkpvbDV92YDGcZJ2y9nBTKzTzda2Kp6fo9Ltnf3SLNvSDo6UCJnBonfXlzJT2Ll/WOo8sGp4rLmA8lYP9pI97hseHnW0qAFvBm1Ei8yTQstSBdOb5gvKnHrlwIDAQAB");

        progressDialog = new ProgressDialog(this);

        dbHelper = new DatabaseHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        // The helper's onCreate is empty, so the table must exist before loadItems queries it.
        dbHelper.createTable(database);

        recyclerView = findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        mediaList = new ArrayList<>();
        adapter = new MediaAdapter(this, mediaList);
        recyclerView.setAdapter(adapter);

        final EditText linkInput = findViewById(R.id.link);
        downloadButton = findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs asynchronously and does not gate this tap; the fetch below goes
                // ahead, and only a later denial or error shows the dialog.
                checkLicense();
                String url = linkInput.getText().toString();
                // Without permission the tap only asks again and the link stays in the box; a link
                // that fails isInstagramUrl is ignored with no message.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else if (isInstagramUrl(url)) {
                    startFetch(url);
                    linkInput.setText("");
                }
            }
        });


        loadItems();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; a cancelled request gets the same toast as a denial and
        // is not retried.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Appends up to 25 saved rows, newest first. Column indexes follow the table's creation order:
     * 0 id, 1 name, 2 username, 3 description, 6 local_loc; link and media_link are not read.
     */
    private void loadItems() {
        Cursor cursor = dbHelper.queryRecent(database);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MediaItem item = new MediaItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(6));
                mediaList.add(item);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The rating check runs only when at least one saved item exists.
        if (cursor.getCount() > 0) {
            AppRater.checkLaunchCount(this);
        }
        cursor.close();
    }

    @SuppressLint("StaticFieldLeak")
    private void startFetch(String url) {
        // Runs after the row is inserted. media_link, which may hold several URLs joined by
        // "::::", goes to DownloadService together with a receiver that reports progress back
        // here. values is null when the page could not be loaded; then the dialog just closes.
        MediaCallback callback = new MediaCallback() {
            @Override
            public void onFetched(ContentValues values) {
                if (values == null) {
                    progressDialog.dismiss();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, DownloadService.class);
                intent.putExtra("url", values.getAsString("media_link"));
                intent.putExtra("receiver", new ProgressReceiver(new Handler()));
                startService(intent);
            }
        };

        // Not cancelable, so only the null-result branch or ProgressReceiver can close it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();
        // A new task object per tap, since an AsyncTask instance can execute only once.
        new MediaFetchTask(database, callback, url).execute();
    }

    /**
     * Deletes the row, then drops the list entry at the adapter position; id and position must
     * refer to the same item.
     */
    public void removeItem(int id, int position) {
        dbHelper.deleteById(id, database);
        mediaList.remove(position);
        adapter.notifyDataSetChanged();
    }

    private boolean isInstagramUrl(String url) {
        return (url.contains("instagram.com/tv/") || url.contains("instagram.com/p/") || url.contains("ig.me"));
    }

    /**
     * Inserts each returned row at index 0 so a finished download appears at the top, keeping the
     * newest-first order that loadItems builds.
     */
    private void loadNewest(int limit) {
        Cursor cursor = dbHelper.queryLatest(database, limit);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MediaItem item = new MediaItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(6));
                mediaList.add(0, item);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        cursor.close();
    }

    private void checkLicense() {
        // Shows the window's indeterminate progress indicator, then starts the asynchronous check.
        setProgressBarIndeterminateVisibility(true);
        licenseChecker.checkAccess(licenseCallback);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("UNLICENSED APPLICATION")
                .setMessage("This application is not licensed, please buy it from the play store.")
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("Re-Check", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkLicense();
                    }
                })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.i("License", "Key Listener");
                        finish();
                        return true;
                    }
                })
                .create();

        return alertDialog;
    }

    /**
     * Its Handler is created in onFetched, which runs on the main thread, so onReceiveResult runs
     * there and can touch the dialog and list directly.
     */
    private class ProgressReceiver extends ResultReceiver {

        public ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Result code used by DownloadService for progress updates
            if (resultCode == 8344) {
                // The row was inserted by MediaFetchTask before the download started, so
                // loadNewest(1) finds it when progress reaches 1000.
                int progress = resultData.getInt("progress");
                String message = resultData.getString("progresstext");
                if (message != null) {
                    progressDialog.setMessage(message);
                }
                if (progress == 1000) {
                    progressDialog.dismiss();
                    loadNewest(1);
                }
            }
        }
    }

    /**
     * a only logs acceptance, while b and c both show dialog 0. Each one first returns if the
     * activity is finishing, except that c logs its error code before that check.
     */
    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void a(final int reason) {
            if (isFinishing()) {
                return;
            }
            Log.i("License", "Accepted!");
        }

        @Override
        public void b(int reason) {
            if (isFinishing()) {
                return;
            }
            Log.i("License", "Denied!");
            Log.i("License", "Reason for denial: " + reason);
            showDialog(0);
        }

        @Override
        public void c(int errorCode) {
            Log.i("License", "Error: " + errorCode);
            if (isFinishing()) {
                return;
            }
            showDialog(0);
        }
    }
}
