package com.bridarix.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The identity of a host on disk: the directories it lives in and its stable id, {@code uuid:} and a
 * random UUID, kept in a file so that it survives restarts.
 */
public final class IdentityUtils {

    private IdentityUtils() {
    }

    /**
     * Creates the directory and any missing parents. A failure is only logged; the caller checks
     * whether the directory exists.
     */
    public static void createDir(File dir, Logger logger) {
        if (dir.isDirectory()) {
            return;
        }
        if (dir.mkdirs()) {
            logger.config("created directory " + dir.getAbsolutePath());
        } else {
            logger.warning("could not create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Returns the stable id kept in the file. When the file does not exist, is empty, or
     * {@code overwrite} is true, a new id is made and written to the file (its directory is
     * created when missing).
     *
     * @param idFile file holding the id as one line of text
     * @param overwrite replace an existing id with a new one
     * @return the stable id
     * @throws IOException if the file cannot be read or written
     */
    public static String generateStableID(File idFile, boolean overwrite) throws IOException {
        if (idFile.isFile() && !overwrite) {
            String stored = new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8).trim();
            if (!stored.isEmpty()) {
                return stored;
            }
        }
        String stableId = "uuid:" + UUID.randomUUID();
        File dir = idFile.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir.getAbsolutePath());
        }
        Files.write(idFile.toPath(), (stableId + "\n").getBytes(StandardCharsets.UTF_8));
        return stableId;
    }
}
