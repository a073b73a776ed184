package nsz.settingsync.drive;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import nsz.settingsync.SettingSync;

/**
 * Google Drive access for SettingSync: signs the player in and keeps the backups in the Drive folder
 * "SettingSync". Called by reflection only, so the mod loads without the Drive client.
 */
public class DriveService {
    /** A Java system property that replaces the Drive API's root address, e.g. for a stand-in server */
    public static final String ROOT_URL_PROPERTY = "settingsync.drive.rootUrl";
    private static final String FOLDER_NAME = "SettingSync";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * Must be set before the first call that reaches drive(); the path is read only at sign-in,
     * and its sibling "tokens" folder holds the saved sign-in.
     */
    private static Path credentialsPath;
    /**
     * Null until the first sign-in, and from then on the same client for this instance; only
     * drive() sets it, under its lock.
     */
    private Drive drive;

    public static void setCredentialsPath(Path path) {
        credentialsPath = path;
    }

    /**
     * Signs in at first use, with the tokens kept in "tokens" beside credentials.json so that a later start
     * needs no new sign-in. Blocks until the player completes the sign-in in a browser.
     */
    private synchronized Drive drive() throws IOException, GeneralSecurityException {
        if (drive == null) {
            // One transport serves both the sign-in flow and the Drive client.
            NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
            GoogleClientSecrets secrets;
            try (Reader reader = Files.newBufferedReader(credentialsPath)) {
                secrets = GoogleClientSecrets.load(JSON_FACTORY, reader);
            }
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(transport, JSON_FACTORY, secrets,
                    List.of(DriveScopes.DRIVE_FILE))
                    // The sign-in and token addresses that credentials.json names
                    .setAuthorizationServerEncodedUrl(secrets.getDetails().getAuthUri())
                    .setTokenServerUrl(new GenericUrl(secrets.getDetails().getTokenUri()))
                    .setDataStoreFactory(new FileDataStoreFactory(credentialsPath.resolveSibling("tokens").toFile()))
                    .setAccessType("offline")
                    .build();
            SettingSync.LOGGER.info("Signing in to Google Drive");
            // "user" is the key of the stored credential in the tokens folder; a stored one is
            // reused, and otherwise the browser sign-in runs here.
            Credential credential = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
            Drive.Builder builder = new Drive.Builder(transport, JSON_FACTORY, credential).setApplicationName("SettingSync");
            // Read once, at the first sign-in; setting the property later does not move a client
            // that is already built.
            String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
            if (rootUrl != null) {
                builder.setRootUrl(rootUrl);
            }
            drive = builder.build();
        }
        return drive;
    }

    /**
     * Returns the id of the Drive folder "SettingSync", made when missing
     */
    public String getOrCreateFolder() throws IOException, GeneralSecurityException {
        List<File> folders = drive().files().list()
                .setQ("name = '" + FOLDER_NAME + "' and mimeType = '" + FOLDER_MIME_TYPE + "' and trashed = false")
                .setFields("files(id, name)")
                .execute().getFiles();
        // If several folders have this name, the first one listed is used.
        if (!folders.isEmpty()) {
            return folders.get(0).getId();
        }
        File folder = new File().setName(FOLDER_NAME).setMimeType(FOLDER_MIME_TYPE);
        return drive().files().create(folder).setFields("id").execute().getId();
    }

    /**
     * Uploads the file under its own name into the folder and returns the new file's id
     */
    public String uploadFile(java.io.File file, String folderId) throws IOException, GeneralSecurityException {
        // Drive allows equal names, so each upload adds a new file and never replaces one.
        File metadata = new File().setName(file.getName()).setParents(List.of(folderId));
        // Sent as a zip whatever the file holds.
        return drive().files().create(metadata, new FileContent("application/zip", file))
                .setFields("id").execute().getId();
    }

    /**
     * Lists the backups in the "SettingSync" folder, by id to their names
     */
    public Map<String, String> listFiles() throws IOException, GeneralSecurityException {
        // Keeps the order in which Drive listed the files.
        Map<String, String> files = new LinkedHashMap<>();
        for (File file : drive().files().list()
                .setQ("'" + getOrCreateFolder() + "' in parents and trashed = false")
                .setFields("files(id, name)")
                .execute().getFiles()) {
            files.put(file.getId(), file.getName());
        }
        return files;
    }

    public File getFileInfo(String fileId) throws IOException, GeneralSecurityException {
        // Only id and name are fetched; the other fields of the result stay null.
        return drive().files().get(fileId).setFields("id, name").execute();
    }

    public void downloadFile(String fileId, java.io.File target) throws IOException, GeneralSecurityException {
        // The target is created or emptied before the download starts, so a failed download leaves
        // it cut short.
        try (OutputStream out = new FileOutputStream(target)) {
            drive().files().get(fileId).executeMediaAndDownloadTo(out);
        }
    }
}
