/* Stand-in for the licence client's gate deciding whether a downloaded client update is applied (type only). */
package it.arubapec.armpclient.update;

public interface ApplyUpdateGate {
}
