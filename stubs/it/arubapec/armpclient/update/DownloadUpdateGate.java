/* Stand-in for the licence client's gate deciding whether a client update is downloaded (type only). */
package it.arubapec.armpclient.update;

public interface DownloadUpdateGate {
}
