/*
 * Drives each public entry point of UniTextSelectionUI once on Robolectric, as a Unity game would,
 * and prints labelled lines beside the UnitySendMessage lines so that a run reads as a transcript.
 * It builds an activity that holds a FrameLayout with a SurfaceView and sets
 * UnityPlayer.currentActivity. It then walks through the menu, the magnifier, the processor query,
 * text processing and sharing in turn. Text processing needs its order: processText starts an
 * intent, that intent launches UniTextProcessTextActivity, and only the result delivered to that
 * host makes the game's reply appear.
 */
package com.valdelix.input;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: plays the Unity game's part on Robolectric, calls each public method with sample
 * input and prints what the game receives (the UnityPlayer stand-in's lines, fields joined by
 * char 31) and what was started. It asserts nothing; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMagnifier.class)
public class UniTextExample {
  private static void say(String line) {
    System.out.println("> " + line);
  }

  @Test
  public void playTheGame() throws Exception {
    final var activity = Robolectric.buildActivity(Activity.class).setup().get();
    final var unityView = new FrameLayout(activity);
    unityView.addView(new SurfaceView(activity));
    activity.setContentView(unityView);
    // Idling lays out the view tree before the choreographer is paused, so the surface has its
    // size when magnifier positions are computed.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowChoreographer.setPaused(true);
    UnityPlayer.currentActivity = activity;

    say("showMenu(7) with Copy and a kept custom entry \"Define\", then a click on each");
    UniTextSelectionUI.showMenu(7, 10, 20, 100, 30, "{\"Entries\":["
        + "{\"Standard\":9,\"Own\":true,\"Keep\":true,\"Title\":\"Define\"},"
        + "{\"Standard\":1,\"Own\":false,\"Keep\":false,\"Title\":\"\"}]}");
    final var menu = UniTextSelectionUITest.liveMenu().getMenu();
    // Item id 1 is the first entry, Define. Because it is kept, its click is reported without
    // ending the menu, so the Copy click below still reaches a live menu.
    menu.performIdentifierAction(1, 0);
    menu.performIdentifierAction(android.R.id.copy, 0);
    say("showMenu(8) then hideMenu(8): the menu ends without a message");
    UniTextSelectionUI.showMenu(8, 10, 20, 100, 30, "{\"Entries\":[]}");
    UniTextSelectionUI.hideMenu(8);

    say("showMagnifier(50, 100) and hideMagnifier()");
    UniTextSelectionUI.showMagnifier(50, 100, 0, 0, 0, 0);
    UniTextSelectionUI.hideMagnifier();
    say("magnifier: " + RecordingMagnifier.calls);

    // The registered entry is exported and has no permission, so the query lists it.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"),
        UniTextSelectionUITest.processor("com.example.tools.Upper", true, null));
    say("queryTextProcessors(): " + UniTextSelectionUI.queryTextProcessors());

    say("processText(5, \"com.example.tools/.Upper\", \"hello\", false), answered \"HELLO\"");
    UniTextSelectionUI.processText(5, "com.example.tools/.Upper", "hello", false);
    final var started = shadowOf(activity).getNextStartedActivity();
    say("started " + started.toUri(0));
    final var host =
        Robolectric.buildActivity(UniTextProcessTextActivity.class, started).setup().get();
    final var target = shadowOf(host).getNextStartedActivityForResult().intent;
    say("started for result " + target.toUri(0));
    // This delivery to the host is what makes OnProcessTextResult 5 with HELLO reach the game.
    shadowOf(host).receiveResult(target, Activity.RESULT_OK,
        new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "HELLO"));

    say("shareText(\"hello\")");
    UniTextSelectionUI.shareText("hello");
    final var chooser = shadowOf(activity).getNextStartedActivity();
    say("started " + chooser.toUri(0) + " with "
        + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).toUri(0));
  }
}
