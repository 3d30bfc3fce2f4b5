/*
 * Spring service bean for hashing helpers; md5 returns a 32-character hex digest.
 */
package com.mellanix.baize.service.manage;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

@Service
public class ToolService {

  /**
   * lower-case hex MD5 of the UTF-8 bytes
   */
  public String md5(String value) {
    // A null value throws NullPointerException before any hashing.
    return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
  }
}
