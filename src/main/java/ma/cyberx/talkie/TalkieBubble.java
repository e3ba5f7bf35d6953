/*
 * Shows a draggable round push-to-talk button with a channel label in a system overlay window, and
 * turns touches into calls on Actions, whose mode decides what a tap and a hold do. show builds
 * the views and adds the window once; later calls only update the label, and hide removes the
 * window. One touch listener uses a delayed Runnable on the main looper to tell a tap, a hold and
 * a drag apart, and saves a dragged position in TalkieSettings. idle, talking, starting and
 * receiving repaint the colour and label for each state.
 */
package ma.cyberx.talkie;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bulle flottante système.
 *
 * Mode "toggle" : tap bref alterne le micro ; maintenir ouvre l'app.
 * Autre mode (push) : tap bref ouvre l'app ; maintenir émet tant que
 * le doigt reste posé. Glisser déplace la bulle, position mémorisée.
 */
final class TalkieBubble {
  /**
   * Callbacks from the touch listener: mode returns "toggle" or another value, and down and up
   * bracket a held transmission in the other mode.
   */
  interface Actions {
    String mode();

    void down();

    void up();

    void toggle();

    void openApp();
  }

  // Couleurs d'état de la bulle.
  private static final int AMBER = Color.parseColor("#F5B53D");
  private static final int RED = Color.parseColor("#DC2626");
  private static final int GREEN = Color.parseColor("#22C55E");
  private static final int GREY = Color.parseColor("#6B7280");

  private final Context ctx;
  private final TalkieSettings settings;
  private final Actions actions;
  private final Handler main = new Handler(Looper.getMainLooper());
  private WindowManager wm;
  private LinearLayout root;
  private TextView button;
  private TextView label;
  /**
   * Shared by show and the touch listener; every drag writes its position here before updating the
   * window.
   */
  private WindowManager.LayoutParams lp;
  private String channelName = "";

  TalkieBubble(Context ctx, TalkieSettings settings, Actions actions) {
    this.ctx = ctx;
    this.settings = settings;
    this.actions = actions;
  }

  /** L'overlay dépend d'une permission spéciale accordée hors app. */
  static boolean allowed(Context ctx) {
    return Settings.canDrawOverlays(ctx);
  }

  /**
   * Converts dp to whole pixels at the screen density; at density 2.0, dp(68) is 136 px.
   */
  private int dp(float v) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics());
  }

  boolean shown() {
    return root != null;
  }

  void show(String channel) {
    // A null channel is stored as "", so idle paints grey and hides the label.
    this.channelName = channel == null ? "" : channel;
    // Already on screen: only the label and colour change.
    if (root != null) {
      idle();
      return;
    }
    // Without the overlay permission nothing is created and shown stays false.
    if (!allowed(ctx)) return;
    wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

    root = new LinearLayout(ctx);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);

    button = new TextView(ctx);
    button.setGravity(Gravity.CENTER);
    button.setTextColor(Color.parseColor("#1A1205"));
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    button.setText("\ud83c\udf99");
    button.setElevation(dp(6));
    root.addView(button, new LinearLayout.LayoutParams(dp(68), dp(68)));

    label = new TextView(ctx);
    label.setTextColor(Color.WHITE);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    label.setMaxLines(1);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setMaxWidth(dp(140));
    label.setPadding(dp(8), dp(2), dp(8), dp(2));
    GradientDrawable lbl = new GradientDrawable();
    lbl.setColor(Color.parseColor("#CC111827"));
    lbl.setCornerRadius(dp(10));
    label.setBackground(lbl);
    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lparams.topMargin = dp(4);
    root.addView(label, lparams);
    label.setOnClickListener(v -> actions.openApp());

    // TYPE_APPLICATION_OVERLAY is required from Android O; earlier versions use TYPE_PHONE.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
    // FLAG_NOT_FOCUSABLE leaves key input to whatever is underneath, and FLAG_LAYOUT_NO_LIMITS
    // lets the bubble extend past the screen edges.
    lp = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.TOP | Gravity.START;
    int sx = settings.bubbleX();
    // A negative saved X means no position was stored, so the bubble starts near the right edge:
    // on a 1080-pixel-wide screen at density 3 that is 1080 - 288 = 792.
    lp.x = sx >= 0 ? sx : ctx.getResources().getDisplayMetrics().widthPixels - dp(96);
    lp.y = settings.bubbleY();

    button.setOnTouchListener(new View.OnTouchListener() {
      float downX, downY;
      int startX, startY;
      boolean dragging, holding, longFired;

      // Runs only if the finger is still down and has not started a drag when the delay expires.
      final Runnable hold = () -> {
        if ("toggle".equals(actions.mode())) {
          longFired = true;
          actions.openApp(); // maintien → ouvre l'app
        } else {
          holding = true;
          actions.down(); // push : émet tant que maintenu
        }
      };

      @Override
      public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            downX = e.getRawX();
            downY = e.getRawY();
            startX = lp.x;
            startY = lp.y;
            longFired = holding = dragging = false;
            // 700 ms in toggle mode, where a hold opens the app; 180 ms in push mode, so
            // transmission starts almost at once.
            main.postDelayed(hold, "toggle".equals(actions.mode()) ? 700 : 180);
            return true;
          case MotionEvent.ACTION_MOVE: {
            float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
            // A move beyond 12 dp on either axis becomes a drag and cancels the pending hold; once
            // transmitting, movement never starts a drag, so the finger can shift while talking.
            if (!holding && !dragging
                && (Math.abs(dx) > dp(12) || Math.abs(dy) > dp(12))) {
              dragging = true;
              main.removeCallbacks(hold);
            }
            if (dragging && root != null) {
              // Clamped at 0 so the bubble cannot move above or left of the origin; right and
              // bottom are not clamped.
              lp.x = Math.max(0, startX + (int) dx);
              lp.y = Math.max(0, startY + (int) dy);
              wm.updateViewLayout(root, lp);
            }
            return true;
          }
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            main.removeCallbacks(hold);
            // Checked in order: a hold ends the transmission, a drag saves the position, and a
            // plain tap acts only on UP, not on CANCEL, and not after a hold opened the app.
            if (holding) {
              actions.up();
            } else if (dragging) {
              settings.setBubblePos(lp.x, lp.y);
            } else if (!longFired && e.getActionMasked() == MotionEvent.ACTION_UP) {
              if ("toggle".equals(actions.mode())) actions.toggle();
              else actions.openApp();
            }
            return true;
          default:
            return false;
        }
      }
    });

    // If the window manager rejects the view, root is cleared so shown reports false and a later
    // show tries again.
    try {
      wm.addView(root, lp);
    } catch (RuntimeException ex) {
      root = null;
      return;
    }
    idle();
  }

  void hide() {
    if (root == null) return;
    try {
      wm.removeView(root);
    } catch (RuntimeException ignored) {
    }
    // Cleared even when removal failed, so the next show rebuilds the views.
    root = null;
  }

  private void paint(int color, String text) {
    // Painting before show, or after hide, does nothing.
    if (root == null) return;
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.OVAL);
    d.setColor(color);
    // Anneau blanc translucide autour du bouton.
    d.setStroke(dp(3), Color.parseColor("#33FFFFFF"));
    button.setBackground(d);
    label.setText(text);
    label.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  void idle() {
    paint(channelName.isEmpty() ? GREY : AMBER, channelName);
  }

  void talking() {
    paint(RED, ctx.getString(R.string.tk_on_air, channelName));
  }

  /** Émission demandée mais pas encore ouverte : rouge, libellé neutre. */
  void starting() {
    paint(RED, "…");
  }

  void receiving(String who) {
    paint(GREEN, who);
  }
}
