/*
 * Shows news in one fragment, either as a list of items or as a single article rendered in a
 * WebView. loadData resets the views to the list and starts LoadNewsTask, which copies the data
 * manager's news items off the UI thread. Its onPostExecute either asks for a refresh when no
 * items exist, or binds NewsListAdapter and then opens any pendingUrl stored by handleParameter.
 * An article missing from the list is downloaded through requestArticle and delivered to
 * newsListener. progressCallbacks are registered only between onResume and onPause; they drive the
 * progress views and reload the list on every onDataLoaded, while the state field keeps the list
 * screen from being reported twice in a row.
 */
package com.syviria.tp.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syviria.tp.Analytics;
import com.syviria.tp.AccessUtils;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.device.BackgroundTask;
import com.syviria.tp.device.ImageUrlParser;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.IconInfo;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.nk.NkIntegration;

import java.util.Vector;

public class PhoneNewsFragment extends Fragment implements base.app.callbacks.FragmentCallbacks {
    private static final String TAG = "PhoneNewsFragment";
    private static final boolean DEBUG = false;

    private static final String NEWS_URL_PATH = "twojapogoda.pl/wiadomosci";

    private TextView titleView;
    private ListView newsList;
    /**
     * Replaced only by a non-empty result in onPostExecute, so an empty load keeps the previous
     * items; the adapter, hasNews and openArticleFromUrl all read this field directly.
     */
    private Vector<IconInfo> newsItems;
    private NewsListAdapter adapter;
    private boolean listShown = false;
    /**
     * Set by handleParameter and consumed in onPostExecute only once news items exist, so a link
     * that arrives before the list loads waits for it.
     */
    private String pendingUrl = null;
    /**
     * Holds item.url of the article on screen, which is the text the list shows as the title; it
     * becomes the subject of mails started from article links.
     */
    public String currentTitle = "";
    private WebView webView;

    private View progressInclude;
    private ProgressBar progressBar;
    private ProgressBar progressLayoutBar;
    private TextView progressText;

    private Button facebookButton;
    private Button nkButton;
    /**
     * Set in showArticle; the NK button reads it, and that button is made visible only by
     * showArticle, so it is set by the time a click arrives.
     */
    private IconInfo selectedItem;

    /**
     * Last screen reported to Analytics; onPause resets it to INIT so the list is reported again
     * after the next resume.
     */
    private enum PageState {
        INIT,
        NEWS_LIST,
        NEWS
    }
    private PageState state = PageState.INIT;

    /**
     * The first onResume() call is not tracked here; the screen is reported instead when LoadNewsTask
     * finishes.
     */
    private boolean resumedOnce = false;

    public PhoneNewsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.phone_news, null);

        titleView = (TextView) viewRoot.findViewById(R.id.Phone_News_Title_TextView);
        newsList = (ListView) viewRoot.findViewById(R.id.Phone_News_ListView);
        // The host activity must implement ActivityCallbacks or this cast throws a
        // ClassCastException.
        titleView.setTypeface(((base.app.callbacks.ActivityCallbacks) getActivity()).getSemiBoldTypeface());
        webView = (WebView) viewRoot.findViewById(R.id.Phone_News_WEB);
        facebookButton = (Button) viewRoot.findViewById(R.id.Phone_News_button_fb);
        facebookButton.setOnClickListener(fbClickListener);
        nkButton = (Button) viewRoot.findViewById(R.id.Phone_News_button_nk);
        nkButton.setOnClickListener(nkClickListener);

        progressInclude = viewRoot.findViewById(R.id.Phone_News_Progress_Include);
        progressBar = (ProgressBar) viewRoot.findViewById(R.id.Phone_News_ProgressBar);
        progressLayoutBar = (ProgressBar) progressInclude.findViewById(R.id.Phone_Progress_Layout_ProgressBar);
        progressText = (TextView) progressInclude.findViewById(R.id.Phone_Progress_Layout_TextView);
        progressText.setOnClickListener(retryListener);

        // hide facebook button
        if (facebookButton != null && getActivity() != null && !getActivity().isFinishing()) {
            facebookButton.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT < 8) {
                facebookButton.setVisibility(View.GONE);
            }
        }

        return viewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs before super.onActivityCreated; the views it touches were already found in
        // onCreateView, so the posted runnable can change them.
        loadData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
    }

    @Override
    public void onResume() {
        // Added here and removed in onPause(), so progress updates reach this fragment only between
        // those two calls.
        PogodaProcess.dataManager.addCalendarCallback(progressCallbacks);
        if (resumedOnce) {
            trackScreen(PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl"));
        }
        resumedOnce = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        PogodaProcess.dataManager.removeCalendarCallback(progressCallbacks);
        // Forgetting the last reported screen here lets trackScreen report the list again once the
        // fragment comes back.
        state = PageState.INIT;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        NkIntegration.reset();
        super.onDestroy();
    }

    private void requestNews() {
        // With access, a refresh is started without a listener of its own. Without it, dialog 2 is
        // dispatched and showLocations gets a TypedItem of type 50 carrying Boolean true.
        if (AccessUtils.hasAccess()) {
            PogodaProcess.dataManager.refreshNews((app.data.listeners.DataListener)null);
        } else {
            ((base.app.callbacks.ActivityCallbacks)getActivity()).dispatchDialog(2, null);
            TypedItem typedItem = new TypedItem(50, new Boolean(true));
            ((base.app.callbacks.ActivityCallbacks)getActivity()).showLocations(typedItem);
        }
    }

    private boolean hasNews() {
        return newsItems != null && newsItems.size() > 0;
    }

    @Override
    public boolean consumesBackPress() {
        boolean consumesBackPress = false;

        // Only an open article consumes the press: the list comes back, both share buttons are
        // hidden, and true is returned; on the list itself false lets the activity handle it.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {

            webView.setVisibility(View.GONE);
            newsList.setVisibility(View.VISIBLE);
            nkButton.setVisibility(View.GONE);
            facebookButton.setVisibility(View.GONE);

            // Reports the list, because state is NEWS after an article and not NEWS_LIST.
            trackCurrentScreen();

            consumesBackPress = true;
        }

        return consumesBackPress;
    }

    @Override
    public boolean requiresRefresh() {
        return false;
    }

    public void loadData() {
        if (getActivity() != null) {
            // Visibility changes are posted with runOnUiThread because loadData is also reached
            // from onDataLoaded. When getActivity() is null only the task below runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listShown = true;
                    // make sure correct stuff is visible
                    webView.setVisibility(View.GONE);
                    newsList.setVisibility(View.VISIBLE);
                    nkButton.setVisibility(View.GONE);
                    facebookButton.setVisibility(View.GONE);
                }
            });
        }
        // Runs on BackgroundTask.EXECUTOR; the visibility runnable above is only posted, so it may
        // run before or after the task finishes.
        new LoadNewsTask().executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
    }

    @Override
    public boolean handleParameter(FragmentActivity activity, TypedItem data) {
        // For type 9 the payload must be a String, or the cast throws; every other type is ignored
        // but still answered with true.
        if (data != null && data.getType() == 9) {
            String urlString = (String) data.getPayload();
            // use the desktop host instead of the mobile one
            if (urlString.contains("m.twojapogoda.pl")) {
                // Rewriting the mobile host to the desktop one means links from either host pass
                // the same NEWS_URL_PATH check below.
                urlString = urlString.replace("m.twojapogoda.pl", "twojapogoda.pl");
            }
            // remember only links to news articles
            if (urlString.contains(NEWS_URL_PATH)) {
                pendingUrl = urlString;
            }
        }

        return true;
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.contains("file://")) {
                        url = url.substring(7);
                    }
                    if (url.contains("mailto")) {
                        url = Uri.decode(url);
                        url = url.replace("mailto:", "");
                        sendEmail(url, currentTitle);
                    } else if (!url.contains("http")) {
                        Intent in = new Intent(Intent.ACTION_VIEW);
                        in.setData(Uri.parse("http://" + url));
                        startActivity(in);
                    } else {
                        Intent in = new Intent(Intent.ACTION_VIEW);
                        in.setData(Uri.parse(url));
                        startActivity(in);
                    }

                } catch (Exception e) {

                }
                return true;
            }
        };
    }

    /**
     * Takes the last "/" segment and parses the text before its first comma. Example:
     * "a/b/12345,title" gives "12345,title", then "12345", so 12345; a trailing slash changes
     * nothing because split drops trailing empty strings. Any failure, such as "a/title,12345"
     * giving "title", returns 0.
     */
    private static int parseArticleId(String str) {
        int id = 0;

        try {
            String[] array = str.split("/");
            String idStr = array[array.length - 1].split(",")[0];
            id = Integer.valueOf(idStr);
        } catch (Exception e) {
        }

        return id;
    }

    /**
     * Returns false only for a null or empty URL; otherwise it returns true whether the article
     * was found or requested. The caller relies on this to decide whether it must hide the
     * progress itself.
     */
    private boolean openArticleFromUrl(String url) {
        boolean result = false;

        if (url != null && url.length() > 0) {
            int targetArticleId = parseArticleId(url);
            // look for the article among the loaded items
            int foundPos = -1;
            // An id of 0 (unparsable URL) skips the search and still reaches requestArticle(0)
            // below.
            if (targetArticleId > 0) {
                // Linear search by getIndexFromPath; newsItems is non-null here because the only
                // caller runs after a non-empty list was stored.
                for (int pos = 0, len = newsItems.size(); pos < len; pos++) {
                    IconInfo item = newsItems.get(pos);
                    if (item.getIndexFromPath() == targetArticleId) {
                        foundPos = pos;
                        break;
                    }
                }
            }
            // switch to item
            if (foundPos >= 0) {
                hideProgress();
                showArticle(newsItems.get(foundPos));
            } else {
                // Progress is left on screen here; newsListener hides it when the download
                // answers.
                requestArticle(targetArticleId);
            }

            result = true;
        }

        return result;
    }

    private void showArticle(IconInfo item) {
        // Fields map the same way as in the list: mimeType holds the HTML body, url the main
        // title, title the lead and fileName the image.
        currentTitle = item.url;
        webView.loadDataWithBaseURL("file:///android_asset/", adapter.buildArticleHtml(item.mimeType, item.url, item.title, item.fileName),
                "text/html", "utf-8", null);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Color 0 is fully transparent, so the fragment's own background shows behind the page.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(createWebViewClient());
        try {
            // setLayerType exists from API 11 only; it and setRenderPriority are each wrapped so a
            // Throwable leaves the article still shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } catch (Throwable t1) {
                }
            }

            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Throwable t) {
        }

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVisibility(View.VISIBLE);
        newsList.setVisibility(View.GONE);
        // The NK share button appears only while an article is open.
        nkButton.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT < 8) {
            facebookButton.setVisibility(View.GONE);
        } else {
            facebookButton.setVisibility(View.GONE);
        }

        // remember so we can share later
        selectedItem = item;

        // Reports the article screen, since the WebView was just made visible.
        trackCurrentScreen();
    }

    private void requestArticle(int articleId) {
        // The result arrives through newsListener.onNewsItem.
        PogodaProcess.dataManager.addChangeListener(newsListener);
        PogodaProcess.dataManager.downloadNews(articleId);
    }

    private void hideProgress() {
        if (progressInclude != null) {
            progressInclude.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            // INVISIBLE rather than GONE keeps the small bar's space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {
        if (progressInclude != null) {
            progressInclude.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private class LoadNewsTask extends BackgroundTask<Void, Integer, Vector<IconInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Vector<IconInfo> doInBackground(Void... params) {
            final Vector<IconInfo> data = PogodaProcess.dataManager.getNewsItems();
            // Copying into a new Vector means the adapter's list is not the data manager's own
            // instance.
            final Vector<IconInfo> result = new Vector<IconInfo>(data);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Vector<IconInfo> result) {
            // An empty or null result leaves the earlier newsItems in place.
            if (result != null && result.size() > 0) {
                newsItems = result;
            }

            if (newsItems == null || newsItems.size() == 0) {
                // With nothing to show, the list stays unbound and a refresh or the locations
                // screen is requested; pendingUrl is kept for the next load.
                requestNews();
            } else {
                if (adapter == null) {
                    // Created once and also used as the item click listener; later loads only
                    // notify it of the new data.
                    adapter = new NewsListAdapter();
                    newsList.setAdapter(adapter);
                    newsList.setOnItemClickListener(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // With no pending URL the method returns false and the progress is hidden here;
                // with one it hides it itself or waits for the download.
                if (!openArticleFromUrl(pendingUrl)) {
                    hideProgress();
                }
                // Cleared so a later reload does not reopen the same article.
                pendingUrl = null;
            }

            // Runs whether or not items were found, so the first screen is reported here instead
            // of in the first onResume.
            trackCurrentScreen();

            super.onPostExecute(result);
        }
    }

    private app.data.listeners.NewsListener newsListener = new app.data.listeners.NewsListener() {
        @Override
        public void onNewsItem(final IconInfo article) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hideProgress();
                            // show article or an error if article is null
                            if (article != null) {
                                showArticle(article);
                            } else {
                                ((base.app.callbacks.ActivityCallbacks) getActivity()).dispatchDialog(4, new TypedItem(100, ""));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener nkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without access, dialog 2 is dispatched; with it, sharing runs only when the selected
            // item has a non-empty resourcePath.
            if (AccessUtils.hasAccess()) {
                if (selectedItem.resourcePath != null && selectedItem.resourcePath.length() > 0) {
                    NkIntegration.getInstance(getActivity()).show2(selectedItem);
                }
            } else {
                ((base.app.callbacks.ActivityCallbacks)getActivity()).dispatchDialog(2, null);
            }
        }
    };

    private View.OnClickListener fbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= 8) {
                if (AccessUtils.hasAccess()) {
                    if (selectedItem.resourcePath != null && selectedItem.resourcePath.length() > 0) {
                    }
                } else {
                    ((base.app.callbacks.ActivityCallbacks)getActivity()).dispatchDialog(2, null);
                }
            }
        }
    };

    /**
     * Both load callbacks post to the UI thread and do nothing without an activity. The small bar
     * follows each load, while the full-screen progress block is shown only while hasNews() is
     * false: a spinner during a load, then the tappable retry text after it.
     */
    private app.data.listeners.DataListener progressCallbacks = new app.data.listeners.DataListener() {
        @Override
        public void onLoadStarted() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        if (!hasNews() && progressInclude != null) {
                            progressInclude.setVisibility(View.VISIBLE);
                            progressLayoutBar.setVisibility(View.VISIBLE);
                            progressText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadFinished(boolean isExpired) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        if (!hasNews() && progressInclude != null) {
                            progressInclude.setVisibility(View.VISIBLE);
                            progressLayoutBar.setVisibility(View.GONE);
                            progressText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public void onDataLoaded(TypedItem error) {
            // Any delivered load starts a full reload through loadData.
            loadData();
        }
    };

    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the progress text after a failed load starts LoadNewsTask again.
            loadData();
        }
    };

    /**
     * getItem returns null and getItemId 0, so clicks and rows read newsItems by position instead
     * of going through the adapter.
     */
    public class NewsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return newsItems != null ? newsItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NewsItemHolder holder;

            // Inflates a row once and keeps its views in a tag-held NewsItemHolder, so recycled
            // rows skip the findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.phone_news_list_item, null);
                holder = new NewsItemHolder();

                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.Phone_News_Item_ImageView);
                holder.title = (TextView) convertView.findViewById(R.id.Phone_News_Item_Title);
                holder.lead = (TextView) convertView.findViewById(R.id.Phone_News_Item_Lead);
                holder.date = (TextView) convertView.findViewById(R.id.Phone_News_Item_Date);

                convertView.setTag(holder);
            } else {
                holder = (NewsItemHolder) convertView.getTag();
            }

            IconInfo item = newsItems.get(position);
            holder.image.setImageURI(Uri.parse(item.fileName));
            holder.title.setText(item.url);
            holder.lead.setText(item.title);
            // The date is updatedAt formatted as date, then ", ", then time.
            String dateString = Forecast.formatDate(item.updatedAt) + ", " + Forecast.formatTime(item.updatedAt);
            holder.date.setText(dateString);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            IconInfo item = newsItems.elementAt(position);
            showArticle(item);
        }

        public String buildArticleHtml(String content, String mainTitle, String subTitle, String imageUrl) {
            // skip everything up to the body content
            int contentStart = content.indexOf("<body>");
            if (contentStart == -1) {
                contentStart = 0;
            } else {
                contentStart += "<body>".length();
            }

            String path = ImageUrlParser.getPath(imageUrl);
            // The parsed path is used only when it is longer than 5 characters; otherwise the raw
            // image URL goes into the img tag, always drawn at 130 by 90.
            String image = path != null && path.length() > 5 ? path : imageUrl;

            String htmlCode = "<html><head><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"></head><body><p style=\"text-align: center; \"><img src=\"" + image + "\" "
                    + "width=" + "130" + " height=" + "90" + "></p><h1 style=\"text-align: center; \">" + mainTitle + "</h1><p style=\"text-align: left; \"><b>" + subTitle + "</b></p><br>" + content.substring(contentStart) + "</html>";

            return htmlCode;
        }
    }

    public class NewsItemHolder {
        public SimpleDraweeView image;
        public TextView title;
        public TextView lead;
        public TextView date;
    }

    private void sendEmail(final String emailAddress, final String subject) {
        // Lets the user pick an e-mail app to write to the given address.

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // getActivity() must be non-null here, or getting the chooser title throws.
        startActivity(Intent.createChooser(intent, getActivity().getApplicationContext().getString(R.string.email_intent_choser_title)));
    }

    private void trackCurrentScreen() {
        trackScreen(-1);
    }

    private void trackScreen(int category) {

        // The list is reported only when it is not already the last reported screen. category is
        // -1 except from onResume(), which passes a tracker id.
        if (newsList != null && newsList.getVisibility() == View.VISIBLE && state != PageState.NEWS_LIST) {
            Analytics.trackScreen("Wiadomości lista", category);
            state = PageState.NEWS_LIST;
        } else if (webView != null && webView.getVisibility() == View.VISIBLE) {
            Analytics.trackScreen("Wiadomości artykuł", category);
            state = PageState.NEWS;
        }

    }

}
