/* Stand-in for the licence client's progress callback: a value within a range, and a state text. */
package it.arubapec.armpclient.update;

public interface ProgressIndicator {

    void setMaximum(double max);

    void setMinimum(double min);

    void setValue(double value);

    double getValue();

    void setState(String state);

    String getState();
}
