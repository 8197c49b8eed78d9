/*
 * Keeps the app's local database and external-storage files in step with a remote REST API, using
 * Retrofit calls that run synchronously on the caller's thread, except for the backpack task.
 * checkEntries compares the remote entry list with cached versions and on-disk files and records
 * which entries to update or delete in EntriesForUpdate. updateSingleEntry then fetches one entry
 * and writes its images, attachments and PDF/EPUB exports under the root folder. Most steps catch
 * their own errors, log them and set the shared didSyncStepFail flag, which only the public setter
 * clears. Backpack edits are applied locally first, then pushed in the background or, when offline
 * or on failure, deferred through a preference flag that syncBackpack clears.
 */
package org.telmerel.eh.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.telmerel.eh.R;
import org.telmerel.eh.api.TopicListDeserializer;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.api.adapter.TelmerelApiAdapter;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;
import org.telmerel.eh.model.Feedback;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.util.Downloader;
import org.telmerel.eh.util.EntryUtils;
import org.telmerel.eh.util.HashGenerator;
import org.telmerel.eh.util.HtmlCreator;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * A single shared instance, returned by getInstance, that owns the database helper and both API
 * services for the whole app.
 */
public class DataSynchronizer {
	
	/**
	 * Log tag used by every Log.e call in this class, including those in the inner task.
	 */
	public static String TAG = "DataSynchronizer";
	private DatabaseHelper dbh;
	private static DataSynchronizer instance;
	private Context context;
	/**
	 * Client for the main API endpoint, used for entries, images, exports, topics, users, feedback
	 * and the backpack.
	 */
	TelmerelApiEndpointInterface service;
	/**
	 * Client for the document endpoint; only attachment downloads and accessibility probes go
	 * through it.
	 */
	TelmerelApiEndpointInterface documentService;
	/**
	 * Read only by checkEntries, which does nothing while it is true.
	 */
	private boolean isWritingToExternalStorageDisabled = false;
	/**
	 * The most recently started backpack task; onPostExecute sets it back to null.
	 */
	BackpackSyncTask backpackSyncTask;
	/**
	 * Becomes true when any step fails or connectivity is lost mid-download; nothing here resets
	 * it, so callers must clear it through setDidSyncStepFail(false) before a new run.
	 */
	private boolean didSyncStepFail = false;

    //Set when an attachment download is rejected with 401/403, cleared after a successful download.
	public boolean isAuthenticationErrorReceived = false;

    /**
     * Builds two adapters from the same context so that document URLs resolve against their own
     * host while everything else uses the main endpoint.
     */
    private DataSynchronizer(Context context) {
		this.context = context;
		this.dbh = DatabaseHelper.getHelper(this.context);
		this.service = new TelmerelApiAdapter(this.context, TelmerelApiAdapter.endpoint(this.context)).getService();
        this.documentService = new TelmerelApiAdapter(this.context, TelmerelApiAdapter.documentEndpoint(this.context)).getService();
	}

    /**
     * Action names passed to BackpackSyncTask; doInBackground treats ADD as add and any other
     * value as remove.
     */
    public class BackpackAction{
        public static final String ADD = "add";
        public static final String REMOVE = "remove";
    }
	
	/**
	 * Lazy singleton: the Context given on the first call is the one kept for the life of the
	 * process, and contexts passed later are ignored.
	 */
	public static DataSynchronizer getInstance(Context context) {
		if (instance == null){
			instance = new DataSynchronizer(context);
		}
		return instance;
	}

	public boolean getDidSyncStepFail() {
		return didSyncStepFail;
	}

    public void setDidSyncStepFail(boolean syncStepFailFlag) {
        didSyncStepFail = syncStepFailFlag;
    }

    public void setWritingToExternalStorageDisabled(
            boolean isWritingToExternalStorageDisabled) {
        this.isWritingToExternalStorageDisabled = isWritingToExternalStorageDisabled;
    }

    /**
     * Pulls the full tag list and merges each tag into the local table; any failure, including a
     * null body, is only logged and does not set didSyncStepFail.
     */
    public void updateTags(){
        try {
            List<Tag> tags = service.getAllTags().execute().body();

            for (Tag tag : tags) {
                dbh.getTagDao().merge(tag);
                dbh.closeDB();
            }
        }catch (Exception e){
            Log.e(TAG,"exception", e);
        }
    }
    
	/**
	 * Checks the credentials by fetching the user with Basic auth, then stores the user with the
	 * plain username and password attached. If the call fails or the body is null, the resulting
	 * exception is caught, the step is marked failed and null is returned. If only the database
	 * write fails, the fetched user is still returned while the flag is set.
	 */
	public User getUserDetails(String username, String password){

        User user = null;

        try {

            String auth = Credentials.basic(username,password);

            user = service.getUserDetails(auth).execute().body();

            user.setUserName(username);
            user.setPassword(password);

            dbh.getUserDao().createUser(user);

        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

        return user;
	}

	/**
	 * 
	 * makes a call synchronously to the API
	 * 
	 * @return String token
	 *
	 */
	public String refreshToken(){
        String token = null;
        try{
            // Credentials come from the stored user, so this works only after getUserDetails has
            // saved one.
            String auth = Credentials.basic(User.getUser(context).getUserName(), User.getUser(context).getPassword());

            User user = service.getUserDetails(auth).execute().body();

            // Only the token column is updated; the rest of the fetched user is discarded.
            dbh.getUserDao().updateToken(user.getToken());

            token = user.getToken();

        }catch (Exception e){
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

		return token;

	}

	/**
	 * 
	 * Checks cached entries against API synchronously. Iterates through entries on API.
     * If different, mark for update, if not check to see if files exist.
     * If not then mark for update for file sync
     * 
	 */
	public void checkEntries(Context context) throws Exception{
		// Returning here leaves EntriesForUpdate untouched and skips folder creation.
		if (isWritingToExternalStorageDisabled){
			return;
		}
		
		// Guards against a second concurrent check; the flag is raised only after the remote list
		// has arrived.
		if(EntriesForUpdate.getInstance().isChecking()){
			return;
		}

		// Previous results are cleared before the network call, so a failed fetch leaves empty
		// update lists.
		EntriesForUpdate.getInstance().truncateAllCachedData();

		List<Entry> entries = null;

		try {
            entries = service.getAllEntries().execute().body();
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
            // Rethrown so the caller can stop the sync, unlike most other steps, which only set
            // the flag.
            throw e;
        }

        if(entries != null) {
            // Only ids and versions are loaded for the comparison; fields and attachments are read
            // per entry further down.
            List<Entry> existingEntries = dbh.getEntryDao().getAllEntryIdsAndVersions();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            boolean downloadAttachments = settings.getBoolean(context.getString(R.string.sync_attachments_key), false);
            boolean downloadPdf = settings.getBoolean(context.getString(R.string.sync_pdf_key), false);
            boolean downloadEpub = settings.getBoolean(context.getString(R.string.sync_epub_key), false);

            if (entries != null) {
                // From here until setIsChecking(false), another call to checkEntries returns at
                // once.
                EntriesForUpdate.getInstance().setIsChecking(true);

                boolean isMarkedForUpdate;
                Entry existingEntry;

                // iterating over entries from remote and checking with those in local db
                for (Entry apiEntry : entries) {

                    existingEntry = null;
                    isMarkedForUpdate = false;

                    // Linear search by id. For n remote and m cached entries this costs n times m
                    // comparisons, for example 200 by 200 gives 40,000.
                    for (Entry existingCachedEntry : existingEntries) {
                        if (existingCachedEntry.getId() == apiEntry.getId()) {
                            isMarkedForUpdate = existingCachedEntry.isVersionDifferent(apiEntry.getVersion());
                            // Any non-null value only signals that a cached match was found; the
                            // remote object is what gets queued later.
                            existingEntry = apiEntry;
                            break;
                        }
                    }

                    // new entries added on remote
                    if (existingEntry == null) {
                        EntriesForUpdate.getInstance().addUpdatedEntry(apiEntry);
                        EntriesForUpdate.getInstance().addAccessibleEntry(apiEntry);

                        // if the existing cached entry has updates
                    } else if (isMarkedForUpdate) {
                        EntriesForUpdate.getInstance().addUpdatedEntry(apiEntry);
                        EntriesForUpdate.getInstance().addAccessibleEntry(apiEntry);

                    } else {
                        // check if field images exist locally
                        List<EntryField> existingFields = dbh.getEntryFieldDao().getEntryFields(apiEntry.getId());

                        // The first missing image marks the entry and breaks the inner loop; this
                        // check then ends the outer loop too.
                        for (EntryField field : existingFields) {
                            if(isMarkedForUpdate){
                                break;
                            }

                            for (EntryImage entryImage : field.getImages()) {
                                // A null path means the image was never saved; an existing path
                                // whose file is gone, for example after storage was wiped, counts
                                // the same.
                                if (entryImage.getLocalPath() == null || !new File(entryImage.getLocalPath()).exists()) {
                                    isMarkedForUpdate = true;
                                    EntriesForUpdate.getInstance().addUpdatedEntry(apiEntry);
                                    EntriesForUpdate.getInstance().addAccessibleEntry(apiEntry);
                                    break;
                                }
                            }
                        }

                        // making sure there was no match when checking field images
                        if (!isMarkedForUpdate) {

                            // mark the entry for update if an attachment is not on the phone
                            if (downloadAttachments) {
                                List<Attachment> localAttachments = dbh.getEntryAttachmentDao().getAttachmentsForEntry(apiEntry.getId());

                                boolean isEntryAccessible = false;

                                // An entry is queued for update once, on its first missing file.
                                // It is listed as accessible only if at least one missing
                                // attachment is accessible, so a run of protected attachments
                                // keeps the loop going until an accessible one is found.
                                for (Attachment localAttachment : localAttachments) {

                                    // we do not want to check or download files
                                    // that will launch the browser
                                    if (!localAttachment.isIomType() && !localAttachment.isFileDownloaded()) {
                                        if (!isMarkedForUpdate){
                                            isMarkedForUpdate = true;
                                            EntriesForUpdate.getInstance().addUpdatedEntry(apiEntry);
                                        }

                                        if(!isEntryAccessible && localAttachment.isAccessible()){
                                            isEntryAccessible = true;
                                            EntriesForUpdate.getInstance().addAccessibleEntry(apiEntry);
                                        }

                                        // if either of these are false we must keep checking until they are both true
                                        if(isMarkedForUpdate && isEntryAccessible){
                                            break;
                                        }

                                    }
                                }
                            }

                            // Exports are checked only when nothing above already queued the
                            // entry, since updateSingleEntry rewrites all files anyway.
                            if (!isMarkedForUpdate) {
                                String entryIdString = String.valueOf(apiEntry.getId());

                                if (downloadPdf) {
                                    String pdfSubfolderName = EntryUtils.dirForType(context, "pdf");
                                    // The subfolder name is also used as the extension: for entry
                                    // 42 the file checked is "42." followed by whatever dirForType
                                    // returns for "pdf".
                                    String pdfFileName = entryIdString + "." + pdfSubfolderName;
                                    String pdfDirPath = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder) + File.separator + pdfSubfolderName;
                                    File pdfFile = new File(pdfDirPath, pdfFileName);
                                    if (!pdfFile.exists()) {
                                        isMarkedForUpdate = true;
                                        EntriesForUpdate.getInstance().addUpdatedEntry(apiEntry);
                                        EntriesForUpdate.getInstance().addAccessibleEntry(apiEntry);
                                    }
                                }

                                if (downloadEpub) {

                                    String epubSubfolderName = EntryUtils.dirForType(context, "epub");
                                    String epubFileName = entryIdString + "." + epubSubfolderName;
                                    String epubDirPath = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder) + File.separator + epubSubfolderName;
                                    File epubFile = new File(epubDirPath, epubFileName);
                                    // With both PDF and EPUB missing, the entry is added to both
                                    // lists twice; how duplicates are handled depends on
                                    // EntriesForUpdate.
                                    if (!epubFile.exists()) {
                                        isMarkedForUpdate = true;
                                        EntriesForUpdate.getInstance().addUpdatedEntry(apiEntry);
                                        EntriesForUpdate.getInstance().addAccessibleEntry(apiEntry);
                                    }
                                }
                            }
                        }
                    }
                }

                // checking for deleted entries on remote
                for (Entry cachedEntry : existingEntries) {
                    // Cached entries absent from the remote list are queued for deletion; the
                    // match uses Entry's equals, not the id loop above.
                    if (!entries.contains(cachedEntry)) {
                        EntriesForUpdate.getInstance().addDeletedEntry(cachedEntry);
                    }
                }

                // Marks the lists as complete before releasing the checking guard.
                EntriesForUpdate.getInstance().setChecked(true);

                EntriesForUpdate.getInstance().setIsChecking(false);
            }

            // Runs after every successful fetch so later downloads have target folders.
            createDataFolders();
        }
	}

    /**
     * Uses mkdir rather than mkdirs, so the root must be created before its subfolders; return
     * values are ignored and a failed mkdir only surfaces when a later write fails.
     */
    private void createDataFolders(){
        File rootFolder = new File(Environment.getExternalStorageDirectory(),context.getString(R.string.root_folder));
        if(!rootFolder.exists()){
            rootFolder.mkdir();
        }

        File imageDirectory= new File(rootFolder, context.getString(R.string.image_folder));
        if(!imageDirectory.exists()){
            imageDirectory.mkdir();
        }

        File attachmentDirectory = new File(rootFolder, context.getString(R.string.attachment_folder));
        if(!attachmentDirectory.exists()){
            attachmentDirectory.mkdir();
        }

        File pdfFolder = new File(rootFolder, context.getString(R.string.pdf_folder));
        if (!pdfFolder.exists()) {
        	pdfFolder.mkdir();
        }

        File epubFolder = new File(rootFolder, context.getString(R.string.epub_folder));
        if (!epubFolder.exists()) {
        	epubFolder.mkdir();
        }
    }

	/**
	 * Seeds topics from a bundled JSON asset so the topic tree exists before any network sync.
	 */
	public void loadInitialTopics(){
		String initialTopicsJson = HtmlCreator.getStringFromAssets(context, "initialTopics.json");

		// The custom deserializer is registered for the exact List<Topic> type token that fromJson
		// uses below; with a different token Gson would fall back to its default mapping.
		Gson gson = new GsonBuilder()
		.registerTypeAdapter(new TypeToken<List<Topic>>() {}.getType(), new TopicListDeserializer())
		.create();

		List<Topic> topics = gson.fromJson(initialTopicsJson, new TypeToken<List<Topic>>() {}.getType());

		for (Topic topic : topics) {
			dbh.getTopicDao().merge(topic);
		}

		// Folders are made here as well, since this can run before any checkEntries.
		createDataFolders();
	}

	/**
	 * updates single entry from API
	 * 1. Download missing images
	 * 2. Merge entry
	 * 3. If user wants to download local files, do them next.
	 * 
	 * @param entry entry to be refreshed
	 */
	public void updateSingleEntry(Entry entry) {
		// Null means the fetch failed; then nothing is downloaded or merged.
		Entry sentEntry = null;

		try {
            sentEntry = service.getEntry(String.valueOf(entry.getId())).execute().body();
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

        if (sentEntry != null){
            // Images run before the merge because getEntryImages writes local paths onto this
            // entry's image objects, which mergeEntry then saves.
            getEntryImages(sentEntry);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            boolean downloadAttachments = settings.getBoolean(context.getString(R.string.sync_attachments_key), false);
            boolean downloadPdf = settings.getBoolean(context.getString(R.string.sync_pdf_key), false);
            boolean downloadEpub = settings.getBoolean(context.getString(R.string.sync_epub_key), false);

            // Attachments and exports come after the merge, so the entry row exists when
            // getAttachment updates attachment rows.
            dbh.getEntryDao().mergeEntry(sentEntry);

            if (downloadAttachments)
                getAttachments(sentEntry);

            if (downloadPdf)
                getEntryExport(sentEntry, "pdf");

            if (downloadEpub)
                getEntryExport(sentEntry, "epub");
        }
	}

	/**
     * Fetches and downloads the images directly from their Media endpoint.
     * 
	 * @param entry entry for which images are to be fetched
	 */
	private void getEntryImages(Entry entry) {
        // All images share one flat folder, named by image id plus an extension from the response.
        String imageDirPath = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder)
                + File.separator + context.getString(R.string.image_folder);

        Response<ResponseBody> responseBody;

        String imageExt = "";

        for (EntryField field : entry.getFields()) {

            for (EntryImage image : field.getImages()) {

                // Connectivity is checked before each image. The break leaves only the current
                // field's loop, so each following field checks again and exits the same way.
                if (!checkConnectivityAndFailSyncIfNeeded()) {
                    break;
                }

                // checking file system as well just to make sure it downloaded correctly
                if (image.getLocalPath() == null || !(new File(image.getLocalPath()).exists())) {

                    try {
                        responseBody = service.downloadImage(image.getImageId()).execute();
                    } catch (Exception e) {
                        setDidSyncStepFail(true);
                        Log.e(TAG, "exception", e);
                        // A failed request skips just this image; its path stays unset, so the
                        // next checkEntries marks the entry again.
                        continue;
                    }

                    if (responseBody != null) {

                        // Reset for each image so a missing header does not reuse the previous
                        // image's extension.
                        imageExt = "";

                        String contentType = responseBody.headers().get("Content-Type");

                        if (contentType != null)
                            imageExt = "." + contentType.substring(6);

                        try {
                            // For an error status Retrofit gives a null body, so this throws and
                            // lands in the catch below, leaving the path unset.
                            InputStream inputStream = responseBody.body().byteStream();
                            File imageToSave = new File(imageDirPath, image.getImageId() + imageExt);
                            // Ensures the id-based name cannot resolve outside the image folder
                            // before anything is written.
                            if (!isInsideFolder(new File(imageDirPath), imageToSave)) {
                                throw new IOException("Invalid image file name");
                            }
                            Downloader.copyInputStreamToFile(inputStream, imageToSave);
                            image.setLocalPath(imageToSave.getAbsolutePath());
                        } catch (Exception e) {
                            setDidSyncStepFail(true);
                            Log.e(TAG, "exception", e);
                        }
                    }
                }
            }
        }
	}

    /**
     * Fetches and downloads local attachments.
     * 
     * @param entry entry for which the attachments are to be fetched
     */
	private void getAttachments(Entry entry){
        // check if there is an internet connection before each download
        for (Attachment attachment : entry.getAttachments()) {

            // Unlike the image loop, losing connectivity stops all remaining attachments for this
            // entry.
            if (!checkConnectivityAndFailSyncIfNeeded()) {
                break;
            }

            // we do not want to check or download files that will launch the
            // browser
            if (!attachment.isIomType() && !attachment.isFileDownloaded()) {
                try {
                    // Files already flagged protected are probed first and downloaded only if the
                    // probe does not return 401 or 403.
                    if (attachment.isProtected()) {
                        if (checkAttachmentAccessibility(attachment)) {
                            getAttachment(attachment);
                        }
                    } else {
                        getAttachment(attachment);
                    }
                } catch (Exception e) {
                    // Failures are only logged here; getAttachment itself has already set
                    // didSyncStepFail where it applies.
                    Log.e(TAG,e.getMessage(),e);
                }
            }
        }
	}

	/**
	 * Returns false only for a 401 or 403 status; any other status, or a failed request, counts as
	 * accessible.
	 */
	public boolean checkAttachmentAccessibility(Attachment attachment) {
		// Documents are served from a different host so we need to hit
		// the document service
		String relativeUrl = attachment.relativeUrl();

		try {
            Response<ResponseBody> response = documentService.downloadAttachment(relativeUrl).execute();

            if (response.code() == 401 || response.code() == 403) { // server
                // returns 401 if
                // forbidden
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG,"exception", e);
        }

		// we return true if we can not determine accessibility to avoid
		// filtering them out unless they are really protected.
		return true;
	}

    /**
     * Fetches and downloads local attachment.
     * 
     * @param attachment
     *            to be downloaded
     */
	public Attachment getAttachment(Attachment attachment) throws Exception{
        // check attachment is not of IOM type and is not yet downloaded
		if (!attachment.isIomType() && !attachment.isFileDownloaded()) {
			Response<ResponseBody> response;

			// Documents are served from a different host so we need to hit the document service
			String relativeUrl = attachment.relativeUrl();

            try{
                response = documentService.downloadAttachment(relativeUrl).execute();
            }catch (Exception e){
                Log.e(TAG, "exception", e);
                setDidSyncStepFail(true);
                throw e;
            }

            // check if unauthorized
            if (!response.isSuccessful())  {
                if (response.code() == 401 || response.code() == 403) {
                    // update attachment to reflect it is a protected file
                    if (!attachment.isProtected()) {
                        dbh.getAttachmentDao().setProtectedStatusToAttachment(attachment.getId(), true);
                    }

                    isAuthenticationErrorReceived = true;

                }
                throw new HttpException(response);
            } else if (attachment.isProtected()) {

                // A file marked protected that now downloads is set back to unprotected in the
                // database.
                dbh.getAttachmentDao().setProtectedStatusToAttachment(attachment.getId(), false);
            }

            // Reached only on a successful response, so a single good download clears the
            // authentication flag.
            isAuthenticationErrorReceived = false;

            String downloadPath = Environment.getExternalStorageDirectory() + File.separator
                    + context.getString(R.string.root_folder) + File.separator
                    + context.getString(R.string.attachment_folder);

            try {
                // The whole file is held in memory, since the same bytes feed the hash and the
                // write.
                byte[] rawFileBytes = response.body().bytes();

                // we check for duplicates by checking hash
                String md5Hash = HashGenerator.generateHashHex(rawFileBytes, "MD5");

                if (md5Hash == null) {
                    setDidSyncStepFail(true);
                    throw new RuntimeException("Error calculating MD5");
                }

                attachment.setHash(md5Hash);

                // Another attachment with the same bytes and a saved file lets this one share that
                // path, so no second copy is written.
                Attachment existingAttachment = dbh.getAttachmentDao().getAttachmentByHash(attachment.getHash());

                // we set the local path of the file to that of the already downloaded file
                if (existingAttachment != null && existingAttachment.isFileDownloaded()) {
                    attachment.setLocalPath(existingAttachment.getLocalPath());
                } else {
                    // File did not previously exist, so we download and set the path
                    int i = 0;

                    String fileNameToSave = attachment.getName() + "." + attachment.getType();
                    File destFile = new File(downloadPath, fileNameToSave);

                    // Picks the first free name: if "report.pdf" exists it tries "report_0.pdf",
                    // then "report_1.pdf", and so on.
                    while (destFile.exists()) {
                        // Check if file with the same name exists. If so,
                        // download with the name _0, _1 ...
                        fileNameToSave = attachment.getName() + "_" + i + "." + attachment.getType();
                        destFile = new File(downloadPath, fileNameToSave);
                        i++;
                    }

                    // Checked after the name is final, because name and type come from the server
                    // and could hold path segments such as "..".
                    if (!isInsideFolder(new File(downloadPath), destFile)) {
                        throw new IOException("Invalid attachment file name");
                    }

                    Downloader.writeBytesToNewFile(rawFileBytes, destFile);

                    attachment.setLocalPath(destFile.getAbsolutePath());
                }

                // Saves the new hash and local path, which later runs use through isFileDownloaded
                // and the hash lookup.
                dbh.getAttachmentDao().updateAttachment(attachment);
            } catch (Exception e) {
                setDidSyncStepFail(true);
                Log.e(TAG, "exception", e);
                throw e;
            }
		}

		return attachment;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symlinks. The trailing separator stops a
	 * sibling folder sharing the prefix from passing: with base "/sd/app/img", the file
	 * "/sd/app/img2/x" fails while "/sd/app/img/x" passes.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Downloads an entry export once. For entry 42 and "pdf" the target is "42.pdf" in the folder
	 * named by the export type itself, and an existing file means no request.
	 */
	private void getEntryExport(Entry entry, String exportType) {
		String idString = String.valueOf(entry.getId());
		String fileName = idString + "." + exportType;
		String entryDirPath = Environment.getExternalStorageDirectory() + File.separator +
				context.getString(R.string.root_folder) + File.separator + exportType;
		File entryFile = new File(entryDirPath, fileName);
		Response<ResponseBody> response;

		if (!entryFile.exists()) {
			try {
				// The third argument sends the export's MIME type, for example "application/epub"
				// for EPUB.
				response = service.downloadEntry(exportType, idString, "application/" + exportType).execute();
			} catch (Exception e) {
                setDidSyncStepFail(true);
                Log.e(TAG, "exception", e);
				return;
			}

			if (response != null) {
				try {
					// An error status gives a null body, so this throws and is logged as a failed
					// step.
					InputStream inputStream = response.body().byteStream();
					File entryFileToSave = new File(entryDirPath, fileName);
					Downloader.copyInputStreamToFile(inputStream, entryFileToSave);
				} catch (Exception e) {
					setDidSyncStepFail(true);
					Log.e(TAG,"exception", e);
				}
			}
		}
	}

	/**
	 * Synchronously fetches static pages 1 and 2
	 */
	public void syncStaticPages() {
		StaticPage staticPage;
		int id = 1;
		
		// Ids 1 and 2 are fetched in turn; a failure on the first still lets the second run.
		while(id <= 2){
			try{
				staticPage = service.getStaticPage(String.valueOf(id)).execute().body();
				// The id is set from the requested number before storing, so the stored row always
				// uses 1 or 2; a null body throws here and counts as a failure.
				staticPage.setId(id);

				dbh.getStaticPageDao().createStaticPage(staticPage);
			}catch (Exception e){
				setDidSyncStepFail(true);
				Log.e(TAG,"exception",e);
			}

            id++;
		}
	}
	
	/**
	 * Deletes only the direct files of the folder. listFiles returns null when the path is missing
	 * or not a folder, and a non-empty subfolder is left in place because File.delete fails on it.
	 */
	public void deleteFilesInFolder(String dirPathString){
		File dir = new File(dirPathString);
		
		if (dir.listFiles() != null){
			for(File file: dir.listFiles()) {
				file.delete();
			}
		}		
	}
	
	/**
	 * Removal is delegated to the DAO together with the context.
	 */
	public void deleteEntry(Entry entry) {
		dbh.getEntryDao().deleteEntry(entry, context);
	}

	/**
	 * 
	 * deletes the user, then removes protected entries
	 * from the local backpack and deletes them from cache
	 */
    public void logout() {
        // The user row is removed before the loop, so the rest works from the database alone.
        dbh.getUserDao().deleteUser();

        List<Entry> protectedEntries = dbh.getEntryDao().getProtectedEntries();

        // Protected entries are dropped from the local backpack only, without any API call, since
        // the user is already gone.
        for (Entry entry : protectedEntries) {
            removeEntryFromLocalBackpack(entry.getId());
            dbh.getEntryDao().deleteEntry(entry, context);
        }
    }

	/**
	 * 
	 * creates user account with api synchronously
	 * 
	 * @param userName
	 * @param firstName
	 * @param lastName
	 * 
	 */
	public void createUser(String userName, String firstName, String lastName) throws Exception {
		try{
			// The empty last argument goes to the API unchanged; the exception reaches the caller
			// so it can report the failure.
			executeSuccessfully(service.addUser(userName, firstName, lastName, ""));
		}catch(Exception e){
			Log.e(TAG,"exception",e);
			throw e;
		}
	}

	/**
	 * 
	 * sends forgot password call to API synchronously
	 * 
	 * @param email
	 */
	public void forgotPassword(String email) throws Exception {
		try{
			executeSuccessfully(service.forgotPassword(email, ""));
		}catch(Exception e){
			Log.e(TAG,"exception",e);
			throw e;
		}
	}

	/**
	 * 
	 * sends the old password, new password and confirm param to the endpoint.
	 * 
	 * @param oldPassword
	 * @param newPassword
	 * @param confirm
	 */
	public void changePassword(String oldPassword, String newPassword,
			String confirm) throws Exception {

		try{
			// The new password is stored locally only after the API accepts it, in both the
			// database and the in-memory user, so later Basic-auth calls such as refreshToken keep
			// working.
			executeSuccessfully(service.changePassword(oldPassword, newPassword, confirm));
			dbh.getUserDao().updatePassword(newPassword);
			User.getUser(context).setPassword(newPassword);

		}catch(Exception e){
			Log.e(TAG,"exception",e);
			throw e;
		}
	}

    /**
     * 
     * posts object to api. 
     * 
     * @param feedback
     * 
     */
	public void sendFeedback(Feedback feedback) throws Exception {
        try {
            executeSuccessfully(service.postFeedback(feedback));
        } catch (Exception e) {
        	Log.e(TAG,"exception", e);
        	throw e;
        }
	}

    /**
     * Runs the call and throws HttpException for an error status, so a refused request fails
     * like one that never reached the server.
     */
    private static <T> Response<T> executeSuccessfully(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            throw new HttpException(response);
        }
        return response;
    }

    public void updateTopics(){
        Topic rootTopic = null;

        try {
            // Topic "0" is fetched as the root; its own record is not stored, only its children.
            rootTopic = service.getTopic("0").execute().body();
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

        if (rootTopic != null) {
            // Each top-level topic gets its list position as its order, so the API's ordering
            // survives in the database.
            for (int i = 0; i < rootTopic.getChildTopics().size(); i++) {
                Topic topic = rootTopic.getChildTopics().get(i);

                topic.setOrder(i);
                updateTopic(topic);
            }
        }
    }

	/**
	 * Depth-first: merges the topic, links each of its entry ids, then numbers and recurses into
	 * its children from 0, so recursion depth equals the depth of the tree.
	 */
	public void updateTopic(Topic topic){
		dbh.getTopicDao().merge(topic);

        for (long entryId : topic.getEntries()) {
            // Updating entry topic entries table
            dbh.getEntryTopicDao().createEntryTopic(entryId, topic);
        }

		for(int i = 0; i < topic.getChildTopics().size(); i++){
			Topic childTopic = topic.getChildTopics().get(i);
			childTopic.setOrder(i);
			updateTopic(childTopic);
		}
	}

    /**
     * The local table changes first so the UI reflects it at once. The API is told only when a
     * user exists, and offline the preference flag defers the push to syncBackpack.
     */
    public void addEntriesToBackpack(long[] entryIds){
        for (long entryId : entryIds){
            dbh.getBackpackDao().add(entryId);
        }

        if (User.getUser(context) != null){
            if (ConnectionDetector.isConnectedToInternet(context)){
                // Replaces any earlier task reference; the earlier task still runs to completion.
                backpackSyncTask = new BackpackSyncTask(entryIds, BackpackAction.ADD);
                backpackSyncTask.execute();
            }else{
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                settings.edit().putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, true).apply();
            }
        }
    }

    /**
     * Mirrors addEntriesToBackpack, but removes entries both locally and on the API.
     */
    public void removeEntriesFromBackpack(long[] entryIds){
        for (long entryId : entryIds){
            dbh.getBackpackDao().remove(entryId);
        }

        if (User.getUser(context) != null){
            if (ConnectionDetector.isConnectedToInternet(context)){
                backpackSyncTask = new BackpackSyncTask(entryIds, BackpackAction.REMOVE);
                backpackSyncTask.execute();
            }else{
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                settings.edit().putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, true).apply();
            }
        }
    }

    /**
     * Sends one backpack change off the main thread and, on any failure, sets the needs-sync flag
     * so syncBackpack retries later.
     */
    public class BackpackSyncTask extends AsyncTask<Void, Void, Boolean> {
        private String entryId = "";
        private String action = "";

        BackpackSyncTask(long[] entryIds, String action) {
            entryId = combineIdsIfNeeded(entryIds);
            this.action = action;
        }

        /**
         * Expects at least one id: {3, 7} becomes "3,7," and then "3,7". With no ids, substring(0,
         * -1) throws StringIndexOutOfBoundsException inside the constructor.
         */
        private String combineIdsIfNeeded(long[] entryIds) {
            StringBuilder sb = new StringBuilder();

            for (long entryId : entryIds) {
                sb.append(entryId);
                sb.append(",");
            }

            return sb.substring(0, sb.length() - 1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // executeSuccessfully makes an HTTP error status count as a failure, the same as a
            // network error.
            try {
                if (action.equals(BackpackAction.ADD)) {
                    executeSuccessfully(service.addToBackpack(entryId,""));
                } else {
                    executeSuccessfully(service.removeFromBackpack(entryId,""));
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                settings.edit().putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, true).apply();
            }

            backpackSyncTask = null;
        }
    }

    /**
     * Clears only the local table; the API backpack is untouched.
     */
    public void emptyBackpack() {
        dbh.getBackpackDao().truncate();
    }

    /**
     * Removes an entry from the backpack in our local DB only, without notifying the API
     *
     * @param entryId Entry ID we are removing from the local DB
     */
    public void removeEntryFromLocalBackpack(long entryId) {
        dbh.getBackpackDao().remove(entryId);
    }

    /**
     * Needs a stored user and a connection. The flag is inverted, so a pending offline change
     * makes syncBackpack push the local backpack first.
     */
    public void sendAddedEntriesIfNeededAndSyncBackpack() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        boolean backpackNeedsSync = settings.getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false);

        if ((User.getUser(context) != null) && ConnectionDetector.isConnectedToInternet(context)) {
            syncBackpack(!backpackNeedsSync);
        }
    }

    /**
     * Gets user's backpack and compares it with the local backpack
     *
     * @param isBackpackSynced false if the local backpack still has to be sent to the API first
     */
    public void syncBackpack(boolean isBackpackSynced) {
        if (User.getUserLoggedIn(context)){

            List<Entry> entries;

            // if the local backpack still needs to be sent
            if (!isBackpackSynced) {
                // entries removed from the local backpack while offline are removed on the API too
                try {
                    // Anything on the API but missing locally was removed while offline, so it is
                    // removed remotely one id at a time; a failed fetch skips this and goes on to
                    // the push.
                    for (Entry entry : service.getUserBackpack().execute().body().getEntries()) {
                        if (!dbh.getBackpackDao().isEntryInBackpack(entry.getId())) {
                            service.removeFromBackpack(String.valueOf(entry.getId()), "").execute();
                        }
                    }
                } catch (Exception e) {
                    setDidSyncStepFail(true);
                    Log.e(TAG, "exception", e);
                }

                Backpack localBackpack = dbh.getBackpackDao().getBackpack();

                entries = localBackpack.getEntries();

                if (entries.size() > 0) {

                    StringBuilder sb = new StringBuilder();

                    for (Entry entry : entries) {
                        sb.append(entry.getId());
                        sb.append(",");
                    }

                    // The whole local backpack goes in one comma-separated call, for example
                    // "12,40,41".
                    String entryIds = sb.substring(0, sb.length() - 1);

                    try {
                        executeSuccessfully(service.addToBackpack(entryIds,""));
                        // The local table is emptied only after the API accepts the push, since
                        // the fetch below repopulates it.
                        dbh.getBackpackDao().truncate();
                    } catch (Exception e) {
                        setDidSyncStepFail(true);
                        Log.e(TAG, "exception", e);
                        // The local backpack is kept, and still marked for sync, until it reaches
                        // the API.
                        return;
                    }
                }
            }

            Backpack apiBackpack = null;
            try {
                apiBackpack = service.getUserBackpack().execute().body();

            } catch (Exception e) {
                setDidSyncStepFail(true);
                Log.e(TAG, "exception", e);
            }

            if (apiBackpack != null) {

                // The API backpack becomes the local source of truth through the DAO's sync.
                dbh.getBackpackDao().sync(apiBackpack);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                boolean backpackNeedsSync = settings.getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false);

                if (backpackNeedsSync) {
                    settings.edit().putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false).apply();
                }
            }
        }
    }

    /**
     * checks network connectivity using ConnectionDetector class
     *
     * If there is no connection, the syncstep fails.
     *
     * @return whether there is an internet connection
     */
    private boolean checkConnectivityAndFailSyncIfNeeded() {
        // Never resets the flag; it only raises it the first time connectivity is missing.
        boolean connected = ConnectionDetector.isConnectedToInternet(context);

        // if we cannot connect at any point the sync step is marked as failed
        if (!connected && !getDidSyncStepFail()) {
            setDidSyncStepFail(true);
        }

        return connected;
    }
}
