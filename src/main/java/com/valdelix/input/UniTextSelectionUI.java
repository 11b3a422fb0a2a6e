/*
 * Connects a Unity text-selection UI to Android. Unity-side callers use the public static methods,
 * which switch to the UI thread through runOnUi and drive a floating ActionMode menu, a Magnifier,
 * PROCESS_TEXT handlers and a share chooser. Results go back to one Unity receiver object through
 * UnitySendMessage, with the fields of a payload joined by SEP. The menu fields (menuMode,
 * menuCallback, menuAnchor) and the magnifier are static and are touched only from UI-thread code,
 * so at most one menu and one magnifier exist at a time. Incoming coordinates have a bottom-left
 * origin and are flipped against the Unity view's height before Android uses them.
 */
package com.valdelix.input;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Magnifier;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UniTextSelectionUI {
  /**
   * Separator placed between the fields of a message payload. For example, token 7 and index 2 are
   * sent as "7", then SEP, then "2".
   */
  private static final char SEP = 31;
  /**
   * Codes for an entry's Standard field. Any other value makes a custom item titled by the entry.
   */
  private static final int STANDARD_CUT = 0;
  private static final int STANDARD_COPY = 1;
  private static final int STANDARD_PASTE = 2;
  private static final int STANDARD_SELECT_ALL = 3;
  private static final int STANDARD_PASTE_AS_PLAIN_TEXT = 4;
  private static final int STANDARD_SHARE = 5;

  /**
   * Name of the Unity object that receives every message sent by sendMessage.
   */
  private static final String RECEIVER = "_UniTextSelectionUI";
  private static final int MENU_API = 23;
  private static final int MAGNIFIER_API = 28;
  // marks a menu item that has no framework title string
  private static final int NO_FRAMEWORK_TITLE = 0;
  // upper bound on the text length placed in intent extras
  private static final int PARCEL_SAFE_TEXT_LENGTH = 100_000;
  /**
   * Request ids from processText whose result has not been reported yet. finishTextProcessing
   * removes each id, so a result is sent at most once per id.
   */
  private static final Set<Integer> pendingTextProcessing = new HashSet<>();

  /**
   * The live floating menu, its callback and the view it was started on. These three are set
   * together in showMenuOnUi and cleared together in finishMenuOnUi or onDestroyActionMode.
   */
  private static ActionMode menuMode;
  private static MenuCallback menuCallback;
  private static View menuAnchor;
  private static MagnifierHost magnifier;
  /**
   * The theme that last received the dark overlay, or null. applyToolbarTheme compares against it
   * to avoid applying a style that is already in place.
   */
  private static Resources.Theme darkenedTheme;

  // applies a dark or light toolbar overlay style so the selection toolbar
  // follows the current night mode
  private static void applyToolbarTheme(Activity activity) {
    final var theme = activity.getTheme();
    final var dark =
        (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    // Returns when the theme already matches the mode. For example, in dark mode with theme ==
    // darkenedTheme the test is true == true, so nothing is applied.
    if (dark == (theme == darkenedTheme)) return;
    if (dark) {
      // only a light theme gets the dark overlay
      final var flag = new TypedValue();
      if (!theme.resolveAttribute(android.R.attr.isLightTheme, flag, true)
          || flag.data == 0) {
        return;
      }
    }
    final var name = dark ? "UniTextDarkToolbar" : "UniTextLightToolbar";
    // the overlay style may be missing from the merged resources
    final var overlay =
        activity.getResources().getIdentifier(name, "style", activity.getPackageName());
    if (overlay == 0) {
      Log.w(
          "UniText",
          name
              + " style is missing from the merged resources; the selection toolbar keeps"
              + " the activity theme's face.");
      return;
    }
    // Passing true as the force argument lets the overlay replace values the theme already set.
    theme.applyStyle(overlay, true);
    // The theme is recorded only in dark mode. A later light-mode call therefore finds it
    // darkened, applies the light overlay once, and clears the record.
    darkenedTheme = dark ? theme : null;
  }

  /**
   * Decides whether a PROCESS_TEXT activity may be offered. One from this package always may; an
   * activity from another app must pass the checks below.
   */
  private static boolean canStartProcessor(Activity activity, ActivityInfo target) {
    if (activity.getPackageName().equals(target.packageName)) return true;
    // another app's activity must be exported and, when guarded, its
    // permission must be granted to this app
    if (!target.exported) return false;
    return target.permission == null
        || activity.checkPermission(target.permission, Process.myPid(), Process.myUid())
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Pins value into the range low..high. For example, clamp(12, 0, 10) gives 10.
   */
  private static float clamp(float value, float low, float high) {
    return value < low ? low : value > high ? high : value;
  }

  // intent extras travel through a size-limited binder transaction, so an
  // oversized text sheds its tail
  private static String trimToParcelableSize(String value) {
    // A null value passes through unchanged. For example, in a 100,001-char string whose char at
    // index 99,999 is a high surrogate, the text is cut to 99,999 chars, so the pair is dropped
    // whole.
    if (value != null && value.length() > PARCEL_SAFE_TEXT_LENGTH) {
      // a surrogate pair at the cut point would unpair; step back one unit
      final var end =
          Character.isHighSurrogate(value.charAt(PARCEL_SAFE_TEXT_LENGTH - 1))
              ? PARCEL_SAFE_TEXT_LENGTH - 1
              : PARCEL_SAFE_TEXT_LENGTH;
      return value.substring(0, end);
    }
    return value;
  }

  // reports the result only for requests that are still pending
  static void finishTextProcessing(int pin, CharSequence result) {
    // remove returns false for an unknown or already finished pin, so late or duplicate results
    // are dropped.
    if (!pendingTextProcessing.remove(pin)) return;
    // A null result sends only the pin. Otherwise the payload is the pin, then SEP, then the
    // result: pin 4 with "abc" gives "4", SEP, "abc".
    sendMessage("OnProcessTextResult",
        result == null ? Integer.toString(pin) : pin + String.valueOf(SEP) + result);
  }

  /**
   * A null payload is sent as an empty string. Any exception from the bridge is logged and
   * swallowed, so callers never see it.
   */
  private static void sendMessage(String method, String payload) {
    try {
      UnityPlayer.UnitySendMessage(RECEIVER, method, payload == null ? "" : payload);
    } catch (Exception e) {
      Log.w("UniText", "selection UI sendMessage failed: " + method, e);
    }
  }

  private static void emitAction(int token, int index) {
    sendMessage("OnMenuAction", token + String.valueOf(SEP) + index);
  }

  private static void emitDismissed(int token) {
    sendMessage("OnMenuDismissed", Integer.toString(token));
  }

  /**
   * With no current activity the action is dropped silently and never runs.
   */
  private static void runOnUi(Runnable action) {
    //noinspection deprecation
    final var activity = UnityPlayer.currentActivity;
    if (activity == null) return;
    activity.runOnUiThread(action);
  }

  /**
   * Converts a Unity rect, whose origin is the bottom-left of unityView, into view-local Android
   * coordinates by flipping y against the view height. For example, view height 1000, y 100 and
   * height 50 give top 850 and bottom 900.
   */
  private static void toAnchorRect(View unityView, float x, float y, float width, float height,
      Rect out) {
    final var viewHeight = unityView.getHeight();
    out.set(Math.round(x), Math.round(viewHeight - (y + height)),
        Math.round(x + width), Math.round(viewHeight - y));
  }

  /**
   * Depth-first search that returns the first SurfaceView in child order, or null.
   */
  private static View findSurfaceView(View root) {
    if (root instanceof SurfaceView) return root;
    if (root instanceof ViewGroup) {
      final var group = (ViewGroup) root;
      for (var i = 0; i < group.getChildCount(); i++) {
        final var found = findSurfaceView(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Prefers a SurfaceView under the Unity view as the magnifier source and falls back to the Unity
   * view itself. The result is null when no content view is found.
   */
  private static View resolveMagnifierSource(Activity activity) {
    final var unityView = UnityCoords.unityView(activity);
    final var surface = findSurfaceView(unityView);
    return surface != null ? surface : unityView;
  }

  private UniTextSelectionUI() {
  }

  /**
   * One parsed menu entry. It holds the standard code, whether to use its own title instead of the
   * framework string, whether the menu stays open after a click, and the title.
   */
  private static final class Entry {
    final int standard;
    final boolean ownTitle;
    final boolean keep;
    final String title;

    Entry(int standard, boolean ownTitle, boolean keep, String title) {
      this.standard = standard; this.ownTitle = ownTitle; this.keep = keep; this.title = title;
    }
  }

  /**
   * Expects {"Entries":[{"Standard":int,"Own":bool,"Keep":bool,"Title":string},...]}. A missing
   * key or malformed JSON becomes an IllegalArgumentException. Because showMenu calls this inside
   * its runOnUi lambda, that exception is raised on the UI thread.
   */
  private static Entry[] parseEntries(String json) {
    try {
      final var array = new JSONObject(json).getJSONArray("Entries");
      final var entries = new Entry[array.length()];
      for (var i = 0; i < entries.length; i++) {
        final var entry = array.getJSONObject(i);
        entries[i] = new Entry(entry.getInt("Standard"), entry.getBoolean("Own"),
            entry.getBoolean("Keep"), entry.getString("Title"));
      }
      return entries;
    } catch (JSONException e) {
      throw new IllegalArgumentException("Malformed UniText menu payload: " + json, e);
    }
  }

  /**
   * Callback2 is used so that onGetContentRect can place the floating toolbar at content. token
   * and entries are mutable so that showMenuOnUi can retarget a live menu in place.
   */
  private static final class MenuCallback extends ActionMode.Callback2 {
    final Rect content = new Rect();
    int token;
    Entry[] entries;

    MenuCallback(int token, Entry[] entries, Rect content) {
      this.token = token;
      this.entries = entries;
      this.content.set(content);
    }

    /**
     * Uses the framework string resource when the entry does not ask for its own title and a
     * resource exists. Otherwise it uses the entry's title.
     */
    private static MenuItem add(Menu menu, Entry entry, int id, int order, int framework) {
      return !entry.ownTitle && framework != NO_FRAMEWORK_TITLE
          ? menu.add(0, id, order, framework)
          : menu.add(0, id, order, entry.title);
    }

    /**
     * Rebuilds the whole menu from entries each time. Every item's order is its entry index, which
     * onActionItemClicked reads back to find the entry.
     */
    private void populate(Menu menu) {
      menu.clear();
      for (var i = 0; i < entries.length; i++) {
        final var entry = entries[i];
        switch (entry.standard) {
          case STANDARD_CUT:
            add(menu, entry, android.R.id.cut, i, android.R.string.cut)
                .setAlphabeticShortcut('x')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            break;
          case STANDARD_COPY:
            add(menu, entry, android.R.id.copy, i, android.R.string.copy)
                .setAlphabeticShortcut('c')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            break;
          case STANDARD_PASTE:
            add(menu, entry, android.R.id.paste, i, android.R.string.paste)
                .setAlphabeticShortcut('v')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            break;
          case STANDARD_SELECT_ALL:
            add(menu, entry, android.R.id.selectAll, i, android.R.string.selectAll)
                .setAlphabeticShortcut('a')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            break;
          case STANDARD_PASTE_AS_PLAIN_TEXT:
            add(menu, entry, android.R.id.pasteAsPlainText, i,
                android.R.string.paste_as_plain_text)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            break;
          case STANDARD_SHARE:
            // Share is given no framework title here, so add always uses entry.title for it.
            add(menu, entry, android.R.id.shareText, i, NO_FRAMEWORK_TITLE)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            break;
          default:
            // custom entry: item id is the entry index + 1, order the index
            menu.add(0, i + 1, i, entry.title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
      }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      populate(menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Repopulating on prepare is what lets menuMode.invalidate() pick up entries that were
      // replaced.
      populate(menu);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // The entry is found by item order rather than id, so standard and custom items resolve the
      // same way. An order outside entries is refused.
      final var index = item.getOrder();
      if (index < 0 || index >= entries.length) return false;
      emitAction(token, index);
      // An entry with keep set leaves the menu open after its action is reported.
      if (!entries[index].keep) mode.finish();
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // ignore a mode this controller no longer tracks
      if (menuCallback != this) return;
      menuMode = null;
      menuCallback = null;
      menuAnchor = null;
      emitDismissed(token);
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect out) {
      out.set(content);
    }
  }

  /**
   * Clears the tracked state before calling finish so the resulting onDestroyActionMode skips its
   * dismissal message. With no live menu it only clears the fields.
   */
  private static void finishMenuOnUi() {
    final var mode = menuMode;
    menuMode = null;
    menuCallback = null;
    menuAnchor = null;
    if (mode != null) mode.finish();
  }

  /**
   * Drives a Magnifier from an animation callback that reposts itself while showing. For the first
   * CATCH_UP_FRAMES frames after a focus change it calls update() every frame, then once every
   * KEEP_ALIVE_FRAMES frames. A focus change that arrives while showing is applied on the next
   * frame.
   */
  private static final class MagnifierHost implements Runnable {
    // frames of update() right after each focus change
    private static final int CATCH_UP_FRAMES = 3;
    // update() cadence once idle
    private static final int KEEP_ALIVE_FRAMES = 8;

    final View source;
    private final Magnifier instance;
    private boolean showing;
    private boolean focusPending;
    private float focusX;
    private float focusY;
    private int catchUp;
    private int idle;

    MagnifierHost(View source) {
      this.source = source;
      this.instance = new Magnifier(source);
    }

    void show(float x, float y) {
      focusX = x;
      focusY = y;
      if (showing) {
        // while showing, the new focus is applied on the next frame
        focusPending = true;
        return;
      }
      showing = true;
      applyFocus();
      // Starts the frame loop. run keeps reposting itself until dismiss removes it or showing
      // becomes false.
      source.postOnAnimation(this);
    }

    private void applyFocus() {
      focusPending = false;
      catchUp = CATCH_UP_FRAMES;
      idle = 0;
      instance.show(focusX, focusY);
    }

    void dismiss() {
      if (!showing) return;
      showing = false;
      focusPending = false;
      // Removes the queued frame callback so the loop stops.
      source.removeCallbacks(this);
      instance.dismiss();
    }

    @Override
    public void run() {
      if (!showing) return;
      if (focusPending) {
        applyFocus();
      } else if (catchUp > 0) {
        catchUp--;
        instance.update();
      } else if (++idle >= KEEP_ALIVE_FRAMES) {
        idle = 0;
        instance.update();
      }
      source.postOnAnimation(this);
    }
  }

  public static boolean isMenuSupported() {
    return true;
  }

  public static boolean isMagnifierSupported() {
    return true;
  }

  /**
   * Takes coordinates in Unity's bottom-left space and entries as the JSON read by parseEntries.
   * All of the work happens later on the UI thread.
   */
  public static void showMenu(int token, float unityX, float unityY, float unityWidth,
      float unityHeight, String entries) {
    if (!isMenuSupported()) return;
    runOnUi(() -> showMenuOnUi(token, unityX, unityY, unityWidth, unityHeight,
        parseEntries(entries)));
  }

  private static void showMenuOnUi(int token, float x, float y, float width, float height,
      Entry[] entries) {
    //noinspection deprecation
    final var activity = UnityPlayer.currentActivity;
    final var unityView = activity != null ? UnityCoords.unityView(activity) : null;
    if (unityView == null) return;
    applyToolbarTheme(activity);
    final var anchor = new Rect();
    toAnchorRect(unityView, x, y, width, height, anchor);
    // a live menu on the same anchor view is updated in place
    if (menuMode != null && menuCallback != null && menuAnchor == unityView) {
      // Retargeting keeps the same ActionMode. invalidate re-runs onPrepareActionMode to
      // repopulate, and invalidateContentRect re-reads content. The old token receives no
      // dismissal.
      menuCallback.token = token;
      menuCallback.entries = entries;
      menuCallback.content.set(anchor);
      menuMode.invalidate();
      menuMode.invalidateContentRect();
      return;
    }
    // A menu on another view is finished first. Its dismissal is not reported because
    // finishMenuOnUi stops tracking it.
    finishMenuOnUi();
    final var callback = new MenuCallback(token, entries, anchor);
    final var mode = unityView.startActionMode(callback, ActionMode.TYPE_FLOATING);
    if (mode == null) {
      // the menu could not be shown: report it as dismissed
      emitDismissed(token);
      return;
    }
    // Tracking these lets onDestroyActionMode accept this mode and lets hideMenu match its token.
    menuMode = mode;
    menuCallback = callback;
    menuAnchor = unityView;
  }

  /**
   * Only closes the menu whose current token matches, so a stale hide for a replaced menu does
   * nothing.
   */
  public static void hideMenu(int token) {
    if (!isMenuSupported()) return;
    runOnUi(() -> {
      if (menuCallback != null && menuCallback.token == token) finishMenuOnUi();
    });
  }

  public static void showMagnifier(float focusX, float focusY, float caretX, float caretY,
      float caretWidth, float caretHeight) {
    if (!isMagnifierSupported()) return;
    runOnUi(() -> showMagnifierOnUi(focusX, focusY, caretX, caretY, caretWidth, caretHeight));
  }

  private static void showMagnifierOnUi(float sourceX, float sourceY, float caretX, float caretY,
      float caretWidth, float caretHeight) {
    //noinspection deprecation
    final var activity = UnityPlayer.currentActivity;
    if (activity == null) return;
    final var source = resolveMagnifierSource(activity);
    if (source == null) return;
    // Builds a new host when the source view changed, dismissing the old one first.
    if (magnifier == null || magnifier.source != source) {
      if (magnifier != null) magnifier.dismiss();
      magnifier = new MagnifierHost(source);
    }
    if (caretHeight > 0f) {
      // with a caret, keep the focus within the caret's x range and center
      // it vertically on the caret
      sourceX = clamp(sourceX, caretX, caretX + caretWidth);
      // For example, with a caret at x 100 and width 4, y 200 and height 40, a focus x of 90
      // becomes 100 and the focus y becomes 220.
      sourceY = caretY + caretHeight * 0.5f;
    }
    // Unity coordinates become screen pixels, then become local to source by subtracting the
    // source's own screen position.
    final int x = UnityCoords.toScreenX(activity, sourceX);
    final int y = UnityCoords.toScreenY(activity, sourceY);
    final var offset = new int[2];
    source.getLocationOnScreen(offset);
    final float localX = x - offset[0];
    final float localY = y - offset[1];
    if (localX < 0 || localY < 0 || localX > source.getWidth() || localY > source.getHeight()) {
      // the focus lies outside the source view
      magnifier.dismiss();
      return;
    }
    magnifier.show(localX, localY);
  }

  public static void hideMagnifier() {
    if (!isMagnifierSupported()) return;
    runOnUi(() -> {
      if (magnifier != null) magnifier.dismiss();
    });
  }

  /**
   * The request id is marked pending so that finishTextProcessing reports one result for it. The
   * target intent carries the chosen component and the text, trimmed to the parcel limit.
   */
  public static void processText(
      int request, String component, String text, boolean readOnly) {
    runOnUi(
        () -> {
          //noinspection deprecation
          final var activity = UnityPlayer.currentActivity;
          if (activity == null) return;
          final var target =
              new Intent(Intent.ACTION_PROCESS_TEXT)
                  .setType("text/plain")
                  .setComponent(ComponentName.unflattenFromString(component))
                  .putExtra(Intent.EXTRA_PROCESS_TEXT, trimToParcelableSize(text))
                  .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly);
          // Marked before startActivity so that a result arriving afterwards finds the id pending.
          // With no activity, the id is never marked.
          pendingTextProcessing.add(request);
          activity.startActivity(
              new Intent(activity, UniTextProcessTextActivity.class)
                  .putExtra("com.valdelix.input.PROCESS_TEXT_REQUEST", request)
                  .putExtra("com.valdelix.input.PROCESS_TEXT_TARGET", target));
        });
  }

  /**
   * Runs on the calling thread, unlike the other entry points. Returns
   * {"Items":[{"Label":...,"Component":...}]}, with an empty list when there is no activity or no
   * handler passes canStartProcessor.
   */
  public static String queryTextProcessors() {
    final var items = new JSONArray();
    //noinspection deprecation
    final var activity = UnityPlayer.currentActivity;
    try {
      if (activity != null) {
        final var packageManager = activity.getPackageManager();
        final var probe = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        for (final var resolved : packageManager.queryIntentActivities(probe, 0)) {
          final var target = resolved.activityInfo;
          if (!canStartProcessor(activity, target)) continue;
          items.put(new JSONObject()
              .put("Label", resolved.loadLabel(packageManager).toString())
              .put("Component", new ComponentName(target.packageName, target.name).flattenToString()));
        }
      }
      return new JSONObject().put("Items", items).toString();
    } catch (JSONException e) {
      throw new IllegalStateException("Text processor list could not be encoded", e);
    }
  }

  /**
   * Opens a system chooser with no title for an ACTION_SEND of the trimmed text.
   */
  public static void shareText(String text) {
    runOnUi(() -> {
      //noinspection deprecation
      final var activity = UnityPlayer.currentActivity;
      if (activity == null) return;
      activity.startActivity(Intent.createChooser(
          new Intent(Intent.ACTION_SEND).setType("text/plain")
              .putExtra(Intent.EXTRA_TEXT, trimToParcelableSize(text)), null));
    });
  }
}
