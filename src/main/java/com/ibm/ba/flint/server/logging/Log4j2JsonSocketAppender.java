/*
 * Log4j2 plugin that sends each event as a JSON line over TCP to a configured host and port, 4560
 * by default. getWriter connects lazily through tryConnect. A write failure reported to
 * handleAppendError sets connectionError, which makes isConnected false, so the next append tries
 * to reconnect. After an error, new attempts are spaced at least reconnectionDelay milliseconds
 * apart, and events arriving in that gap are dropped. doClose releases the writer and socket, both
 * on stop and before each new connection.
 */
package com.ibm.ba.flint.server.logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.time.Instant;

import org.apache.commons.codec.Charsets;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

@Plugin(name = Log4j2JsonSocketAppender.NAME, category = "Core", elementType = "appender")
public class Log4j2JsonSocketAppender extends AbstractLog4j2JsonAppender {

  public static final String NAME = "JsonSocketAppender";

  private static final int DEFAULT_PORT = 4560;

  /**
   * In milliseconds; compared with Duration.toMillis in tryConnect.
   */
  private static final int DEFAULT_RECONNECTION_DELAY = 30000;

  private String remoteHost;

  /**
   * Null when host resolution failed or no host was set; getWriter then reports an error and drops
   * the event.
   */
  private InetAddress address;

  private int port = DEFAULT_PORT;

  private int reconnectionDelay = DEFAULT_RECONNECTION_DELAY;

  private volatile Socket socket;

  private volatile BufferedWriter writer;

  /**
   * Set on failed writes or connects; it is the signal for a broken link, because
   * Socket.isConnected stays true after a connection once succeeded.
   */
  private volatile boolean connectionError = false;

  /**
   * Updated on every attempt, so the delay counts from the last attempt, not from the first
   * failure.
   */
  private volatile Instant lastConnectAttempt = Instant.now();

  public Log4j2JsonSocketAppender() {
    super(NAME);
  }

  public Log4j2JsonSocketAppender(InetAddress address, int port) {
    this();
    this.address = address;
    this.remoteHost = address.getHostName();
    this.port = port;

    // The address-based constructors try to connect right away; start tries again, and that
    // attempt returns at once if already connected.
    tryConnect();
  }

  public Log4j2JsonSocketAppender(String host, int port) {
    this();
    this.port = port;
    this.address = getAddressByName(host);
    this.remoteHost = host;

    tryConnect();
  }

  @PluginFactory
  public static Log4j2JsonSocketAppender createAppender(
      @PluginAttribute("remoteHost") String remoteHost,
      @PluginAttribute(value = "port", defaultInt = DEFAULT_PORT) int port,
      @PluginAttribute(value = "reconnectionDelay", defaultInt = DEFAULT_RECONNECTION_DELAY) int reconnectionDelay) {
    // The factory only stores settings; the connection is opened when Log4j2 calls start.
    Log4j2JsonSocketAppender appender = new Log4j2JsonSocketAppender();
    appender.setRemoteHost(remoteHost);
    appender.setPort(port);
    appender.setReconnectionDelay(reconnectionDelay);
    return appender;
  }

  private static InetAddress getAddressByName(String host) {
    try {
      return InetAddress.getByName(host);
    } catch (Exception e) {
      StatusLogger.getLogger().error("Could not find address of [" + host + "].", e);
      return null;
    }
  }

  @Override
  public void start() {
    super.start();

    tryConnect();
  }

  @Override
  protected void doClose() {

    if (null != writer) {
      try {
        writer.close();
      } catch (IOException e) {
        // ignore
      } finally {
        // Fields are nulled even when close fails, so the next connect builds a fresh socket and
        // writer.
        writer = null;
      }
    }

    if (null != socket) {
      try {
        socket.close();
      } catch (IOException e) {
        // ignore
      } finally {
        socket = null;
      }
    }

  }

  @Override
  protected Writer getWriter() {
    if (address == null) {
      error("No remote host is set for Log4j2JsonSocketAppender named \"" + getName() + "\".");
      return null;
    }

    if (!isConnected()) {
      if (!tryConnect()) {
        return null;
      }
    }

    return writer;
  }

  @Override
  protected void handleAppendError(Exception error) {
    connectionError = true;

    StatusLogger.getLogger().warn("Detected problem with connection", error);
  }

  synchronized boolean tryConnect() {

    if (isStopped()) {
      return false;
    }

    if (address == null) {
      return false;
    }

    if (isConnected()) {
      return true;
    }

    Instant now = Instant.now();

    // Throttling applies only after an error: with a 30000 ms delay and a failure at t=0, an
    // attempt at t=10s returns false, one at t=31s connects again.
    if (connectionError
        && (Duration.between(lastConnectAttempt, now).toMillis() < reconnectionDelay)) {
      return false;
    }
    lastConnectAttempt = now;

    try {

      // Any old socket is closed before a new one is opened, so a broken connection is not left
      // open.
      doClose();

      socket = new Socket(address, port);
      // Buffered UTF-8 writer; the base class flushes after each event, so the buffering holds one
      // line at a time.
      writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8));

      connectionError = false;

      return true;

    } catch (IOException e) {
      connectionError = true;

      String msg = "Could not connect to remote server at [" + address.getHostName() + ":" + port
          + "].";

      StatusLogger.getLogger().error(msg, e);

      return false;
    }
  }

  public boolean isConnected() {
    return null != socket && socket.isConnected() && !connectionError;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  /**
   * Set the <b>RemoteHost</b> option. The address is resolved immediately and used on the next
   * connection attempt.
   */
  public void setRemoteHost(String host) {
    address = getAddressByName(host);
    remoteHost = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getReconnectionDelay() {
    return reconnectionDelay;
  }

  public void setReconnectionDelay(int delay) {
    // Zero is allowed and means that every append after an error may try to reconnect.
    if (delay < 0) {
      throw new IllegalArgumentException("delay must be >= 0");
    }
    reconnectionDelay = delay;
  }
}
