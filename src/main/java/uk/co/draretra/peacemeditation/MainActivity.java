/*
 * Shows a screen that counts down to the next four scheduled meditation sessions, shows two HTML
 * descriptions with clickable links, and plays a bundled audio track when one view is tapped.
 * onCreate gets the session dates from getNextFourMeditations and turns them into delays with
 * getMillisecUntilNextNMeditations. It then starts one CountDownTimer per slot, and each timer
 * rewrites its matching TextView every second. The timers and the MediaPlayer are kept in fields
 * so that onDestroy can cancel and release them.
 */
package uk.co.draretra.peacemeditation;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends Activity {

	/**
	 * Created in onCreate and released in onDestroy, so it must not be used after the activity is
	 * destroyed.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Holds one timer per countdown slot, in the same order as the TextViews, so that onDestroy
	 * can cancel every one.
	 */
	private final ArrayList<CountDownTimer> timers = new ArrayList<CountDownTimer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Each fragment holds the placeholders computed_date and computed_countdown, which the
		// timers' onTick replaces.
		final String medSentence1 = getString(R.string.peace_med_1_sentence_fragment);
		final String medSentence2 = getString(R.string.peace_med_2_sentence_fragment);
		final String medSentence3 = getString(R.string.peace_med_3_sentence_fragment);
		final String medSentence4 = getString(R.string.peace_med_4_sentence_fragment);
		final String descriptionHtml = getString(R.string.description);
		final String description2Html = getString(R.string.description2);

		// Make the links in the HTML descriptions clickable.
		TextView tvDescription = findViewById(R.id.description);	
		tvDescription.setClickable(true);
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView tvDescription2 = findViewById(R.id.description2);	
		tvDescription2.setClickable(true);
		tvDescription2.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Html.fromHtml turns the markup into spans, and the LinkMovementMethod set above makes
		// the link spans respond to taps.
		tvDescription.setText(Html.fromHtml(descriptionHtml));
		tvDescription2.setText(Html.fromHtml(description2Html));

		// Index i here, in nextFourMeds and in nextFourMedsMilli always refers to the same
		// meditation.
		final ArrayList<TextView> tvList = new ArrayList<TextView>();
		tvList.add(findViewById(R.id.textView1)); // TODO - look at using a view holder and/or list view as this is just hard coded index and will be prone to error
		tvList.add(findViewById(R.id.textView2));
		tvList.add(findViewById(R.id.textView3));
		tvList.add(findViewById(R.id.textView4));

		// Always holds exactly four dates, which the timers below rely on when they read indices 0
		// to 3.
		final ArrayList<Date> nextFourMeds = getNextFourMeditations();
		ArrayList<Long> nextFourMedsMilli = getMillisecUntilNextNMeditations(nextFourMeds);
		
		mPlayer = MediaPlayer.create(this, R.raw.salome);
		
		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.widget30:
					// A tap while the track is already playing does nothing. Exceptions from
					// prepare are only printed, and start is still called.
					if (!mPlayer.isPlaying()) {
						// prepare the MediaPlayer
						try {
							mPlayer.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mPlayer.start();
					}
					break;
				}
			}
		};
		findViewById(R.id.widget30).setOnClickListener(handler);
		
		// The 1000 ms interval updates the text about once a second. onTick rebuilds the text from
		// the untouched template each time, so the placeholders are always there to replace.
		timers.add(new CountDownTimer(nextFourMedsMilli.get(0), 1000) {
			private String sentence;
			public void onTick(long millisUntilFinished) {
				sentence = medSentence1;
				// Date.toString formats the instant in the device's default time zone.
				sentence = sentence.replaceAll("computed_date", nextFourMeds.get(0).toString());
				sentence = sentence.replaceAll("computed_countdown", getRelativeTimeAsString(millisUntilFinished));
				tvList.get(0).setText(Html.fromHtml(sentence));
			}
			public void onFinish() {
				// When the countdown reaches zero, the whole sentence is replaced with a fixed
				// message.
				tvList.get(0).setText("It has begun!");
			}
		}.start());
		timers.add(new CountDownTimer(nextFourMedsMilli.get(1), 1000) {
			private String sentence;
			public void onTick(long millisUntilFinished) {
				sentence = medSentence2;
				sentence = sentence.replaceAll("computed_date", nextFourMeds.get(1).toString());
				sentence = sentence.replaceAll("computed_countdown", getRelativeTimeAsString(millisUntilFinished));
				tvList.get(1).setText(Html.fromHtml(sentence));
			}
			public void onFinish() {
				tvList.get(1).setText("It has begun!");
			}
		}.start());
		timers.add(new CountDownTimer(nextFourMedsMilli.get(2), 1000) {
			private String sentence;
			public void onTick(long millisUntilFinished) {

				sentence = medSentence3;
				sentence = sentence.replaceAll("computed_date", nextFourMeds.get(2).toString());
				sentence = sentence.replaceAll("computed_countdown", getRelativeTimeAsString(millisUntilFinished));
				tvList.get(2).setText(Html.fromHtml(sentence));		
			}
			public void onFinish() {
				tvList.get(2).setText("It has begun!");
			}
		}.start());
		timers.add(new CountDownTimer(nextFourMedsMilli.get(3), 1000) {
			private String sentence;
			public void onTick(long millisUntilFinished) {
	
				sentence = medSentence4;
				sentence = sentence.replaceAll("computed_date", nextFourMeds.get(3).toString());
				sentence = sentence.replaceAll("computed_countdown", getRelativeTimeAsString(millisUntilFinished));
				tvList.get(3).setText(Html.fromHtml(sentence));
			}
			public void onFinish() {
				tvList.get(3).setText("It has begun!");
			}
		}.start());	
	}
	
	/**
	 * Subtracts one shared "now" from each date, so the result keeps the same size and order as
	 * the input; a date 90,000 ms ahead gives 90000.
	 */
	private ArrayList<Long> getMillisecUntilNextNMeditations(
			ArrayList<Date> nextFourMeds) {
		ArrayList<Long> nextFourMedsInMilli = new ArrayList<Long>();
		Date timeNow = new Date(); 
		for (int i = 0; i < nextFourMeds.size(); i++) {
			nextFourMedsInMilli.add(nextFourMeds.get(i).getTime() - timeNow.getTime());
		}
		return nextFourMedsInMilli;
	}
	
	/**
	 * Uses a fixed schedule: the first and third Saturday at 17:30 and the first and third Sunday
	 * at 19:00, as built by getDateOfMeditation. This month's four are kept only if they are after
	 * now. Next month's are then added in the same fixed order until there are four, so the result
	 * always has exactly four entries.
	 */
	private ArrayList<Date> getNextFourMeditations() {
		Calendar cal = Calendar.getInstance();
		Date timeNow = new Date(); 
		cal.setTime(timeNow);

		// Month and year come from a calendar in the default time zone, while getDateOfMeditation
		// builds its dates in UTC.
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		
		ArrayList<Date> listMeds = new ArrayList<Date>();
		System.out.println("Meditations found = " + listMeds.size());
		// Find the next four meditations.
		// Check this month: sat 1st, sun 1st, sat 3rd, sun 3rd - keep those still in the future
		Date med = getDateOfMeditation(month, year, Calendar.SATURDAY, 1, 17, 30); 
		System.out.println("1st med of this month is " + med);
		if (med.after(timeNow)) {
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			}
		med = getDateOfMeditation(month, year, Calendar.SUNDAY, 1, 19, 00); 
		System.out.println("2nd med of this month is " + med);
		if (med.after(timeNow)){
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			}
		med = getDateOfMeditation(month, year, Calendar.SATURDAY, 3, 17, 30); 
		System.out.println("3rd med of this month is " + med);
		if (med.after(timeNow)) {
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			}
		med = getDateOfMeditation(month, year, Calendar.SUNDAY, 3, 19, 00);
		System.out.println("4th med of this month is " + med);
		if (med.after(timeNow)) {
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			}
		// Fill up the remainder from next month
		if ( listMeds.size() < 4){
			// In December, month + 1 is 12. The lenient Calendar in getDateOfMeditation rolls this
			// into January of the next year.
			med = getDateOfMeditation(month + 1, year, Calendar.SATURDAY, 1, 17, 30); 
			System.out.println("1st med of next month is " + med);
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			
			}
		if ( listMeds.size() < 4){
			med = getDateOfMeditation(month + 1, year, Calendar.SUNDAY, 1, 19, 00); 
			System.out.println("1st med of next month is " + med);
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			
			}
		if ( listMeds.size() < 4){
			med = getDateOfMeditation(month + 1, year, Calendar.SATURDAY, 3, 17, 30);
			System.out.println("1st med of next month is " + med); 
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			
			}
		if ( listMeds.size() < 4){
			med = getDateOfMeditation(month + 1, year, Calendar.SUNDAY, 3, 19, 00);
			System.out.println("1st med of next month is " + med);
			System.out.println("It is in the future");
			listMeds.add(med);
			System.out.println("Found = " + med);
			System.out.println("Meditations found = " + listMeds.size());
			
			}
	    // Print the meditations found
			for (int i = 0; i < listMeds.size(); i++) {
				System.out.println(listMeds.get(i));
			}
		return listMeds;


	}
	/**
	 * Date (UTC) of the given occurrence of a weekday in a month.
	 * @param month - Calendar month
	 * @param year
	 * @param dayOfWeek
	 * @param dayOfWeekInMonth
	 * @param hour
	 * @param min
	 * @return date
	 */
	public static Date getDateOfMeditation(int month, int year, int dayOfWeek, int dayOfWeekInMonth, int hour, int min) {
		
		// Using UTC makes the hour and minute arguments mean UTC times on any device.
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(tz);
		// The day is first set to the 1st, then the day-of-week fields override it when getTime
		// recomputes; for example SATURDAY with 3 gives the third Saturday of that month. Clearing
		// milliseconds means equal inputs give equal Dates.
		cal.set(year, month, 1, hour, min, 0);
		cal.set(Calendar.MILLISECOND, 0);
	    cal.set(Calendar.DAY_OF_WEEK, dayOfWeek); 
	    cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
	    return cal.getTime();
	}

	public static String getRelativeTimeAsString(long milliSecs) {
	    int numDigits = 2;
	    // Builds the pattern "%02d", which zero-pads each part to at least two digits.
	    String format = String.format("%%0%dd", numDigits);
	    // Integer division drops leftover milliseconds. For example, 90,061,000 ms gives 90061 s,
	    // which is 1 day, 3661 s giving 1 hour, 61 s giving 1 minute, and 1 second, so the text
	    // reads "01 days, 01 hours, 01 minutes and 01 seconds." Day counts above 99 print with
	    // more digits.
	    long secs = milliSecs / 1000;
	    String seconds = String.format(format, secs % 60);
	 
	    String minutes = String.format(format, (secs % 3600) / 60);
	 
	    String hours = String.format(format, (secs % 86400) / 60 / 60);
	 
	    String days = String.format(format, secs / 86400);
	    
	    // Wrapped in bold tags because callers pass the result through Html.fromHtml.
	    return "<b>"+days + " days, " + hours + " hours, " + minutes + " minutes and " 
	    		+ seconds + " seconds."+"</b>";
	}
	
	
	@Override
	protected void onDestroy() {
		// The countdowns and the player would otherwise outlive this screen.
		for (CountDownTimer timer : timers) {
			// Cancelling stops any further onTick calls, which would otherwise write to views of a
			// destroyed screen.
			timer.cancel();
		}
		// Frees the player's resources, and it must come after the timers are stopped.
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}
