/*
 * Reports the build's version and build time from version.properties on the class path. Every call
 * rereads the file rather than returning the stored field, and synchronized keeps concurrent calls
 * from interleaving their updates to that field.
 */
package com.mellanix.baize.application;

import com.mellanix.baize.core.entity.ProductVersion;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
  * 系统管理
  * <p>
  *
  */
@Component
public class SystemManager {

  private volatile ProductVersion productVersion;

  public synchronized ProductVersion getProductVersion() {
    Properties versionProperties = new Properties();
    try (InputStream versionStream = ProductVersion.class.getClassLoader().getResourceAsStream("version.properties")) {
      if (versionStream == null) {
        // Turning a missing resource into an IOException sends it down the same fallback path as a
        // read error.
        throw new FileNotFoundException("version.properties");
      }
      versionProperties.load(versionStream);
      this.productVersion = new ProductVersion();
      // A key missing from the file leaves the matching value null rather than failing.
      productVersion.setVersion(versionProperties.getProperty("projectVersion"));
      productVersion.setBuildTime(versionProperties.getProperty("buildTime"));

      return this.productVersion;
    } catch (IOException e) {
      // On a read error or a missing file it returns "unknown" with no build time and leaves the
      // stored field unchanged.
      ProductVersion productVersion = new ProductVersion();
      productVersion.setVersion("unknown");
      return productVersion;
    }

  }
}
