/*
 * Tests the environment-variable and properties-file password suppliers. Both take a full
 * property-style name built from the prefix of the file-property name, return the Base64-decoded
 * characters and reject unknown names with IllegalArgumentException. FileSupplier reads its path
 * from a system property when it is constructed, so each test sets that property before
 * construction and the after-each hook clears it.
 */
package com.raltarex.ism.obfuscate.supplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plain suppliers. The pom's Surefire settings give the test JVM IAC_MASTER_STOREPASS (the
 * Base64 form of "store-secret") and leave IAC_MASTER_KEYPASS unset.
 */
class SupplierTest
{
    /**
     * PREFIX keeps everything up to and including the last dot of the file property's name, so a
     * name "a.b.c" would give "a.b."; the two password names below share that namespace.
     */
    static final String PREFIX = FileSupplier.PROP_ISM_MASTER_PASSFILE.substring(0,
            FileSupplier.PROP_ISM_MASTER_PASSFILE.lastIndexOf('.') + 1);
    static final String STOREPASS = PREFIX + "master-storepass";
    static final String KEYPASS = PREFIX + "master-keypass";

    @AfterEach
    void clearProperty()
    {
        // FileSupplier reads this property in its constructor; clearing it keeps one test's file
        // from reaching fileSupplierErrors, whose first check needs the property unset.
        System.clearProperty(FileSupplier.PROP_ISM_MASTER_PASSFILE);
    }

    @Test
    void envSupplierDecodesVariables()
    {
        EnvSupplier supplier = new EnvSupplier();
        assertArrayEquals("store-secret".toCharArray(), supplier.getPassword(STOREPASS));
        // An unset variable gives null rather than an exception, while an unknown name throws with
        // the name in the message.
        assertNull(supplier.getPassword(KEYPASS));
        assertThrows(IllegalArgumentException.class, () -> supplier.getPassword(" "));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> supplier.getPassword(PREFIX + "other"));
        assertTrue(e.getMessage().contains(PREFIX + "other"));
    }

    @Test
    void fileSupplierReadsPropertiesFile(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("pass.properties");
        // The Base64 text is plain ASCII, so the file charset doesn't affect it; the é checks that
        // the decoded bytes are read back as UTF-8.
        Files.writeString(file, STOREPASS + "=" + b64("s\u00e9cret") + "\n" + KEYPASS + "=" + b64("key") + "\n",
                StandardCharsets.ISO_8859_1);
        System.setProperty(FileSupplier.PROP_ISM_MASTER_PASSFILE, file.toString());
        FileSupplier supplier = new FileSupplier();
        assertArrayEquals("s\u00e9cret".toCharArray(), supplier.getPassword(STOREPASS));
        assertArrayEquals("key".toCharArray(), supplier.getPassword(KEYPASS));
        assertThrows(IllegalArgumentException.class, () -> supplier.getPassword(PREFIX + "other"));
    }

    @Test
    void fileSupplierErrors(@TempDir Path dir)
    {
        // The constructor fails in three ways, checked in order: the property is unset, the path
        // doesn't exist (the message holds the absolute path), or the path is a directory, which
        // exists but can't be read as a file.
        IllegalArgumentException noProperty = assertThrows(IllegalArgumentException.class, FileSupplier::new);
        assertTrue(noProperty.getMessage().contains("not set"));

        File missing = dir.resolve("missing.properties").toFile();
        System.setProperty(FileSupplier.PROP_ISM_MASTER_PASSFILE, missing.getPath());
        IllegalArgumentException noFile = assertThrows(IllegalArgumentException.class, FileSupplier::new);
        assertTrue(noFile.getMessage().contains(missing.getAbsolutePath()));

        System.setProperty(FileSupplier.PROP_ISM_MASTER_PASSFILE, dir.toString());
        IllegalArgumentException unreadable = assertThrows(IllegalArgumentException.class, FileSupplier::new);
        assertTrue(unreadable.getMessage().contains("could not be read"));
    }

    static String b64(String text)
    {
        // UTF-8 bytes in Base64, the encoding the suppliers are expected to undo.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
