package com.mellanix.baize.application;

import com.mellanix.baize.core.entity.ProductVersion;

import java.io.IOException;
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

  /**
   * Reads version.properties on every call and overwrites the stored productVersion.
   */
  public synchronized ProductVersion getProductVersion() {
    Properties versionProperties = new Properties();
    try {
      versionProperties.load(ProductVersion.class.getClassLoader().getResourceAsStream("version.properties"));
      this.productVersion = new ProductVersion();
      productVersion.setVersion(versionProperties.getProperty("projectVersion"));
      productVersion.setBuildTime(versionProperties.getProperty("buildTime"));

      return this.productVersion;
    } catch (IOException e) {
      // On a read error it returns "unknown" with no build time and leaves the stored field
      // unchanged.
      ProductVersion productVersion = new ProductVersion();
      productVersion.setVersion("unknown");
      return productVersion;
    }

  }
}
