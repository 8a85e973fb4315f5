/*
 * Inflates activity_main under the AppTheme_NoActionBar theme without starting MainActivity. It
 * then checks that each view id MainActivity reads is present and has the type the code casts it
 * to. A layout change that drops or retypes one of these views fails here instead of when the
 * activity runs. The bottom navigation menu is also checked for its five tab ids.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    // MainActivity's layout inflates with its theme and holds the views MainActivity looks up,
    // of the types it casts them to
    @Test
    public void mainLayoutHoldsTheViewsMainActivityUses() {
        // The theme wrapper supplies the theme attributes that the AppCompat and Material widgets
        // in this layout read while inflating; a null parent inflates the layout as a detached
        // root.
        View root = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.AppTheme_NoActionBar)).inflate(R.layout.activity_main, null);
        assertTrue(root instanceof RelativeLayout); // the guide pages get RelativeLayout params

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_layout);
        RecyclerView list = root.findViewById(R.id.listview), links = root.findViewById(R.id.listviewLink);
        WebView web = root.findViewById(R.id.webview), web2 = root.findViewById(R.id.webview2);
        EditText search = root.findViewById(R.id.txtSearch);
        TextView link = root.findViewById(R.id.txtAddLink);
        ViewGroup fragments = root.findViewById(R.id.fragmentContainer);
        // The typed locals already throw ClassCastException at assignment when a type is wrong;
        // this loop adds the null check, both for them and for the ids that are only looked up
        // untyped.
        for (Object v : new Object[]{toolbar, swipe, list, links, web, web2, search, link, fragments,
                root.findViewById(R.id.layerTagSearch), root.findViewById(R.id.btnSearch),
                root.findViewById(R.id.layerAddLink), root.findViewById(R.id.btnAddLink),
                root.findViewById(R.id.btnDeleteLink)})
            assertNotNull(v);
        // Comparing the exact class name means a subclass or any other view in that slot fails the
        // test.
        assertEquals("com.google.android.gms.ads.AdView", root.findViewById(R.id.adView).getClass().getName());

        // Only the presence of each tab item is checked, not its order or its title.
        Menu tabs = ((BottomNavigationView) root.findViewById(R.id.navigation)).getMenu();
        for (int id : new int[]{R.id.navigation_home, R.id.navigation_tag, R.id.navigation_url,
                R.id.navigation_download, R.id.navigation_community})
            assertNotNull(tabs.findItem(id));
    }
}
