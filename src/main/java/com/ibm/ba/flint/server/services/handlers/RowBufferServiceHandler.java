/*
 * Exposes the row buffer operations of the Thrift RowBufferService: touching, describing, listing,
 * creating, removing, filling and saving buffers. Each method checks its required arguments first.
 * It then builds a request dispatcher with a request type and a description and hands it a
 * callback. The callback takes the BufferManager and Client from the dispatch context, logs with
 * the client id, remote address and request id, and delegates to the manager or to the RowBuffer
 * it looked up. Buffers are addressed by the string id that createRowBuffer returns, so a client
 * creates a buffer, puts batches into it, saves it and may remove it.
 */
package com.ibm.ba.flint.server.services.handlers;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.buffer.BufferManager;
import com.ibm.ba.flint.server.buffer.RowBuffer;
import com.ibm.ba.flint.server.request.RequestTypes;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.buffer.NoSuchRowBufferException;
import com.ibm.ba.flint.thrift.buffer.RowBufferInfo;
import com.ibm.ba.flint.thrift.buffer.RowBufferService;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.Row;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There are no instance fields; each call gets the buffer manager from its own dispatch context
 * rather than from state held by the handler.
 */
public class RowBufferServiceHandler extends AbstractServiceHandler implements RowBufferService.Iface {

  private static final Logger LOGGER = LoggerFactory.getLogger(RowBufferServiceHandler.class);
  
  /**
   * Argument name passed to failMissingRequiredArg by every method that takes a buffer id.
   */
  private static final String ARG_BUFFER_ID = "bufferId";
  
  public RowBufferServiceHandler(FlintServer theServer) {
    super(theServer);
  }
  
  @Override
  public boolean touchRowBuffer(String bufferId) throws TException {
    // StringUtils.isEmpty is true for both null and "", so either value goes to
    // failMissingRequiredArg on the calling thread before any dispatcher is built.
    if (StringUtils.isEmpty(bufferId)) {
      failMissingRequiredArg(ARG_BUFFER_ID);
    }
    
    // The description embeds the id, for example "Touch RowBuffer [id=abc]" for bufferId "abc", so
    // one request can be told apart from others of the same type.
    return newRequestDispatcher(RequestTypes.ROWBUFFER_TOUCH)
        .setDescription("Touch RowBuffer [id="+bufferId+"]")
        .dispatch(context->{
        
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is touching row buffer [bufferId:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          bufferId,
          context.requestId());
      
      // An unknown id or a failed touch reaches the client as false and is logged as a warning. By
      // contrast, get, put, save and remove throw NoSuchRowBufferException.
      if (bufferManager.touchBuffer(bufferId)) {
        return true;
      } else {
        LOGGER.warn("Client [id:{}, address:{}] failed to touch row buffer [bufferId:{}, requestId:{}]",
            client.getClientId(),
            client.getRemoteAddressString(),
            bufferId,
            context.requestId());
        
        return false;
      }
      
    });
    
  }

  @Override
  public RowBufferInfo getRowBuffer(String bufferId) throws TException {
    if (StringUtils.isEmpty(bufferId)) {
      failMissingRequiredArg(ARG_BUFFER_ID);
    }
    
    return newRequestDispatcher(RequestTypes.ROWBUFFER_GET)
        .setDescription("Get RowBuffer [id="+bufferId+"]")
        .dispatch(context->{
          
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is getting info for row buffer [bufferId:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          bufferId,
          context.requestId());
      
      // A null from the manager means it holds no buffer with that id. Checking for it here gives
      // the client NoSuchRowBufferException instead of handing null to toRowBufferInfo.
      RowBuffer buffer = bufferManager.getBuffer(bufferId);
      if (null == buffer) {
        LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent row buffer [bufferId:{}, requestId:{}]",
            client.getClientId(),
            client.getRemoteAddressString(),
            bufferId,
            context.requestId());
        
        throw new NoSuchRowBufferException(bufferId);
      } else {
        return ThriftServerHelper.toRowBufferInfo(buffer);
      }
      
    });
    
  }

  @Override
  public List<RowBufferInfo> getRowBuffers() throws TException {
    
    return newRequestDispatcher(RequestTypes.ROWBUFFER_LIST)
        .setDescription("List RowBuffers")
        .dispatch(context->{
          
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is getting info for all row buffers [requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          context.requestId());
      
      // Each buffer the manager returns is converted in turn to a RowBufferInfo; when the manager
      // holds no buffers, the client receives an empty list.
      return bufferManager.getAllBuffers().stream()
        .map(ThriftServerHelper::toRowBufferInfo)
        .collect(Collectors.toList());
      
    });
    
  }

  @Override
  public String createRowBuffer(RowBufferSpec spec) throws TException {
    // Only a null spec is rejected here; checking what the spec contains is left to
    // BufferManager.createBuffer.
    if (null == spec) {
      failMissingRequiredArg("spec");
    }
    
    return newRequestDispatcher(RequestTypes.ROWBUFFER_CREATE)
        .setDescription("Create RowBuffer")
        .dispatch(context->{
          
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is creating row buffer [spec:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          spec,
          context.requestId());
      
      // The request context goes to the manager along with the spec. The id of the returned buffer
      // is what later calls must send back as bufferId.
      RowBuffer buffer = bufferManager.createBuffer(spec, context);
      
      LOGGER.debug("Client [id:{}, address:{}] created row buffer [bufferId:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          buffer.getId(),
          context.requestId());
      
      return buffer.getId();
      
    });
    
  }

  @Override
  public void removeRowBuffer(String bufferId) throws TException {
    if (StringUtils.isEmpty(bufferId)) {
      failMissingRequiredArg(ARG_BUFFER_ID);
    }
    
    newRequestDispatcher(RequestTypes.ROWBUFFER_REMOVE)
        .setDescription("Remove RowBuffer [id="+bufferId+"]")
        .dispatch(context->{
          
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is removing row buffer [bufferId:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          bufferId,
          context.requestId());
      
      // removeBuffer reports false when nothing was removed. That case becomes
      // NoSuchRowBufferException, so removing an id the manager does not know fails instead of
      // passing silently.
      if (!bufferManager.removeBuffer(bufferId, context)) {
        LOGGER.warn("Client [id:{}, address:{}] attempted to remove non-existent row buffer [bufferId:{}, requestId:{}]",
            client.getClientId(),
            client.getRemoteAddressString(),
            bufferId,
            context.requestId());
        
        throw new NoSuchRowBufferException(bufferId);
      }
      
      // The dispatcher callback returns a value, so this void operation returns null and the
      // method discards it.
      return null;
      
    });
    
  }

  @Override
  public void putRowBufferList(String bufferId, int batchIndex, List<Row> rows) throws TException {
    // Only bufferId is validated here; batchIndex and rows are passed to putRowList unchanged.
    if (StringUtils.isEmpty(bufferId)) {
      failMissingRequiredArg(ARG_BUFFER_ID);
    }
    
    newRequestDispatcher(RequestTypes.ROWBUFFER_PUT_ROWS)
        .setDescription("Put RowBuffer [id="+bufferId+", batch="+batchIndex+"]")
        .dispatch(context->{
          
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is putting a batch of rows [batchIndex:{}] into row buffer [bufferId:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          batchIndex,
          bufferId,
          context.requestId());
      
      RowBuffer buffer = bufferManager.getBuffer(bufferId);
      if (null == buffer) {
        LOGGER.warn("Client [id:{}, address:{}] attempted to update non-existent row buffer [bufferId:{}, requestId:{}]",
            client.getClientId(),
            client.getRemoteAddressString(),
            bufferId,
            context.requestId());
        
        throw new NoSuchRowBufferException(bufferId);
      }
      
      // The timing covers only putRowList, not the lookup or the logging. Duration.toMillis
      // truncates: a put lasting 250.9 ms is logged as 250 ms.
      final Instant putStartTime = Instant.now();
      
      buffer.putRowList(batchIndex, rows, context);
      
      final Duration putDuration = Duration.between(putStartTime, Instant.now());
      
      LOGGER.debug("Client [id:{}, address:{}] put a batch of rows [batchIndex:{}] into row buffer [bufferId:{}, requestId:{}] in {} ms",
          client.getClientId(),
          client.getRemoteAddressString(),
          batchIndex,
          bufferId,
          context.requestId(),
          putDuration.toMillis());
      
      return null;
    });
    
  }

  @Override
  public void putRowBufferAvro(String bufferId, int batchIndex, List<ByteBuffer> avroData) throws TException {
    if (StringUtils.isEmpty(bufferId)) {
      failMissingRequiredArg(ARG_BUFFER_ID);
    }
    
    // Follows the same sequence as putRowBufferList, but the batch arrives as a list of
    // Avro-encoded byte buffers and goes to putAvro. A missing buffer is logged at error level
    // here, where the list variant uses warn.
    newRequestDispatcher(RequestTypes.ROWBUFFER_PUT_AVRO)
        .setDescription("Put RowBuffer [id="+bufferId+", batch="+batchIndex+"]")
        .dispatch(context->{
          
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is putting a batch of rows [batchIndex:{}] into row buffer [bufferId:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          batchIndex,
          bufferId,
          context.requestId());
      
      RowBuffer buffer = bufferManager.getBuffer(bufferId);
      if (null == buffer) {
        LOGGER.error("Client [id:{}, address:{}] attempted to update non-existent row buffer [bufferId:{}, requestId:{}]",
            client.getClientId(),
            client.getRemoteAddressString(),
            bufferId,
            context.requestId());
        
        throw new NoSuchRowBufferException(bufferId);
      }
      
      final Instant putStartTime = Instant.now();
      
      // The ByteBuffers are handed on as received; decoding them into rows is left to the
      // RowBuffer.
      buffer.putAvro(batchIndex, avroData, context);
      
      final Duration putDuration = Duration.between(putStartTime, Instant.now());
      
      LOGGER.debug("Client [id:{}, address:{}] put a batch of rows [batchIndex:{}] into row buffer [bufferId:{}, requestId:{}] in {} ms",
          client.getClientId(),
          client.getRemoteAddressString(),
          batchIndex,
          bufferId,
          context.requestId(),
          putDuration.toMillis());
      
      return null;
    });
    
  }

  @Override
  public void saveRowBuffer(String bufferId, AnySink sink, SaveOptions saveOpts) throws TException {
    if (StringUtils.isEmpty(bufferId)) {
      failMissingRequiredArg(ARG_BUFFER_ID);
    }
    
    // Both required checks run before dispatch. saveOpts is not checked and reaches save as given,
    // possibly null.
    if (null == sink) {
      failMissingRequiredArg("sink");
    }
    
    newRequestDispatcher(RequestTypes.ROWBUFFER_SAVE)
        .setDescription("Save RowBuffer [id="+bufferId+"]")
        .dispatch(context->{
          
      final BufferManager bufferManager = context.flintEnv().getBufferManager();
      final Client client = context.client();
      
      LOGGER.debug("Client [id:{}, address:{}] is saving row buffer [bufferId:{}, sink:{}, saveOpts:{}, requestId:{}]",
          client.getClientId(),
          client.getRemoteAddressString(),
          bufferId,
          sink,
          saveOpts,
          context.requestId());
      
      RowBuffer buffer = bufferManager.getBuffer(bufferId);
      if (null == buffer) {
        LOGGER.error("Client [id:{}, address:{}] attempted to save non-existent row buffer [bufferId:{}, requestId:{}]",
            client.getClientId(),
            client.getRemoteAddressString(),
            bufferId,
            context.requestId());
        
        throw new NoSuchRowBufferException(bufferId);
      }
      
      final Instant saveStartTime = Instant.now();
      
      // Save is timed the same way as the puts, so the logged milliseconds cover only the save to
      // the sink.
      buffer.save(sink, saveOpts, context);
      
      final Duration saveDuration = Duration.between(saveStartTime, Instant.now());
      
      LOGGER.debug("Client [id:{}, address:{}] saved row buffer [bufferId:{}, requestId:{}] in {} ms",
          client.getClientId(),
          client.getRemoteAddressString(),
          bufferId,
          context.requestId(),
          saveDuration.toMillis());
      
      return null;
    });
    
  }

}
