/*
 * Checks where SplashActivity sends the user at launch. With no user stored, it stays on
 * LoginActivity showing "Sign in". With a stored user and a saved pool, it opens MainActivity,
 * whose pager and bottom navigation both hold four pages and move together.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.host.AppHost;

/** The launcher's routing, as SplashActivity does it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withoutStoredUserTheAppRestsOnLogin() {
        AppHost host = new AppHost();
        Activity screen = host.launch(SplashActivity.class);
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Sign in"));
    }

    @Test
    public void storedUserWithPoolOpensTheHomeWithItsPages() throws Exception {
        AppHost host = new AppHost();
        // The server URL, the user and the pool are all stored before launch, so SplashActivity
        // finds them when it starts.
        App.getInstance().setServerUrl("http://127.0.0.1:9");
        App.getInstance().setUserJSON(new JSONObject().put("id", "u1").put("email", "jane@example.org"));
        ConnectedPool pool = new ConnectedPool();
        pool.setId("pool-1");
        // The pool is both saved as the current pool and added to the pool list.
        DataManager.getInstance().saveConnectedPool(pool);
        DataManager.getInstance().addConnectedPoolToList(pool);

        Activity screen = host.launch(SplashActivity.class);
        assertEquals(MainActivity.class, screen.getClass());
        MainActivity home = (MainActivity) screen;
        // MainActivity keeps its live instance in a static field, and the launched screen must be
        // that instance.
        assertSame(home, MainActivity.mainActivityInstance);
        assertEquals(4, home.mViewPager.getAdapter().getCount());
        assertEquals(4, home.bottomNavigationView.getMenu().size());
        // Selecting menu item id 2 moves the pager to page 2, so the menu item ids act as page
        // indices.
        home.bottomNavigationView.setSelectedItemId(2);
        assertEquals(2, home.mViewPager.getCurrentItem());
    }
}
