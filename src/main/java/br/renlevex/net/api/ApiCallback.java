package br.renlevex.net.api;

/**
 * Receives what a RequestTask brings back. type is the action the task was started with, and args[0]
 * is "1" when the result came from the local cache and "0" when it came from the server.
 */
public interface ApiCallback {
    void onResponse(String result, String type, String... args);

    /**
     * Called when a request could not reach the server; screens that show no offline state keep
     * this default.
     */
    default void onConnectionError(String status, String type) {
    }
}
