/*
 * Shares, opens, downloads and prints entries. Opening maps an entry id and type to a file under
 * external storage. If that file is absent, downloadEntryFile fetches it through the API on an io
 * thread and stores it via Downloader, then openEntryFile guesses its MIME type and starts a
 * viewer on the main thread. Combined downloads join several ids with ";" and fetch them as one
 * file named after the joined ids. Printing renders the entries as HTML in an off-screen WebView
 * and starts a print job once the page has loaded.
 */
package org.telmerel.eh.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.telmerel.eh.R;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.api.adapter.TelmerelApiAdapter;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.dao.EntryDao;
import org.telmerel.eh.dao.TopicDao;
import org.telmerel.eh.model.Entry;

import retrofit2.HttpException;
import retrofit2.Response;

public class EntryUtils {

    /**
     * Needed because an RxJava Single cannot emit null, so a constant non-null object is emitted.
     */
    private static final Object OK_SIGNAL = new Object();  // just a placeholder for Rx with no data

    public static void sendShareIntent(Context context, List<Entry> entries) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        StringBuilder text = new StringBuilder();
        for(Entry e : entries) {
            // Each entry adds the share-link prefix, its id and a space, so ids 4 and 7 give
            // "<prefix>4 <prefix>7 ".
            text.append(context.getString(R.string.entry_share_link) + e.getId() + " ");
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.share_entry)));
    }

    /**
     * Only "epub" and "pdf" map to subfolders; any other type logs a warning and returns "", which
     * puts its file directly in the root folder. A null type throws NullPointerException at the
     * switch.
     */
    public static String dirForType(Context context, String type) {
        String activeFolder;

        switch (type) {
            case "epub":
                activeFolder = context.getString(R.string.epub_folder);
                break;
            case "pdf":
                activeFolder = context.getString(R.string.pdf_folder);
                break;
            default:
                activeFolder = "";
                Log.w("dirForType", "Unknown type");
        }
        return activeFolder;
    }

    /**
     * Translates entry id and entry type into the File handle. The name has following format:
     * id.type, eg. "1.pdf".
     */
    private static File getFile(Context context, String entryId, String type) {
        String fileName = entryId + "." + type;
        // Example: id "12" with type "pdf" resolves to <external storage>/<root folder>/<pdf
        // folder>/12.pdf.
        String filePath = Environment.getExternalStorageDirectory() + File.separator +
                context.getString(R.string.root_folder) + File.separator +
                dirForType(context, type);
        return new File(filePath, fileName);
    }

    /**
     * The separator goes only between elements, so ["3","5","9"] with ";" gives "3;5;9" and an
     * empty collection gives "".
     */
    private static String joinToString(CharSequence separator, Iterable<String> elements) {
        StringBuilder text = new StringBuilder();
        Iterator<String> iter = elements.iterator();

        while(iter.hasNext())
        {
            text.append(iter.next());
            if(iter.hasNext())
            {
                text.append(separator);
            }
        }
        return text.toString();
    }

    public static Single<Object> downloadCombinedEntriesFile(Context context,
                                                 String type,
                                                 Collection<String> entryIds) {

        // The joined string acts as a single entry id for both the request and the file name, for
        // example "3;5;9.pdf". The collection's iteration order fixes that string, and no cached
        // copy is checked, so the files are always downloaded.
        return downloadEntryFile(context, type, joinToString(";", entryIds))
                .flatMap(file -> openEntryFile(context, file));
    }

    public static Single<Object> openOrDownloadEntryFile (Context context, String entryType, String entryID) {
        File file = getFile(context, entryID, entryType);
        // An existing file is reused without any network call.
        if (file.exists()) {
        	return openEntryFile(context, file);
        } else {
            return downloadEntryFile(context, entryType, entryID)
        			.flatMap(downloadedFile -> openEntryFile(context, downloadedFile));
        }
    }

    private static Single<Object> openEntryFile(Context context, File file) {
        // fromCallable defers all of this until subscription.
        return Single.fromCallable(() -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mimeType = null;
                    // Content sniffing is tried first; a read error is only printed and the
                    // name-based guess below is used instead.
                    try (FileInputStream stream = new FileInputStream(file)) {
                        mimeType = URLConnection.guessContentTypeFromStream(stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mimeType == null) {
                        //use filename as fallback
                        mimeType = URLConnection.guessContentTypeFromName(file.getName());
                    }
                    // The authority has to match a FileProvider registered for the app, and the
                    // file has to lie under one of its configured paths, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(context, "int.iom.em.android.provider", file);
                    intent.setDataAndType(uri, mimeType);
                    // Lets the receiving app read the content URI without broader storage access.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // If no app can handle the intent, startActivity throws; that becomes the
                    // Single's error and is logged below.
                    context.startActivity(intent);
                    return OK_SIGNAL;
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> Log.e("EntryUtils", "There are no programs that can open this file.", error));
    }

    private static Single<File> downloadEntryFile(Context context, String entryType, String entryID) {
        // The API adapter is built as soon as this method is called, not when the Single is
        // subscribed.
        TelmerelApiEndpointInterface endpointInterface = new TelmerelApiAdapter(context, TelmerelApiAdapter.endpoint(context)).getService();
        return Single.fromCallable(() -> {
                    // For example, type "pdf" sends Accept "application/pdf".
                    String acceptHeader = "application/" + entryType;
                    Response<ResponseBody> response = endpointInterface.downloadEntry(entryType, entryID, acceptHeader).execute();
                    if (!response.isSuccessful()) {
                        // A non-2xx response becomes the Single's error signal, and no file is
                        // written.
                        throw new HttpException(response);
                    }
                    InputStream inputStream = response.body().byteStream();

                    File file = getFile(context, entryID, entryType);
                    // Replaces any existing file at that path; the response stream is closed by
                    // the copy.
                    Downloader.copyInputStreamToNewFile(inputStream, file);
                    return file;
                })
                .subscribeOn(Schedulers.io())
                .doOnError(error -> Log.e("DownloadEntry", "Error while trying to download entry.", error));
    }



    /**
     * TargetApi only silences lint for the print API; there is no runtime version check here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void createWebPrintJob(WebView webView,Context context) {

        //create object of print manager
        PrintManager printManager = (PrintManager)context.getSystemService(Context.PRINT_SERVICE);
        //create object of print adapter
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        //provide name to the print job and pass print adapter and print attribute object
        printManager.print(context.getString(R.string.app_name) + " Document", printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * localCategory is used only to look up the category icon name passed to each entry segment.
     */
    public static void createPrintWebView(Context context, List<Entry> entries, long localCategory) {

        WebView webView = new WebView(context);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing waits for the page to finish loading so that the adapter sees the
                // complete document.
                createWebPrintJob(view, context);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any requested URL itself.
                return false;
            }
        });

        StringBuilder htmlDocument = new StringBuilder();
        htmlDocument.append(HtmlCreator.createPrintHead(context));

        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        EntryDao entryDao = databaseHelper.getEntryDao();
        TopicDao topicDao = databaseHelper.getTopicDao();

        for (Entry entry : entries) {
            if(entry.getFields().size() == 0 || entry.getStructure() == null) {
                // Reassigning the loop variable swaps in the full database row for this pass only;
                // the caller's list is left unchanged.
                entry = entryDao.getEntry(entry.getId()); // entry does not have fields or structure (e.g. get entries)
            }
            String doc = HtmlCreator.createEntrySegment(entry,
            											-1L, //no topic will be selected
                                                        TopicDao.categoryIconName(localCategory,topicDao));
            //remove icon and type to avoid large print sections
            doc = doc.replace( "span class=\"document-icon", "span style=\"display:none;\" class=\"document-icon");
            // Inserting an inline display:none before the class attribute hides these spans, but
            // only where the markup matches this exact text.
            doc = doc.replace( "span class=\"filetype", "span style=\"display:none;\" class=\"filetype");

            htmlDocument.append(doc);
        }
        htmlDocument.append(HtmlCreator.createFooter());

        String htmlDocumentString = htmlDocument.toString();
        // With a null base URL, the document is loaded from the string alone; onPageFinished then
        // starts the print job.
        webView.loadDataWithBaseURL(null,htmlDocumentString,"text/HTML","UTF-8",null);
    }
}
