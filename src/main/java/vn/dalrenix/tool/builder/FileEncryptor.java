package vn.dalrenix.tool.builder;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts build files in place with AES under the key of the key field
 */
public class FileEncryptor {

    private static FileEncryptor instance = null;

    public static FileEncryptor getInstance() {
        if (instance == null) {
            instance = new FileEncryptor();
        }
        return instance;
    }

    private SecretKeySpec secretKey = null;

    public void setKey(String base64Key) {
        secretKey = new SecretKeySpec(Base64.getDecoder().decode(base64Key), "AES");
    }

    public void encrypt(File file) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(Files.readAllBytes(file.toPath()));
            Files.write(file.toPath(), encrypted);
        } catch (Exception ex) {
            throw new IllegalStateException("Could not encrypt " + file, ex);
        }
    }
}
