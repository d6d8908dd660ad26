package uk.co.draretra.peacemeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsBothDescriptionsWithClickableLinks() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.description, R.id.description2 }) {
			TextView tv = (TextView) activity.findViewById(id);
			String text = tv.getText().toString();
			assertFalse(text.isEmpty());
			assertFalse(text.contains("<"));
			assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
			Spanned spanned = (Spanned) tv.getText();
			assertEquals(1, spanned.getSpans(0, spanned.length(), URLSpan.class).length);
		}
	}

	@Test
	public void optionsMenuHoldsSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.widget30)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem settings = menu.findItem(R.id.menu_settings);
		assertNotNull(settings);
		assertEquals("Settings", settings.getTitle().toString());
	}
}
