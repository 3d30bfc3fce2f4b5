/*
 * Sets process-wide fastjson serialization defaults, prints each installed file system provider,
 * starts the Spring context, and then hands the main thread to one of two request bridges. When
 * bridge.type is "native", the stdin bridge runs until it returns and the process exits with the
 * context's exit code. Otherwise the socket bridge's blocking selector loop takes over.
 */
package com.mellanix.baize.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.file.spi.FileSystemProvider;
import java.util.ServiceLoader;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;

/**
 * Scans every package under com.mellanix.baize, so beans from the required common, core and
 * service modules are picked up too.
 */
@ComponentScan("com.mellanix.baize")
@SpringBootApplication
public class BaizeApplication {

  public static void main(String[] args) {

    // These masks join the global defaults, so they reach every JSON.toJSONString call, such as
    // NativeIOBridge.send, without each caller passing them.
    JSON.DEFAULT_GENERATE_FEATURE |= SerializerFeature.WriteEnumUsingToString.getMask();
    JSON.DEFAULT_GENERATE_FEATURE |= SerializerFeature.DisableCircularReferenceDetect.getMask();
    JSON.DEFAULT_GENERATE_FEATURE |= SerializerFeature.WriteDateUseDateFormat.getMask();

    // Dates are formatted with this pattern because WriteDateUseDateFormat was enabled just above.
    JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    ServiceLoader<FileSystemProvider> loader = ServiceLoader.load(FileSystemProvider.class);

    // Prints one line per file system provider found through ServiceLoader, naming its class.
    loader.stream().forEach(provider -> {
      System.out.println("fs: " + provider.get().getClass().getName());
    });

    ConfigurableApplicationContext applicationContext = SpringApplication.run(BaizeApplication.class, args);
    if ("native".equals(applicationContext.getEnvironment().getProperty("bridge.type"))) {
      // reads requests from stdin until an "exit" line, then the process ends
      applicationContext.getBean(NativeIOBridge.class).start();
      // Exiting here keeps the socket bridge below from ever starting in native mode.
      System.exit(SpringApplication.exit(applicationContext));
    }
    SocketBridge socketBridge = applicationContext.getBean(SocketBridge.class);
    // Blocks on the selector loop until SocketBridge.close clears its running flag.
    socketBridge.start();
  }

}
