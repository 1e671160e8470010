/*
 * Uploads, deletes and downloads files by name in the Google Drive app-data space through a
 * caller-supplied Drive service. Names are not unique there, so deleteByName pages through the
 * whole listing and removes each match. uploadFile can call deleteByName first to replace a file,
 * and downloadFile takes the first match it finds. Each Drive call is a blocking execute() on the
 * calling thread. Failures are printed or logged instead of thrown; uploadFile and downloadFile
 * then return null.
 */
package com.lormetix.common;

import androidx.annotation.NonNull;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class DriveHelper {

    @NonNull private final Drive drive;

    public DriveHelper(@NonNull Drive driveService) {
        Executors.newSingleThreadExecutor();
        drive = driveService;
    }

    /**
     * Creates a file in the app data folder and returns its file ID, or null on failure.
     */
    //---------------------------------------------------------------------------------------------
    public String uploadFile(String localFile, String mimeType, String remoteFile, boolean deleteBefore) {
    //---------------------------------------------------------------------------------------------
        if (deleteBefore)
            deleteByName(remoteFile);

        // When deleteBefore is set, the earlier delete means the new upload is the only file under
        // that name.
        final File fileContent = new File(localFile);

        // Fill out information about our file by creating a Drive file object.
        com.google.api.services.drive.model.File fileMeta = new com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList("appDataFolder"))
                .setMimeType(mimeType)
                .setName(remoteFile);

        // Adding media that we want to upload, GoogleApis will automaticly do the upload.
        final FileContent mediaContent = new FileContent(mimeType, fileContent);

        // Do the creation of a file and get it file id.
        try {
            // Requesting only the id field limits the response to the id that is returned.
            com.google.api.services.drive.model.File result = drive.files().create(fileMeta, mediaContent)
                    .setFields("id")
                    .execute();

            // A null result is turned into an IOException so it shares the catch path and returns
            // null.
            if (result == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return result.getId();
        } catch (IOException e) {
            // Upload failures go to FileUtils.logDebug rather than the stack-trace print used
            // elsewhere in this class.
            FileUtils.logDebug(e.getMessage());
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------
    public void deleteByName(String name) {
    //---------------------------------------------------------------------------------------------
        List<String> ids = new ArrayList<>();
        // A null token requests the first page, and each later request passes the token from the
        // previous page.
        String pageToken = null;
        do {
            try {
                FileList result = drive.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();

                for (com.google.api.services.drive.model.File resultFile : result.getFiles()) {
                    // Matching is by exact, case-sensitive name, and every match's id is
                    // collected, so all duplicates get deleted.
                    if (resultFile.getName().equals(name))
                        ids.add(resultFile.getId());
                }

                pageToken = result.getNextPageToken();
                // No further token means the last page has been read.
                if (pageToken == null)
                    break;

            } catch (IOException e) {
                e.printStackTrace();
                // A listing error stops paging, but the ids already collected are still deleted.
                break;
            }
        } while (true);

        // Deletes run after listing ends, one request per id; a failed delete is printed and the
        // remaining ones continue.
        for (String id : ids) {
            try {
                drive.files().delete(id).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    public java.io.File downloadFile(String name, String mimeType, String localFile) {
    //---------------------------------------------------------------------------------------------
        String remoteFile = null;
        String pageToken = null;
        do {
            try {
                FileList result = drive.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();

                // Only the first matching name is taken, so with duplicates the file chosen
                // depends on listing order.
                for (com.google.api.services.drive.model.File resultFile : result.getFiles()) {
                    if (resultFile.getName().equals(name)) {
                        remoteFile = resultFile.getId();
                        break;
                    }
                }

                pageToken = result.getNextPageToken();
                // Paging stops as soon as a match is found or there are no more pages.
                if (remoteFile != null || pageToken == null)
                    break;

            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        } while (true);

        // No match, or a listing error before one, returns null without touching the local file.
        if (remoteFile == null)
            return null;

        java.io.File result = new java.io.File(localFile);

        InputStream inputStream;
        try {
            inputStream = drive.files().get(remoteFile).executeMediaAsInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Copies in 1024-byte chunks; FileOutputStream overwrites any existing file at localFile.
        try (OutputStream outputStream = new FileOutputStream(result)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // The loop ends when read returns -1 at the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The input stream is closed in finally whether or not the copy worked, and a close
            // failure also makes the method return null.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // The returned File is the localFile path, now holding the downloaded bytes.
        return result;
    }
}
