/* Stand-in for the HTTP library's download progress callback: told how many bytes of a download have arrived. */
package it.actalis.ellips.capi.http.arubautils.provider;

public interface DownloadProgressNotifier {

    /**
     * Called as the body of a download arrives.
     *
     * @param bytesRead bytes written so far
     * @param totalBytes the announced length, -1 when the server gives none
     */
    void onProgress(long bytesRead, long totalBytes);
}
