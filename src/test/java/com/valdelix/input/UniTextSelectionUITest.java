/*
 * Checks what UniTextSelectionUI makes observable on Robolectric: the messages the game receives,
 * the menu, the magnifier calls and the intents started. Game messages are caught by redirecting
 * System.out, where UnityPlayer.UnitySendMessage prints each one, so received() holds the whole
 * transcript of a test. Each test gets a fresh activity whose content is a FrameLayout wrapping a
 * SurfaceView, registered as UnityPlayer.currentActivity. RecordingMagnifier logs the magnifier
 * calls, and liveMenu reads the private menuMode field to see whether a menu is up.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMagnifier.class)
public class UniTextSelectionUITest {
  /**
   * Unit separator that joins message fields: request 7 and entry index 0 arrive as 7, SEP, 0.
   */
  private static final String SEP = String.valueOf((char) 31);
  /**
   * Copy (Standard 1, not kept) comes first, then Define (Own, kept); a click reports the entry's
   * index in this list, 0 or 1.
   */
  private static final String ENTRIES = "{\"Entries\":["
      + "{\"Standard\":1,\"Own\":false,\"Keep\":false,\"Title\":\"\"},"
      + "{\"Standard\":9,\"Own\":true,\"Keep\":true,\"Title\":\"Define\"}]}";

  private final ByteArrayOutputStream game = new ByteArrayOutputStream();
  private final PrintStream console = System.out;
  private Activity activity;
  private SurfaceView surface;

  @Before
  public void setUp() {
    // Autoflush puts each printed message into game at once, so received() sees it right after the
    // call.
    System.setOut(new PrintStream(game, true));
    RecordingMagnifier.calls.clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    final var unityView = new FrameLayout(activity);
    surface = new SurfaceView(activity);
    unityView.addView(surface);
    activity.setContentView(unityView);
    // Idling runs the pending layout so the surface has its real height, which the magnifier tests
    // use to flip y.
    shadowOf(Looper.getMainLooper()).idle();
    // the magnifier reposts itself every frame: only a paused choreographer lets the looper idle
    ShadowChoreographer.setPaused(true);
    UnityPlayer.currentActivity = activity;
  }

  @After
  public void tearDown() {
    // Hides any magnifier so that its per-frame reposting does not carry into the next test.
    UniTextSelectionUI.hideMagnifier();
    System.setOut(console);
  }

  private String received() {
    return game.toString();
  }

  static ActionMode liveMenu() throws Exception {
    // Reads the private static menuMode by reflection; null means no menu is showing.
    final var field = UniTextSelectionUI.class.getDeclaredField("menuMode");
    field.setAccessible(true);
    return (ActionMode) field.get(null);
  }

  @Test
  public void showMenuSendsClicksAndDismissal() throws Exception {
    assertTrue(UniTextSelectionUI.isMenuSupported());
    UniTextSelectionUI.showMenu(7, 10, 20, 100, 30, ENTRIES);
    final var menu = liveMenu().getMenu();
    assertEquals(activity.getString(android.R.string.copy), menu.getItem(0).getTitle().toString());
    assertEquals("Define", menu.getItem(1).getTitle().toString());
    menu.performIdentifierAction(android.R.id.copy, 0);
    // Copy is not kept, so its click reports index 0 and then ends the menu with OnMenuDismissed.
    assertTrue(received().contains("OnMenuAction 7" + SEP + "0\n"));
    assertTrue(received().contains("OnMenuDismissed 7\n"));
    assertNull(liveMenu());
  }

  @Test
  public void menuKeepsEntriesUpdatesInPlaceAndRejectsMalformedPayload() throws Exception {
    UniTextSelectionUI.showMenu(7, 10, 20, 100, 30, ENTRIES);
    final var mode = liveMenu();
    // A second showMenu while a menu is up reuses the same ActionMode and takes the new token 8,
    // which the next click reports.
    UniTextSelectionUI.showMenu(8, 10, 40, 100, 30, ENTRIES);
    assertSame(mode, liveMenu());
    mode.getMenu().performIdentifierAction(2, 0);
    assertTrue(received().contains("OnMenuAction 8" + SEP + "1\n"));
    assertSame(mode, liveMenu());
    assertFalse(received().contains("OnMenuDismissed"));
    // An entry object with none of the four fields is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> UniTextSelectionUI.showMenu(9, 0, 0, 1, 1, "{\"Entries\":[{}]}"));
  }

  @Test
  public void hideMenuEndsOnlyTheLiveTokenSilently() throws Exception {
    UniTextSelectionUI.showMenu(3, 10, 20, 100, 30, ENTRIES);
    // Token 2 is not the live menu's token, so nothing happens; hiding by the right token ends the
    // menu without OnMenuDismissed.
    UniTextSelectionUI.hideMenu(2);
    assertNotNull(liveMenu());
    UniTextSelectionUI.hideMenu(3);
    assertNull(liveMenu());
    assertFalse(received().contains("OnMenuDismissed"));
  }

  private void setNight(boolean night) {
    final var config = new Configuration(activity.getResources().getConfiguration());
    // Replaces only the night bits of uiMode and keeps the type bits.
    config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
        | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
    activity.getResources().updateConfiguration(config, null);
  }

  private boolean toolbarIsLight() {
    final var value = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
    return value.data != 0;
  }

  @Test
  public void toolbarThemeFollowsNightMode() {
    setNight(true);
    // showMenu is expected to apply a theme that matches the current night mode, read back here
    // through isLightTheme.
    UniTextSelectionUI.showMenu(1, 10, 20, 100, 30, ENTRIES);
    assertFalse(toolbarIsLight());
    setNight(false);
    UniTextSelectionUI.showMenu(1, 10, 20, 100, 30, ENTRIES);
    assertTrue(toolbarIsLight());
  }

  @Test
  public void magnifierShowsAtLocalFocusAndHides() {
    assertTrue(UniTextSelectionUI.isMagnifierSupported());
    UniTextSelectionUI.showMagnifier(50, 100, 0, 0, 0, 0);
    UniTextSelectionUI.hideMagnifier();
    // Y is measured from the bottom: focus y 100 shows at the height minus 100, and x 50 is
    // unchanged.
    assertEquals(List.of("show 50.0," + (surface.getHeight() - 100f), "dismiss"),
        RecordingMagnifier.calls);
  }

  @Test
  public void magnifierClampsToCaretDismissesOutsideAndMovesOnNextFrame() {
    final var height = surface.getHeight();
    // Focus (120, 0) with caret x 100, width 4, y 200 and height 40 is expected at x 104, the
    // caret's right edge, and at 220 from the bottom, within the caret's span of 200 to 240.
    UniTextSelectionUI.showMagnifier(120, 0, 100, 200, 4, 40);
    // A negative x lies outside the view, so the magnifier is dismissed.
    UniTextSelectionUI.showMagnifier(-10, 100, 0, 0, 0, 0);
    // Showing again after a dismiss draws at once, but the following move to 70 is not drawn until
    // a frame runs.
    UniTextSelectionUI.showMagnifier(60, 100, 0, 0, 0, 0);
    UniTextSelectionUI.showMagnifier(70, 100, 0, 0, 0, 0);
    assertEquals(List.of("show 104.0," + (height - 220f), "dismiss", "show 60.0," + (height - 100f)),
        RecordingMagnifier.calls);
    // 20 ms of looper time lets the paused choreographer's next frame run the pending move.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    assertEquals("show 70.0," + (height - 100f), RecordingMagnifier.calls.get(3));
  }

  /**
   * Builds a processor entry in com.example.tools; exported and permission decide whether
   * queryTextProcessors may list it.
   */
  static ResolveInfo processor(String name, boolean exported, String permission) {
    final var info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.example.tools";
    info.activityInfo.name = name;
    info.activityInfo.exported = exported;
    info.activityInfo.permission = permission;
    info.nonLocalizedLabel = name;
    return info;
  }

  private void install(ResolveInfo... processors) {
    final var probe = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
    for (final var info : processors) {
      shadowOf(activity.getPackageManager()).addResolveInfoForIntent(probe, info);
    }
  }

  @Test
  public void queryTextProcessorsListsLabelAndComponent() {
    install(processor("com.example.tools.Translate", true, null));
    // The component is the flattened package/class name, with the slash escaped as \/ in the JSON.
    assertEquals("{\"Items\":[{\"Label\":\"com.example.tools.Translate\","
            + "\"Component\":\"com.example.tools\\/com.example.tools.Translate\"}]}",
        UniTextSelectionUI.queryTextProcessors());
  }

  @Test
  public void queryTextProcessorsSkipsWhatThisAppMayNotStart() {
    assertEquals("{\"Items\":[]}", UniTextSelectionUI.queryTextProcessors());
    // One entry is not exported and the other needs a permission, so both are left out.
    install(processor("com.example.tools.Hidden", false, null),
        processor("com.example.tools.Guarded", true, "com.example.tools.USE"));
    assertEquals("{\"Items\":[]}", UniTextSelectionUI.queryTextProcessors());
  }

  /**
   * processText starts an intent at the game's activity; building UniTextProcessTextActivity from
   * that intent makes it start the chosen processor for a result.
   */
  private Activity startProcessing(int request, String text) {
    UniTextSelectionUI.processText(request, "com.example.tools/.Upper", text, false);
    final var started = shadowOf(activity).getNextStartedActivity();
    return Robolectric.buildActivity(UniTextProcessTextActivity.class, started).setup().get();
  }

  @Test
  public void processTextReportsTheProcessedTextOnce() {
    final var host = startProcessing(5, "hello");
    final var target = shadowOf(host).getNextStartedActivityForResult();
    assertEquals("com.example.tools/.Upper", target.intent.getComponent().flattenToShortString());
    assertEquals("hello", target.intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    final var result = new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "HELLO");
    shadowOf(host).receiveResult(target.intent, Activity.RESULT_OK, result);
    // The second identical result must not produce a second report.
    shadowOf(host).receiveResult(target.intent, Activity.RESULT_OK, result);
    assertTrue(received().endsWith("OnProcessTextResult 5" + SEP + "HELLO\n"));
    assertEquals(received().indexOf("OnProcessTextResult"),
        received().lastIndexOf("OnProcessTextResult"));
    assertTrue(host.isFinishing());
  }

  @Test
  public void processTextWithoutResultReportsTheRequestAlone() {
    final var host = startProcessing(6, "hello");
    final var target = shadowOf(host).getNextStartedActivityForResult();
    // A cancel with no data still reports request 6, with no text field.
    shadowOf(host).receiveResult(target.intent, Activity.RESULT_CANCELED, null);
    assertTrue(received().endsWith("OnProcessTextResult 6\n"));
  }

  private Intent shared(String text) {
    UniTextSelectionUI.shareText(text);
    final var chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the actual SEND intent in EXTRA_INTENT.
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void shareTextOpensTheChooserForPlainText() {
    final var send = shared("hello");
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void textsAreCutWithoutSplittingASurrogatePair() {
    final var text = new StringBuilder("a".repeat(150_000));
    // 150,000 characters are cut to 100,000.
    assertEquals(100_000, shared(text.toString()).getStringExtra(Intent.EXTRA_TEXT).length());
    // A surrogate pair at indexes 99,999 and 100,000 would be split by a cut at 100,000, so the
    // cut moves back to 99,999.
    text.replace(99_999, 100_001, "\uD83D\uDE00");
    assertEquals(99_999, shared(text.toString()).getStringExtra(Intent.EXTRA_TEXT).length());
  }
}
