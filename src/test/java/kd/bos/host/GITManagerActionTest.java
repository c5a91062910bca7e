/*
 * Checks the git endpoints under /ierp/git/ and the static clone and pull methods of
 * GITManagerAction against a temporary folder. Before each test the repository root property
 * points at that folder, and after each test it is cleared together with the new-git switch, so
 * tests that change either do not leak. The git helper posts a form and parses the JSON answer,
 * enc and zip produce the {enc}-wrapped values the endpoints decode, and compare asks
 * getConflictFiles about a file in the personal repository folder X. Files are written directly on
 * disk with write before the requests read them.
 */
package kd.bos.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.web.actions.GITManagerAction;

class GITManagerActionTest {

    /**
     * When this switch is "true", requests follow the new-git rules for paths, encoded contents
     * and write-back.
     */
    private static final String NEW_GIT = "devportal.newgit.enable";
    private static final String ROOT = "devportal.gitrepository.root";

    @TempDir
    Path dir;

    /**
     * Requests name paths inside the temp folder, so the root must cover it; a test that moves the
     * root is reset by clearNewGit.
     */
    @BeforeEach
    void rootAtTheTempFolder() {
        System.setProperty(ROOT, dir.toString());
    }

    @AfterEach
    void clearNewGit() {
        System.clearProperty(NEW_GIT);
        System.clearProperty(ROOT);
    }

    static JSONObject git(WebClient web, String method, String... pairs) throws Exception {
        return JSON.parseObject(web.post("/ierp/git/" + method + ".do", WebClient.form(pairs)).body());
    }

    /**
     * Marks text as encoded: "{enc}" followed by the Base64 of its UTF-8 bytes.
     */
    static String enc(String text) {
        return "{enc}" + Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }

    /**
     * Gzips the text, Base64-encodes the bytes, then passes that Base64 text through enc, so the
     * value is Base64 twice under {enc}.
     */
    static String zip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(UTF_8));
        }
        return enc(Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    void write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(UTF_8));
    }

    /**
     * The local copy lives in the folder X under the root; the old layout keeps the remote copy in
     * the sibling folder Xtemp.
     */
    JSONObject compare(WebClient web, String type, String path) throws Exception {
        return git(web, "getConflictFiles", "type", type, "personalgitrepository", dir.resolve("X").toString(),
            "filepath", path);
    }

    @Test
    void comparesLocalAndRemoteFilesOfTheOldLayout() throws Exception {
        // Same relative path in X and Xtemp: X is reported as local content and Xtemp as the
        // remote (svn) side, each named with "Local File" or "Remote File" and the file name.
        write("X/s/a.js", "local js");
        write("Xtemp/s/a.js", "remote js");
        write("X/p.xml", "<l/>");
        write("Xtemp/p.xml", "<r/>");
        WebClient dev = WebClient.signIn("2");
        JSONObject script = compare(dev, "script", "s/a.js");
        assertEquals("local js", script.getString("localecontent"));
        assertEquals("remote js", script.getString("svncontent"));
        assertEquals("Local File a.js", script.getString("localename"));
        assertEquals("Remote File a.js", script.getString("svnname"));
        JSONObject page = compare(dev, "page", "p.xml");
        assertEquals("<l/>", page.getString("localecontent"));
        assertEquals("<r/>", page.getString("svncontent"));
    }

    /**
     * A path climbing out with "..", a file whose type does not match "page", users without
     * developer rights and a root that no longer contains X are each refused.
     */
    @Test
    void compareRefusesClimbingOtherTypesAndNonDevelopers() throws Exception {
        write("X/p.xml", "<l/>");
        write("X/b.txt", "text");
        WebClient dev = WebClient.signIn("2");
        assertEquals("filepath is invalid", compare(dev, "page", "../Xtemp/p.xml").getString("message"));
        JSONObject txt = compare(dev, "page", "b.txt");
        assertEquals(false, txt.get("success"));
        assertTrue(txt.getString("message").contains("b.txt"));
        // User "3" is refused for both page and log compares.
        WebClient none = WebClient.signIn("3");
        assertEquals("no developer permission", compare(none, "page", "p.xml").getString("message"));
        assertEquals("no developer permission", compare(none, "log", "p.xml").getString("message"));
        // With the root moved to dir/other, X lies outside it and the same request becomes
        // invalid.
        System.setProperty(ROOT, dir.resolve("other").toString());
        assertEquals("filepath is invalid", compare(dev, "page", "p.xml").getString("message"));
    }

    @Test
    void comparesMergedMetadataAndNewGitCommits() throws Exception {
        WebClient dev = WebClient.signIn("2");
        // In merge mode both contents are sent zipped: personalgitrepository is the base, shown as
        // the svn side, and gitrepository is the merged text, shown as the local side.
        JSONObject merge = git(dev, "getConflictFiles", "type", "merge", "filepath", "m/bd_x.xml",
            "personalgitrepository", zip("<base/>"), "gitrepository", zip("<merged/>"));
        assertEquals("<base/>", merge.getString("svncontent"));
        assertEquals("<merged/>", merge.getString("localecontent"));
        assertEquals("基准元数据bd_x.xml", merge.getString("svnname"));
        assertEquals("合并元数据bd_x.xml", merge.getString("localename"));
        assertEquals("[\"whitespace\",\"rightarrow\"]", merge.getString("hide"));

        // Under new git the filepath ends with "$$<last commit>$$<current commit>"; each id is
        // shown before the file name followed by a space, or a single space when empty, so
        // "$$c1$$" gives "c1 bd_x.xml" and " bd_x.xml".
        System.setProperty(NEW_GIT, "true");
        String[][] forms = {{"$$$$", " ", " "}, {"$$$$c2", " ", "c2 "}, {"$$c1$$", "c1 ", " "}, {"$$c1$$c2", "c1 ", "c2 "}};
        for (String[] form : forms) {
            JSONObject diff = git(dev, "getConflictFiles", "type", "page", "filepath", "m/bd_x.xml" + form[0],
                "projecturl", zip("<last/>"), "gitrepository", zip("<cur/>"));
            assertEquals(form[1] + "bd_x.xml", diff.getString("svnname"), form[0]);
            assertEquals(form[2] + "bd_x.xml", diff.getString("localename"), form[0]);
            assertEquals("<last/>", diff.getString("svncontent"));
            assertEquals("<cur/>", diff.getString("localecontent"));
        }
        // The log type is answered even for user "3", who is refused every other compare.
        JSONObject log = git(WebClient.signIn("3"), "getConflictFiles", "type", "log", "filepath", "m/bd_x.xml$$c1$$c2",
            "projecturl", zip("<last/>"), "gitrepository", zip("<cur/>"));
        assertEquals("<cur/>", log.getString("localecontent"));
    }

    @Test
    void writesBackToTheOldLayoutAndTheNewGitFolder() throws Exception {
        WebClient dev = WebClient.signIn("2");
        // Old-layout write-back reports success for the script, page and app types.
        for (String type : new String[] {"script", "page", "app"}) {
            assertEquals("{\"success\":true}", dev.post("/ierp/git/updateToLocale.do", WebClient.form("type", type,
                "id", "1", "bizappid", "bd", "content", "c", "personalgitrepository", dir.toString())).body());
        }
        // Under new git the repository must be an {enc} path, bizappid is the file name written
        // inside it, and content is written as is.
        System.setProperty(NEW_GIT, "true");
        JSONObject saved = git(dev, "updateToLocale", "bizappid", "bd_w.js", "content", "NEW",
            "personalgitrepository", enc(dir.resolve("NG").toString()));
        assertEquals(true, saved.get("success"));
        assertEquals("NEW", new String(Files.readAllBytes(dir.resolve("NG/bd_w.js")), UTF_8));
    }

    @Test
    void newGitWriteBackRefusesBadAppOrFolder() throws Exception {
        System.setProperty(NEW_GIT, "true");
        WebClient dev = WebClient.signIn("2");
        String folder = enc(dir.toString());
        String empty = "bizappid or personalGitRepository cannot be empty";
        // A blank bizappid or a missing repository gets the "empty" message; a plain path without
        // {enc} or an {enc} value that fails to decode gets the "invalid" one.
        assertEquals(empty, git(dev, "updateToLocale", "bizappid", " ", "personalgitrepository", folder).getString("message"));
        assertEquals(empty, git(dev, "updateToLocale", "bizappid", "a").getString("message"));
        String invalid = "personalgitrepository is invalid";
        assertEquals(invalid, git(dev, "updateToLocale", "bizappid", "a", "personalgitrepository", dir.toString())
            .getString("message"));
        assertEquals(invalid, git(dev, "updateToLocale", "bizappid", "a", "personalgitrepository", "{enc}%%")
            .getString("message"));
        assertEquals("no developer permission", git(WebClient.signIn("3"), "updateToLocale").getString("message"));
    }

    @Test
    void clonesAndPullsWithJGit() throws Exception {
        String url;
        // The source is a local repository reached by a file URI, so clone and pull need no
        // network; the credentials are passed through unused by a file remote.
        try (Git source = Git.init().setDirectory(dir.resolve("src").toFile()).call()) {
            write("src/a.xml", "<a/>");
            source.add().addFilepattern("a.xml").call();
            source.commit().setMessage("one").call();
            url = dir.resolve("src").toUri().toString();
            String clone = dir.resolve("clone").toString();
            assertEquals("success", GITManagerAction.cloneRepository(url, clone, "u", "p"));
            assertTrue(Files.exists(dir.resolve("clone/a.xml")));

            write("src/b.xml", "<b/>");
            source.add().addFilepattern("b.xml").call();
            source.commit().setMessage("two").call();
            // Pull into an existing clone brings in the second commit.
            GITManagerAction.pull(url, clone, "u", "p");
            assertTrue(Files.exists(dir.resolve("clone/b.xml")));
        }
        // Pull into a folder that does not exist yet still ends with the files present.
        GITManagerAction.pull(url, dir.resolve("fresh").toString(), "u", "p");
        assertTrue(Files.exists(dir.resolve("fresh/b.xml")));
        String missing = dir.resolve("nothing").toUri().toString();
        // Cloning from a URI with no repository returns the error message instead of throwing.
        assertEquals("Invalid remote: origin", GITManagerAction.cloneRepository(missing, dir.resolve("c2").toString(), "u", "p"));
    }
}
