package etl.jobs;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Job -- Base of the ETL jobs: reads the settings they share from the command line and from an
 * optional properties file.
 *
 * <ul>
 *   <li><b>-propertiesfile FILE:</b> properties file to load</li>
 *   <li><b>-writedir DIR:</b> output folder; overrides the {@code writedir} property</li>
 * </ul>
 */
public abstract class Job {

    /** Output folder, always ending with '/'. */
    protected static String WRITE_DIR = "./output/";

    /**
     * Load the properties file named after a -propertiesfile argument.
     *
     * @param args command line arguments
     * @return the loaded properties, or empty properties when no file is named
     * @throws IOException if the named file cannot be read
     */
    protected static Properties buildProperties(String[] args) throws IOException {
        Properties properties = new Properties();
        String propertiesFile = argumentValue(args, "-propertiesfile");

        if (propertiesFile != null) {
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(propertiesFile), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }

        return properties;
    }

    /**
     * Set the shared settings: a command line argument wins over its property.
     *
     * @param args       command line arguments
     * @param properties properties from {@link #buildProperties(String[])}
     */
    protected static void setVariables(String[] args, Properties properties) {
        String writeDir = argumentValue(args, "-writedir");
        if (writeDir == null) {
            writeDir = properties.getProperty("writedir");
        }

        if (writeDir != null) {
            WRITE_DIR = writeDir.endsWith("/") ? writeDir : writeDir + "/";
        }
    }

    /**
     * Value given after a flag on the command line
     *
     * @param args command line arguments
     * @param flag the flag, such as -writedir
     * @return the argument after the flag, or null if the flag is absent
     */
    private static String argumentValue(String[] args, String flag) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(flag)) {
                return args[i + 1];
            }
        }
        return null;
    }
}
