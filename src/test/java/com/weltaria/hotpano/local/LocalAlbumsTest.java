/*
 * Tests the local tab against four panoramas: three are written through SDCardUtil, and one is a
 * raw database row with four empty fish-eye files. The helpers drive the list with real touch
 * events, read popups and broadcasts through Robolectric shadows, and check the results against
 * the files on external storage and against DatabaseHelper cursors. row and names see only the
 * list's laid-out children, so the tall h1600dp screen keeps every row visible, while the h640dp
 * tests scroll on purpose. openGroups builds the group editor from the intent that the tab
 * started.
 */
package com.weltaria.hotpano.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltaria.hotpano.LocalActivity;
import com.weltaria.hotpano.MainTab;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.play.PicPlayActivity;
import com.weltaria.hotpano.utils.DatabaseHelper;
import com.weltaria.hotpano.utils.SDCardUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The local tab's list, its edit mode and the album groups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LocalAlbumsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String sd = Environment.getExternalStorageDirectory() + "/";
	private final DatabaseHelper db = new DatabaseHelper(app);
	private ActivityController<LocalActivity> ctl;
	private LocalActivity local;

	/** Oldest first: Lake, Forest (uploaded), Shots (four fish-eye shots, not stitched), Desert. */
	@Before
	public void panoramas() throws Exception {
		// Creates the three HotPano folders so the files below can be written.
		for (String d : new String[] { "Images", "Thumbs", "FishEyeImages" })
			new File(sd + "HotPano/" + d).mkdirs();
		pano("Lake", Color.BLUE);
		pano("Forest", Color.GREEN);
		ContentValues v = new ContentValues();
		v.put("isCollected", 1);
		// Forest's isCollected = 1 is what the list shows as Uploaded.
		db.update(v, "panoName=?", new String[] { "Forest" });
		v = new ContentValues();
		v.put("panoName", "Shots");
		v.put("thumbnailUrl", thumb("Shots"));
		v.put("createTime", "2024/05/01 10:00:00");
		v.put("isCollected", "0");
		v.put("type", 0);
		// Album -1 means ungrouped, as albumOf reads it for Lake later.
		v.put("album", -1);
		db.insert(v);
		for (int k = 1; k <= 4; k++)
			new FileOutputStream(sd + "HotPano/FishEyeImages/Shots_" + k + ".jpg").close();
		pano("Desert", Color.YELLOW);
	}

	@After
	public void close() {
		db.close();
	}

	private void pano(String name, int color) throws Exception {
		// Each panorama is 400x200, and the list test expects thumbnails a fifth of that size,
		// 160x40.
		Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		SDCardUtil.panoToSdcard(new ByteArrayInputStream(out.toByteArray()), name + ".jpg", "46.5", "6.6", app);
	}

	private String thumb(String name) {
		return sd + "HotPano/Thumbs/" + name + ".jpg";
	}

	private void start() throws Exception {
		ctl = Robolectric.buildActivity(LocalActivity.class).setup();
		local = ctl.get();
		idle();
	}

	/**
	 * Five rounds of 20 ms looper time, each with a real 20 ms sleep, so background thumbnail
	 * loading and file work can move on between rounds.
	 */
	private static void idle() throws Exception {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private void click(int id) throws Exception {
		local.findViewById(id).performClick();
		idle();
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private View row(String name) {
		for (int i = 0; i < local.list.getChildCount(); i++)
			if (text(local.list.getChildAt(i), R.id.panoname).equals(name))
				return local.list.getChildAt(i);
		// A row scrolled out of view counts as not listed here.
		throw new AssertionError(name + " not listed");
	}

	private List<String> names() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < local.list.getChildCount(); i++)
			l.add(text(local.list.getChildAt(i), R.id.panoname));
		return l;
	}

	/** A tap (dx 0) or a sideways swipe on a row. */
	private void touch(String name, float dx) throws Exception {
		View row = row(name);
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Down and up 80 ms apart at the same height; a dx of 120 turns the tap into the sideways
		// swipe that reveals a row's delete button.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
		idle();
	}

	private PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	/** The popup's album names, after choosing pick when it is not null. */
	private List<String> albums(String pick) throws Exception {
		ListView l = (ListView) popup().getContentView().findViewById(R.id.list);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			items.add((String) l.getAdapter().getItem(i));
		if (pick != null) {
			int p = items.indexOf(pick);
			// Uses child p as the view at adapter position p, which holds only while the popup
			// list is not scrolled.
			l.performItemClick(l.getChildAt(p), p, 0);
			idle();
		}
		return items;
	}

	private int display() {
		List<Intent> b = shadowOf(app).getBroadcastIntents();
		Intent last = b.get(b.size() - 1);
		assertEquals(MainTab.class.getName(), last.getAction());
		// Edit mode is reported to MainTab by a broadcast whose action is MainTab's class name; -1
		// means the extra was missing. The test expects 0 on entering edit mode and 1 on leaving
		// it.
		return last.getIntExtra("display", -1);
	}

	private List<String> groups() {
		List<String> l = new ArrayList<String>();
		Cursor c = db.queryAlbum();
		while (c.moveToNext())
			l.add(c.getString(1));
		c.close();
		return l;
	}

	private int albumOf(String name) {
		Cursor c = db.queryForUrl(thumb(name));
		c.moveToFirst();
		// -1 is ungrouped; 1 is the first group inserted, Trips in these tests.
		int a = c.getInt(c.getColumnIndex("album"));
		c.close();
		return a;
	}

	private EditAlbumActivity openGroups() throws Exception {
		click(R.id.swtitle);
		popup().getContentView().findViewById(R.id.btnedit).performClick();
		// The test builds the editor itself from the intent the popup's edit button started.
		Intent i = shadowOf(local).getNextStartedActivity();
		assertEquals(EditAlbumActivity.class.getName(), i.getComponent().getClassName());
		EditAlbumActivity e = Robolectric.buildActivity(EditAlbumActivity.class, i).setup().get();
		idle();
		return e;
	}

	private static View groupRow(EditAlbumActivity e, int i) {
		return e.list.getChildAt(i);
	}

	private static void name(EditAlbumActivity e, int i, String name) {
		((EditText) groupRow(e, i).findViewById(R.id.editname)).setText(name);
	}

	@Test
	public void listShowsPanoramasNewestFirstAndByAlbum() throws Exception {
		ContentValues g = new ContentValues();
		g.put("album", "Trips");
		db.insertAlbum(g);
		g = new ContentValues();
		// 1 is the id the first inserted group, Trips, gets, so Lake becomes the only panorama in
		// Trips.
		g.put("album", 1);
		db.updateAlbumforPhoto(g, thumb("Lake"));
		start();
		// the one-time help overlay, gone on a tap
		assertEquals(View.VISIBLE, local.findViewById(R.id.localhelp).getVisibility());
		click(R.id.localhelp);
		assertEquals(View.GONE, local.findViewById(R.id.localhelp).getVisibility());
		// Newest first, so the order is the reverse of the setup order.
		assertEquals(Arrays.asList("Desert", "Shots", "Forest", "Lake"), names());
		assertEquals("Not uploaded", text(row("Desert"), R.id.panoupload));
		assertEquals("Not stitched", text(row("Shots"), R.id.panoupload));
		assertEquals("Uploaded", text(row("Forest"), R.id.panoupload));
		assertTrue(text(row("Lake"), R.id.panotime).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Counts Shots, the one type 0 row with fish-eye parts.
		assertEquals("1 waiting to be stitched", text(local.getWindow().getDecorView(), R.id.picount));
		// each thumbnail (160x40, a fifth of its 400x200 panorama) arrives in the background
		for (String r : new String[] { "Desert", "Lake" }) {
			Bitmap b = null;
			// Up to 100 idle rounds, until the loaded 40-pixel-high thumbnail replaces whatever
			// the row showed first.
			for (int i = 0; i < 100 && (b == null || b.getHeight() != 40); i++) {
				idle();
				b = ((BitmapDrawable) ((ImageView) row(r).findViewById(R.id.panoimage)).getDrawable()).getBitmap();
			}
			assertEquals(160, b.getWidth());
			assertEquals(40, b.getHeight());
		}
		// the album switch
		click(R.id.swtitle);
		assertEquals(Arrays.asList("All", "Ungrouped", "Trips"), albums("Trips"));
		assertEquals("Trips", text(local.getWindow().getDecorView(), R.id.title));
		assertEquals(Arrays.asList("Lake"), names());
		click(R.id.swtitle);
		albums("Ungrouped");
		assertEquals(Arrays.asList("Desert", "Shots", "Forest"), names());
		// a stitched panorama plays, fish-eye shots don't
		touch("Desert", 0);
		Intent play = shadowOf(local).getNextStartedActivity();
		assertEquals(PicPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(thumb("Desert"), play.getStringExtra("url"));
		touch("Shots", 0);
		// Touching the unstitched Shots row starts nothing.
		assertNull(shadowOf(local).getNextStartedActivity());
		start();
		// Shows that the dismissed help overlay stays dismissed in a new instance of the tab.
		assertEquals(View.GONE, local.findViewById(R.id.localhelp).getVisibility());
	}

	@Test
	public void editModeSavesMovesAndDeletesTheSelection() throws Exception {
		ContentValues g = new ContentValues();
		g.put("album", "Trips");
		db.insertAlbum(g);
		// The destination folder for saved images; nothingSelectedOrBackChangesNothing expects it
		// not to be created when nothing is selected.
		new File(sd + "DCIM/Camera").mkdirs();
		start();
		click(R.id.localright);
		assertEquals(0, display());
		assertEquals(View.VISIBLE, local.findViewById(R.id.bottom_bar).getVisibility());
		touch("Desert", 0);
		touch("Lake", 0);
		touch("Shots", 0);
		touch("Lake", 0);
		// Trace: Desert, Lake and Shots are selected, then Lake again deselects, leaving 2; the
		// next tap on Lake selects it again, so Desert, Shots and Lake are saved.
		assertEquals("2 selected", text(local.getWindow().getDecorView(), R.id.title));
		touch("Lake", 0);
		// the fish-eye shots have no full image to save
		click(R.id.save);
		// Only Desert and Lake are copied, since Shots has no file under Images.
		assertEquals(Arrays.asList("Desert.jpg", "Lake.jpg"), sorted(new File(sd + "DCIM/Camera").list()));
		assertEquals(1, display());
		assertEquals(View.GONE, local.findViewById(R.id.bottom_bar).getVisibility());

		click(R.id.localright);
		touch("Desert", 0);
		touch("Forest", 0);
		click(R.id.moveal);
		// Move offers only real targets: no All entry.
		assertEquals(Arrays.asList("Ungrouped", "Trips"), albums("Trips"));
		assertEquals("Moved", ShadowToast.getTextOfLatestToast());
		assertEquals(1, albumOf("Desert"));
		assertEquals(1, albumOf("Forest"));
		assertEquals(-1, albumOf("Lake"));

		click(R.id.localright);
		touch("Shots", 0);
		touch("Lake", 0);
		click(R.id.delete);
		assertEquals(Arrays.asList("Desert", "Forest"), names());
		assertEquals(Arrays.asList("Desert.jpg", "Forest.jpg"), sorted(new File(sd + "HotPano/Images").list()));
		assertEquals(Arrays.asList("Desert.jpg", "Forest.jpg"), sorted(new File(sd + "HotPano/Thumbs").list()));
		// Deleting Shots also removes its four fish-eye parts.
		assertEquals(0, new File(sd + "HotPano/FishEyeImages").list().length);

		// a sideways swipe shows the row's delete button
		touch("Forest", 120);
		View del = row("Forest").findViewById(R.id.panodel);
		assertEquals(View.VISIBLE, del.getVisibility());
		// The swipe opens the delete button of that row only.
		assertEquals(View.GONE, row("Desert").findViewById(R.id.panodel).getVisibility());
		del.performClick();
		idle();
		assertEquals(Arrays.asList("Desert"), names());
		assertFalse(new File(thumb("Forest")).exists());
	}

	/** A list longer than the screen, scrolled to its end: edit mode still opens, selects and deletes. */
	@Test
	@Config(qualifiers = "h640dp")
	public void editModeWorksInAScrolledLongList() throws Exception {
		// Sixteen more give 20 rows, far more than an h640dp screen lays out.
		for (int i = 1; i <= 16; i++)
			pano("Trail " + i, Color.GRAY);
		start();
		local.list.setSelection(19);
		idle();
		// Proves the list is scrolled well past its first screen of rows.
		assertTrue(local.list.getFirstVisiblePosition() > local.list.getChildCount());
		// Three clicks enter, leave and enter edit mode again, all while scrolled.
		click(R.id.localright);
		click(R.id.localright);
		click(R.id.localright);
		// The last laid-out row, which is a recycled child at this point.
		String last = names().get(local.list.getChildCount() - 1);
		touch(last, 0);
		assertEquals("1 selected", text(local.getWindow().getDecorView(), R.id.title));
		click(R.id.delete);
		// One of the 20 rows is gone.
		assertEquals(19, local.dataArray.size());
		assertFalse(new File(thumb(last)).exists());
		// Saving or deleting leaves edit mode, so it is entered again here.
		click(R.id.localright);
		String other = names().get(1);
		touch(other, 0);
		click(R.id.delete);
		assertEquals(18, local.dataArray.size());
		assertFalse(names().contains(other));
		assertFalse(new File(thumb(other)).exists());
	}

	@Test
	public void groupsAreAddedRenamedAndRemovedButNeverTwoWithOneName() throws Exception {
		start();
		EditAlbumActivity e = openGroups();
		// With no groups yet, the editor shows a single row reading New group.
		assertEquals("New group", text(groupRow(e, 0), R.id.editname));
		// Clicking jian on that row leaves two rows, and tapping the second row's name shows
		// Unnamed group; both names are then overwritten below.
		groupRow(e, 0).findViewById(R.id.jian).performClick();
		idle();
		groupRow(e, 1).findViewById(R.id.editname).performClick();
		idle();
		assertEquals("Unnamed group", text(groupRow(e, 1), R.id.editname));
		name(e, 0, "Trips");
		name(e, 1, "Trips");
		e.findViewById(R.id.right).performClick();
		assertEquals("Two groups have the same name", ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());
		// A duplicate name blocks the save entirely, so nothing reaches the album table.
		assertEquals(0, groups().size());
		name(e, 1, "Home");
		e.findViewById(R.id.right).performClick();
		assertTrue(e.isFinishing());
		assertEquals(Arrays.asList("Trips", "Home"), groups());
		// Pause and resume make the tab show the saved groups in its switch popup.
		ctl.pause().resume();
		click(R.id.swtitle);
		assertEquals(Arrays.asList("All", "Ungrouped", "Trips", "Home"), albums(null));
		popup().dismiss();

		// remove Trips, rename Home, add Work: one save deletes, updates and inserts
		e = openGroups();
		groupRow(e, 0).findViewById(R.id.jian).performClick();
		idle();
		groupRow(e, 1).findViewById(R.id.jian).performClick();
		idle();
		name(e, 0, "Family");
		name(e, 1, "Work");
		e.findViewById(R.id.right).performClick();
		assertTrue(e.isFinishing());
		// Trips is removed, Home is renamed to Family and Work is added, all in one save.
		assertEquals(Arrays.asList("Family", "Work"), groups());
	}

	/** More groups than the screen holds: names typed before a scroll or an added row are all saved. */
	@Test
	@Config(qualifiers = "h640dp")
	public void aLongGroupListKeepsEveryTypedName() throws Exception {
		List<String> want = new ArrayList<String>();
		for (int i = 1; i <= 14; i++) {
			ContentValues g = new ContentValues();
			g.put("album", "G" + i);
			db.insertAlbum(g);
			// Expected result: the first and last names are changed, and the jian click adds an
			// Unnamed group at the end.
			want.add(i == 1 ? "First" : i == 14 ? "Last" : "G" + i);
		}
		want.add("Unnamed group");
		start();
		EditAlbumActivity e = openGroups();
		name(e, 0, "First");
		// Scrolls so row 0, where First was typed, is recycled; the name must survive that.
		e.list.setSelection(14);
		idle();
		int first = e.list.getFirstVisiblePosition();
		assertTrue(first > 0);
		// Children are counted from the first visible row, so 13 - first is group 14 and 14 -
		// first is the row after it.
		name(e, 13 - first, "Last");
		groupRow(e, 14 - first).findViewById(R.id.jian).performClick();
		idle();
		e.findViewById(R.id.right).performClick();
		assertTrue(e.isFinishing());
		assertEquals(want, groups());
	}

	@Test
	public void nothingSelectedOrBackChangesNothing() throws Exception {
		start();
		click(R.id.localright);
		click(R.id.moveal);
		// With nothing selected, Move opens no popup.
		assertNull(popup());
		click(R.id.delete);
		click(R.id.save);
		assertEquals(View.VISIBLE, local.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(4, local.list.getChildCount());
		// Save wrote nothing, since it did not even create the folder.
		assertFalse(new File(sd + "DCIM/Camera").exists());
		click(R.id.localright);
		// a group named like the "new group" row is a duplicate too; back leaves without saving
		EditAlbumActivity e = openGroups();
		// Leaves the editor with one group row plus the row that reads New group, so naming the
		// group New group clashes with it.
		groupRow(e, 0).findViewById(R.id.jian).performClick();
		idle();
		name(e, 0, "New group");
		e.findViewById(R.id.right).performClick();
		assertEquals("Two groups have the same name", ShadowToast.getTextOfLatestToast());
		e.findViewById(R.id.left).performClick();
		assertTrue(e.isFinishing());
		assertEquals(0, groups().size());
	}

	private static List<String> sorted(String[] a) {
		// File.list returns names in no set order, so they are sorted before comparing; the array
		// is sorted in place.
		Arrays.sort(a);
		return Arrays.asList(a);
	}
}
