/*
 * Robolectric tests of the community tab. CommunitActivity pages public panoramas into dataArray
 * and its MyListView, loads more from the footer, reloads page 1 by a pull or by the localright
 * button, and opens a row in PicPlayActivity. The first test publishes real panoramas through
 * AccountService. The others put in an AccountService whose getPanolist answers come from a queue,
 * so the timing and failure of each page is steered. login and waitFor come from PlayTest.
 */
package com.weltaria.hotpano;

import static com.weltaria.hotpano.play.PlayTest.login;
import static com.weltaria.hotpano.play.PlayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.weltaria.hotpano.play.PicPlayActivity;
import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.FormFile;
import com.weltaria.hotpano.user.HttpResult;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.view.MyListView;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommunitTest {

	/** A public panorama of the logged-in account, put on the server the way UploadActivity does. */
	static void publish(String name) throws Exception {
		HotApplication app = (HotApplication) RuntimeEnvironment.getApplication();
		AccountService s = new AccountService();
		IResult r = s.createid(app.getAccountID(), app.getUserKey(), name);
		// The PanoID in createid's answer is what both the upload and the update below name.
		String id = new JSONObject(r.getData().toString()).getString("PanoID");
		byte[] jpg = app.getAssets().open("image/sample_2.jpg").readAllBytes();
		assertTrue(s.uploadPano(new FormFile(name + ".jpg", jpg, "file"), app.getAccountID(), app.getUserKey(), id).isSuccess());
		assertTrue(s.updatePanoif(app.getAccountID(), app.getUserKey(), id, name, "", "1", "", "").isSuccess());
		Thread.sleep(5);
	}

	static String first(CommunitActivity c) {
		// Index 0 of dataArray holds the newest panorama shown.
		return c.dataArray.get(0).getPanoName();
	}

	static View row(MyListView list, int position) {
		// Builds a row straight from the adapter, without any layout. Position 0 is the pull
		// header, so position 1 is dataArray's first item.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void pagesRefreshesAndOpensThePlayer() throws Exception {
		login("Sharer");
		for (int i = 1; i <= 12; i++) {
			publish("Peak " + i);
		}
		// a phone used by touch: the list holds no selection
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		final CommunitActivity c = Robolectric.buildActivity(CommunitActivity.class).setup().get();
		// Twelve are published, but a page holds ten, so Peak 12 down to Peak 3 fill page 1.
		waitFor(() -> c.dataArray.size() == 10);
		assertEquals("Peak 12", first(c));
		MyListView list = c.list;
		View item = row(list, 1);
		assertEquals("Peak 12", ((TextView) item.findViewById(R.id.panoname)).getText().toString());
		assertEquals("Sharer", ((TextView) item.findViewById(R.id.panouser)).getText().toString());

		// the footer loads page 2
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The last adapter position is the footer with the more and loading views.
		View footer = a.getView(a.getCount() - 1, null, list);
		footer.findViewById(R.id.more_id).performClick();
		// The loading view shows at once, while the page-2 request is still running.
		assertEquals(View.VISIBLE, footer.findViewById(R.id.load_id).getVisibility());
		waitFor(() -> footer.findViewById(R.id.load_id).getVisibility() == View.GONE);
		// Page 2 continues after the ten shown, so index 10 holds Peak 2.
		assertEquals("Peak 2", c.dataArray.get(10).getPanoName());

		// pulling down reloads page 1
		publish("Peak 13");
		// A layout gives the list its rows, so getFirstVisiblePosition is 0 and the pull is
		// tracked.
		list.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		// Example: from y 10 to y 400 is (390) / 3 = 130 pixels of pull. The test relies on that
		// being at least the header height, so the UP starts a refresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 400, 0));
		waitFor(() -> "Peak 13".equals(first(c)));

		// the refresh button reloads page 1 under the progress dialog
		publish("Peak 14");
		c.findViewById(R.id.localright).performClick();
		// The dialog shows at once, before the reload answers.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> "Peak 14".equals(first(c)));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		row(list, 1).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(PicPlayActivity.class.getName(), i.getComponent().getClassName());
		// Rows of this tab open the player with net true.
		assertTrue(i.getBooleanExtra("net", false));
		final PicPlayActivity p = Robolectric.buildActivity(PicPlayActivity.class, i).setup().get();
		assertEquals("Peak 14", ((TextView) p.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, p.findViewById(R.id.editname).getVisibility());
		waitFor(() -> p.findViewById(R.id.playdownload).getVisibility() == View.GONE);
	}

	/**
	 * DUNE is a one-item page that succeeds; BUSY is a reply with RetState 0 and no data.
	 */
	static final String DUNE = "{\"RetState\":1,\"Msg\":\"\",\"Data\":[{\"PanoName\":\"Dune\"}]}";
	static final String BUSY = "{\"RetState\":0,\"Msg\":\"Busy\",\"Data\":null}";

	/** The community tab; its server answers each page request with the next reply, once there. */
	static CommunitActivity answering(BlockingQueue<String> replies, List<Integer> asked) {
		ActivityController<CommunitActivity> built = Robolectric.buildActivity(CommunitActivity.class);
		// Set before setup, so the first page request made during creation already goes to this
		// fake.
		ReflectionHelpers.setField(built.get(), "accountService", new AccountService() {
			@Override
			public IResult getPanolist(int id, int current, int num) {
				// Vector, because requests are recorded from background threads while the test
				// thread reads the list.
				asked.add(current);
				try {
					// poll waits up to 5 s for a reply; if none comes, it gives null, which is
					// passed on as it is.
					return new HttpResult(replies.poll(5, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		return built.setup().get();
	}

	@Test
	public void aPageComesInWhileTheListIsLaidOut() throws Exception {
		BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		final CommunitActivity c = answering(replies, new Vector<Integer>());
		// the page comes while the main thread is busy; then the list is laid out
		replies.add(DUNE);
		// Waits at most 40 × 25 ms = 1 s without running the main looper, then lays out the list.
		for (int i = 0; i < 40 && c.dataArray.isEmpty(); i++) {
			Thread.sleep(25);
		}
		c.list.layout(0, 0, 480, 800);
		waitFor(() -> c.dataArray.size() == 1);
		assertEquals("Dune", ((TextView) row(c.list, 1).findViewById(R.id.panoname)).getText().toString());
	}

	@Test
	public void aPageThatDoesNotComeIsAskedForAgain() throws Exception {
		List<Integer> asked = new Vector<Integer>();
		// The first request gets DUNE, and each later request gets one BUSY in turn.
		CommunitActivity c = answering(new LinkedBlockingQueue<String>(List.of(DUNE, BUSY, BUSY, BUSY)), asked);
		waitFor(() -> c.dataArray.size() == 1);
		HeaderViewListAdapter a = (HeaderViewListAdapter) c.list.getAdapter();
		View footer = a.getView(a.getCount() - 1, null, c.list);
		for (int tap = 0; tap < 2; tap++) {
			footer.findViewById(R.id.more_id).performClick();
			waitFor(() -> footer.findViewById(R.id.load_id).getVisibility() == View.GONE);
			assertEquals(View.VISIBLE, footer.findViewById(R.id.more_id).getVisibility());
		}
		// Page 1 once, then page 2 twice: a page that failed is not counted, so the next tap asks
		// for the same page again.
		assertEquals(List.of(1, 2, 2), asked);
		// The third BUSY answers this refresh, and the dialog still closes after a failed reload.
		c.findViewById(R.id.localright).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aShortPullDoesNotRefresh() throws Exception {
		final boolean[] refreshed = { false };
		// A bare list, never laid out or filled.
		MyListView list = new MyListView(RuntimeEnvironment.getApplication());
		list.setonRefreshListener(() -> refreshed[0] = true);
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Example: 40 − 10 = 30, and 30 / 3 = 10 pixels of pull. That stays PULL unless the header
		// is at most 10 high, so the UP only hides the header.
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 40, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 40, 0));
		assertFalse(refreshed[0]);
	}
}
