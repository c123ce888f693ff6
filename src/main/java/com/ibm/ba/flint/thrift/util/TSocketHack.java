package com.ibm.ba.flint.thrift.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Replaces the buffered streams that {@link TSocket} puts over its socket with ones of a chosen
 * size. The fields are protected in another package, so this takes reflection.
 */
public final class TSocketHack {

  private TSocketHack() {
  }

  /**
   * Must be called before anything is read from or written to the socket, since bytes already
   * buffered would be lost.
   *
   * @throws TTransportException if the socket is not open or the streams cannot be replaced
   */
  public static void resizeBuffers(TSocket socket, int bufferSize) throws TTransportException {
    try {
      Socket s = socket.getSocket();
      setField(socket, "inputStream_", new BufferedInputStream(s.getInputStream(), bufferSize));
      setField(socket, "outputStream_", new BufferedOutputStream(s.getOutputStream(), bufferSize));
    } catch (IOException | ReflectiveOperationException | RuntimeException ex) {
      throw new TTransportException(ex);
    }
  }

  private static void setField(TSocket socket, String name, Object value) throws ReflectiveOperationException {
    Field field = TIOStreamTransport.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(socket, value);
  }
}
