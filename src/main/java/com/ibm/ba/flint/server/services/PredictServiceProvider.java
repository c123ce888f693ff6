/*
 * Publishes the prediction Thrift service, but only when two optional jars are on the class path
 * and their manifests match the configuration. canBeRegistered reads the expected implementation
 * titles from the "flint.predict.modules" setting, loads one known class from each jar, turns each
 * class resource URL into its jar URL, and checks that jar's manifest title and vendor. Any
 * missing setting, class, manifest or mismatch makes it return false, so the registrar skips the
 * service instead of failing. Initialization and teardown do nothing.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.services.handlers.PredictServiceHandler;
import com.ibm.ba.flint.thrift.predict.PredictService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.thrift.TProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictServiceProvider implements IServiceProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(PredictServiceProvider.class);
  /**
   * Appended to a jar URL that has already been cut at its last '!', so the result points at the
   * manifest entry inside that same jar.
   */
  private static final String MANIFEST_RELATIVE_LOCATION = "!/META-INF/MANIFEST.MF";
  private static final String IMPL_TITLE_KEY = "Implementation-Title";
  private static final String IMPL_VENDOR_KEY = "Implementation-Vendor";
  private static final String IMPL_VENDOR_ID_KEY = "Implementation-Vendor-Id";
  /**
   * Expected vendor values for the two jars; they are compared exactly, so any other vendor string
   * rejects the module.
   */
  private static final String SPSS_IMPL_VENDOR_VALUE = "com.ibm.analytics.spss";
  private static final String FLINT_PREDICT_IMPL_VENDOR_VALUE = "com.ibm.ba.flint";

  /**
   * Opens the jar's manifest through a URL and accepts the module only when its title equals the
   * configured title and its vendor equals FLINT_PREDICT_IMPL_VENDOR_VALUE.
   */
  private static boolean isPredictModuleValid(final String flintPredictJarResourcePath,
      final String flintPredictModuleImplTitle) {
    try (final InputStream istream = new URL(flintPredictJarResourcePath + MANIFEST_RELATIVE_LOCATION).openStream()) {
      final Manifest manifest = new Manifest(istream);
      final Attributes mainAttributes = manifest.getMainAttributes();
      final String implementationTitleValue = mainAttributes.getValue(IMPL_TITLE_KEY);
      String implementationVendorValue = mainAttributes.getValue(IMPL_VENDOR_KEY);
      // Some manifests carry only the vendor id attribute, so it is used as a fallback when the
      // vendor attribute is absent.
      if (implementationVendorValue == null) {
        implementationVendorValue = mainAttributes.getValue(IMPL_VENDOR_ID_KEY);
      }
      LOGGER.info("Implementation-Title for flint predict jar file: {}", implementationTitleValue);
      LOGGER.info("Implementation-Vendor for flint predict jar file: {}", implementationVendorValue);

      return flintPredictModuleImplTitle.compareTo(implementationTitleValue) == 0
          && FLINT_PREDICT_IMPL_VENDOR_VALUE.compareTo(implementationVendorValue) == 0;
    } catch (IOException ioe) {
      LOGGER.error("MANIFEST.MF file cannot be read for predict module.", ioe);
      return false;
    }
  }

  /**
   * Same manifest check as for the prediction jar, but compared against the configured second
   * title and SPSS_IMPL_VENDOR_VALUE.
   */
  private static boolean isSPSSModuleValid(final String spssJarResourcePath, final String spssModuleImplTitle) {
    try (final InputStream istream = new URL(spssJarResourcePath + MANIFEST_RELATIVE_LOCATION).openStream()) {
      final Manifest manifest = new Manifest(istream);
      final Attributes mainAttributes = manifest.getMainAttributes();
      final String implementationTitleValue = mainAttributes.getValue(IMPL_TITLE_KEY);
      String implementationVendorValue = mainAttributes.getValue(IMPL_VENDOR_KEY);
      if (implementationVendorValue == null) {
        implementationVendorValue = mainAttributes.getValue(IMPL_VENDOR_ID_KEY);
      }
      LOGGER.info("Implementation-Title for spss assembly jar file: {}", implementationTitleValue);
      LOGGER.info("Implementation-Vendor for spss assembly jar file: {}", implementationVendorValue);

      return spssModuleImplTitle.compareTo(implementationTitleValue) == 0
          && SPSS_IMPL_VENDOR_VALUE.compareTo(implementationVendorValue) == 0;
    } catch (IOException ioe) {
      LOGGER.error("MANIFEST.MF file cannot be read for spss module.", ioe);
      return false;
    }
  }

  @Override
  public String getName() {
    return "PredictService";
  }

  @Override
  public boolean canBeRegistered(final FlintEnv env) {
    final String flintPredictModules = env.getFlintConf().get("flint.predict.modules");
    // An unset property disables the service rather than raising an error.
    if (flintPredictModules == null) {
      LOGGER.warn("No \"flint.predict.modules\" property was defined in FlintConf or is empty.");
      return false;
    }
    LOGGER.info("The value of \"flint.predict.modules\" property is: {}", flintPredictModules);

    // The first entry is the expected title of the prediction jar and the second that of the SPSS
    // jar. String.split drops trailing empty strings, so "a;" gives one entry and is rejected,
    // while ";b" gives two entries, the first empty.
    final String[] predictModules = flintPredictModules.split(";");
    if (predictModules.length != 2) {
      LOGGER.warn("\"flint.predict.modules\" property was defined in FlintConf but cannot be resolved to "
          + "exactly two modules required for predict functionality.");
      return false;
    }

    @SuppressWarnings("unchecked")
    final Class<? extends PredictServiceProvider> theCurrentClass
        = (Class<? extends PredictServiceProvider>) this.getClass();
    // Uses the loader that loaded this provider, so the checked classes are resolved from the same
    // class path the service would run on.
    final ClassLoader theClassLoader = theCurrentClass.getClassLoader();

    try {
      // If either jar is absent, loading fails here and the catch below disables the service.
      final Class<?> theTreeModelBuilderClass = theClassLoader.loadClass("com.ibm.ba.flint.models.TreeModelBuilder");
      final Class<?> theSPSSCHAIDClass = theClassLoader.loadClass("com.ibm.spss.ml.classificationandregression.tree.CHAID");

      // For a class packed in a jar, the resource URL has the form
      // "jar:file:/opt/p.jar!/com/ibm/ba/flint/models/TreeModelBuilder.class".
      final URL theTreeModelBuilderClassResourceURL
          = theTreeModelBuilderClass.getResource(theTreeModelBuilderClass.getSimpleName() + ".class");
      final URL theSPSSCHAIDClassResourceURL
          = theSPSSCHAIDClass.getResource(theSPSSCHAIDClass.getSimpleName() + ".class");

      LOGGER.info("TreeModelBuilder resource URL: {}", theTreeModelBuilderClassResourceURL);
      LOGGER.info("SPSS's CHAID resource URL: {}", theSPSSCHAIDClassResourceURL);

      // Cutting at the last '!' keeps only the jar part, turning the example above into
      // "jar:file:/opt/p.jar".
      final String flintPredictJarResource = theTreeModelBuilderClassResourceURL.toString()
          .substring(0, theTreeModelBuilderClassResourceURL.toString().lastIndexOf('!'));
      final String spssJarResource = theSPSSCHAIDClassResourceURL.toString()
          .substring(0, theSPSSCHAIDClassResourceURL.toString().lastIndexOf('!'));

      // The && stops early, so the SPSS manifest is read only when the prediction jar passes.
      return isPredictModuleValid(flintPredictJarResource, predictModules[0])
          && isSPSSModuleValid(spssJarResource, predictModules[1]);
    } catch (ClassNotFoundException | NoClassDefFoundError cnfe) {
      LOGGER.error("One or more classes required for the predict module cannot be loaded.", cnfe);
      return false;
    }
  }

  @Override
  public void initialize(final FlintEnv env) {
  }

  @Override
  public void terminate() {
  }

  @Override
  public TProcessor getProcessor(final FlintServer flintServer) {
    return new PredictService.Processor<>(new PredictServiceHandler(flintServer));
  }
}
