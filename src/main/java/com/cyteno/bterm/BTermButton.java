/*
 * A text view acting as a terminal toolbar button that repaints its own background colour and
 * label as it is touched, checked or disabled. setButton parses the background colour and builds
 * four ButtonStatus snapshots (normal, disabled, pressed, enabled), with setNewInteger deriving
 * lighter or darker shades. drawButton paints one snapshot, and drawButtonAsToStatus picks one
 * from the type, the checked flag, isEnabled and the parent document's terminal mode. setButton
 * must run before any drawing, since the snapshots stay null until then.
 */
package com.cyteno.bterm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class BTermButton extends TextView {
    static final int BUTTON_TYPE_BUTTON = 0;
    static final int BUTTON_TYPE_RADIO = 1;
    static final int BUTTON_TYPE_CHECK = 2;
    /**
     * Offsets added to each colour channel by setNewInteger: the light one brightens the checked
     * or selected look by 20, and the dark one darkens the pressed look by 40.
     */
    static final int DEVIATION_NONE = 0x00;
    static final int DEVIATION_LIGHT = 0x14;
    static final int DEVIATION_DARK = -40;
    static final int BACKGROUND_DISABLED_ACTIVITY = 0xff999999;
    static final int BACKGROUND_DISABLED_TOOL = 0x99999999;
    BTermActivity m_parent;
    int m_id, m_type;
    /**
     * When m_data_mode_only is true, the button is drawn disabled and ignores touches while the
     * parent document is in command mode. m_checked only affects check and radio buttons.
     */
    boolean m_data_mode_only, m_checked;
    BTermButton.ButtonStatus status_normal;
    BTermButton.ButtonStatus status_disabled;
    BTermButton.ButtonStatus status_down;
    BTermButton.ButtonStatus status_enabled;

    public BTermButton(Context context) {
        super(context);
        init();
    }

    public BTermButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BTermButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors, so every instance starts as an unchecked plain button with
     * id 0.
     */
    public void init() {
        m_id = 0;
        m_type = BUTTON_TYPE_BUTTON;
        m_checked = false;
        m_data_mode_only = true;
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, final MotionEvent event) {
                // Consume touches while the button is disabled by the terminal mode
                if (m_parent != null && m_data_mode_only && m_parent.m_document.terminal_mode == BTermDocument.TERMINAL_MODE_COMMAND) return true;

                // Pressing or dragging shows the darker pressed look, and releasing or cancelling
                // restores the look that matches the current state.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        drawButton(status_down);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        drawButtonAsToStatus();
                        break;
                }
                // Returning false leaves the event unconsumed, so click handling still runs.
                return false;
            }
        });
    }

    /**
     * Returns a packed ARGB int from src, in alpha, red, green, blue order. Alpha is copied
     * unchanged, or forced to 0 when tc is true, and each colour channel is shifted by deviation
     * and clamped to 0..255.
     */
    public static int setNewInteger(boolean tc, int deviation, int[] src) {
        int[] n_new = new int[4];
        int i, ret;
        ret = 0;
        i = 0;
        if (tc) {
            n_new[0] = 0;
            i++;
        }

        if (deviation < 0) {
            for (; i < 4; i++) {
                // The i == 0 branch only runs when tc is false, so it keeps the source alpha.
                if (i == 0)
                    n_new[i] = src[i];
                else
                    n_new[i] = (src[i] + deviation < 0 ? 0 : src[i] + deviation);
            }
        } else {
            for (; i < 4; i++) {
                if (i == 0)
                    n_new[i] = src[i];
                else
                    n_new[i] = (src[i] + deviation > 255 ? 255 : src[i] + deviation);
            }
        }
        // For example, {0xff,0x80,0x10,0x30} with deviation -40 gives 88, 0 (clamped) and 8, which
        // packs to 0xff580008.
        for (i = 0; i < 4; i++)
            ret |= (n_new[i] << ((3 - i) * 8));
        return ret;
    }

    public void setButton(BTermActivity parent, boolean dmo, int id, int type, String txt, String bg, int bg_disabled) {
        int[] n_bg = new int[4];

        m_parent = parent;
        m_data_mode_only = dmo;
        m_id = id;
        m_type = type;
        // bg is read as '#AARRGGBB': the first character is skipped and each two-digit hex pair
        // becomes one channel.
        n_bg[0] = Integer.parseInt(bg.substring(1, 3), 16);
        n_bg[1] = Integer.parseInt(bg.substring(3, 5), 16);
        n_bg[2] = Integer.parseInt(bg.substring(5, 7), 16);
        n_bg[3] = Integer.parseInt(bg.substring(7), 16);

        status_normal = new ButtonStatus(txt.toLowerCase(), setNewInteger(false, DEVIATION_NONE, n_bg));
        status_disabled = new ButtonStatus(txt.toLowerCase(), bg_disabled);
        // Only the pressed look keeps the caller's letter case; the other looks show the text in
        // lower case.
        status_down = new ButtonStatus(txt, setNewInteger(false, DEVIATION_DARK, n_bg));

        switch (m_type) {
            case BUTTON_TYPE_CHECK:
                status_enabled = new ButtonStatus("[" + txt + "]", setNewInteger(false, DEVIATION_LIGHT, n_bg));
                break;
            case BUTTON_TYPE_RADIO:
                status_enabled = new ButtonStatus("●\r\n" + txt, setNewInteger(false, DEVIATION_LIGHT, n_bg));
                break;
            default:
                status_enabled = new ButtonStatus(txt.toLowerCase(), setNewInteger(false, DEVIATION_NONE, n_bg));
                break;
        }
    }

    public void drawButton(ButtonStatus status) {
        setBackgroundColor(status.background);
        setText(status.text);
    }

    /**
     * Command mode overrides everything else. Otherwise, check and radio buttons follow m_checked,
     * and plain buttons follow isEnabled.
     */
    public void drawButtonAsToStatus() {
        if (m_parent != null && m_data_mode_only && m_parent.m_document.terminal_mode == BTermDocument.TERMINAL_MODE_COMMAND) {
            drawButton(status_disabled);
        } else {
            switch (m_type) {
                case BUTTON_TYPE_CHECK:
                case BUTTON_TYPE_RADIO:
                    if (m_checked)
                        drawButton(status_enabled);
                    else
                        drawButton(status_normal);
                    break;
                default:
                    if (isEnabled())
                        drawButton(status_normal);
                    else
                        drawButton(status_disabled);
                    break;
            }
        }
    }

    /**
     * Two buttons count as equal when their ids match; their text and colours are ignored.
     */
    public boolean equalsWith(BTermButton o) {
        return (o.m_id == m_id);
    }

    /**
     * A fixed pairing of label and background colour that drawButton applies together.
     */
    private class ButtonStatus {
        private String text;
        private int background;

        public ButtonStatus(String txt, int bg) {
            text = txt;
            background = bg;
        }
    }
}
