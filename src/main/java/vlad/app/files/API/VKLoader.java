/*
 * Runs a subclass's background() work on a new thread and reports back to a VKListener. start() is
 * called from the constructor on the creating thread. result or error is posted to the UI thread
 * once background() ends. Nothing runs in the background until execute() starts the thread.
 */
package vlad.app.files.API;

import org.json.JSONException;

import vlad.app.files.Help.AndroidUtilities;

public abstract class VKLoader {
    protected abstract Object background() throws VKException, JSONException;

    private Thread thread;
    private VKListener onVkApiListener;

    public VKLoader(VKListener _onVkApiListener) {
        onVkApiListener = _onVkApiListener;
        // start() fires at construction, before execute() is called.
        onVkApiListener.start();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Object _resultVK = null;
                try {
                    _resultVK = background();
                } catch (final VKException err) {
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onVkApiListener.error(err);
                        }
                    });
                    // Returning here skips the result posting, so the listener gets exactly one
                    // callback.
                    return;
                } catch (final JSONException err) {
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // JSON failures are wrapped as code -2 by the
                            // VKException(JSONException) constructor.
                            onVkApiListener.error(new VKException(err));
                        }
                    });
                    return;
                }

                final Object resultVK = _resultVK;
                // A null result is reported as an error with code -1, not as result(null).
                if(resultVK != null)
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onVkApiListener.result(resultVK);
                        }
                    });
                else
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onVkApiListener.error(new VKException(-1));
                        }
                    });
            }
        });
    }

    public void execute() {
        // A Thread can be started only once, so calling execute() a second time on the same loader
        // throws IllegalThreadStateException.
        thread.start();
    }
}
