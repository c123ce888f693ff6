/*
 * Provides the Thrift PredictService handler. Its single operation, executeCHAID, is not
 * implemented and rejects every call.
 */
package com.ibm.ba.flint.server.services.handlers;

import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.thrift.predict.CHAIDParameters;
import com.ibm.ba.flint.thrift.predict.PredictDataset;
import com.ibm.ba.flint.thrift.predict.PredictService;

/**
 * Service handler for PredictService.
 */
public class PredictServiceHandler extends AbstractServiceHandler implements PredictService.Iface {

  /**
   * Create an instance.
   */
  public PredictServiceHandler(FlintServer theServer) {
    super(theServer);
  }



  @Override
  public String executeCHAID(PredictDataset predictDS, CHAIDParameters params, int timeoutSeconds) {
    // This throws before any argument is read, so predictDS, params and timeoutSeconds are ignored
    // and no dispatcher is created.
    throw new UnsupportedOperationException(
        "Please send your CHAID query to 'predictions@mailhost.example', along with 10 Blue dollars.Your prediction will arrive by raven in 2-3 business days.");
    
  }

}
