package vn.dalrenix.tool.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewJFrame extends javax.swing.JFrame {

    /**
     * Creates new form NewJFrame
     */
    public NewJFrame() {
        setTitle("Khoa dep trai");
        mainFile = "main.js";
        initComponents();
        ignoreFileExtension = new ArrayList<>();
        
        String input = BuildConfig.getInstance().getString("Input", "");
        folder_input.setText(input);
        
        gen_version.setSelected(BuildConfig.getInstance().getBoolean("VersionFile", true));
        gen_resource.setSelected(BuildConfig.getInstance().getBoolean("ResourceFile", true));
        encrypt_file.setSelected(BuildConfig.getInstance().getBoolean("EncryptTexture", false));
        encrypt_script.setSelected(BuildConfig.getInstance().getBoolean("EncryptScript", false));
        encrypt_file_name.setSelected(BuildConfig.getInstance().getBoolean("ObfuscateScriptFilename", false));
        ignore_main_js.setSelected(BuildConfig.getInstance().getBoolean("IgnoreMainJS", false));
        
        String aesKey = BuildConfig.getInstance().getConfig("SecretKey");
        if (aesKey == null || aesKey.equals("")) {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(128);
                SecretKey secretKey = keyGen.generateKey();
                byte[] keyBuffer = secretKey.getEncoded();
                byte[] base64 = Base64.getEncoder().encode(keyBuffer);
                aesKey = new String(base64);
                BuildConfig.getInstance().setConfig("SecretKey", aesKey);
                BuildConfig.getInstance().save();
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        aes_key.setText(aesKey);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        folder_input = new javax.swing.JTextField();
        gen_version = new javax.swing.JCheckBox();
        gen_resource = new javax.swing.JCheckBox();
        encrypt_file = new javax.swing.JCheckBox();
        encrypt_file_name = new javax.swing.JCheckBox();
        aes_key = new javax.swing.JTextField();
        buildBt = new javax.swing.JButton();
        encrypt_script = new javax.swing.JCheckBox();
        ignore_main_js = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        jLabel1.setText("Folder");

        gen_version.setText("Version Meta");

        gen_resource.setText(" Resource Meta");

        encrypt_file.setText("Encrypt Texture");

        encrypt_file_name.setText("Obfuscate Filename");
        encrypt_file_name.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                encrypt_file_nameActionPerformed(evt);
            }
        });

        buildBt.setText("Build");
        buildBt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buildBtActionPerformed(evt);
            }
        });

        encrypt_script.setText("Encrypt Script");

        ignore_main_js.setText("Ignore <main.js>");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(folder_input))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(encrypt_file)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(aes_key)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(encrypt_script))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(gen_version)
                                .addGap(18, 18, 18)
                                .addComponent(gen_resource))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(encrypt_file_name)
                                .addGap(18, 18, 18)
                                .addComponent(ignore_main_js))
                            .addComponent(buildBt))
                        .addGap(0, 242, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(folder_input, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(gen_version)
                    .addComponent(gen_resource))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(encrypt_file)
                    .addComponent(aes_key, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(encrypt_script))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(encrypt_file_name)
                    .addComponent(ignore_main_js))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(buildBt)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void buildBtActionPerformed(java.awt.event.ActionEvent evt) {
        String inputStr = folder_input.getText();
        if (inputStr != null && !inputStr.equals("")) {
            aes_key.setEnabled(false);
            folder_input.setEnabled(false);
            encrypt_file_name.setEnabled(false);
            encrypt_file.setEnabled(false);
            gen_resource.setEnabled(false);
            gen_version.setEnabled(false);
            encrypt_script.setEnabled(false);
            buildBt.setEnabled(false);
            ignore_main_js.setEnabled(false);
            mainFile = "main.js";
            Thread threadBuild = new Thread(new Runnable() {
                @Override
                public void run() {
                    build();
                }
            });
            threadBuild.start();

        }
    }

    private void encrypt_file_nameActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void build() {

        try {
            aes_secret_key = Base64.getDecoder().decode(aes_key.getText());
            inputFolder = new File(folder_input.getText());
            outputFolder = new File("js-build");
            System.out.println("outputFolder: " + outputFolder.getAbsolutePath());
            System.out.println("inputFolder: " + inputFolder.getAbsolutePath());
            if (outputFolder.exists()) {
                deleteFolder(outputFolder);
            }
            outputFolder.mkdirs();

            copyFile();
            readJsMetaFile();
            if (encrypt_file_name.isSelected()) {
                moveJsFile();
                renameJsFile();
                saveScriptMetaFile();
            }

            if (encrypt_file.isSelected()) {
                encryptTextureFile();

                if (encrypt_script.isSelected()) {
                    encryptScriptFile();
                }
            }

            if (gen_resource.isSelected()) {
                genResourceFile();
            }

            if (gen_version.isSelected()) {
                genVersionFile();
            }
        
            saveLog();
            removeEmptyFolder(outputFolder);
            saveConfig();
        } catch (Exception ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                aes_key.setEnabled(true);
                buildBt.setEnabled(true);
                folder_input.setEnabled(true);
                encrypt_file_name.setEnabled(true);
                encrypt_file.setEnabled(true);
                gen_resource.setEnabled(true);
                gen_version.setEnabled(true);
                encrypt_script.setEnabled(true);
                ignore_main_js.setEnabled(true);
            }
        });
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new NewJFrame().setVisible(true);
            }
        });
    }

    private File outputFolder = null;
    private File inputFolder = null;
    List<String> ignoreFileExtension = null;
    List<String> jsFilePath = null;
    String mainFile = null;
    File scriptFile = null;
    byte[] aes_secret_key = null;
    
    private Version mVersion = null;
    private void genVersionFile() {
        if(mVersion == null) {
           mVersion = new Version();
           mVersion.initWithFile(outputFolder);
           mVersion.setVersionCode(1);
           mVersion.setVersionName("1.0.0");
        }
        String[] ext = new String[]{""};
        List<File> files = getFilesWithExtension(outputFolder, ext);
        mVersion.setFiles(files);
        mVersion.save(true);
        
         if(encrypt_file.isSelected()) {
            File versionFile = new File(outputFolder, "version.json");
            FileEncryptor.getInstance().encrypt(versionFile);
        }
    }
    
    private void saveLog() {
        PrintWriter pw = null;
        try {
            File logFile = new File(outputFolder, "build_log.txt");

            pw = new PrintWriter(new FileWriter(logFile));
            pw.println("Encrypted: " + encrypt_file.isSelected());
            pw.println("EncryptedSciprt: " + encrypt_script.isSelected());
            pw.println("Main.JS: " + mainFile);
            pw.close();
        } catch (IOException ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    private void genResourceFile() {
        String[] ext = new String[] {".png", ".jpg"};
        List<File> files = getFilesWithExtension(outputFolder, ext);
        
        JSONObject rootJSON = new JSONObject();
        JSONArray textureJSON = new JSONArray();
        JSONArray fontsJSON = new JSONArray();
        
        for(int i = 0; i < files.size(); i++) {
           String fileName = files.get(i).getName();
           fileName = fileName.substring(0, fileName.lastIndexOf("."));
           String plist = fileName + ".plist";
           File plistFile = new File(files.get(i).getParentFile(), plist);
           if(plistFile.exists()) {
               JSONObject texture = new JSONObject();
               String imgPath = getRelativizePath(outputFolder, files.get(i));
               String plistpath = getRelativizePath(outputFolder, plistFile);
               texture.put("img", imgPath);
               texture.put("plist", plistpath);
               textureJSON.put(texture);
           } else {
               String fnt = fileName + ".fnt";
               File fntFile = new File(files.get(i).getParentFile(), fnt);
               if(fntFile.exists()) {
                   JSONObject texture = new JSONObject();
                   String imgPath = getRelativizePath(outputFolder, files.get(i));
                   String fntPath = getRelativizePath(outputFolder, fntFile);
                   texture.put("img", imgPath);
                   texture.put("fnt", fntPath);
                   fontsJSON.put(texture);
               } else {
                    JSONObject texture = new JSONObject();
                    String imgPath = getRelativizePath(outputFolder, files.get(i));
                    texture.put("img", imgPath);
                    textureJSON.put(texture);
               }
           }
        }
        
        rootJSON.put("texture", textureJSON);
        rootJSON.put("fonts", fontsJSON);
        
        ext = new String[] {".mp3", ".wav"};
        files = getFilesWithExtension(outputFolder, ext);
        JSONArray soundJSON = new JSONArray();
        
        for(int i = 0; i < files.size(); i++) {
            String filePath = getRelativizePath(outputFolder, files.get(i));
            soundJSON.put(filePath);
        }
        
        rootJSON.put("Sound", soundJSON);
        
        String json = rootJSON.toString(0);
        File file = new File(outputFolder, "resources.json");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        if(encrypt_file.isSelected()) {
            FileEncryptor.getInstance().encrypt(file);
        }
    }

    private void encryptTextureFile() {
        FileEncryptor.getInstance().setKey(aes_key.getText());
        String[] ext = new String[]{".png", ".jpg", ".plist"};
        List<File> files = getFilesWithExtension(outputFolder, ext);
        for (int i = 0; i < files.size(); i++) {
            FileEncryptor.getInstance().encrypt(files.get(i));
        }
    }

    private void encryptScriptFile() {
        FileEncryptor.getInstance().setKey(aes_key.getText());
        String[] ext = new String[]{".js"};
        List<File> files = getFilesWithExtension(outputFolder, ext);
        for (int i = 0; i < files.size(); i++) {
            FileEncryptor.getInstance().encrypt(files.get(i));
        }
        if (scriptFile.exists()) {
            FileEncryptor.getInstance().encrypt(scriptFile);
        }
    }

    private void copyFile() {
        List<File> files = getFilesWithExtension(inputFolder, new String[]{""});
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            File targetFile = null;
            String path = getRelativizePath(inputFolder, file);

            targetFile = new File(outputFolder, path);
            try {
                File parentFolder = targetFile.getParentFile();
                if (!parentFolder.exists()) {
                    parentFolder.mkdirs();
                }
                targetFile.createNewFile();

                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    Files.copy(file.toPath(), fos);
                }

            } catch (Exception ex) {
                Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void readJsMetaFile() {
        if (jsFilePath == null) {
            jsFilePath = new ArrayList<String>();
        } else {
            jsFilePath.clear();
        }
        if (scriptFile == null) {
            scriptFile = new File(outputFolder, "script.json");
        }
        try (FileInputStream fis = new FileInputStream(scriptFile)) {
            JSONTokener tokener = new JSONTokener(fis);
            JSONArray arr = new JSONArray(tokener);
            for (int i = 0; i < arr.length(); i++) {
                jsFilePath.add(arr.getString(i));
            }
        } catch (Exception ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void moveJsFile() {
        List<File> files = getFilesWithExtension(outputFolder, new String[]{".js"});
        for (int i = 0; i < files.size(); i++) {
            File currentFile = files.get(i);
            File newFile = new File(outputFolder, "js/" + currentFile.getName());
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            moveFile(currentFile, newFile);
        }
    }

    private void renameJsFile() {
        List<File> files = getFilesWithExtension(outputFolder, new String[]{".js"});
        for (int i = 0; i < files.size(); i++) {
            File currentFile = files.get(i);
            String fileName = genJSFileName(currentFile);
            if (!currentFile.getName().toLowerCase().equals("main.js")) {
                File newFile = new File(currentFile.getParentFile(), fileName);
                String path1 = getRelativizePath(outputFolder, currentFile);
                String path2 = getRelativizePath(outputFolder, newFile);

                for (int j = 0; j < jsFilePath.size(); j++) {
                    if (jsFilePath.get(j).equals(path1)) {
                        jsFilePath.set(j, path2);
                        break;
                    }
                }

                currentFile.renameTo(newFile);
            } else {
                if (ignore_main_js.isSelected()) {
                    mainFile = "main.js";
                } else {
                    mainFile = fileName;
                    currentFile.renameTo(new File(currentFile.getParentFile(), fileName));
                }
            }
        }
    }

    private void saveScriptMetaFile() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < jsFilePath.size(); i++) {
            arr.put(jsFilePath.get(i));
        }

        try {
            FileOutputStream fos = new FileOutputStream(scriptFile);
            fos.write(arr.toString(0).getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void saveConfig() {
        BuildConfig.getInstance().setConfig("SecretKey", aes_key.getText());
        BuildConfig.getInstance().setConfig("Input", folder_input.getText());
        BuildConfig.getInstance().setConfig("VersionFile", Boolean.toString(gen_version.isSelected()));
        BuildConfig.getInstance().setConfig("ResourceFile", Boolean.toString(gen_resource.isSelected()));
        BuildConfig.getInstance().setConfig("EncryptTexture", Boolean.toString(encrypt_file.isSelected()));
        BuildConfig.getInstance().setConfig("EncryptScript", Boolean.toString(encrypt_script.isSelected()));
        BuildConfig.getInstance().setConfig("ObfuscateScriptFilename", Boolean.toString(encrypt_file_name.isSelected()));
        BuildConfig.getInstance().setConfig("IgnoreMainJS", Boolean.toString(ignore_main_js.isSelected()));
        BuildConfig.getInstance().save();
    }

    // Hex MD5 of the file name salted with the AES key, used as the obfuscated script name
    private String genJSFileName(File file) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(file.getName().getBytes());
            messageDigest.update(aes_secret_key);
            byte[] digest = messageDigest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString() + ".js";
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        return file.getName();
    }

    private void removeEmptyFolder(File folder) {
        File[] files = folder.listFiles();
        
        if(files.length > 0) {
            for(int i = 0; i < files.length; i++) {
                if(files[i].isDirectory()) {
                   removeEmptyFolder(files[i]);
                }
            }
            
            files = folder.listFiles();
            if(files.length == 0) { 
                System.out.println("delete folder: " + folder.getAbsolutePath());
                folder.delete();
            }
            
        } else {
                System.out.println("delete folder: " + folder.getAbsolutePath());
                folder.delete();
        }
    }
    
    private void moveFile(File sourceFile, File targetFile) {
        try {

            String fromPath = sourceFile.getAbsolutePath();
            String toPath = targetFile.getAbsolutePath();

            if (fromPath.equals(toPath)) {
                return;
            }

            if (targetFile.exists()) {
                targetFile.delete();
            }
            System.out.println("sourceFile: " + sourceFile.getAbsolutePath());
            System.out.println("targetFile: " + targetFile.getAbsolutePath());
            String path1 = getRelativizePath(outputFolder, sourceFile);
            String path2 = getRelativizePath(outputFolder, targetFile);

            for (int i = 0; i < jsFilePath.size(); i++) {
                if (jsFilePath.get(i).equals(path1)) {
                    jsFilePath.set(i, path2);
                    break;
                }
            }

            Files.move(sourceFile.toPath(), targetFile.toPath());
        } catch (IOException ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFolder(files[i]);
            }
        } else {
            folder.delete();
        }
    }

    private void getAllFilesWithExtension(File parentFolder, List<File> filePath, String[] ext) {
        File[] files = parentFolder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isHidden() && !checkFileIgnore(files[i])) {
                if (files[i].isDirectory()) {
                    getAllFilesWithExtension(files[i], filePath, ext);
                } else {
                    if (checkFileExtension(files[i], ext)) {
                        filePath.add(files[i]);
                    }
                }
            }
        }
    }

    private List<File> getFilesWithExtension(File parentFolder, String[] ext) {
        List<File> files = new ArrayList<>();
        getAllFilesWithExtension(parentFolder, files, ext);
        return files;
    }

    private boolean checkFileExtension(File file, String[] ext) {
        for (int i = 0; i < ext.length; i++) {
            if (file.getAbsolutePath().toLowerCase().endsWith(ext[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean checkFileIgnore(File file) {
        for (int i = 0; i < ignoreFileExtension.size(); i++) {
            if (file.getName().toLowerCase().endsWith(ignoreFileExtension.get(i))) {
                return true;
            }
        }

        return false;
    }

    private String getRelativizePath(File parent, File file) {
        return parent.toURI().relativize(file.toURI()).getPath();
    }
    
    private javax.swing.JTextField aes_key;
    private javax.swing.JButton buildBt;
    private javax.swing.JCheckBox encrypt_file;
    private javax.swing.JCheckBox encrypt_file_name;
    private javax.swing.JCheckBox encrypt_script;
    private javax.swing.JTextField folder_input;
    private javax.swing.JCheckBox gen_resource;
    private javax.swing.JCheckBox gen_version;
    private javax.swing.JCheckBox ignore_main_js;
    private javax.swing.JLabel jLabel1;
}
