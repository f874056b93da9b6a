package ir.obrelin.doqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ir.obrelin.doqa.API.ApiClient;
import retrofit.RestAdapter;
import webservice.WebService;

/**
 * Base of the app's tests: the web-service replacement runs on a free port of this machine, the
 * API setting points at it (or at the one that -Ddoqa.api names), and the helpers drive screens
 * the way a person does, waiting for the server's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so one server is started per test JVM and all tests share it and its data.
     */
    protected static WebService server;

    @Before
    public void startServer() throws Exception {
        if (server == null && System.getProperty("doqa.api") == null) {
            // Port 0 lets the system pick a free port.
            server = WebService.start(0);
            System.setProperty("doqa.api", "http://127.0.0.1:" + server.port() + "/");
        }
        if (server != null) {
            // Clears the failure injection a previous test may have left on.
            server.downPath = null;
            server.downHits.set(0);
            server.downJson = false;
        }
    }

    /**
     * Lets the requests still in flight reply before the test ends: a reply that came later would
     * run while Robolectric sets up the next test, when no application exists.
     */
    @After
    public void finishRequests() throws Exception {
        // Reads private fields of ApiClient and RestAdapter by reflection; renaming either field
        // breaks this at run time.
        Field adapterField = ApiClient.class.getDeclaredField("restAdapter");
        adapterField.setAccessible(true);
        RestAdapter adapter = (RestAdapter) adapterField.get(null);
        // Null when the test made no request at all.
        if (adapter == null) return;
        Field executorField = RestAdapter.class.getDeclaredField("httpExecutor");
        executorField.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) executorField.get(adapter);
        // Two quiet checks in a row are needed. A request can finish and post its reply just after
        // one check found the executor and looper both idle.
        boolean[] quietBefore = {false};
        await(() -> {
            boolean quiet = requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            boolean settled = quiet && quietBefore[0];
            quietBefore[0] = quiet;
            return settled;
        });
    }

    /** Runs the main looper until the condition holds (server replies arrive on it). */
    protected static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                // 15 s limit. An AssertionError raised here is not an Exception, so it passes
                // through the catch below unchanged.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Runs what server replies have posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition fail the test instead of needing a throws clause at
            // each call.
            throw new AssertionError(e);
        }
    }

    /** Lets the delayed retries (2 s) of the screens run. */
    protected static void later(long seconds) {
        // Advances the looper clock, so messages posted with a delay of up to that many seconds
        // run at once.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the activity to start the next screen, checks its class and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeks first; getNextStartedActivity then takes the intent off the queue, so the same
        // start is not seen twice.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in through LoginActivity and returns the MainActivity it opens. */
    protected static MainActivity signIn(String username, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.Username, username);
        type(login, R.id.Password, password);
        login.findViewById(R.id.loginholder).performClick();
        return next(login, MainActivity.class);
    }

    /** The texts that the screen shows, in order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A GONE or INVISIBLE view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static List<String> shownTexts(Activity activity) {
        assertNotNull(activity);
        return shownTexts(activity.getWindow().getDecorView());
    }
}
