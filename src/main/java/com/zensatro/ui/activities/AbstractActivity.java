/*
 * Base activity for screens built on a shared title bar layout: it removes the window title and
 * offers helpers that look up fixed view ids (title, header image, back, menu and done buttons,
 * spinner, action button row) and style them from the theme held by the ZensaTroClient singleton.
 * Subclasses need to call setContentView before using these helpers, since most find views by id
 * and several use the result without a null check. When the window regains focus after the app was
 * in the background, it restarts the unread-messages service for an authenticated client whose
 * application has messages.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.StateSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.util.StringsUtils;

public abstract class AbstractActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is added, so subclasses call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Unlike setTitle, this assumes txtTitle exists in the current layout.
     */
    public void showTitle(int title) {
        TextView header = (TextView) findViewById(R.id.txtTitle);
        header.setText(title);
        changeTitleBarColor();
    }

    public void goBack(View view) {
        onBackPressed();
    }

    public void done(View v) {
        // Only when no page is selected does it clear the selected webform and open
        // ContactActivity; in both cases the current activity then finishes.
        if (Application.getInstance().getPageSelected() == null) {
            Class<? extends AbstractMenuActivity> activity = ContactActivity.class;
            Intent i = new Intent(AbstractActivity.this, activity);

            Application.getInstance().setWebformSelected(null);

            startActivity(i);
        }

        super.finish();
    }

    /**
     * The client's header bitmap becomes the view's background; nothing happens if the layout has
     * no header view or the client has no image.
     */
    protected void showHeaderImage() {
        ImageView headerImage = (ImageView) findViewById(R.id.imgHeader);
        if (headerImage != null) {
            Bitmap drawable = ZensaTroClient.getInstance().getHeaderImage();
            if (drawable != null) {
                Drawable d = new BitmapDrawable(getResources(), drawable);
                headerImage.setBackgroundDrawable(d);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        TextView tv = (TextView) this.findViewById(R.id.txtTitle);
        if (tv != null) {
            tv.setText(titleId);
        }
        changeTitleBarColor();
    }

    public void setTitle(String title) {
        TextView tv = (TextView) this.findViewById(R.id.txtTitle);
        if (tv != null) {
            tv.setText(title);
        }
        changeTitleBarColor();
    }

    /**
     * The bar and divider are recoloured only when a theme with a non-empty primary_color exists;
     * otherwise the layout's own colours remain.
     */
    protected void changeTitleBarColor() {
        if (ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().primary_color)) {
            findViewById(R.id.barTitle).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor());
            findViewById(R.id.lineDivHeader).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor());
        }
    }

    protected void showBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        // The menu button is made INVISIBLE rather than GONE, so it still holds its space in the
        // bar.
        findViewById(R.id.btnMenu).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnDone).setVisibility(View.GONE);
    }

    protected void showMenuButton() {
        findViewById(R.id.btnBack).setVisibility(View.GONE);
        findViewById(R.id.btnDone).setVisibility(View.GONE);
        ImageButton btnMenu = ((ImageButton) findViewById(R.id.btnMenu));
        btnMenu.setVisibility(View.VISIBLE);
        // Any unread count above zero swaps in the notification variant of the menu icon.
        if (Application.getInstance().getUnReadMessages() > 0) {
            btnMenu.setImageResource(R.drawable.notif_menu3);
        } else {
            btnMenu.setImageResource(R.drawable.menu_icon);
        }
    }

    protected void showDoneButton() {
        findViewById(R.id.btnBack).setVisibility(View.GONE);
        findViewById(R.id.btnMenu).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnDone).setVisibility(View.VISIBLE);
    }

    protected Uri parseUri(String url) {
        if (!url.startsWith("http"))
            url = "http://" + url;

        Uri uri = null;

        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Static so code holding only an Activity can use it; a layout without a spinner is ignored.
     */
    public static void showSpinner(Activity activity) {
        View v = activity.findViewById(R.id.spinner);
        if (v != null)
            v.setVisibility(View.VISIBLE);
    }

    public static void hideSpinner(Activity activity) {
        // Unlike showSpinner, this also accepts a null activity and then does nothing.
        if(activity != null) {
            View v = activity.findViewById(R.id.spinner);
            if (v != null)
                v.setVisibility(View.GONE);
        }
    }

    protected void setTabTitle(TextView tabTitle, String label) {
        // The label is used as a key into the client's tab label map; when no entry exists the key
        // itself is shown.
        String val = ZensaTroClient.getInstance().getTabsLabels().get(label);
        if (val != null)
            tabTitle.setText(val);
        else
            tabTitle.setText(label);
        changeTitleBarColor();
    }

    protected void updateText(int textViewId, int labelId) {
        TextView view = (TextView) findViewById(textViewId);
        // Appends "*:" to the resource string, so a label "Name" is displayed as "Name*:".
        view.setText(getString(labelId) + "*:");
    }

    protected boolean emptyText(EditText view) {
        String value = view.getText().toString();

        return StringsUtils.isEmpty(value);
    }

    protected void addActionButton(View view, RelativeLayout.LayoutParams params) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutActionButtons);

        // If the layout has no action button row, the view is silently not added.
        if(layout != null) {
            if (params != null) {
                layout.addView(view, params);
            } else {
                layout.addView(view);
            }
        }
    }

    protected void addActionButton(View view) {
        addActionButton(view, null);
    }

    protected void removeAllActionButtons() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutActionButtons);

        if(layout != null) {
            layout.removeAllViews();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flag is cleared before the service starts, so later focus gains do not start it
        // again until the app is marked as in the background once more.
        if(hasFocus && Application.getInstance().isBackground() && ZensaTroClient.getInstance().isAuthenticated() && ZensaTroClient.getInstance().getApplicationDescription().hasMessages()) {
            Application.getInstance().setBackground(false);
            Application.getInstance().getGetUnreadService().start(Application.getInstance());
        }
    }

    protected void setCustomRoundGradientBackground(Button view) {
        // Fixed corner radius of 8 pixels.
        setCustomGradientBackground(view, 8);
    }

    protected void setCustomGradientBackground(Button view, int r) {
        // All three theme colours must be non-empty; otherwise the button keeps its existing
        // background.
        if (ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null
                && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().ligher_primary_color)
                && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().primary_color)
                && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().darker_primary_color)) {

            // Normal state shades from the lighter colour to the primary one, while gd2 below
            // shades from primary to darker for pressed, focused or selected states.
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedLigherColor(),
                            ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor()});
            gd.setCornerRadius(r);
            gd.setStroke(1, getResources().getColor(R.color.gray_light));
            GradientDrawable gd2 = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor(),
                            ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedDarkerColor()});
            gd2.setCornerRadius(r);
            gd2.setStroke(1, getResources().getColor(R.color.gray_light));
            StateListDrawable states = new StateListDrawable();
            // StateListDrawable uses the first entry whose states match, so the WILD_CARD default
            // is added last; placed first it would match every state and hide gd2.
            states.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, gd2);
            states.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, gd2);
            states.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, gd2);
            states.addState(StateSet.WILD_CARD, gd);
            view.setBackgroundDrawable(states);
        }
    }
}
