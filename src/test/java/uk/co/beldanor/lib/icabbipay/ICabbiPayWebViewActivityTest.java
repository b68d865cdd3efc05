/*
 * Checks that the pay web screen, opened after login for a registered user with the
 * first-card-launch flag on, loads the server's pay page with a token in its query and has
 * JavaScript on. It also checks that the screen clears that flag, and that Skip starts the home
 * screen and finishes the pay screen.
 */
package uk.co.beldanor.lib.icabbipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.app.AmberApp;

public class ICabbiPayWebViewActivityTest extends AppTest {

    @Test
    public void loadsThePageTheTokenNamesAndSkipGoesHome() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        // The flag is set true first, so the false read further down shows that the screen itself
        // cleared it.
        AmberApp.getSettings().setCardFirstLaunch(true);
        Intent intent = new ICabbiPayWebViewActivity.IntentBuilder(AmberApp.getInstance())
                .addIsFromLoginExtra(true).build();
        ICabbiPayWebViewActivity pay = open(ICabbiPayWebViewActivity.class, intent);

        WebView web = pay.findViewById(R.id.webView);
        // The page URL is not set at once, so the test waits for it before matching. The pattern
        // needs exactly 32 lowercase hex characters after "t=", such as pay/?t= followed by 32
        // digits from 0-9 and a-f.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().matches(SERVER.getBaseUrl() + "pay/\\?t=[0-9a-f]{32}"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(AmberApp.getSettings().getCardFirstLaunch());

        View skip = pay.findViewById(R.id.buttonSkip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pay.isFinishing());
    }
}
