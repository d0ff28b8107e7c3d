/*
 * Carries a VK API error code, or the text of a JSON parse error, and turns it into a message from
 * the app's string resources.
 */
package vlad.app.files.API;

import org.json.JSONException;

import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.R;

/**
 * Extends Throwable rather than Exception, so catching Exception does not catch it; callers must
 * name it.
 */
public class VKException extends Throwable {
    public int errorCode;
    private String errorText = null;

    public VKException(int code) {
        errorCode = code;
    }

    public VKException(JSONException e) {
        errorText = String.valueOf(e);
        // Code -2 marks a local JSON failure; its message is set here from the exception text, so
        // getError returns it without a lookup.
        errorCode = -2;
    }

    public String getError() {
        // The text is worked out once and reused on later calls.
        if (errorText != null) return errorText;

        switch (errorCode) {
            case 5:
                errorText = AndroidUtilities.getString(R.string.error5);
                break;
            case 6:
                errorText = AndroidUtilities.getString(R.string.error6);
                break;
            case 7:
                errorText = AndroidUtilities.getString(R.string.error7);
                break;
            case 8:
            // Codes 8 and 100 share one message; codes with no case, such as 0 and -1, get the
            // generic error0 text.
            case 100:
                errorText = AndroidUtilities.getString(R.string.error8);
                break;
            case 9:
                errorText = AndroidUtilities.getString(R.string.error9);
                break;
            case 10:
                errorText = AndroidUtilities.getString(R.string.error10);
                break;
            case 15:
                errorText = AndroidUtilities.getString(R.string.error15);
                break;
            case 201:
                errorText = AndroidUtilities.getString(R.string.error201);
                break;
            default:
                errorText = AndroidUtilities.getString(R.string.error0);
                break;
        }
        return errorText;
    }
}
