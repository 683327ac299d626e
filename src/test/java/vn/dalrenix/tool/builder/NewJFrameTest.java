package vn.dalrenix.tool.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the window as main() opens it; runs in target/ (Surefire's working directory).
 */
public class NewJFrameTest {

    static final Path INPUT = Path.of("test-input").toAbsolutePath();
    static final Path OUTPUT = Path.of("js-build");
    static final File CONFIG = new File("build_config.properties");
    static final String[] BOXES = {"Version Meta", " Resource Meta", "Encrypt Texture", "Encrypt Script", "Obfuscate Filename", "Ignore <main.js>"};
    static final String[] KEYS = {"VersionFile", "ResourceFile", "EncryptTexture", "EncryptScript", "ObfuscateScriptFilename", "IgnoreMainJS"};

    static NewJFrame firstFrame;
    NewJFrame frame;
    String key = null;

    @BeforeAll
    static void startWithSettingsOfAnEarlierRun() throws Exception {
        deleteTree(INPUT);
        write("main.js", "cc.game.run();");
        write("src/app.js", "var app = 1;");
        write("src/util/helper.js", "var helper = 2;");
        write("script.json", "[\"src/app.js\",\"src/util/helper.js\"]");
        write("res/a.png", "png-a");
        write("res/a.plist", "plist-a");
        write("res/font.png", "png-font");
        write("res/font.fnt", "fnt-font");
        write("res/bg.jpg", "jpg-bg");
        write("sound/s.mp3", "mp3-s");
        write("sound/t.wav", "wav-t");
        write(".hidden", "hidden");

        Properties saved = new Properties();
        saved.setProperty("Input", INPUT.toString());
        saved.setProperty("VersionFile", "false");
        saved.setProperty("EncryptTexture", "true");
        try (var out = Files.newOutputStream(CONFIG.toPath())) {
            saved.store(out, null);
        }
        firstFrame = start();
    }

    @AfterEach
    void dispose() {
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    @Test
    void startFillsSavedSettingsAndANewKey() throws Exception {
        assertEquals(INPUT.toString(), folderField(firstFrame).getText());
        boolean[] expected = {false, true, true, false, false, false};
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(expected[i], button(firstFrame, BOXES[i]).isSelected(), BOXES[i]);
        }
        String key = keyField(firstFrame).getText();
        assertEquals(16, Base64.getDecoder().decode(key).length);
        assertEquals(key, savedConfig().getProperty("SecretKey"));
    }

    @Test
    void buildWithNoOptionCopiesVisibleFilesAndDropsEmptyFolders() throws Exception {
        Files.createDirectories(OUTPUT.resolve("stale/deep"));
        Files.writeString(OUTPUT.resolve("stale/deep/old.txt"), "old");
        build(INPUT.toString());
        Set<String> expected = files(INPUT);
        expected.remove(".hidden");
        expected.add("build_log.txt");
        assertEquals(expected, files(OUTPUT));
        for (String path : files(INPUT)) {
            if (!path.equals(".hidden")) {
                assertArrayEquals(input(path), output(path), path);
            }
        }
        assertFalse(Files.exists(OUTPUT.resolve("stale")));
    }

    @Test
    void buildSavesFolderAndEachCheckbox() throws Exception {
        build(INPUT.toString(), "Version Meta", "Obfuscate Filename");
        Properties saved = savedConfig();
        assertEquals(INPUT.toString(), saved.getProperty("Input"));
        boolean[] expected = {true, false, false, false, true, false};
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(Boolean.toString(expected[i]), saved.getProperty(KEYS[i]), KEYS[i]);
        }
    }

    @Test
    void resourceMetaListsTexturesFontsAndSounds() throws Exception {
        build(INPUT.toString(), " Resource Meta");
        JSONObject resources = new JSONObject(new String(output("resources.json")));
        assertEquals(Set.of(Map.of("img", "res/a.png", "plist", "res/a.plist"), Map.of("img", "res/bg.jpg")),
                new HashSet<>(resources.getJSONArray("texture").toList()));
        assertEquals(Set.of(Map.of("img", "res/font.png", "fnt", "res/font.fnt")), new HashSet<>(resources.getJSONArray("fonts").toList()));
        assertEquals(Set.of("sound/s.mp3", "sound/t.wav"), new HashSet<>(resources.getJSONArray("Sound").toList()));
    }

    @Test
    void versionMetaListsEachFileWithItsMd5() throws Exception {
        build(INPUT.toString(), "Version Meta");
        JSONObject version = new JSONObject(new String(output("version.json")));
        assertEquals(1, version.getInt("versionCode"));
        assertEquals("1.0.0", version.getString("versionName"));
        Set<String> listed = new HashSet<>();
        JSONArray files = version.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            String path = files.getJSONObject(i).getString("path");
            listed.add(path);
            assertEquals(md5(output(path)), files.getJSONObject(i).getString("md5"), path);
        }
        Set<String> expected = files(OUTPUT);
        expected.removeAll(Set.of("version.json", "build_log.txt"));
        assertEquals(expected, listed);
    }

    @Test
    void encryptTextureEncryptsTexturesAndMetaButNotScripts() throws Exception {
        build(INPUT.toString(), "Encrypt Texture", "Version Meta", " Resource Meta");
        for (String path : new String[]{"res/a.png", "res/font.png", "res/bg.jpg", "res/a.plist"}) {
            assertArrayEquals(input(path), decrypt(output(path)), path);
        }
        new JSONObject(new String(decrypt(output("resources.json"))));
        new JSONObject(new String(decrypt(output("version.json"))));
        for (String path : new String[]{"main.js", "src/app.js", "script.json"}) {
            assertArrayEquals(input(path), output(path), path);
        }
    }

    @Test
    void encryptScriptEncryptsEveryScriptAndScriptJson() throws Exception {
        build(INPUT.toString(), "Encrypt Texture", "Encrypt Script");
        for (String path : new String[]{"main.js", "src/app.js", "src/util/helper.js", "script.json"}) {
            assertArrayEquals(input(path), decrypt(output(path)), path);
        }
    }

    @Test
    void obfuscateFilenameMovesAndRenamesScripts() throws Exception {
        build(INPUT.toString(), "Obfuscate Filename");
        String app = "js/" + obfuscated("app.js");
        String helper = "js/" + obfuscated("helper.js");
        String main = obfuscated("main.js");
        assertEquals(Set.of(app, helper, "js/" + main),
                files(OUTPUT).stream().filter(p -> p.endsWith(".js")).collect(Collectors.toSet()));
        assertArrayEquals(input("src/util/helper.js"), output(helper));
        assertArrayEquals(input("main.js"), output("js/" + main));
        assertEquals(List.of(app, helper), new JSONArray(new String(output("script.json"))).toList());
        assertTrue(new String(output("build_log.txt")).contains("Main.JS: " + main));
        assertFalse(Files.exists(OUTPUT.resolve("src")));

        dispose();
        build(INPUT.toString(), "Obfuscate Filename", "Ignore <main.js>");
        assertArrayEquals(input("main.js"), output("js/main.js"));
        assertTrue(new String(output("build_log.txt")).contains("Main.JS: main.js"));
    }

    @Test
    void emptyFolderFieldBuildsNothing() throws Exception {
        deleteTree(OUTPUT);
        frame = start();
        EventQueue.invokeAndWait(() -> {
            folderField(frame).setText("");
            button(frame, "Build").doClick();
        });
        assertTrue(button(frame, "Build").isEnabled());
        Thread.sleep(500);
        assertFalse(Files.exists(OUTPUT));
    }

    @Test
    void failedBuildUnlocksTheWindowAndWritesNoLog() throws Exception {
        String[][] cases = {{"no-such-folder", null}, {INPUT.toString(), "not base64!"}, {INPUT.toString(), "AAAAAAAAAAAAAA=="}};
        for (String[] c : cases) {
            deleteTree(OUTPUT);
            key = c[1];
            build(c[0], "Encrypt Texture");
            assertFalse(Files.exists(OUTPUT.resolve("build_log.txt")), c[0] + " " + c[1]);
            dispose();
        }
    }

    // Opens the window as main() does and sets the folder, the key if one is set and exactly the named checkboxes, then builds
    void build(String folder, String... boxes) throws Exception {
        frame = start();
        EventQueue.invokeAndWait(() -> {
            folderField(frame).setText(folder);
            if (key != null) {
                keyField(frame).setText(key);
            }
            for (String box : BOXES) {
                button(frame, box).setSelected(List.of(boxes).contains(box));
            }
            button(frame, "Build").doClick();
        });
        AbstractButton buildButton = button(frame, "Build");
        for (int i = 0; i < 200 && !buildButton.isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(buildButton.isEnabled(), "build did not end");
    }

    static NewJFrame start() throws Exception {
        List<Frame> before = List.of(Frame.getFrames());
        NewJFrame.main(new String[0]);
        EventQueue.invokeAndWait(() -> { });
        return (NewJFrame) Stream.of(Frame.getFrames()).filter(f -> !before.contains(f)).findFirst().orElseThrow();
    }

    static List<Component> components(NewJFrame f) {
        return List.of(f.getContentPane().getComponents());
    }

    static AbstractButton button(NewJFrame f, String text) {
        return (AbstractButton) components(f).stream()
                .filter(c -> c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text))
                .findFirst().orElseThrow();
    }

    // The text fields in layout order: the one beside the "Folder" label, then the key field
    static JTextField folderField(NewJFrame f) {
        return textFields(f).get(0);
    }

    static JTextField keyField(NewJFrame f) {
        return textFields(f).get(1);
    }

    static List<JTextField> textFields(NewJFrame f) {
        return components(f).stream().filter(c -> c instanceof JTextField).map(c -> (JTextField) c).collect(Collectors.toList());
    }

    static Properties savedConfig() throws Exception {
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG)) {
            saved.load(in);
        }
        return saved;
    }

    byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"));
        return cipher.doFinal(data);
    }

    byte[] key() {
        return Base64.getDecoder().decode(keyField(frame).getText());
    }

    String obfuscated(String name) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(name.getBytes());
        md.update(key());
        return HexFormat.of().formatHex(md.digest()) + ".js";
    }

    static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    static Set<String> files(Path root) throws Exception {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).collect(Collectors.toSet());
        }
    }

    static byte[] input(String path) throws Exception {
        return Files.readAllBytes(INPUT.resolve(path));
    }

    static byte[] output(String path) throws Exception {
        return Files.readAllBytes(OUTPUT.resolve(path));
    }

    static void write(String path, String text) throws Exception {
        Files.createDirectories(INPUT.resolve(path).getParent());
        Files.writeString(INPUT.resolve(path), text);
    }

    static void deleteTree(Path root) throws Exception {
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
