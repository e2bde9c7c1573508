package com.galtador.mde.melody.collab.adm.services.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class which manage the Files util services
 */
public class FileUtils {

  /**
   * Recursively compute directory size.
   * 
   * @param dir
   *          A Root directory.
   * @return Returns the sum of the file (excludes directory).
   * @throws Exception
   *           when file size is incorrect
   */
  public static long getDirSize(File dir) throws Exception {
    // Only file lengths are summed; directories add nothing themselves. When a plain file is
    // passed, its own length is returned.
    long size = 0;
    if (dir.isFile()) {
      // it is a file return the file size.
      size = dir.length();
    } else {
      // recursively replace all directory with it's size.
      File[] subFiles = dir.listFiles();
      for (File file : subFiles) {
        if (file.isFile()) {
          // Sum the size.
          size += file.length();
        } else {
          // recursively solve child dir that contain sub-dir
          size += getDirSize(file);
        }
      }
    }
    return size;
  }

  /**
   * Returns a folder from a path
   * 
   * @param folderName
   *          : The folder absolute path
   * @return The folder which match the path, null if the path is null or empty
   */
  public static File folder(String folderName) {
    File result = null;

    // A null or empty path gives null rather than a File.
    if (folderName != null && !folderName.isEmpty()) {
      result = new File(folderName);
    }

    return result;
  }

  /**
   * Returns the folder max size based on a value
   * 
   * @param propertyValue
   *          : The property value which match an expression ^([0-9]+)([obkmgOBKMG])?([obOB])?
   * @return The folder max size
   */
  public static long folderMaxSize(String propertyValue) {
    // Examples: "10" gives 10, "10k" gives 10240, "2M" gives 2097152 and "1g" gives 1073741824. An
    // o or b unit, and any trailing text such as the b in "5kb", leaves the multiplier unchanged.
    // Input that does not start with a digit gives 0. Digits too large for a long make
    // Long.valueOf throw NumberFormatException.
    long value = 0;

    if (propertyValue != null && !propertyValue.isEmpty()) {
      // Detect the unit
      Pattern p = Pattern.compile("^([0-9]+)([obkmgOBKMG])?([obOB])?"); //$NON-NLS-1$
      Matcher m = p.matcher(propertyValue);
      if (m.find()) {
        String unit = null;
        if (m.group(2) != null) {
          unit = m.group(2).toLowerCase();
        }
        value = Long.valueOf(m.group(1));
        // Math.pow makes the product a double. The cast back to long saturates at Long.MAX_VALUE
        // for very large values.
        value = (long) (value *//
            ("k".equals(unit)? 1024 : 1) * //$NON-NLS-1$
            ("m".equals(unit)? Math.pow(1024, 2) : 1) * //$NON-NLS-1$
            ("g".equals(unit)? Math.pow(1024, 3) : 1)); //$NON-NLS-1$
      }
    }

    return value;
  }

  /**
   * Creates a checksum for use to identify different files.
   *
   * @param file
   * @return Returns a 128-bit (16 byte) MD5 hash
   * @throws Exception
   */
  public static byte[] createChecksum(File file) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
    try (InputStream is = new FileInputStream(file); InputStream dis = new DigestInputStream(is, md)) {
      // reading the stream to its end feeds the digest
      byte[] buffer = new byte[1024];
      while (dis.read(buffer) != -1) {
        // nothing else to do
      }
    }
    return md.digest();
  }

  /**
   * This method returns the MD5 checksum of a file
   * 
   * @param file
   * @return the MD5 checksum
   * @throws Exception
   */
  public static String getMD5Checksum(File file) throws Exception {
    byte[] b = createChecksum(file);
    String result = ""; //$NON-NLS-1$
    for (byte element : b) {
      // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so each byte
      // becomes two zero-padded digits. For example, 0x0a becomes "10a" and then "0a". The result
      // is 32 lowercase hex characters.
      result += (Integer.toString((element & 0xff) + 0x100, 16).substring(1));
    }
    return result;
  }
}
