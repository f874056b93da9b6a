package ir.obrelin.doqa;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

/**
 * The start of the app: the launcher, with no stored user, opens LoginActivity; a login opens
 * MainActivity with the server's content. Prints what each screen shows, so that
 * `mvn test -Dtest=StartAppTest -Ddoqa.api=http://127.0.0.1:8080/` runs the app against a
 * separately started replacement.
 */
public class StartAppTest extends AppTest {

    @Test
    public void launcherOpensLoginThenMain() {
        // Waits because MainActivity may open before its list is filled. It continues once the
        // adapter holds more than one row, so the printed texts include the server's content.
        NoInternetActivity launcher = start(NoInternetActivity.class);
        LoginActivity login = next(launcher, LoginActivity.class);
        System.out.println("LoginActivity shows: " + shownTexts(login));

        type(login, R.id.Username, "ali");
        type(login, R.id.Password, "ali12345");
        login.findViewById(R.id.loginholder).performClick();
        MainActivity main = next(login, MainActivity.class);
        final ListView blog = (ListView) main.findViewById(R.id.QuestionList);
        // Checks the login itself and not just that MainActivity opened: the stored user must be
        // the one typed in.
        await(() -> blog.getAdapter() != null && blog.getAdapter().getCount() > 1);
        System.out.println("MainActivity shows: " + shownTexts(main));
        assertTrue(main.currentUser != null && "ali".equals(main.currentUser.getUsername()));
    }
}
