/*
 * Checks that VKException maps error codes to string resources, and that wrapping a JSONException
 * gives code -2 with the cause's text.
 */
package vlad.app.files.API;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.R;

@RunWith(RobolectricTestRunner.class)
public class VKExceptionTest {
    @Test
    public void codesGiveTheirTexts() {
        assertEquals(AndroidUtilities.getString(R.string.error8), new VKException(8).getError());
        // Code 100 shares code 8's message.
        assertEquals(AndroidUtilities.getString(R.string.error8), new VKException(100).getError());
        // A code with no message of its own, such as 404, falls back to error0.
        assertEquals(AndroidUtilities.getString(R.string.error0), new VKException(404).getError());

        JSONException cause = new JSONException("Value x is not a JSONObject");
        // Wrapping the parse error sets code -2 and uses the cause's toString as the text.
        VKException e = new VKException(cause);
        assertEquals(-2, e.errorCode);
        assertEquals(cause.toString(), e.getError());
    }
}
