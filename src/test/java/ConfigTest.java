/*
 * Checks three things about ConfigFileStructure: a new, empty file yields an sa administrator
 * whose bcrypt hash matches root and port 12738; a missing file raises FileNotFoundException; and
 * nodes, tunnels, logins and settings survive being written out and parsed back. reload is the
 * shared step. It overwrites the file with the structure's toString text and builds a fresh
 * structure from it, so every assertion after it tests the reader against the writer rather than
 * against in-memory state. Each temporary file is deleted when the JVM exits.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Login.LoginInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * BlueJay.conf as the program writes and reads it.
 */
class ConfigTest {

    static ConfigFileStructure reload(ConfigFileStructure cfs, File file) throws Exception {
        // The try-with-resources closes and so flushes the writer before the file is parsed again,
        // and the file's old content is replaced rather than appended to.
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(cfs.toString());
        }
        return new ConfigFileStructure(file);
    }

    @Test
    void newConfigSignsInSaWithRoot() throws Exception {
        // The temp file exists but is empty; the constructor accepts it and supplies defaults,
        // unlike the missing file in the next test.
        File file = Files.createTempFile("new", ".conf").toFile();
        file.deleteOnExit();
        ConfigFileStructure cfs = new ConfigFileStructure(file);
        LoginInfo sa = cfs.getAdministratorsSection().get(0);
        assertEquals("sa", sa.getUsernameString());
        // The stored password is a bcrypt hash, so it can only be checked with checkpw and not
        // compared as text.
        assertTrue(BCrypt.checkpw("root", sa.getPasswordString()));
        assertEquals(12738, cfs.getPort());
    }

    @Test
    void missingConfigIsAnError() throws Exception {
        // The file named inside the fresh directory is never created, so the constructor has
        // nothing to open.
        File dir = Files.createTempDirectory("conf").toFile();
        dir.deleteOnExit();
        assertThrows(FileNotFoundException.class, () -> new ConfigFileStructure(new File(dir, "missing.conf")));
    }

    @Test
    void configIsReadBackWithTheSamePasswordsAndSettings() throws Exception {
        File file = Files.createTempFile("round", ".conf").toFile();
        file.deleteOnExit();
        ConfigFileStructure cfs = new ConfigFileStructure(file);
        // The node password holds an '=', a space and a non-ASCII letter, all of which a
        // name=value text format has to carry through unchanged.
        cfs.addNode(new DriverInfo((short) 1, "db.local", 5432, "shop", "ann", "p=ss wörd", (short) 3, (short) 7));
        cfs.addTunnel(new TunnelInfo("gate.local", "5432", "15432", "tom", "t0p secret"));
        cfs.addAdministrator(new LoginInfo("boss", BCrypt.hashpw("chief", BCrypt.gensalt())));
        cfs.setPort(14000);
        cfs.setDistributionMethod("power");
        cfs.setRecordsPerBatch("5");
        cfs.setLocalQueries("true");

        ConfigFileStructure read = reload(cfs, file);
        DriverInfo node = read.getNodesSection().get(0);
        assertEquals("p=ss wörd", node.getPwd());
        assertEquals("jdbc:postgresql://db.local:5432/shop", node.getUrl());
        assertEquals(3, node.getPowerFactor());
        assertEquals(1, read.getTunnelsSection().size());
        assertEquals("t0p secret", read.getTunnelsSection().get(0).getPassword());
        // Index 1 because the default sa administrator of a new file stays at index 0 and boss is
        // appended after it.
        assertTrue(BCrypt.checkpw("chief", read.getAdministratorsSection().get(1).getPasswordString()));
        assertEquals(14000, read.getPort());
        assertEquals("power", read.getDistributionMethod());
        // Records per batch is set as the string "5" and reads back as the number 5.
        assertEquals(5, read.getRecordsPerBatch());
        assertTrue(read.isLocalQuery());

        // The third argument true is the flag read back below through isDDLEnabled; a second
        // reload also shows that a file already written once still parses, tunnel password
        // included.
        read.addUser(new LoginInfo("user", BCrypt.hashpw("pw", BCrypt.gensalt()), true));
        read = reload(read, file);
        assertTrue(read.getUsersSection().get(0).isDDLEnabled());
        assertEquals("t0p secret", read.getTunnelsSection().get(0).getPassword());
    }
}
