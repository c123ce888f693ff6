/*
 * Provides the shared lifecycle for Spark UI components. initialize stores the SparkUI and the
 * active FlintEnv, then calls the subclass hook. Tabs attached through attachWebUITab and bus
 * listeners added through addMessageBusListener are recorded. terminate can therefore detach and
 * unregister them before it calls doTerminate.
 */
package com.ibm.ba.flint.server.ui;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.bus.Message;
import com.ibm.ba.flint.server.bus.MessageBus;
import com.ibm.ba.flint.server.bus.MessageListener;
import com.ibm.ba.flint.server.bus.MessageListenerTracker;
import com.ibm.ba.flint.spark.SparkUIComponent;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.spark.ui.SparkUI;
import org.apache.spark.ui.WebUITab;

public abstract class BaseUI implements SparkUIComponent {

  /**
   * Holds the tabs attached through attachWebUITab, so terminate detaches exactly those and no
   * others.
   */
  private final List<WebUITab> uiTabs = new LinkedList<>();
  private final MessageListenerTracker busListeners = new MessageListenerTracker();

  private SparkUI sparkUI;
  private FlintEnv flintEnv;

  @Override
  public final void initialize(SparkUI ui) {
    Objects.requireNonNull(ui);
    // Both fields are set before doInitialize runs, so subclass code can call flintEnv() and
    // sparkUI() from inside it.
    FlintEnv env = FlintEnv.getActiveEnv();
    if (null == env) {
      throw new IllegalStateException("Active FlintEnv was not set");
    }
    this.flintEnv = env;
    this.sparkUI = ui;
    doInitialize();
  }

  @Override
  public final void terminate() {
    // The null guards let terminate run even if initialize failed part-way. Registered listeners
    // and tabs are removed before doTerminate clears subclass state.
    if (null != flintEnv) {
      MessageBus bus = flintEnv.getMessageBus();
      // remove listeners
      busListeners.removeAll(bus);
    }
    // remove UI tabs
    if (null != sparkUI) {
      uiTabs.forEach(sparkUI::detachTab);
      uiTabs.clear();
    }
    // tear down
    doTerminate();
  }

  protected abstract void doInitialize();

  protected abstract void doTerminate();

  protected final void attachWebUITab(WebUITab tab) {
    Objects.requireNonNull(tab, "tab must not be null");
    sparkUI().attachTab(tab);
    uiTabs.add(tab);
  }

  final void addMessageBusListener(MessageListener<? extends Message> listener) {
    Objects.requireNonNull(listener, "listener must not be null");
    // The listener returned by the tracker is the one registered on the bus, which lets terminate
    // remove it later.
    flintEnv().getMessageBus().addListener(busListeners.track(listener));
  }

  protected final FlintEnv flintEnv() {
    Objects.requireNonNull(flintEnv, "flintEnv was not set");
    return flintEnv;
  }

  protected final SparkUI sparkUI() {
    Objects.requireNonNull(sparkUI, "sparkUI was not set");
    return sparkUI;
  }
}
