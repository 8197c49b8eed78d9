/*
 * Shows either a stored entry or a static page as HTML in a WebView, with a toolbar for an entry's
 * backpack, download, share and print actions. onCreateView reads the ids from saved state or
 * arguments, builds the page from the database or bundled assets, and attaches the toolbar
 * listeners. onResume installs a WebViewClient that sends every tapped link to goToUri, which
 * routes it to in-app navigation, to an email or browser intent, to openAttachment, or to an
 * attachment download. Attachment and export downloads share one CompositeDisposable and one
 * loading spinner, so a new download disposes any pending one.
 */
package org.telmerel.eh.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.api.adapter.TelmerelApiAdapter;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.dao.EntryDao;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.util.EmailValidator;
import org.telmerel.eh.util.EntryUtils;
import org.telmerel.eh.util.HtmlCreator;
import org.telmerel.eh.util.URLParamEncoder;

import retrofit2.HttpException;

public class EntryFragment extends Fragment {

    private static final String TAG = "EntryFragment";

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ENTRY_ID = "entry_id";
    /**
     * These keys are also the keys written by onSaveInstanceState, so onCreateView reads a
     * saved-state bundle and an arguments bundle the same way.
     */
    public static final String ARG_ENTRY_TOPIC_ID = "entry_topic_id";
    public static final String ARG_ROOT_TOPIC_ICON_NAME = "root_topic_icon_name";
    public static final String ARG_STATIC_PAGE_NAME = "static_page_id";

    /**
     * A value above zero selects the entry branch in onCreateView; zero or below falls through to
     * the static page check.
     */
    long mEntryId = -1;
    long mEntryTopicId = -1;
    String mRootTopicIconName = null;
    String mStaticPageName;
    WebView browser;
    TextView headerView;
    View fragmentView;
    View entryToolbar;

    /**
     * Starts as an empty Entry so the listeners have an object to read when a static page is
     * shown; onCreateView may replace it with null when the id is not in the database.
     */
    Entry entry = new Entry();

    StaticPage staticPage;
    Activity activity;

    /**
     * Holds at most one running download, because both download paths clear it before adding their
     * own subscription.
     */
    private CompositeDisposable downloadDisposables = new CompositeDisposable();

    public EntryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved state takes priority over the arguments, so a restored fragment keeps a root icon
        // name that was already looked up. Bundle.getLong returns 0 for a missing key, which skips
        // the entry branch.
        if (savedInstanceState != null) {
            mEntryId = savedInstanceState.getLong(ARG_ENTRY_ID);
            mEntryTopicId = savedInstanceState.getLong(ARG_ENTRY_TOPIC_ID);
            mRootTopicIconName = savedInstanceState.getString(ARG_ROOT_TOPIC_ICON_NAME);
            mStaticPageName = savedInstanceState.getString(ARG_STATIC_PAGE_NAME);
        } else {
            mEntryId = getArguments().getLong(ARG_ENTRY_ID);
            mEntryTopicId = getArguments().getLong(ARG_ENTRY_TOPIC_ID);
            mRootTopicIconName = getArguments().getString(ARG_ROOT_TOPIC_ICON_NAME);
            mStaticPageName = getArguments().getString(ARG_STATIC_PAGE_NAME);
        }

        activity = getActivity();

        String body = "";

        fragmentView = inflater.inflate(R.layout.fragment_entry, container, false);
        entryToolbar = fragmentView.findViewById(R.id.entry_toolbar);

        StringBuilder fullHTML = new StringBuilder();

        //if we are showing an entry
        if (mEntryId > 0) {
            DatabaseHelper db = DatabaseHelper.getHelper(activity.getApplicationContext());
            EntryDao entryDao = db.getEntryDao();
            entry = entryDao.getEntry(mEntryId);

            if (entry != null) {
                //get and store root topic icon name if we haven't already
                if (mRootTopicIconName == null) {
                    // Looked up only once; after a restore the saved name is reused and this
                    // database walk is skipped.
                    mRootTopicIconName = EntryDao.entryParentCategoryIconName(entry.getId(), db, entryDao);
                }

                body = HtmlCreator.createEntrySegment(entry, mEntryTopicId, mRootTopicIconName, db);
                fullHTML.append(HtmlCreator.createEntryHead());
                updateBackpackImage();
            }
            //the entry is missing from the database
            else {
                body = HtmlCreator.getStringFromAssets(activity, "entry_missing.html");
                // Hiding the toolbar keeps its buttons, whose listeners read entry, out of reach
                // while entry is null.
                entryToolbar.setVisibility(View.GONE);
            }
        }
        //if we are showing a static page
        else if (mStaticPageName != null && mStaticPageName.length() > 0) {

            staticPage = DatabaseHelper.getHelper(activity).getStaticPageDao()
                    .getStaticPage(mStaticPageName);

            if (staticPage != null) {
                body = staticPage.getHtml();
                fullHTML.append(HtmlCreator.createStaticPageHead());
                headerView = fragmentView.findViewById(R.id.entry_header);
                headerView.setText(staticPage.getName());
                headerView.setVisibility(View.VISIBLE);
            } else {
                // When the page is not in the database a bundled asset is used instead; a name of
                // "about" would load "about.html". No static head and no header text are added in
                // this case.
                body = HtmlCreator.getStringFromAssets(activity, mStaticPageName + ".html");
            }
            entryToolbar.setVisibility(View.GONE);
        }

        // If neither branch ran, the body stays empty and the page holds only the footer.
        fullHTML.append(body).append(HtmlCreator.createFooter());

        browser = fragmentView.findViewById(R.id.webView);
        browser.loadDataWithBaseURL("file:///android_asset/", fullHTML.toString(), "text/html", "UTF-8", null);

        if (mEntryId > 0) {
            // JavaScript and pinch zoom are turned on only for entries, not for static pages.
            browser.getSettings().setJavaScriptEnabled(true);
            //allow zoom
            browser.getSettings().setBuiltInZoomControls(true);
            browser.getSettings().setDisplayZoomControls(false);
        }

        // The print button is hidden below KitKat, the API level that the print path relies on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //hide print button
            View printButton = fragmentView.findViewById(R.id.entry_print);
            printButton.setVisibility(View.GONE);
        }

        attachMenuButtonListeners();

        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (null != activity) {
            // A fresh client is installed on every resume and only while an activity is attached,
            // since the client holds that activity as its context.
            browser.setWebViewClient(new EntryWebViewClient(activity));
        }
    }

    /**
     * Flips the in-memory flag first and then writes the change through Backpack as a one-element
     * id array, so the icon update below reflects the new state even when no activity is attached
     * to persist it.
     */
    OnClickListener backpackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (entry.isInBackpack()) {
                entry.setInBackpack(false);
                if (activity != null) {
                    long[] entryIds = {entry.getId()};
                    Backpack.removeEntries(activity.getApplicationContext(), entryIds);
                }
            } else {
                entry.setInBackpack(true);
                if (activity != null) {
                    long[] entryIds = {entry.getId()};
                    Backpack.addEntries(activity.getApplicationContext(), entryIds);
                }
            }
            updateBackpackImage();
        }
    };

    /**
     * The icon shows the action a tap will perform: remove when the entry is already in the
     * backpack, add otherwise.
     */
    private void updateBackpackImage() {
        int backpackImageResId;

        if (entry.isInBackpack()) {
            backpackImageResId = R.drawable.icon_removefrom_backpack;
        } else {
            backpackImageResId = R.drawable.icon_addto_backpack;
        }

        ImageButton backpackButton = fragmentView.findViewById(R.id.entry_backpack);
        backpackButton.setImageResource(backpackImageResId);
    }

    /**
     * Swaps the main toolbar for the PDF/EPUB toolbar; the format listeners are attached each time
     * it opens, and downloadListenerBack reverses the swap.
     */
    private OnClickListener downloadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            fragmentView.findViewById(R.id.toolbar_download).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.download_pdf).setOnClickListener(downloadListenerPdf);
            fragmentView.findViewById(R.id.download_epub).setOnClickListener(downloadListenerEpub);
            entryToolbar.setVisibility(View.GONE);
        }
    };
    private OnClickListener downloadListenerPdf = v -> downloadEntry(entry, "pdf");
    private OnClickListener downloadListenerEpub = v -> downloadEntry(entry, "epub");
    private OnClickListener downloadListenerBack = new OnClickListener() {
        @Override
        public void onClick(View v) {
            entryToolbar.setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.toolbar_download).setVisibility(View.GONE);
        }
    };

    private OnClickListener shareListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (activity != null) {
                List<Entry> entries = new ArrayList<>();
                entries.add(entry);

                EntryUtils.sendShareIntent(activity, entries);
            }
        }
    };

    OnClickListener printListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (activity != null) {
                List<Entry> entries = new ArrayList<Entry>();
                entries.add(entry);
                EntryUtils.createPrintWebView(activity, entries, mEntryTopicId);
            }
        }
    };

    private void attachMenuButtonListeners() {
        fragmentView.findViewById(R.id.entry_backpack).setOnClickListener(backpackListener);
        fragmentView.findViewById(R.id.entry_download).setOnClickListener(downloadListener);
        fragmentView.findViewById(R.id.download_back).setOnClickListener(downloadListenerBack);
        fragmentView.findViewById(R.id.entry_share).setOnClickListener(shareListener);
        fragmentView.findViewById(R.id.entry_print).setOnClickListener(printListener);
    }

    /**
     * clear() disposes a download still in progress, so starting a new one cancels the old one
     * instead of running both. The fetch runs on the io scheduler and results arrive on the main
     * thread. doFinally hides the spinner after success, error or disposal.
     */
    private void downloadAttachment(Attachment attachment) {
        downloadDisposables.clear();
        showLoadingCircle();
        downloadDisposables.add(Single.fromCallable(
                () -> DataSynchronizer.getInstance(requireActivity())
                        .getAttachment(attachment)
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideLoadingCircle)
                .subscribe(
                        attachmentWithFile -> openAttachment(attachmentWithFile.getLocalPath()),
                        throwable -> {
                            // Only 401 and 403 responses prompt a login. Every other failure says
                            // that the file could not be downloaded.
                            FragmentActivity activity = getActivity();
                            if (throwable instanceof HttpException) {
                                int code = ((HttpException) throwable).code();
                                if (code == 401 || code == 403) {
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).showLoginToDownloadAttachmentDialog();
                                    }
                                    return;
                                }
                            }
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).showFailedToOpenEntryExportDialog();
                            }
                        })
        );
    }

    /**
     * Turns a local path or URI into a content URI that another app can read, works out a MIME
     * type, and starts an ACTION_VIEW intent for it.
     */
    private void openAttachment(String localPath) {
        // Find the MIME type of the attachment
        String localUrl;
        Uri uri = Uri.parse(localPath);
        if (uri.getScheme() == null) {
            // A bare path such as "/data/files/my file.pdf" gets a file scheme, and only its last
            // segment is re-encoded with URLParamEncoder, so the directories stay as they are
            // while the file name has its special characters escaped.
            localUrl = "file://" + localPath;

            /*
            This block is to get last part of the URL (could be filename downloaded) and escaping it
            */
            List<String> pathSegment = uri.getPathSegments();
            String lastPathSegment = pathSegment.get(pathSegment.size() - 1);
            String encodedPathSegment = URLParamEncoder.encode(lastPathSegment);
            int lastPathIndex = localUrl.lastIndexOf("/");
            if (lastPathIndex != -1 && (lastPathIndex + 1 < localUrl.length())) {
                localUrl = localUrl.substring(0, lastPathIndex + 1) + encodedPathSegment;
            }

            /*
            Replaced the original uri to a newly encoded url to solve the special characters filename problem
             */
            uri = Uri.parse(localUrl);
        } else {
            // Paths that already have a scheme are used unchanged.
            localUrl = localPath;
        }

        if ("file".equals(uri.getScheme())) {
            // File URIs are wrapped by FileProvider, so the intent carries a content URI that the
            // read-permission flag below can grant to the viewer app.
            uri = FileProvider.getUriForFile(requireContext(),
                    "int.iom.em.android.provider",
                    new File(uri.getPath()));
        }

        Activity activity = getActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (activity != null) {
            String mimeType = null;
            //If scheme is a content
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver contentResolver = activity.getContentResolver();
                mimeType = contentResolver.getType(uri);
                // A generic binary type tells the viewer nothing, so the stream is decoded with
                // BitmapFactory; for an image, outMimeType gives its real type, and for anything
                // else it stays null and the generic type is kept.
                if ("application/octet-stream".equals(mimeType)) {
                    InputStream stream;
                    try {
                        stream = contentResolver.openInputStream(uri);
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    BitmapFactory.decodeStream(stream, null, options);
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Could not close the sniffed stream.", e);
                    }
                    if (options.outMimeType != null) {
                        mimeType = options.outMimeType;
                    }
                }
            } else {
                //Otherwise derive the MIME type from the URL's file extension
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                // Non-content URIs take the type from the URL's extension, lowercased because
                // MimeTypeMap matches lowercase extensions.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

            }

            //Fall back to the text after the last dot of the path
            if (mimeType == null) {
                // Uses the unparsed local URL, so "report.PDF" still yields "pdf" when the
                // URI-based lookup above found nothing.
                int lastDotIndex = localUrl.lastIndexOf(".");
                if (lastDotIndex != -1 && (lastDotIndex + 1 < localUrl.length())) {
                    String extension = localUrl.substring(lastDotIndex + 1);
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                }
            }

            intent.setDataAndType(uri, mimeType);
            // Without this flag the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "There are no programs that can open file.", e);
                // When no installed app handles the type, the failure is shown as a dialog instead
                // of leaving the tap with no visible result.
                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity) activity).showNoProgramThatCanOpenFileDialog();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Downloads still running are disposed, so their callbacks do not reach a fragment that
        // is gone.
        downloadDisposables.clear();
    }

    @Override
    public void onStart() {
        // Resets mEntryId from the arguments on each start whenever arguments exist, with 0 if the
        // key is missing.
        super.onStart();

        Bundle bundle = getArguments();
        if (bundle != null) {
            mEntryId = bundle.getLong(ARG_ENTRY_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The root icon name is saved along with the ids so a restored view does not repeat the
        // database lookup in onCreateView.
        super.onSaveInstanceState(outState);

        outState.putLong(ARG_ENTRY_ID, mEntryId);
        outState.putLong(ARG_ENTRY_TOPIC_ID, mEntryTopicId);
        outState.putString(ARG_ROOT_TOPIC_ICON_NAME, mRootTopicIconName);
        outState.putString(ARG_STATIC_PAGE_NAME, mStaticPageName);
    }

    /**
     * Shares the disposable and spinner with downloadAttachment, so an export request cancels any
     * attachment download still running, and the reverse. Only errors are handled here; the
     * success callback is empty.
     */
    private void downloadEntry(Entry entry, String filetype) {
        downloadDisposables.clear();
        showLoadingCircle();
        downloadDisposables.add(
                EntryUtils.openOrDownloadEntryFile(requireActivity(), filetype, String.valueOf(entry.getId()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(this::hideLoadingCircle)
                        .subscribe(
                                result -> {
                                },
                                this::onEntryDownloadError
                        )
        );
    }

    /**
     * Shows a dialog when hosted by MainActivity; otherwise it shows a toast, but only while the
     * fragment still has a context.
     */
    private void onEntryDownloadError(Throwable error) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showFailedToOpenEntryExportDialog();
        } else if (getContext() != null) {
            Toast.makeText(requireContext(), R.string.failed_to_open_entry_export_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the fragment view, so it must be called only after onCreateView has set fragmentView.
     */
    private void showLoadingCircle() {
        fragmentView.findViewById(R.id.loading_circle).setVisibility(View.VISIBLE);
    }

    private void hideLoadingCircle() {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the content does
        // not shift as it toggles.
        fragmentView.findViewById(R.id.loading_circle).setVisibility(View.INVISIBLE);
    }


    private class EntryWebViewClient extends WebViewClient {

        private Context context;

        public EntryWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Uri uri = Uri.parse(urlString);
            goToUri(uri);
            // Returning true for every URL stops the WebView from loading links itself; each one
            // is handled by goToUri.
            return true;
        }
    }

    /**
     * Go to Uri depending upon scheme
     */
    private void goToUri(Uri uri) {
        // The host activity must be a MainActivity, because the cast fails for any other activity.
        MainActivity mainActivity = (MainActivity) requireActivity();
        List<String> pathSegment = uri.getPathSegments();
        String scheme = uri.getScheme();
        String host = uri.getHost();

        if (scheme == null || "file".equals(scheme)) {
            // A local link with fewer than two path segments, such as an in-page anchor, names
            // nothing to open.
            if (pathSegment.size() < 2) {
                return;
            }
            //Handle in-page navigation internally
            if (pathSegment.get(1).equals("entry")) { //entry
                // The current topic id is passed along so the next entry keeps the same topic
                // context.
                mainActivity.onEntrySelected(Long.parseLong(pathSegment.get(2)), mEntryTopicId);
            } else if (pathSegment.get(1).equals("topic")) { //topic
                mainActivity.onTopicSelected(Long.parseLong(pathSegment.get(2)));
            } else if (pathSegment.get(1).equals("tag")) { //tag
                mainActivity.onTagSelected(Long.parseLong(pathSegment.get(2)));
            } else if (EmailValidator.isValidEmail(pathSegment.get(pathSegment.size() - 1))) {
                //to handle email external links
                String email = "mailto:?to=" + pathSegment.get(pathSegment.size() - 1);
                // A valid email address as the last segment becomes a mailto URI with a "to"
                // parameter, handed to whichever mail app answers ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(email)));
            } else {
                //handle other local links generically
                openAttachment(uri.toString());
            }
        } else if ("content".equals(scheme)) {
            //open without going to internet
            openAttachment(uri.toString());
        } else {
            // Remote links are compared with the document endpoint on scheme, host and the second
            // path segment, the attachment folder name. Only a link that matches all three, and
            // that the entry maps to a known attachment, is downloaded in the app.
            Context context = requireContext();
            String attachmentFolderName = context.getString(R.string.attachment_folder);
            String emergencyManualHost = TelmerelApiAdapter.documentEndpoint(context);

            Uri emergencyManualUri = Uri.parse(emergencyManualHost);

            /*
            Links into the attachment folder of the manual site are downloaded as attachments
            */
            if (pathSegment.size() >= 2 && objectsEquals(emergencyManualUri.getScheme(), scheme)
                    && objectsEquals(emergencyManualUri.getHost(), host)
                    && pathSegment.get(1).equals(attachmentFolderName)
            ) {
                // If the entry has no attachment for this URL, the link falls through to the
                // browser intent below.
                Attachment attachment = entry.getAttachmentFromUrl(uri.toString());
                if (attachment != null) {
                    downloadAttachment(attachment);
                    return;
                }
            }
            //handle other online links
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Gives the same null-safe equality on every API level: Objects.equals where it is available
     * (KitKat and later), and the same comparison written out on older devices.
     */
    private boolean objectsEquals(Object a, Object b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.equals(a, b);
        } else {
            return a == b || (a != null && a.equals(b));
        }
    }
}
