package vn.dalrenix.tool.builder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The build's version file, version.json in the build folder
 */
public class Version {

    private File folder = null;
    private int versionCode = 0;
    private String versionName = null;
    private List<File> files = null;

    public void initWithFile(File folder) {
        this.folder = folder;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public void save(boolean withFiles) {
        try {
            JSONObject rootJSON = new JSONObject();
            rootJSON.put("versionCode", versionCode);
            rootJSON.put("versionName", versionName);
            if (withFiles) {
                JSONArray filesJSON = new JSONArray();
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                for (int i = 0; i < files.size(); i++) {
                    JSONObject fileJSON = new JSONObject();
                    fileJSON.put("path", folder.toURI().relativize(files.get(i).toURI()).getPath());
                    byte[] digest = messageDigest.digest(Files.readAllBytes(files.get(i).toPath()));
                    fileJSON.put("md5", HexFormat.of().formatHex(digest));
                    filesJSON.put(fileJSON);
                }
                rootJSON.put("files", filesJSON);
            }

            try (FileOutputStream fos = new FileOutputStream(new File(folder, "version.json"))) {
                fos.write(rootJSON.toString(0).getBytes());
                fos.flush();
            }
        } catch (Exception ex) {
            Logger.getLogger(Version.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
