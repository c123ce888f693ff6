/*
 * Configures Log4j2 in three steps, where a later step overrides an earlier one: load a base
 * configuration, apply "log4j.logger.*" system properties, then apply levels set by code. The base
 * configuration comes from the "log4j.configuration" system property when it resolves to a
 * readable resource, otherwise from a bundled default resource. Override setters only record
 * values; they take effect on the next configure call.
 */
package com.ibm.ba.flint.server.logging;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class Log4j2Configurator {

  private static final String LOG4J_DEFAULTS_RESOURCE = "/log4j2-defaults.xml";
  private static final String LOG4J_CONFIGURATION_PROP = "log4j.configuration";

  /**
   * Logger levels set by code; setOverrideLoggerLevels replaces the whole map.
   */
  private final Map<String, Level> overrideLoggerLevels = new HashMap<>();

  private String baseConfigResource;

  private Level overrideRootLevel = null;

  public Log4j2Configurator() {
    // Chosen once at construction; a property that is unset, empty, unresolvable or unreadable
    // falls back to the default resource.
    this.baseConfigResource = System.getProperty(LOG4J_CONFIGURATION_PROP);
    
    if (!resourceExists(baseConfigResource)) {
      baseConfigResource = LOG4J_DEFAULTS_RESOURCE;
    }
  }

  private static boolean resourceExists(String resource) {

    URL url = getResourceUrl(resource);

    if (null == url) {
      return false;
    }

    try {
      // Existence is proven by opening and closing a stream; only IOException counts as missing.
      url.openStream().close();
      return true;
    } catch (IOException ex) {
      return false;
    }

  }

  private static URL getResourceUrl(String resource) {

    if (StringUtils.isEmpty(resource)) {
      return null;
    }

    try {
      URL url = new URL(resource);

      // Only a string that parses as a URL with both a protocol and a path is used as a URL, for
      // example "file:/etc/log4j2.xml".
      if (StringUtils.isNoneEmpty(url.getProtocol())
            && StringUtils.isNoneEmpty(url.getPath())) {
          return url;
      }

    } catch (MalformedURLException ex) {
      // ignore
    }

    // Anything else, such as "/log4j2-defaults.xml", is looked up on the classpath relative to
    // this class, where a leading slash means the classpath root.
    return Log4j2Configurator.class.getResource(resource);
  }


  public void configure() {
    configureFromBaseConfigResource();
    setLoggerLevelsFromSysProps();
    setLoggerLevelsFromOverrides();
  }

  private void configureFromBaseConfigResource() {

    URL url = getResourceUrl(baseConfigResource);

    if (null == url) {
      // Errors go to System.err because logging may not be set up yet; the other level steps in
      // configure still run.
      System.err.println("[Log4j2Configurator] Failed to resolve Log4J2 configuration: "+baseConfigResource);
      return;
    }

    try {
      Configurator.reconfigure(url.toURI());
    } catch (URISyntaxException ex) {
      System.err.println("[Log4j2Configurator] Failed to load Log4J2 configuration: "+baseConfigResource);
      ex.printStackTrace(System.err);
    }
  }

  private static void setLoggerLevelsFromSysProps() {

    final String log4jPrefix = "log4j.logger.";

    for (String propertyName : System.getProperties().stringPropertyNames()) {
      if (propertyName.startsWith(log4jPrefix)) {
        // Example: "-Dlog4j.logger.org.apache.spark=WARN" gives logger "org.apache.spark" at WARN.
        final String loggerName = propertyName.substring(log4jPrefix.length());
        final String levelName = System.getProperty(propertyName, null);
        // The level is parsed with the log4j 1 Level API and converted with getVersion2Level; a
        // name that does not parse gives null and the property is skipped.
        final Level level = Level.toLevel(levelName, null);

        if (!StringUtils.isEmpty(levelName) && (null != level)) {

          // The logger name "root" addresses the root logger. Levels go on logger configs so that
          // descendant loggers inherit them.
          if ("root".equals(loggerName)) {
            Configurator.setRootLevel(level.getVersion2Level());
          } else {
            Configurator.setLevel(loggerName, level.getVersion2Level());
          }
        }
      }
    }
  }

  private void setLoggerLevelsFromOverrides() {
    // These run last in configure, so they win over both the base file and the system properties.
    if (null != overrideRootLevel) {
      Configurator.setRootLevel(overrideRootLevel.getVersion2Level());
    }

    overrideLoggerLevels.forEach((loggerName, level) -> {
      Configurator.setLevel(loggerName, level.getVersion2Level());
    });
  }


  public void setOverrideRootLevel(Level level) {
    overrideRootLevel = level;
  }

  public void setOverrideLoggerLevels(Map<String, Level> loggerLevels) {
    // A null map clears all recorded overrides.
    overrideLoggerLevels.clear();

    if (null != loggerLevels) {
      overrideLoggerLevels.putAll(loggerLevels);
    }
  }


}
