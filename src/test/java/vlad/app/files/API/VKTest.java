/*
 * Runs VK.api against a local TestServer that records each request as path and body and answers
 * with a canned reply. The tests cover reply unwrapping, caching of profiles and groups, request
 * encoding, and the mapping of failures to VKException codes.
 */
package vlad.app.files.API;

import static org.junit.Assert.*;
import static vlad.app.files.TestServer.send;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.TestApp;
import vlad.app.files.TestServer;

@RunWith(RobolectricTestRunner.class)
public class VKTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Prepares ApplicationLoader before the server and VK are set up.
        TestApp.settle(ApplicationLoader.class);
        server = new TestServer();
        // The token "tok" is what later appears as access_token in recorded requests.
        server.pointVK("tok");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends one audio.get call and answers it with HTTP 200 and the given text.
     */
    private JSONObject call(String reply) throws VKException {
        server.answer = exchange -> send(exchange, 200, reply);
        return VK.getInstance().api(new Params("audio.get"));
    }

    /**
     * Returns the VKException code that the reply causes, and fails the test if the call succeeds.
     */
    private int code(int status, String reply) {
        server.answer = exchange -> send(exchange, status, reply);
        try {
            VK.getInstance().api(new Params("audio.get"));
        } catch (VKException e) {
            return e.errorCode;
        }
        throw new AssertionError("no VKException");
    }

    @Test
    public void unwrapsRepliesAndHandsPagesToCache() throws Throwable {
        JSONObject object = call("{\"response\":{\"count\":1,\"items\":[3],"
                + "\"profiles\":[{\"id\":10,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}],"
                + "\"groups\":[{\"id\":20,\"name\":\"Band\",\"screen_name\":\"band\"}]}}");
        // The "response" object comes back without profiles and groups; those two lists go to the
        // page cache instead.
        assertEquals("{\"count\":1,\"items\":[3]}", object.toString());
        TestApp.settle(SQLDatabase.class);
        assertEquals("Ann Lee", ApplicationLoader.getPage(10).name);
        // Groups are stored under negated ids, so group 20 is page -20 and users keep positive
        // ids.
        assertEquals("Band", ApplicationLoader.getPage(-20).name);
        assertTrue(SQLDatabase.getPages().containsKey(-20));

        // A plain number is wrapped as {"id":5}, and an array as {"items":[...]}.
        assertEquals("{\"id\":5}", call("{\"response\":5}").toString());
        assertEquals("{\"items\":[1,{\"id\":2}]}", call("{\"response\":[1,{\"id\":2}]}").toString());
    }

    @Test
    public void postsEncodedParamsWithTokenVersionAndLang() throws Throwable {
        Params params = new Params("audio.search");
        params.put("q", "a b&ё");
        params.put("count", 5);
        VK.getInstance().api(params);
        // Encoding in UTF-8 turns the space into +, & into %26 and ё into %D1%91. After the
        // caller's pairs come access_token, v=5.44 and lang=en.
        assertEquals("/method/audio.search q=a+b%26%D1%91&count=5&access_token=tok&v=5.44&lang=en",
                server.requests.get(0));

        params = new Params("audio.get");
        params.put("access_token", "old");
        params.put("v", "5.0");
        VK.getInstance().api(params);
        // The caller's access_token is overwritten with the session's but keeps its place, while
        // the caller's v=5.0 is left as given.
        assertEquals("/method/audio.get access_token=tok&v=5.0&lang=en", server.requests.get(1));
    }

    @Test
    public void failuresEndAsVKExceptionCodes() throws Exception {
        // An API error yields its error_code. HTTP 500 and a non-JSON body both give 0, and all
        // three calls still reach the server.
        assertEquals(15, code(200, "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}"));
        assertEquals(0, code(500, "{\"response\":1}"));
        assertEquals(0, code(200, "<html>"));
        assertEquals(3, server.requests.size());

        server.pointVK(null);
        // Without a token the call fails with 5 before sending anything, so the request count
        // stays at 3.
        assertEquals(5, code(200, "{\"response\":1}"));
        assertEquals(3, server.requests.size());
    }
}
