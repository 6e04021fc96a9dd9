/*
 * Configures a Tralics runner from caller properties, taking any missing key from a defaults file
 * on the classpath, and then installs a bundled copy of the program if the executable is absent.
 * The constructor calls every setter before prepareTralics, because the base class builds its
 * command line from those values. When the executable path does not exist, the bundled tralics.zip
 * is extracted next to the location directory and the executable is marked runnable. The defaults
 * file is read at most once per successful load and is shared by all instances.
 */
package eu.quavaza.tex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DefaultTralics extends Tralics {
    private static final String DEFAULT_TRALICS_PROPERTIES_FILE_LOCATION = "default-tralics.properties";
    public static final String TRALICS_NAME_PROPERTY_NAME = "tralics.name";
    public static final String TRALICS_LOCATION_PROPERTY_NAME = "tralics.location";
    public static final String TRALICS_CONFIG_OPTIONS_PROPERTY_NAME = "tralics.config.options";
    public static final String TRALICS_CONFIG_FILE_PROPERTY_NAME = "tralics.config.file";
    public static final String TRALICS_CONFIG_DIRS_PROPERTY_NAME = "tralics.config.dirs";

    /**
     * Stays null until a key is first missing from a caller's properties. After that it holds the
     * parsed defaults for every later instance.
     */
    private static Properties DEFAULT_PROPERTIES;

    public DefaultTralics() throws TralicsException {
        this(new Properties());
    }

    /**
     * Options are split on spaces and directories on colons. For example, "a:b" becomes ["a",
     * "b"]. The setters have to run first, because prepareTralics reads the fields they set.
     */
    public DefaultTralics(Properties p) throws TralicsException {
        setName(getProperty(TRALICS_NAME_PROPERTY_NAME, p));
        setLocation(getProperty(TRALICS_LOCATION_PROPERTY_NAME, p));
        setConfigOptions(makeConfigList(getProperty(TRALICS_CONFIG_OPTIONS_PROPERTY_NAME, p), " "));
        setConfigFile(getProperty(TRALICS_CONFIG_FILE_PROPERTY_NAME, p));
        setConfigDirs(makeConfigList(getProperty(TRALICS_CONFIG_DIRS_PROPERTY_NAME, p), ":"));

        prepareTralics();
    }

    @Override
    protected void prepareTralics() throws TralicsException {
        super.prepareTralics();

        File tralicsExec = getTralicsExec();
        // The executable path is location plus name, as resolved by the base class. Extraction
        // happens only when that file is missing, so an existing install is left untouched.
        if (!tralicsExec.exists()) {
            //
            // we are using default tralics locations, so let's setup our
            // tralics files in temporary folder unless they're already there
            //
            File tralicsLocation = tralicsExec.getParentFile();
            // The archive is unpacked into the parent of the location directory. The executable
            // appears afterwards only if the archive's entry paths start with the location
            // directory's own name.
            final File parentDir = tralicsLocation.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            try {
                unzip(getClass().getResourceAsStream("tralics.zip"), parentDir);
            } catch (IOException e) {
                throw new TralicsException("Unable to setup tralics in temporary folder.", e);
            }
            // Zip entries carry no permission bits when read with java.util.zip, so the execute
            // flag (owner only) has to be set explicitly after extraction.
            tralicsExec.setExecutable(true, true);
        }
    }

    /**
     * A value in the caller's properties wins, even an empty string. The defaults are consulted
     * only when the key is absent.
     */
    private String getProperty(String propertyName, Properties p) throws TralicsException {
        String prop = p.getProperty(propertyName);
        if (prop == null) {
            loadDefaultProperties();
            prop = DEFAULT_PROPERTIES.getProperty(propertyName);
        }
        return prop;
    }

    /**
     * Synchronized so that concurrent constructors load the file once. The field is assigned only
     * after a successful load, so a failure is retried on the next missing key.
     */
    private static synchronized void loadDefaultProperties() throws TralicsException {
        if (DEFAULT_PROPERTIES == null) {
            try {
                Properties defaults = new Properties();
                defaults.load(DefaultTralics.class.getResourceAsStream(DEFAULT_TRALICS_PROPERTIES_FILE_LOCATION));
                DEFAULT_PROPERTIES = defaults;
            } catch (IOException e) {
                throw new TralicsException("No default properties file for Tralics");
            }
        }
    }

    @Override
    public void setLocation(String location) {
        // A null location is ignored, which leaves the base location unset; prepareTralics then
        // rejects it. Pattern.quote makes the placeholder literal. For example,
        // "${java.io.tmpdir}/tralics" with tmpdir "/tmp" becomes "/tmp/tralics".
        if (location != null) {
            super.setLocation(location.replaceFirst(Pattern.quote("${java.io.tmpdir}"),
                    System.getProperty("java.io.tmpdir")));
        }
    }

    private static List<String> makeConfigList(String string, String splitter) {
        // A null input gives a null list. For example, "-a -b" split on " " gives ["-a", "-b"].
        // The result is a fixed-size list.
        return string == null ? null :  Arrays.asList(string.split(splitter));
    }

    /**
     * Directory entries are only created. File entries get any missing parent directories first
     * and are then copied in 8 KB chunks.
     */
    private static final void unzip(InputStream is, File extractTo) throws IOException {
        ZipEntry entry;
        try (ZipInputStream zis = new ZipInputStream(is)) {
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(extractTo, entry.getName());
            if (entry.isDirectory()) {
                if (!file.exists()) {
                    file.mkdirs();
                }
                continue;
            }
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[8192];
            int read;

            while (-1 != (read = zis.read(buffer)))
                out.write(buffer, 0, read);

            // Closing each entry lets getNextEntry move cleanly to the following one.
            zis.closeEntry();
            }
        }
        }
    }
}
