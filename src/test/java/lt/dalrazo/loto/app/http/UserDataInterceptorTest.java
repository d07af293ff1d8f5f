/*
 * Tests UserDataInterceptor on its own by giving it fake OkHttp chains whose responses carry
 * X-User-* headers, and records what it tells a UserStateChangeListener as strings in events. Each
 * answer call is one interception, so the calls in a test form a sequence of site answers, and the
 * UserDataStore singleton holds the user that results from them.
 */
package lt.dalrazo.loto.app.http;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import lt.dalrazo.loto.app.AppTestSupport;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.components.UserStateChangeListener;
import lt.dalrazo.loto.app.entitys.User;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which answers of the site count as a login, a change of the user, or a logout.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataInterceptorTest extends AppTestSupport {

    private final List<String> events = new ArrayList<>();
    /**
     * Built with host "localhost" and the Robolectric application, which app() provides because
     * this field is set before any test method runs.
     */
    private final UserDataInterceptor interceptor = new UserDataInterceptor("localhost", app());

    private static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * The headers are taken as name/value pairs; an odd count makes headers[i + 1] go out of
     * bounds.
     */
    private void answer(String url, String... headers) throws Exception {
        Request request = new Request.Builder().url(url).build();
        Response.Builder response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK");
        for (int i = 0; i < headers.length; i += 2) {
            response.header(headers[i], headers[i + 1]);
        }
        // The proxy answers request() with the fixed request, and every other method, proceed
        // included, with a freshly built copy of the response.
        Interceptor.Chain chain = (Interceptor.Chain) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Interceptor.Chain.class},
                (proxy, method, args) -> method.getName().equals("request") ? request : response.build());
        interceptor.intercept(chain);
    }

    @Test
    public void userHeadersLogInChangeAndLogOut() throws Exception {
        interceptor.addListener(new UserStateChangeListener() {
            public void onLogin(User user) { events.add("login " + user.getUserFirstName() + " " + user.getPushConsent()); }
            public void onUserDataChanged(User user) { events.add("changed " + user.getUserWallet()); }
            public void onLogout() { events.add("logout"); }
        });
        // In this array, index 7 holds the X-User-LName value and index 9 the X-User-Wallet value;
        // the first name is percent-encoded and push consent "0" reaches the listener as false.
        String[] jonas = {"X-User-Id", "101", "X-User-Token", "t", "X-User-FName", "Jo%C5%ABnas", "X-User-LName", "P",
                "X-User-Wallet", "1.00", "X-User-Push-Consent", "0"};
        answer("http://localhost:8080/lt/home", jonas);
        // Changing only the last name must produce no event: the expected list has nothing between
        // login and the wallet change.
        jonas[7] = "Other";
        answer("http://localhost:8080/lt/home", jonas);
        jonas[9] = "2.00";
        answer("http://localhost:8080/lt/home", jonas);
        // The last two answers carry no user headers; together they must yield a single logout and
        // leave the store empty.
        answer("http://example.org/", "X-Other", "1");
        answer("http://localhost:8080/api/terminals/0", "X-Other", "1");

        assertEquals(List.of("login Joūnas false", "changed 2.00", "logout"), events);
        assertEquals(null, UserDataStore.getInstance().getUserData());
    }

    @Test
    public void userHeadersAreStoredAndClearedWithNoListener() throws Exception {
        // With no listener added, user headers are still stored, and an answer without them still
        // clears the store.
        answer("http://localhost:8080/lt/home", "X-User-Id", "101", "X-User-Token", "t", "X-User-FName", "Jonas");
        assertEquals("Jonas", UserDataStore.getInstance().getUserData().getUserFirstName());
        answer("http://localhost:8080/lt/home");
        assertEquals(null, UserDataStore.getInstance().getUserData());
    }
}
