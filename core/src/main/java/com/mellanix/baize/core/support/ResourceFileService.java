/*
 * Lists and downloads driver files kept in one folder per driver. downloadDriverFile records a
 * progress object under a fresh id and hands the transfer to a pooled thread. The transfer thread,
 * getProgressInfo and cancelDownload all share that object, and its state field is how a cancel
 * reaches the running copy loop. Data is written to a .part file first and moved into place only
 * when the transfer is complete.
 */
package com.mellanix.baize.core.support;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.concurrent.NameThreadFactory;
import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.core.entity.DownloadUrl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Driver files under ${base.path}/driver/&lt;driverName&gt;/, downloaded in the background.
 */
@Component
public class ResourceFileService {

  private static final Logger log = LoggerFactory.getLogger(ResourceFileService.class);

  /**
   * The copy loop keeps going only while the state is RUNNING; any other value ends it.
   */
  private static final String RUNNING = "RUNNING";

  private static final String CANCELED = "CANCELED";

  @Value("${base.path}")
  private String basePath;

  /**
   * download id -> {total, downloaded, state, message, partFile}
   */
  private final Map<String, JSONObject> downloads = new ConcurrentHashMap<>();

  /**
   * The cached pool starts a thread for each concurrent download and reuses idle threads.
   */
  private final ExecutorService executorService = Executors.newCachedThreadPool(new NameThreadFactory("download-%d"));

  public List<String> listDriverFile(String driverName) {
    // listFiles returns null when the folder is missing, which becomes an empty list; the names
    // come back sorted.
    File[] files = driverDir(driverName).listFiles(File::isFile);
    return files == null ? List.of() : Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
  }

  public String downloadDriverFile(DownloadUrl downloadUrl) {
    String url = downloadUrl.getUrl();
    // The file name is the URL's last path segment, so a URL ending in /x.jar saves as x.jar.
    File target = new File(driverDir(downloadUrl.getDriverName()), url.substring(url.lastIndexOf('/') + 1));
    JSONObject progress = new JSONObject();
    // A total of -1 marks an unknown size until the connection reports one.
    progress.put("total", -1L);
    progress.put("downloaded", 0L);
    progress.put("state", RUNNING);
    progress.put("partFile", target.getPath() + ".part");
    String id = UUID.randomUUID().toString();
    // The progress object is stored before the task starts, so a poll can find it at once.
    downloads.put(id, progress);
    executorService.execute(() -> download(url, target, progress));
    return id;
  }

  private void download(String url, File target, JSONObject progress) {
    File partFile = new File(progress.getString("partFile"));
    try {
      target.getParentFile().mkdirs();
      URLConnection connection = URI.create(url).toURL().openConnection();
      // getContentLengthLong gives -1 when the server sends no length.
      progress.put("total", connection.getContentLengthLong());
      long downloaded = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(partFile.toPath())) {
        byte[] buffer = new byte[8192];
        // The state is checked after each read, so a cancel stops the copy within one more buffer.
        for (int n; (n = in.read(buffer)) >= 0 && RUNNING.equals(progress.get("state")); ) {
          out.write(buffer, 0, n);
          downloaded += n;
          progress.put("downloaded", downloaded);
        }
      }
      // This is reached after a cancel: the partial file is removed and the target file is left
      // untouched.
      if (!RUNNING.equals(progress.get("state"))) {
        partFile.delete();
        return;
      }
      // REPLACE_EXISTING lets a new download overwrite an older file of the same name.
      Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      // total is set to the bytes actually received, which fills it in when the size was unknown.
      progress.put("total", downloaded);
      progress.put("state", "DONE");
    } catch (IOException | RuntimeException e) {
      log.error("download {} error: ", url, e);
      partFile.delete();
      progress.put("message", e.toString());
      progress.put("state", "FAILED");
    }
  }

  public JSONObject getProgressInfo(String id) {
    JSONObject progress = downloads.get(id);
    if (progress == null) {
      // An unknown id becomes a 404; otherwise the live shared object is returned, not a copy.
      throw new ServiceException(404, "download not found: " + id);
    }
    return progress;
  }

  /**
   * Stops the download and deletes its part file.
   */
  public void cancelDownload(String id) {
    JSONObject progress = getProgressInfo(id);
    // Downloads that are finished, failed or already canceled are left as they are.
    if (RUNNING.equals(progress.get("state"))) {
      progress.put("state", CANCELED);
      // The download thread also deletes this file once its loop sees the new state.
      new File(progress.getString("partFile")).delete();
    }
  }

  private File driverDir(String driverName) {
    // For example, a base.path of /data and driver mysql give /data/driver/mysql.
    return new File(basePath, "driver" + File.separator + driverName);
  }
}
