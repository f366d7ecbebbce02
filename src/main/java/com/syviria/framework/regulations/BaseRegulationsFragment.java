/*
 * Shows a regulations page in a WebView with optional subclass views above and below it, and
 * offers an accept/cancel row gated by a checkbox that subclasses place through
 * createAgreementView. onCreateView builds the whole layout in code and posts the page load so it
 * runs later from the view's message queue. Below Android 7.0 it loads getUrl(); from 7.0 on it
 * loads a bundled raw HTML resource. The WebView client hides the progress bar and enables the
 * checkbox once the page finishes, and sends each tapped link out as an intent rather than
 * navigating in place. Checking the box toggles the accept button, and the two buttons call the
 * subclass's onAccept and onCancel.
 */
package com.syviria.framework.regulations;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import base.app.callbacks.ActivityCallbacks;
import com.syviria.framework.utils.FragmentUtils;
import com.syviria.tp.AccessUtils;
import com.syviria.tp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

abstract public class BaseRegulationsFragment extends Fragment implements FragmentUtils.FragmentCallback
{
    protected static final String TAG = "FragmentRegulations";
    protected static final boolean DEBUG = false;

    /**
     * Root of the fragment's view, created anew on each onCreateView call.
     */
    protected RelativeLayout rootLayout;
    /**
     * agreeCheckBox, acceptButton and cancelButton are set only by createAgreementView, so they
     * stay null if a subclass never calls it.
     */
    protected CheckBox agreeCheckBox;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected Button acceptButton;
    protected Button cancelButton;

    /**
     * Abstract method which should deliver url from which should be provided html data for webView
     */
    abstract protected String getUrl();

    /**
     * Abstract method to create view which should be added on top of webView
     */
    abstract protected View createViewBefore(LayoutInflater inflater);

    /**
     * Abstract method to create view which should be added at bottom of webView
     */
    abstract protected View createViewAfter(LayoutInflater inflater);

    /**
     * Abstract method called on accept response
     */
    abstract protected void onAccept();

    /**
     * Called when the cancel button is tapped; unlike accept, the cancel button is never disabled
     * by the checkbox.
     */
    abstract protected void onCancel();

    protected View.OnClickListener acceptClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onAccept();
        }
    };

    protected View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onCancel();
        }
    };

    /**
     * Ties the accept button to the checkbox: checking enables it, unchecking disables it.
     */
    protected CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            setAcceptEnabled(isChecked);
        }
    };

    protected void setAcceptEnabled(boolean enable)
    {
        // Does nothing until createAgreementView has created the button, so a subclass may call it
        // early without effect.
        if (acceptButton != null)
        {
            if (enable) acceptButton.setEnabled(true);
            else acceptButton.setEnabled(false);
        }
    }

    /**
     * Builds the agreement checkbox and an accept/cancel row, for a subclass to return from
     * createViewBefore() or createViewAfter(). 'enabled' sets both the initial check and the
     * accept state, so the two start consistent. Returns null when getActivity() is null, and the button and
     * checkbox fields then stay unset.
     */
    protected View createAgreementView(boolean enabled)
    {
        LinearLayout baseContainer = null;
        if (getActivity() != null)
        {
            baseContainer = new LinearLayout(getActivity());
            baseContainer.setOrientation(LinearLayout.VERTICAL);

            // Checkbox
            agreeCheckBox = new CheckBox(getActivity());
            agreeCheckBox.setText(getActivity().getText(R.string.FRAGMENT_REGULATIONS_CHECKBOX_TEXT));
            agreeCheckBox.setChecked(enabled);
            agreeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
            baseContainer.addView(agreeCheckBox);

            // Buttons
            LinearLayout twoButtonsContainer = new LinearLayout(getActivity());
            twoButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 2, with zero width and weight 1 on each side, gives the two button
            // containers equal halves of the row, and each button is centred in its half by the
            // shared centring params.
            twoButtonsContainer.setWeightSum(2f);
            LinearLayout.LayoutParams twoButtonsContainerParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            twoButtonsContainerParams.weight = 1f;
            RelativeLayout leftButtonContainer = new RelativeLayout(getActivity());
            RelativeLayout rightButtonContainer = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams alignInsideParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            alignInsideParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            twoButtonsContainer.addView(leftButtonContainer, twoButtonsContainerParams);
            twoButtonsContainer.addView(rightButtonContainer, twoButtonsContainerParams);

            acceptButton = new Button(getActivity());
            // The checkbox was checked before its listener was attached, so no callback fired; the
            // accept state is set here directly to match it.
            acceptButton.setEnabled(enabled);
            acceptButton.setOnClickListener(acceptClickListener);
            acceptButton.setText(getActivity().getText(R.string.FRAGMENT_REGULATIONS_ACCEPT));
            leftButtonContainer.addView(acceptButton, alignInsideParams);

            cancelButton = new Button(getActivity());
            cancelButton.setOnClickListener(cancelClickListener);
            cancelButton.setText(getActivity().getText(R.string.FRAGMENT_REGULATIONS_CANCEL));
            rightButtonContainer.addView(cancelButton, alignInsideParams);

            baseContainer.addView(twoButtonsContainer,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return baseContainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        // Every view is built in code from getActivity(); the inflater is only passed on to the
        // subclass factories.
        rootLayout = new RelativeLayout(getActivity());

        progressBar = new ProgressBar(getActivity());
        RelativeLayout.LayoutParams progressBarParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(progressBarParams);

        // White container that holds the WebView with the progress bar stacked on top and centred
        // until the page finishes.
        RelativeLayout contentContainer = new RelativeLayout(getActivity());
        contentContainer.setBackgroundColor(0xFFFFFFFF);
        webView = new WebView(getActivity());
        webView.canGoBackOrForward(0);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        // The WebView fetches no network resources or network images, and both zooming and its
        // controls are turned off.
        webView.getSettings().setBlockNetworkLoads(true);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Relies on agreeCheckBox being set, that is, on a subclass factory having called
                // createAgreementView before the page finishes.
                progressBar.setVisibility(View.GONE);
                agreeCheckBox.setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                // Without access the host activity is asked for a dialog instead of opening the
                // link; the cast requires the activity to implement ActivityCallbacks.
                if (!AccessUtils.hasAccess())
                {
                    ((ActivityCallbacks) getActivity()).dispatchDialog(2, null);
                }
                else
                {
                    try
                    {
                        if (url.contains("file://"))
                        {
                            url = url.substring(7);
                        }

                        //mailto
                        if (url.contains("mailto"))
                        {
                            // The decoded text has every "mailto:" removed; "mailto:a,b" gives
                            // addresses "a,b", and the subject is always empty.
                            String decodedUrl = Uri.decode(url);
                            String addresses = decodedUrl.replace("mailto:", "");
                            String subject = "";

                            sendEmail(addresses, subject);
                        }
                        else if (!url.contains("http") && Uri.parse(url).getScheme() == null)
                        {
                            // Text without "http" and without a scheme is taken as host and path and opened over http.
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://" + url));
                            startActivity(intent);
                        }
                        else
                        {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Returning true for every URL means the WebView itself never navigates; links
                // leave only through intents or the access dialog.
                return true;
            }
        });

        // setDisplayZoomControls exists from API level 11, so it is called only there.
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        contentContainer.addView(webView);
        contentContainer.addView(progressBar);

        RelativeLayout.LayoutParams webViewLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Top doc view
        RelativeLayout.LayoutParams viewBeforeParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        View viewBefore = createViewBefore(inflater);
        if (viewBefore != null)
        {
            // The ids let the WebView container's BELOW and ABOVE rules refer to the subclass
            // views.
            viewBefore.setId(R.id.Regulations_ViewBefore);
            rootLayout.addView(viewBefore, viewBeforeParams);
        }

        // Bottom doc view
        RelativeLayout.LayoutParams viewAfterParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        View viewAfter = createViewAfter(inflater);
        if (viewAfter != null)
        {
            viewAfter.setId(R.id.Regulations_ViewAfter);
            viewAfterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rootLayout.addView(viewAfter, viewAfterParams);
        }

        // setting webview
        if (viewBefore != null)
        {
            // The content sits below the top view and above the bottom one; with both present
            // RelativeLayout stretches it between them, and with no bottom view it takes
            // MATCH_PARENT height instead.
            webViewLayoutParams.addRule(RelativeLayout.BELOW, viewBefore.getId());
        }
        if (viewAfter != null)
        {
            webViewLayoutParams.addRule(RelativeLayout.ABOVE, viewAfter.getId());
        }
        else
        {
            webViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        rootLayout.addView(contentContainer, webViewLayoutParams);

        // load content after creating view layout
        rootLayout.post(new Runnable()
        {
            public void run()
            {
                // Before 7.0 the subclass URL is loaded; from 7.0 on getUrl() is not called at
                // all.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    webView.loadUrl(BaseRegulationsFragment.this.getUrl());
                }
                else
                {
                    // From Android 7.0 the bundled regulations resource is shown
                    String data = readStream(getResources().openRawResource(R.raw.tp_regulamin));

                    // No base URL and no history URL; the HTML arrives with its line breaks turned
                    // into spaces by readStream.
                    webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                }
            }
        });
        return rootLayout;
    }

    /**
     * Reads the whole stream as text in the platform default charset and appends a space after
     * each line in place of its break, so "a\nb" gives "a b ". Returns "" if anything is thrown
     * while reading; after a successful read the reader is closed, and the stream with it.
     */
    public static String readStream(InputStream is)
    {
        String result = "";
        try
        {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append(" ");
            }
            reader.close();
            return sb.toString();
        }
        catch (Throwable t)
        {
        }
        return result;
    }

    /**
     * Opens the named file and returns readStream's text; a missing file throws from
     * FileInputStream to the caller, while read errors still yield "".
     */
    public static String readFile(String fileName) throws Exception
    {
        File file = new File(fileName);
        InputStream is = new FileInputStream(file);
        String fileContent = readStream(is);
        is.close();
        return fileContent;
    }

    /**
     * Builds a mailto Uri with Uri.fromParts, which encodes the address as the scheme-specific
     * part, adds the subject as an extra and shows a chooser; it needs getActivity() to be
     * non-null for the chooser title.
     */
    private void sendEmail(String address, String subject)
    {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        Intent chooser = Intent.createChooser(intent,
                getActivity().getApplicationContext().getString(R.string.email_intent_choser_title));

        startActivity(chooser);
    }
}
