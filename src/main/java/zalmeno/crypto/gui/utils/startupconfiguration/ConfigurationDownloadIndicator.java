/*
 * Shows download progress of the client configuration on a StartupConfigurationModel by turning
 * the raw values it receives into a fraction of the set range and passing state text to the model.
 * Set the minimum and maximum before any value arrives.
 */
package zalmeno.crypto.gui.utils.startupconfiguration;

import zalmeno.crypto.gui.model.StartupConfigurationModel;

import it.arubapec.armpclient.update.ProgressIndicator;

public class ConfigurationDownloadIndicator implements ProgressIndicator {

  private double maximum;
  private double minimum;
  private StartupConfigurationModel model;

  @Override
  public void setMaximum(double max) {
    maximum = max;
  }

  @Override
  public void setMinimum(double min) {
    minimum = min;
  }

  @Override
  public void setValue(double value) {

    // The value is scaled into the range from minimum to maximum, so with minimum 0 and maximum
    // 200 a value of 50 is reported as 0.25.
    model.updateProgress((value - this.minimum) / (this.maximum - this.minimum));
  }

  @Override
  public double getValue() {
    return 0;
  }

  @Override
  public void setState(String state) {
   this.model.updateStatus(state);
  }

  @Override
  public String getState() {
    return null;
  }

  public ConfigurationDownloadIndicator(StartupConfigurationModel model){
    this.model = model;
  }
}
