/*
 * Drives the news screen of the launched app against a StandInServer started for each test and
 * stopped after it. It covers the article list and one opened article, links inside an article,
 * sharing an article through a sign-in dialog and a post, and article links delivered from outside
 * the app. NkIntegration is reset before each server start. Helpers open the list, read row texts
 * and the shown article's HTML, and let time pass through AppLauncher.await. shownArticle returns
 * null while the article WebView is hidden, which is how the tests tell the list from an open
 * article.
 */
package com.syviria.tp.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.data.listeners.DataListener;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.AppLauncher;
import com.syviria.tp.MainActivity;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.nk.NkIntegration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest {

	private StandInServer server;
	/**
	 * Set by openNewsList; the helpers that read views need the list opened first.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		NkIntegration.reset();
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits for at least one laid-out row, not just the list view, since rows appear only after
	 * the news load.
	 */
	private ListView openNewsList() {
		activity = AppLauncher.launch();
		activity.findViewById(R.id.Phone_Menu_News_Button).performClick();
		AppLauncher.await("news list", () -> activity.findViewById(R.id.Phone_News_ListView) != null
				&& ((ListView) activity.findViewById(R.id.Phone_News_ListView)).getChildCount() > 0);
		return activity.findViewById(R.id.Phone_News_ListView);
	}

	/**
	 * position counts laid-out children, so the row must be on screen.
	 */
	private String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private String shownArticle() {
		WebView web = activity.findViewById(R.id.Phone_News_WEB);
		// The WebView keeps its last loaded data after hiding, so visibility decides; the data is
		// the HTML passed to loadDataWithBaseURL.
		return web.getVisibility() == View.VISIBLE ? shadowOf(web).getLastLoadDataWithBaseURL().data : null;
	}

	@Test
	public void listShowsArticlesTapOpensOneAndBackReturns() {
		ListView list = openNewsList();
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Mróz w nocy", row(list, 0, R.id.Phone_News_Item_Title));
		assertEquals("Nad ranem do -5 stopni.", row(list, 0, R.id.Phone_News_Item_Lead));
		// Only the time ending is checked, leaving the date part's format open.
		assertTrue(row(list, 0, R.id.Phone_News_Item_Date).endsWith(", 07:30"));

		// Row 1 is the second article; its body is shown as HTML with a centred heading.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertTrue(shownArticle().contains("Ciepłe powietrze napłynie z południa."));
		assertTrue(shownArticle().contains("<h1 style=\"text-align: center; \">Wiosna przyspiesza</h1>"));

		// Back from an article returns to the list rather than leaving the activity.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(null, shownArticle());
	}

	/** Links in an article leave the app: mailto to a mail app (headline as subject), others to a browser. */
	@Test
	public void articleLinksOpenOutsideTheApp() {
		ListView list = openNewsList();
		list.performItemClick(list.getChildAt(0), 0, 0);
		WebView web = activity.findViewById(R.id.Phone_News_WEB);
		// A true return means the app handles the link itself instead of the WebView loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:redakcja%40example.pl"));
		// The mail intent arrives inside the started intent's EXTRA_INTENT; its address is
		// percent-decoded and its subject is the open article's headline.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("redakcja@example.pl", mail.getData().getSchemeSpecificPart());
		assertEquals("Mróz w nocy", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "www.example.pl/mapa"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.pl/mapa", view.getDataString());
	}

	/** Opens the first article and taps share; returns the sign-in dialog. */
	private Dialog share() {
		ListView list = openNewsList();
		list.performItemClick(list.getChildAt(0), 0, 0);
		activity.findViewById(R.id.Phone_News_button_nk).performClick();
		// No wait runs here, so the share tap must open the sign-in dialog right away for it to be
		// the latest.
		return ShadowDialog.getLatestDialog();
	}

	/** What the host's WebView does with the sign-in page: it starts loading the address the page redirects to. */
	private static void signIn(Dialog dialog) throws Exception {
		// Redirects are turned off so the Location header can be read; getResponseCode sends the
		// request.
		WebView login = dialog.findViewById(R.id.nk_webView);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(login).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		page.getResponseCode();
		shadowOf(login).getWebViewClient().onPageStarted(login, page.getHeaderField("Location"), null);
	}

	@Test
	public void shareSignsInAndPostsTheArticleAddress() throws Exception {
		Dialog dialog = share();
		signIn(dialog);
		// The post form appears only after sign-in completes asynchronously, so it is awaited.
		AppLauncher.await("post form", () -> dialog.findViewById(R.id.nk_bar_button_post) != null);
		dialog.findViewById(R.id.nk_bar_button_post).performClick();
		AppLauncher.await("post", () -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.nkPostToSledzikOk), ShadowToast.getTextOfLatestToast());
		// The posted body's title field holds the article's address on the server, built from id
		// 1001 and its slug.
		assertEquals(server.baseUrl() + "/wiadomosci/1001,mroz-w-nocy",
				new JSONObject(server.lastBody("app.sledzik")).getString("title"));
	}

	/** Within the token's life a second share goes straight to the post form. */
	@Test
	public void secondShareNeedsNoSignIn() throws Exception {
		Dialog dialog = share();
		signIn(dialog);
		AppLauncher.await("post form", () -> dialog.findViewById(R.id.nk_bar_button_post) != null);
		// Closing keeps the same dialog object, which the second tap shows again.
		dialog.findViewById(R.id.button_cross_close).performClick();
		assertFalse(dialog.isShowing());

		activity.findViewById(R.id.Phone_News_button_nk).performClick();
		AppLauncher.await("form again", () -> dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.nk_bar_button_post) != null);
		// Exactly one token request shows that the second share did not sign in again.
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/oauth2/token")).count());
	}

	@Test
	public void refusedSignInClosesTheDialogWithoutPosting() throws Exception {
		// With sign-in refused, the dialog closes and neither the token path nor the post path
		// receives a body.
		server.refuseSignIn(true);
		Dialog dialog = share();
		signIn(dialog);
		// There is nothing visible to await, so a fixed second of running is given instead.
		settle();
		assertFalse(dialog.isShowing());
		assertEquals(null, server.lastBody("/oauth2/token"));
		assertEquals(null, server.lastBody("app.sledzik"));
	}

	@Test
	public void refusedTokenShowsTheError() throws Exception {
		Dialog dialog = share();
		WebView login = dialog.findViewById(R.id.nk_webView);
		// Skips the sign-in page and starts a redirect carrying a code the server did not hand out
		// through sign-in.
		shadowOf(login).getWebViewClient().onPageStarted(login, "http://localhost?code=niewydany", null);
		AppLauncher.await("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && activity
				.getString(R.string.nkPostToSledzikError).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(dialog.isShowing());
		assertEquals(null, server.lastBody("app.sledzik"));
	}

	/**
	 * A link as the system hands it over: a browser's implicit ACTION_VIEW of the news host's address of one
	 * article, resolved by the package manager to the activity that takes it.
	 */
	private void openLink(String article) throws Exception {
		// The link's host and path come from the fragment's private static constant, read by
		// reflection.
		Field path = PhoneNewsFragment.class.getDeclaredField("NEWS_URL_PATH");
		path.setAccessible(true);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + path.get(null) + "/" + article))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving the browsable view intent with MATCH_DEFAULT_ONLY checks that MainActivity
		// takes the link; the intent is then made explicit and delivered to the running activity
		// through onNewIntent.
		ResolveInfo target = activity.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(MainActivity.class.getName(), target.activityInfo.name);
		link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link);
	}

	@Test
	public void linkToArticleOutsideTheListFetchesIt() throws Exception {
		// With the list limited to three articles, article 1005 falls outside it and has to be
		// fetched by id.
		server.setListLimit(3);
		ListView list = openNewsList();
		assertEquals(3, list.getAdapter().getCount());
		openLink("1005,snieg-w-gorach");
		AppLauncher.await("linked article", () -> shownArticle() != null);
		assertTrue(server.requests().contains("/v1/article?id=1005"));
		assertTrue(shownArticle().contains("Szlaki mogą być nieprzejezdne."));

		activity.onBackPressed();
		// News results are delivered on DataManager's calendar callback list (the screen listens there too).
		AtomicBoolean refreshed = new AtomicBoolean();
		PogodaProcess.dataManager.addCalendarCallback(new DataListener() {
			public void onLoadStarted() {
			}

			public void onLoadFinished(boolean success) {
			}

			public void onDataLoaded(TypedItem item) {
				refreshed.set(true);
			}
		});
		settle(); // the menu ignores a tap within 300 ms of the last one
		activity.findViewById(R.id.Phone_Menu_Refresh_Button).performClick();
		// Waits for the refresh's data, then settles once more so that any late request would
		// still be counted.
		AppLauncher.await("news refreshed", refreshed::get);
		settle();
		// Article 1005 was fetched once, by the link; the refresh did not fetch it again, and the
		// article stays closed.
		assertEquals(1, count(server.requests(), "/v1/article?id=1005"));
		assertEquals(null, shownArticle());
	}

	@Test
	public void linkToListedArticleShowsItWithoutFetching() throws Exception {
		openNewsList();
		openLink("1002,wiosna-przyspiesza");
		AppLauncher.await("linked article", () -> shownArticle() != null);
		assertTrue(shownArticle().contains("Ciepłe powietrze napłynie z południa."));
		// Article 1002 is already in the list, so no request for it by id is made.
		assertFalse(server.requests().contains("/v1/article?id=1002"));
	}

	@Test
	public void linkToUnknownArticleShowsNewsNotFound() throws Exception {
		openNewsList();
		openLink("9999,nie-ma");
		// Even an unknown id is first requested from the server before the not-found alert shows.
		AppLauncher.await("news not found", () -> "Nie znaleziono wiadomości."
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(server.requests().contains("/v1/article?id=9999"));
	}

	/** Lets started services and their requests run for a second. */
	private static void settle() {
		// Wall-clock time is used rather than looper time, so background work gets a real second
		// while each round also moves the main clock 100 ms.
		long end = System.currentTimeMillis() + 1000;
		AppLauncher.await("a second", () -> System.currentTimeMillis() > end);
	}

	/**
	 * Counts exact matches, so repeated requests for one path count more than once.
	 */
	private static int count(List<String> list, String item) {
		int n = 0;
		for (String s : list) if (s.equals(item)) n++;
		return n;
	}

}
