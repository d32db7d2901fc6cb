/*
 * Smoke-runs the real app under Robolectric: it starts StubServer, finds the launcher activity
 * from the manifest, takes it through setup, then runs the main looper until every list has items
 * or the time runs out. It then prints the visible text of the window, of the latest dialog if it
 * is showing, and of the latest toast. Nothing is asserted; the printed screen is the result.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * 启动示例（只做宿主的部分）：启动替身服务器，按清单启动入口页面，等待加载，打印屏幕内容。
 * 运行：mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// 清单中的入口页面（MAIN/LAUNCHER）
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class is looked up by name, so the test follows whatever activity the
		// manifest names, and asSubclass throws if that class is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, postCreate, resume and visible, as a
		// real launch would.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

		// 等待网络回复：至少2秒，最多10秒，所有列表都有内容时停止
		View root = activity.getWindow().getDecorView();
		// At most 100 rounds of 100 ms make 10 s; the first 20 rounds (2 s) always run, and after
		// that the loop stops as soon as loaded holds.
		for (int i = 0; i < 100 && (i < 20 || !loaded(root)); i++) {
			// idle runs tasks posted to the main thread, such as results handed back from network
			// threads, and the sleep gives those threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// A last idle runs whatever was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getClass().getName());
		print(root, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== 对话框");
			print(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static boolean loaded(View v) {
		if (v instanceof AdapterView) {
			// A list counts as loaded only with a non-empty adapter, and its children are not
			// checked.
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			return adapter != null && adapter.getCount() > 0;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// One empty list anywhere keeps the whole tree unloaded, while a tree with no
				// lists counts as loaded at once, so the wait ends after the 2 s minimum.
				if (!loaded(g.getChildAt(i))) return false;
			}
		}
		return true;
	}

	/** 打印可见文字；列表打印全部条目 */
	private static void print(View v, String indent) {
		// A hidden view hides everything beneath it.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter adapter = list.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			System.out.println(indent + "[" + v.getClass().getSimpleName() + " "
					+ (v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId())) + ": " + count + "]");
			for (int i = 0; i < count; i++) {
				StringBuilder row = new StringBuilder();
				// Rows are built new from the adapter instead of read from the children on screen,
				// so items outside the visible area are printed too.
				texts(adapter.getView(i, null, list), row);
				System.out.println(indent + "  - " + row.toString().trim());
			}
		} else if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			// Buttons and other TextView subclasses are printed here too; empty texts are skipped.
			if (text.length() > 0) System.out.println(indent + text);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
		}
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			// The texts of one row are joined with spaces, and print trims the last one.
			out.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
		}
	}
}
