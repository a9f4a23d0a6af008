/*
 * Loads a post page with Jsoup in the background and reads the media URLs, owner name, username
 * and caption from the page's script text. It then inserts one row into `main`. Multi-item posts
 * are parsed as JSON in parseSidecarUrls, and single items come from the og:video or og:image meta
 * tag. Media URLs and their file names are joined with "::::" in the same order, so entry k of
 * media_link matches entry k of local_loc. If loading throws IOException, values stays null, and
 * onPostExecute passes values to the callback on the main thread either way.
 */
package mediadownloader.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFetchTask extends AsyncTask<Void, Void, Void> {

    private SQLiteDatabase database;
    /**
     * Starts empty so the sidecar loop can append separators and links to it.
     */
    private String mediaUrls = "";
    private String url;
    private MediaCallback callback;
    /**
     * Set only after a successful load and parse, then read in onPostExecute.
     */
    ContentValues values;

    public MediaFetchTask(SQLiteDatabase database, MediaCallback callback, String url) {
        this.database = database;
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String file = "";
        try {

            if (url.startsWith("www.")) {
                url = "https://" + url;
            } else if (url.startsWith("instagram.")) {
                url = "https://www." + url;
            }
            Document doc = Jsoup.connect(url).followRedirects(true).get();

            String elements = doc.select("body").select("script").outerHtml();
            // This key in the script text marks a post with several items.
            if (elements.contains("\"edge_sidecar_to_children\":")) {

                String[] data = parseSidecarUrls(elements);
                // i counts only kept links, so a separator goes before every kept link except the
                // first. For example, [a/1.jpg, null, b/2.mp4] gives media_link
                // "a/1.jpg::::b/2.mp4" and local_loc "1.jpg::::2.mp4".
                int i = 0;
                for (String link : data) {
                    if (link == null || link.equals("null")) {
                        continue;
                    }

                    if (i != 0) {
                        mediaUrls += "::::";
                        file += "::::";
                    }
                    mediaUrls += link;
                    file += Uri.parse(link).getLastPathSegment();
                    ++i;
                }
            } else {
                boolean isVideo = doc.head().select("meta[property='og:type']").attr("content").contains("video");
                if (isVideo) {
                    mediaUrls = doc.select("meta[property='og:video']").attr("content");
                } else {
                    mediaUrls = doc.select("meta[property='og:image']").attr("content");
                }
                // The local file name is the URL's last path segment.
                file = Uri.parse(mediaUrls).getLastPathSegment();
            }

            // When the comment count is above zero, the comment block is cut out first so the
            // first-match searches below land on the post's own owner and caption fields rather
            // than text inside comments.
            String comments = substringBetween(elements,
                    "\"edge_media_to_comment\":{\"count\":",
                    ",");
            if (comments != null && Integer.parseInt(comments) > 0) {
                String commentBlock = substringBetween(elements,
                        "\"edge_media_to_comment\":",
                        "}]},");
                elements = elements.replace(commentBlock, "");
            }

            // The owner text ends at the first "}," after its key, and name and username are
            // searched only inside it. A missing marker yields null, which is stored as is.
            String user = substringBetween(elements,
                    "\"owner\":{",
                    "},");

            String name = substringBetween(user,
                    "\"full_name\":\"",
                    "\",");

            String username = substringBetween(user,
                    "\"username\":\"",
                    "\",");

            // The caption is kept in its escaped form; MediaAdapter unescapes it for display.
            String text = substringBetween(elements,
                    "\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"",
                    "\"}"
            );

            values = new ContentValues();

            values.put("name", name);
            values.put("username", username);
            values.put("description", text);
            values.put("link", url);
            values.put("media_link", mediaUrls);
            values.put("local_loc", file);

            // Runs on the background thread using the handle shared with MainActivity.
            database.insert("main", null, values);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);
        callback.onFetched(values);
    }

    /**
     * Returns the text after the first s1 and before the next s2, or null if either is missing.
     * For example, "x\"count\":3,y" with s1 "\"count\":" and s2 "," returns "3".
     */
    private String substringBetween(String element, String s1, String s2) {
        if (element == null || s1 == null || s2 == null) {
            return null;
        } else {
            int start = element.indexOf(s1);
            if (start != -1) {
                int end = element.indexOf(s2, start + s1.length());
                if (end != -1) {
                    return element.substring(start + s1.length(), end);
                }
            }
            return null;
        }
    }

    /**
     * Strips the script tag and the assignment prefix so the rest parses as one JSON object, then
     * walks entry_data, PostPage[0], graphql, shortcode_media and edge_sidecar_to_children to the
     * edges. Video nodes add video_url and other nodes add display_url. On JSONException it
     * returns the URLs gathered so far, possibly none.
     */
    private String[] parseSidecarUrls(String element) {
        // A bad way to get rid of some of the information we don't want and
        // make our String into a JSON object!
        element = element
                .replace("<script type=\"text/javascript\">", "")
                .replace("window._sharedData = ", "")
                .replace(";</script>", "");

        List<String> urls = new ArrayList<String>();
        try {
            JSONArray json = new JSONObject(element)
                    .getJSONObject("entry_data")
                    .getJSONArray("PostPage")
                    .getJSONObject(0)
                    .getJSONObject("graphql")
                    .getJSONObject("shortcode_media")
                    .getJSONObject("edge_sidecar_to_children")
                    .getJSONArray("edges");
            // Going through the array of edges we got, we are now going to parse
            // out all urls related to this media!
            for (int j = 0; j < json.length(); j++) {
                JSONObject jsonNode = json.getJSONObject(j).getJSONObject("node");
                if (jsonNode.getBoolean("is_video")) {
                    urls.add(jsonNode.getString("video_url"));
                } else {
                    urls.add(jsonNode.getString("display_url"));
                }
            }
            Log.d("json", urls.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urls.toArray(new String[urls.size()]);
    }

}
