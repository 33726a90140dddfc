package com.renlavik.radioantenasatelor;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the stand-in stream server, then the station screen, and
 * prints what the screen shows before and after a tap on the first row.
 * Run: mvn -B test -Dtest=RadioStart
 */
@RunWith(RobolectricTestRunner.class)
public class RadioStart {

	@Test
	public void start() throws Exception {
		StationStreamServer server = new StationStreamServer(18000, "Morning show");
		try {
			RadioHost host = new RadioHost();
			Radio152740 screen = host.start();
			print("Opened", screen);
			ListView list = screen.getListView();
			list.performItemClick(list.getChildAt(0), 0, 0);
			host.run();
			print("After a tap on the first row", screen);
		} finally {
			server.stop();
		}
	}

	private static void print(String heading, Radio152740 screen) {
		System.out.println("== " + heading);
		System.out.println("Action bar: " + screen.getSupportActionBar().getTitle());
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AudioItem item = (AudioItem) list.getAdapter().getItem(i);
			System.out.println("Row " + i + ": " + item.getTitle() + " - " + item.getDescription());
		}
		System.out.println("Track title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
		System.out.println("Button shown: "
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
	}
}
