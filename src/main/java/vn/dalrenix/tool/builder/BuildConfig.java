package vn.dalrenix.tool.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tool's saved settings, kept in build_config.properties in the working directory
 */
public class BuildConfig {

    private static BuildConfig instance = null;

    public static BuildConfig getInstance() {
        if (instance == null) {
            instance = new BuildConfig();
        }
        return instance;
    }

    private final File configFile = new File("build_config.properties");
    private final Properties properties = new Properties();

    private BuildConfig() {
        if (configFile.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                properties.load(fis);
            } catch (IOException ex) {
                Logger.getLogger(BuildConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public String getConfig(String key) {
        return properties.getProperty(key);
    }

    public String getString(String key, String def) {
        return properties.getProperty(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = properties.getProperty(key);
        if (value == null) {
            return def;
        }
        return Boolean.parseBoolean(value);
    }

    public void setConfig(String key, String value) {
        properties.setProperty(key, value);
    }

    public void save() {
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            properties.store(fos, null);
        } catch (IOException ex) {
            Logger.getLogger(BuildConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
