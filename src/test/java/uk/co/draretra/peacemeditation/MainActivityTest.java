/*
 * Robolectric tests that launch MainActivity and check what the user sees. The two descriptions
 * must render as parsed HTML with one link each. The four countdown lines must point at Saturday
 * 17:30 or Sunday 19:00 UTC slots in a month's first or third week, tick down while the screen
 * lives and freeze once it is destroyed. Play must start the packaged track and ignore later taps,
 * and the options menu must offer Settings. Before each test the track's length is registered with
 * the media shadow.
 */
package uk.co.draretra.peacemeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Days may have any number of digits, while hours, minutes and seconds must be exactly two,
	 * matching the zero-padded phrase the schedule tests expect.
	 */
	private static final Pattern COUNTDOWN =
			Pattern.compile("(\\d+) days, (\\d\\d) hours, (\\d\\d) minutes and (\\d\\d) seconds\\.");

	/**
	 * The activity creates its player during setup, so the track's media info must be known before
	 * any activity is built.
	 */
	@Before
	public void registerTrack() {
		// The host knows the packaged track as a three-second clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://uk.co.draretra.peacemeditation/"
				+ R.raw.salome), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void launchShowsBothDescriptionsWithClickableLinks() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.description, R.id.description2 }) {
			TextView tv = activity.findViewById(id);
			String text = tv.getText().toString();
			assertFalse(text.isEmpty());
			// No '<' left in the text means the markup was parsed into spans rather than shown
			// raw.
			assertFalse(text.contains("<"));
			assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
			Spanned spanned = (Spanned) tv.getText();
			assertEquals(1, spanned.getSpans(0, spanned.length(), URLSpan.class).length);
		}
	}

	/**
	 * Turns the phrase back into total seconds, e.g. "1 days, 01 hours, 01 minutes and 01
	 * seconds." gives ((1*24+1)*60+1)*60+1 = 90061; the assertion fails with the whole text as its
	 * message when the phrase is absent.
	 */
	private static long countdownSeconds(TextView tv) {
		Matcher m = COUNTDOWN.matcher(tv.getText());
		assertTrue(tv.getText().toString(), m.find());
		return ((Long.parseLong(m.group(1)) * 24 + Long.parseLong(m.group(2))) * 60
				+ Long.parseLong(m.group(3))) * 60 + Long.parseLong(m.group(4));
	}

	@Test
	public void linesCountDownToTheirMeditationSlots() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		int[] ids = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4 };
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int id : ids) {
			TextView tv = activity.findViewById(id);
			String text = tv.getText().toString();
			// Rejects a line whose text still contains "computed_" instead of a filled-in
			// countdown.
			assertFalse(text, text.contains("computed_"));
			// The slot is now plus the countdown, to the nearest minute.
			long slot = Math.round((System.currentTimeMillis() + countdownSeconds(tv) * 1000) / 60000.0) * 60000;
			// The line must also print that instant in Date.toString form, which uses the default
			// time zone.
			assertTrue(text, text.contains(new Date(slot).toString()));
			// Weekday and time are checked in UTC; DAY_OF_WEEK_IN_MONTH of 1 or 3 means the first
			// or third such weekday, e.g. a Sunday on the 20th is the third when the 6th and 13th
			// were Sundays.
			utc.setTimeInMillis(slot);
			int day = utc.get(Calendar.DAY_OF_WEEK);
			int minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
			assertTrue(text, day == Calendar.SATURDAY && minutes == 17 * 60 + 30
					|| day == Calendar.SUNDAY && minutes == 19 * 60);
			int nth = utc.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			assertTrue(text, nth == 1 || nth == 3);
		}
		TextView first = activity.findViewById(R.id.textView1);
		long before = countdownSeconds(first);
		// Advancing the main looper three seconds runs the activity's posted updates, so the
		// countdown must have dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(countdownSeconds(first) < before);
		// Once the screen is gone its countdowns stop.
		controller.destroy();
		String last = first.getText().toString();
		// Any update still scheduled after destroy would change the text during these three
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(last, first.getText().toString());
	}

	@Test
	public void playStartsTheTrackAndIgnoresTapsWhilePlaying() {
		// A one-slot array lets the lambda hand back the player the activity creates.
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertTrue(activity.getResources().openRawResourceFd(R.raw.salome).getLength() > 0);
		View play = activity.findViewById(R.id.widget30);
		assertEquals("Play", ((TextView) play).getText().toString());
		assertFalse(player[0].isPlaying());
		play.performClick();
		assertTrue(player[0].isPlaying());
		// One second of looper time moves the shadow player's position on, so a second tap that
		// stopped or restarted the track would fail the checks below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		play.performClick();
		assertTrue(player[0].isPlaying());
		assertTrue(player[0].getCurrentPosition() >= 1000);
		controller.destroy();
		// Destroying the activity must release its player, leaving the shadow in END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
	}

	@Test
	public void optionsMenuHoldsSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A PopupMenu is used only to obtain an empty Menu to pass to onCreateOptionsMenu.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.widget30)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem settings = menu.findItem(R.id.menu_settings);
		assertNotNull(settings);
		assertEquals("Settings", settings.getTitle().toString());
	}
}
