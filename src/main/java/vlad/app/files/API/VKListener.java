/*
 * Callbacks that a VKLoader uses to report its start and outcome.
 */
package vlad.app.files.API;

public interface VKListener {
    void start();
    void result(Object result);
    void error(VKException err);
}
