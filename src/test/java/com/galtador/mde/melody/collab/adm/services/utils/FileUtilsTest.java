/*
 * Checks the file helpers on real temporary files: directory size, MD5 checksum, parsing of size
 * settings, and folder lookup with no path.
 */
package com.galtador.mde.melody.collab.adm.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file helpers.
 */
public class FileUtilsTest {

  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();

  @Test
  public void getDirSizeAndGetMD5ChecksumReadTheFiles() throws Exception {
    File dir = temporary.newFolder("dir");
    Files.write(new File(dir, "foo").toPath(), "foo".getBytes());
    new File(dir, "sub/subsub").mkdirs();
    Files.write(new File(dir, "sub/subsub/bar").toPath(), "bar!".getBytes());
    // The sizes of the files are added up across nested folders, so the three-byte and four-byte
    // files give 7.
    assertEquals(7, FileUtils.getDirSize(FileUtils.folder(dir.getPath())));
    assertEquals("acbd18db4cc2f85cedef654fccc4a4d8", FileUtils.getMD5Checksum(new File(dir, "foo")));
  }

  @Test
  public void folderMaxSizeReadsEachUnit() {
    // A bare number or a b suffix means bytes, while k, MB and g multiply by 1024 once, twice and
    // three times, in either case.
    assertEquals(512, FileUtils.folderMaxSize("512"));
    assertEquals(512, FileUtils.folderMaxSize("512b"));
    assertEquals(10 * 1024, FileUtils.folderMaxSize("10k"));
    assertEquals(20 * 1024 * 1024, FileUtils.folderMaxSize("20MB"));
    assertEquals(1024 * 1024 * 1024, FileUtils.folderMaxSize("1g"));
    // A unit with no number, or no setting at all, gives 0.
    assertEquals(0, FileUtils.folderMaxSize("MB"));
    assertEquals(0, FileUtils.folderMaxSize(null));
  }

  @Test
  public void folderOfNoPathIsNull() {
    // Both a null path and an empty path give no folder.
    assertNull(FileUtils.folder(null));
    assertNull(FileUtils.folder(""));
  }
}
