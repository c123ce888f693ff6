/*
 * Serves the dataset Thrift service. Each method first checks its argument on the calling thread
 * and throws GeneralException through failMissingRequiredArg when it is missing. It then builds a
 * RequestDispatcher, tags it with a RequestTypes constant and a readable description, and hands a
 * lambda to dispatch. Inside the lambda, the request context supplies the environment, the client,
 * the request id and the elapsed time, and the work is delegated to the DatasetManager. An unknown
 * name makes get, storage, refresh and remove throw NoSuchDatasetException, while touch returns
 * false instead.
 */
package com.ibm.ba.flint.server.services.handlers;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.dataset.DatasetManager;
import com.ibm.ba.flint.server.dataset.ManagedDataset;
import com.ibm.ba.flint.server.request.RequestTypes;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetInfo;
import com.ibm.ba.flint.thrift.dataset.DatasetService;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.dataset.NoSuchDatasetException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link DatasetService}.
 */
public class DatasetServiceHandler extends AbstractServiceHandler implements DatasetService.Iface {

  /**
   * Routine steps log at debug, and lookups of unknown datasets log at warn.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DatasetServiceHandler.class);

  /**
   * Create an instance.
   */
  public DatasetServiceHandler(FlintServer theServer) {
    super(theServer);
  }

  /**
   * @see com.ibm.ba.flint.thrift.dataset.DatasetService.Iface#getDataset(java.lang.String)
   */
  @Override
  public DatasetInfo getDataset(String name) throws TException {
    // StringUtils.isEmpty rejects null and "" but accepts whitespace, so " " passes this check and
    // reaches the dataset manager.
    if (StringUtils.isEmpty(name)) {
      failMissingRequiredArg("name");
    }

    // Whatever dispatch returns from the lambda becomes the RPC result.
    return newRequestDispatcher(RequestTypes.DATASET_GET)
        .setDescription("Get Dataset [name=" + name + "]")
        .dispatch((context) -> {
          // The environment is taken from the request context rather than from this handler, so
          // the lambda depends only on what dispatch provides.
          DatasetManager datasetManager = context.flintEnv().getDatasetManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is getting info for dataset " +
              "[name:{}, requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              name,
              context.requestId()
              );

          // A null result means the manager holds no dataset under this name.
          ManagedDataset dataset = datasetManager.getDataset(name);
          if (null == dataset) {
            LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent " +
                "dataset [name:{}, requestId:{}]",
                client.getClientId(),
                client.getRemoteAddressString(),
                name,
                context.requestId()
                );

            throw new NoSuchDatasetException(name);
          }
          // The managed dataset is converted to the Thrift DatasetInfo form before it is sent
          // back.
          return ThriftServerHelper.toDatasetInfo(dataset);
        });
  }

  /**
   * @see com.ibm.ba.flint.thrift.dataset.DatasetService.Iface#getDatasets()
   */
  @Override
  public List<DatasetInfo> getDatasets() throws TException {
    return newRequestDispatcher(RequestTypes.DATASET_LIST)
        .setDescription("List Datasets")
        .dispatch((context) -> {
          DatasetManager datasetManager = context.flintEnv().getDatasetManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is getting info for all " +
              "datasets [requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              context.requestId()
              );

          // Each managed dataset is converted, so an empty manager yields an empty list, not an
          // error.
          return datasetManager.getAllDatasets().stream()
              .map(ThriftServerHelper::toDatasetInfo)
              .collect(Collectors.toList())
              ;
        });
  }

  /**
   * @see com.ibm.ba.flint.thrift.dataset.DatasetService.Iface#getDatasetStorage(java.lang.String)
   */
  @Override
  public DatasetStorageInfo getDatasetStorage(String name) throws TException {
    // The same check as getDataset: null or "" is rejected, whitespace is not.
    if (StringUtils.isEmpty(name)) {
      failMissingRequiredArg("name");
    }

    return newRequestDispatcher(RequestTypes.DATASET_STORAGE)
        .setDescription("Get Dataset Storage [name=" + name + "]")
        .dispatch((context) -> {
          DatasetManager datasetManager = context.flintEnv().getDatasetManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is getting storage info for dataset " +
              "[name:{}, requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              name,
              context.requestId()
              );

          // The lookup is the same as in getDataset. Only the value returned differs.
          ManagedDataset managedDataset = datasetManager.getDataset(name);

          if (null == managedDataset) {
            LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent " +
                "dataset [name:{}, requestId:{}]",
                client.getClientId(),
                client.getRemoteAddressString(),
                name,
                context.requestId()
                );

            throw new NoSuchDatasetException(name);
          }
          // The storage info comes straight from the ManagedDataset, with no conversion here.
          return managedDataset.getStorageInfo();
        });
  }

  /**
   * @see com.ibm.ba.flint.thrift.dataset.DatasetService.Iface#prepareDataset(com.ibm.ba.flint.thrift.dataset.DatasetSpec,
   *      com.ibm.ba.flint.thrift.dataset.CacheOptions)
   */
  @Override
  public void prepareDataset(DatasetSpec spec, CacheOptions cacheOpts) throws TException {
    // Only spec itself is checked. Its name is not validated, so a null name shows up as
    // "name=null" in the description.
    if (null == spec) {
      failMissingRequiredArg("spec");
    }

    // spec.getName() is evaluated here, before dispatch, which is why spec must be non-null by
    // this point.
    newRequestDispatcher(RequestTypes.DATASET_PREPARE)
        .setDescription("Prepare Dataset [name=" + spec.getName() + "]")
        .dispatch((context) -> {
          DatasetManager datasetManager = context.flintEnv().getDatasetManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is preparing a " +
              "dataset [spec:{}, cacheOpts:{}, requestId:{}]",
              client.getClientId(),
              client.getRemoteAddressString(),
              spec,
              cacheOpts,
              context.requestId()
              );

          // A null cacheOpts is replaced by a default-constructed CacheOptions, so the manager
          // never receives null options.
          final CacheOptions effectiveCacheOpts;
          if (null != cacheOpts) {
            effectiveCacheOpts = cacheOpts;
          } else {
            effectiveCacheOpts = new CacheOptions();
          }
          
          // The context is passed so the manager can tie the preparation to this request. The
          // success log below runs only if this call returns normally.
          datasetManager.prepareDataset(spec, effectiveCacheOpts, context);
          LOGGER.debug("Client [id:{}, address:{}] has successfully " +
              "prepared dataset [name:{}] in {} ms",
              client.getClientId(),
              client.getRemoteAddressString(),
              spec.getName(),
              context.elapsedTime().toMillis()
              );
          // The lambda has to return a value even for a void RPC, so null stands for no result.
          return null;
        });
  }

  /**
   * @see com.ibm.ba.flint.thrift.dataset.DatasetService.Iface#refreshDataset(java.lang.String)
   */
  @Override
  public void refreshDataset(String name) throws TException {
    // The same null-or-empty name check as the other name-based calls.
    if (StringUtils.isEmpty(name)) {
      failMissingRequiredArg("name");
    }

    newRequestDispatcher(RequestTypes.DATASET_REFRESH)
        .setDescription("Refresh Dataset [name=" + name + "]")
        .dispatch((context) -> {
          DatasetManager datasetManager = context.flintEnv().getDatasetManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is refreshing " +
              "dataset [name:{}, requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              name,
              context.requestId()
              );

          // A false result is treated as an unknown name. Unlike get and remove, this path throws
          // without logging a warning first.
          if (datasetManager.refreshDataset(name, context)) {
            LOGGER.debug("Client [id:{}, address:{}] has successfully " +
                "refreshed dataset [name:{}, requestId:{}] in {} ms",
                client.getClientId(),
                client.getRemoteAddressString(),
                name,
                context.requestId(),
                context.elapsedTime().toMillis()
                );
            return null;
          }

          // Reached only when refreshDataset returned false.
          throw new NoSuchDatasetException(name);
        });
  }

  /**
   * @see com.ibm.ba.flint.thrift.dataset.DatasetService.Iface#touchDataset(java.lang.String)
   */
  @Override
  public boolean touchDataset(String name) throws TException {
    // The same null-or-empty name check as the other name-based calls.
    if (StringUtils.isEmpty(name)) {
      failMissingRequiredArg("name");
    }

    return newRequestDispatcher(RequestTypes.DATASET_TOUCH)
        .setDescription("Touch Dataset [name=" + name + "]")
        .dispatch((context) -> {
          DatasetManager datasetManager = context.flintEnv().getDatasetManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is touching " +
              "dataset [name:{}, requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              name,
              context.requestId()
              );

          // A false result is not an error here: it is logged at info and returned to the client.
          if (datasetManager.touchDataset(name, context)) {
            return true;
          }

          LOGGER.info("Client [id:{}, address:{}] has failed to " +
              "touch dataset [name:{}, requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              name,
              context.requestId()
              );

          return false;
        });
  }

  /**
   * @see com.ibm.ba.flint.thrift.dataset.DatasetService.Iface#removeDataset(java.lang.String)
   */
  @Override
  public void removeDataset(String name) throws TException {
    // The same null-or-empty name check as the other name-based calls.
    if (StringUtils.isEmpty(name)) {
      failMissingRequiredArg("name");
    }

    newRequestDispatcher(RequestTypes.DATASET_REMOVE)
        .setDescription("Remove Dataset [name=" + name + "]")
        .dispatch((context) -> {
          DatasetManager datasetManager = context.flintEnv().getDatasetManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is removing " +
              "dataset [name:{}, requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              name,
              context.requestId()
              );

          // True means the dataset was removed. The RPC then completes with no result.
          if (datasetManager.removeDataset(name, context)) {
            return null;
          }

          LOGGER.warn("Client [id:{}, address:{}] attempted to remove " +
              "non-existent dataset [name:{}, requestId:{}]",
              client.getClientId(), 
              client.getRemoteAddressString(),
              name,
              context.requestId()
              );

          // Reached only when removeDataset returned false, after the warning is logged.
          throw new NoSuchDatasetException(name);
        });
  }
}
