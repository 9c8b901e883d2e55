// Stand-in for the supernova emoji library's keyboard actions class
// (hani.momanii.supernova_emoji_library.Actions.EmojIconActions), which no registry serves here.
// Only the members the app calls: the constructor, ShowEmojIcon() and setIconsIds(int, int).
// The emoji button toggles between the soft keyboard and a popup grid of emoji; a tapped emoji is
// inserted into the edit text at the cursor.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {

    /**
     * This is one fixed grid of 48 emoji, unlike the library, whose panel offers many more sorted
     * under category tabs.
     */
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05",
            "\uD83D\uDE06", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0E", "\uD83D\uDE0D",
            "\uD83D\uDE18", "\uD83D\uDE42", "\uD83D\uDE43", "\uD83D\uDE07", "\uD83E\uDD14", "\uD83D\uDE10",
            "\uD83D\uDE11", "\uD83D\uDE36", "\uD83D\uDE0F", "\uD83D\uDE12", "\uD83D\uDE44", "\uD83D\uDE14",
            "\uD83D\uDE1B", "\uD83D\uDE1C", "\uD83D\uDE1D", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21",
            "\uD83D\uDE20", "\uD83D\uDE31", "\uD83D\uDE33", "\uD83D\uDE34", "\uD83D\uDE37", "\uD83E\uDD12",
            "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDCAA", "\uD83D\uDC4B",
            "\u2764", "\uD83D\uDC94", "\uD83C\uDF39", "\uD83C\uDF89", "\uD83D\uDD25", "\u2B50"
    };

    private final Context context;
    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;
    private final int iconPressedColor;
    private final int tabsColor;
    private final int backgroundColor;
    private int keyboardIcon;
    private int smileyIcon;
    private PopupWindow popup;

    public EmojIconActions(Context ctx, View rootView, EmojiconEditText emojiconEditText, ImageView emojiButton,
                           String iconPressedColor, String tabsColor, String backgroundColor) {
        this.context = ctx;
        this.rootView = rootView;
        this.editText = emojiconEditText;
        this.emojiButton = emojiButton;
        this.iconPressedColor = Color.parseColor(iconPressedColor);
        this.tabsColor = Color.parseColor(tabsColor);
        this.backgroundColor = Color.parseColor(backgroundColor);
    }

    /** The button shows keyboardIconId while the emoji panel is open, smileyIconId otherwise. */
    public void setIconsIds(int keyboardIconId, int smileyIconId) {
        this.keyboardIcon = keyboardIconId;
        this.smileyIcon = smileyIconId;
        showIcon(false);
    }

    /** Arms the button: each tap opens or closes the emoji panel for the edit text. */
    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    showKeyboard();
                } else {
                    openPanel();
                }
            }
        });
    }

    private void openPanel() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        if (popup == null) {
            // The popup is built once, reused, and always 250 dp high, whereas the library sizes
            // its popup to the soft keyboard it replaces.
            popup = new PopupWindow(buildGrid(), ViewGroup.LayoutParams.MATCH_PARENT, dp(250), false);
            popup.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            popup.setOutsideTouchable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showIcon(false);
                }
            });
        }
        popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        showIcon(true);
    }

    private GridView buildGrid() {
        GridView grid = new GridView(context);
        grid.setNumColumns(6);
        grid.setBackgroundColor(backgroundColor);
        grid.setPadding(dp(4), dp(4), dp(4), dp(4));
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, EMOJI) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, convertView, parent);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                // This stub has no tabs, so tabsColor only tints the cell backgrounds.
                cell.setBackgroundColor(tabsColor);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap replaces the selection, or inserts at the cursor when nothing is selected.
                // This panel has no backspace key, unlike the library's.
                insert(EMOJI[position]);
            }
        });
        return grid;
    }

    private void insert(String emoji) {
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
    }

    private void showKeyboard() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * An icon id of 0, as before setIconsIds is called, leaves the button's image unchanged rather
     * than showing a default icon as the library does.
     */
    private void showIcon(boolean panelOpen) {
        int icon = panelOpen ? keyboardIcon : smileyIcon;
        if (icon != 0) {
            emojiButton.setImageResource(icon);
        }
        if (panelOpen) {
            emojiButton.setColorFilter(iconPressedColor, PorterDuff.Mode.SRC_IN);
        } else {
            emojiButton.clearColorFilter();
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
