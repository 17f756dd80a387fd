package com.bridarix.impl.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Resolves the directories a tool runs with: the home directory of the installation and the
 * configuration directory below it.
 */
public final class Env {

    /**
     * Name of the configuration directory inside the home directory.
     */
    public static final String CONFIG_DIR_NAME = "etc";

    private Env() {
    }

    /**
     * Returns the home directory: the given property when set, otherwise the parent of the
     * directory that holds the main class's jar (or class directory), so {@code HOME/lib/tool.jar}
     * gives {@code HOME}. When the class's location is unknown, the working directory is used.
     */
    public static String homeDir(Class<?> mainClass, String homeDirProperty) {
        if (homeDirProperty != null) {
            return new File(homeDirProperty).getAbsolutePath();
        }
        File location = codeLocation(mainClass);
        if (location == null) {
            return new File(System.getProperty("user.dir")).getAbsolutePath();
        }
        File holder = location.getAbsoluteFile().getParentFile();
        if (holder == null) {
            return location.getAbsolutePath();
        }
        File home = holder.getParentFile();
        return (home == null ? holder : home).getAbsolutePath();
    }

    /**
     * Returns the configuration directory: the given property when set, otherwise
     * {@code <homeDir>/etc}.
     */
    public static String configDir(String configDirProperty, String homeDir) {
        if (configDirProperty != null) {
            return new File(configDirProperty).getAbsolutePath();
        }
        return new File(homeDir, CONFIG_DIR_NAME).getAbsolutePath();
    }

    /**
     * @return the jar file or class directory the class was loaded from, or null when unknown
     */
    private static File codeLocation(Class<?> mainClass) {
        CodeSource source = mainClass.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        try {
            return new File(source.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
