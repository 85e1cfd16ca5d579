package com.cyteno.bterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J11 to J13: the toolbox, the input line and the special key editor. */
@RunWith(RobolectricTestRunner.class)
public class BTermToolboxTest {
	static final int BLUE = 0xFF1E4FA0;
	static final int GREY = 0x99999999;
	BTermActivity activity;

	@Before
	public void start() throws Exception {
		activity = BTermHost.launchAccepted();
		BTermHost.tap(activity.findViewById(R.id.rl_main_title));
		shadowOf(activity).clickMenuItem(2);
	}

	static int colour(View button) {
		return ((ColorDrawable) button.getBackground()).getColor();
	}

	/** Long-presses a key, answers its editor with the given choices and hands the result back. */
	void edit(BTermButton key, int type, String custom, boolean all_function, boolean all_special) {
		key.performLongClick();
		BTermHost.idle();
		BTermSpecialKeyActivity editor = BTermHost.opened(activity, BTermSpecialKeyActivity.class);
		RadioGroup types = editor.findViewById(R.id.rg_special_key_type);
		((RadioButton) types.getChildAt(type)).setChecked(true);
		if (custom != null) {
			editor.et_key_custom_data.setText(custom);
		}
		((CheckBox) editor.findViewById(R.id.cb_special_key_apply_function)).setChecked(all_function);
		((CheckBox) editor.findViewById(R.id.cb_special_key_apply_special)).setChecked(all_special);
		editor.bt_ok.performClick();
		BTermHost.returnResult(activity, editor);
	}

	@Test
	public void j11ToolboxKeysInCommandAndDataMode() throws Exception {
		assertEquals(View.VISIBLE, activity.m_ll_tool.getVisibility());
		assertEquals(GREY, colour(activity.m_tv_ctrl));
		assertEquals(GREY, colour(activity.m_tv_f1));
		BTermHost.tap(activity.m_tv_func);
		assertFalse(activity.m_tv_func.m_checked);
		assertEquals(View.GONE, activity.m_ll_tool_func.getVisibility());
		BTermHost.tap(activity.m_tv_input);
		assertEquals(View.VISIBLE, activity.m_ll_tool_input.getVisibility());

		BTermHost.Remote remote = BTermHost.connect(activity);
		assertEquals(BLUE, colour(activity.m_tv_f1));
		BTermHost.tap(activity.m_tv_func);
		BTermHost.tap(activity.m_tv_spcl);
		assertEquals(View.VISIBLE, activity.m_ll_tool_func.getVisibility());
		assertEquals(View.VISIBLE, activity.m_ll_tool_spcl.getVisibility());
		BTermHost.tap(activity.m_tv_ctrl);
		BTermHost.type(activity, "cd");
		assertEquals("\u0003d", remote.receive("\u0003d"));
		assertFalse(activity.m_tv_ctrl.m_checked);
		BTermHost.tap(activity.m_tv_ctrl);
		BTermHost.tap(activity.m_tv_alt);
		assertFalse(activity.m_tv_ctrl.m_checked);
		BTermHost.type(activity, "x");
		assertEquals("\u001bx", remote.receive("\u001bx"));
		assertFalse(activity.m_tv_alt.m_checked);

		BTermButton[] keys = {activity.m_tv_f2, activity.m_tv_f12, activity.m_tv_esc, activity.m_tv_tab, activity.m_tv_ins,
				activity.m_tv_del, activity.m_tv_hme, activity.m_tv_end, activity.m_tv_pup, activity.m_tv_pdn,
				activity.m_tv_up, activity.m_tv_dn, activity.m_tv_lt, activity.m_tv_rt};
		String sent = "\u001b[12~\u001b[24~\u001b\t\u001b[2~\u007f\u001b[1~\u001b[4~\u001b[5~\u001b[6~\u001b[A\u001b[B\u001b[D\u001b[C";
		for (BTermButton key : keys) {
			BTermHost.tap(key);
		}
		assertEquals(sent, remote.receive(sent));
		remote.send("\u001b=");
		BTermHost.await(() -> activity.m_asd_terminal.m_vt_alternate_keypad_mode);
		BTermHost.tap(activity.m_tv_up);
		BTermHost.tap(activity.m_tv_f4);
		assertEquals("\u001bOA\u001bOS", remote.receive("\u001bOA\u001bOS"));
		activity.m_asd_terminal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals("\u007f", remote.receive("\u007f"));
	}

	@Test
	public void aDeletionUnderCtrlGoesThroughAndCtrlStaysForTheNextKey() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		BTermHost.type(activity, "a");
		BTermHost.tap(activity.m_tv_ctrl);
		int end = activity.m_asd_terminal.getText().length();
		activity.m_asd_terminal.getText().delete(end - 1, end);
		activity.m_asd_terminal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertTrue(activity.m_tv_ctrl.m_checked);
		BTermHost.type(activity, "c");
		assertEquals("a\u007f\u0003", remote.receive("a\u007f\u0003"));
	}

	@Test
	public void dataModeOnlyKeysIgnoreTapsInCommandMode() {
		BTermHost.tap(activity.m_tv_ctrl);
		assertFalse(activity.m_tv_ctrl.m_checked);
		BTermHost.tap(activity.m_tv_spcl);
		assertFalse(activity.m_tv_spcl.m_checked);
		BTermHost.tap(activity.m_tv_cr);
		assertTrue(activity.m_tv_cr.m_checked);
	}

	@Test
	public void j12InputLineSendsWithTheChosenLineEnds() throws Exception {
		BTermHost.tap(activity.m_tv_input);
		BTermHost.Remote remote = BTermHost.connect(activity);
		BTermHost.tap(activity.m_tv_cr);
		BTermHost.tap(activity.m_tv_lf);
		activity.m_et_line.setText("A\\x41\\t");
		BTermHost.tap(activity.m_tv_enter);
		assertEquals("AA\t\r\n", remote.receive("AA\t\r\n"));
		BTermHost.tap(activity.m_tv_cr);
		activity.m_et_line.setText("B\\q");
		BTermHost.tap(activity.m_tv_enter);
		assertEquals("Entered Data Has WRONG FORMAT! Please Fix It.", ShadowToast.getTextOfLatestToast());
		assertEquals("", remote.received());
		BTermHost.tap(activity.m_tv_clear);
		assertEquals("", activity.m_et_line.getText().toString());
		activity.m_et_line.setText("B");
		BTermHost.tap(activity.m_tv_enter);
		assertEquals("B\n", remote.receive("B\n"));
	}

	@Test
	public void theInputLineRunsCommandsInCommandMode() {
		BTermHost.tap(activity.m_tv_input);
		BTermHost.tap(activity.m_tv_cr);
		activity.m_et_line.setText("AT+BTVER?");
		BTermHost.tap(activity.m_tv_enter);
		assertTrue(BTermHost.screen(activity).endsWith("\r\nv1.4\r\n\r\nOK\r\n"));
	}

	@Test
	public void j13SpecialKeyEditorSetsDisablesAndKeepsKeys() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		BTermHost.tap(activity.m_tv_func);
		BTermHost.tap(activity.m_tv_spcl);
		edit(activity.m_tv_f3, BTermSpecialKey.DATA_TYPE_CUSTOM, "ls\\r", false, false);
		BTermHost.tap(activity.m_tv_f3);
		assertEquals("ls\r", remote.receive("ls\r"));
		edit(activity.m_tv_tab, BTermSpecialKey.DATA_TYPE_DISABLE, null, false, false);
		assertEquals(GREY, colour(activity.m_tv_tab));
		BTermHost.tap(activity.m_tv_tab);
		BTermHost.tap(activity.m_tv_esc);
		assertEquals("\u001b", remote.receive("\u001b"));
		edit(activity.m_tv_tab, BTermSpecialKey.DATA_TYPE_DEFAULT, null, false, false);
		assertEquals(BLUE, colour(activity.m_tv_tab));

		activity.finish();
		BTermHost.close();
		activity = BTermHost.launch(true);
		assertEquals(BTermSpecialKey.DATA_TYPE_CUSTOM, BTermDocument.KEY_F3.data_type);
		assertArrayEquals("ls\r".getBytes("ISO-8859-1"), BTermDocument.KEY_F3.data_custom);
		assertEquals(BTermSpecialKey.DATA_TYPE_DEFAULT, BTermDocument.KEY_TAB.data_type);
	}

	@Test
	public void theEditorAppliesToAllFunctionOrAllSpecialKeys() throws Exception {
		BTermHost.connect(activity);
		BTermHost.tap(activity.m_tv_func);
		BTermHost.tap(activity.m_tv_spcl);
		edit(activity.m_tv_f1, BTermSpecialKey.DATA_TYPE_CUSTOM, "\\x07", true, false);
		assertArrayEquals(new byte[] {7}, BTermDocument.KEY_F12.data_custom);
		assertEquals(BTermSpecialKey.DATA_TYPE_CUSTOM, BTermDocument.KEY_F7.data_type);
		assertEquals(BTermSpecialKey.DATA_TYPE_DEFAULT, BTermDocument.KEY_ESC.data_type);
		edit(activity.m_tv_up, BTermSpecialKey.DATA_TYPE_DISABLE, null, false, true);
		assertEquals(BTermSpecialKey.DATA_TYPE_DISABLE, BTermDocument.KEY_RT.data_type);
		assertEquals(GREY, colour(activity.m_tv_pdn));
		assertEquals(BLUE, colour(activity.m_tv_f5));
		assertEquals(BTermSpecialKey.DATA_TYPE_CUSTOM, BTermDocument.KEY_F1.data_type);
	}

	@Test
	public void theEditorRefusesEmptyOrMalformedCustomData() throws Exception {
		BTermHost.connect(activity);
		BTermHost.tap(activity.m_tv_func);
		activity.m_tv_f2.performLongClick();
		BTermHost.idle();
		BTermSpecialKeyActivity editor = BTermHost.opened(activity, BTermSpecialKeyActivity.class);
		assertEquals("F2 : Function Key 2", editor.getTitle().toString());
		assertEquals("Default \\x[1B 5B 31 32 7E]", ((RadioButton) editor.findViewById(R.id.rb_special_key_default)).getText().toString());
		assertFalse(editor.et_key_custom_data.isEnabled());
		((RadioButton) editor.rg_special_key_type.getChildAt(2)).setChecked(true);
		assertTrue(editor.et_key_custom_data.isEnabled());
		editor.bt_ok.performClick();
		assertEquals("Invalid Customized Data", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		editor.et_key_custom_data.setText("\\x4");
		editor.bt_ok.performClick();
		assertFalse(editor.isFinishing());
		editor.bt_cancel.performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void processCtrlAltRules() throws Exception {
		assertEquals("a\r\n", activity.processCtrlAlt("a\n", true));
		assertEquals("a\n", activity.processCtrlAlt("a\n", false));
		BTermHost.connect(activity);
		assertEquals("a\r", activity.processCtrlAlt("a\n", true));
		activity.m_document.terminal_new_line_transmit = BTermDocument.TERMINAL_NEW_LINE_CRLF;
		assertEquals("a\r\n", activity.processCtrlAlt("a\n", true));
		activity.m_tv_ctrl.m_checked = true;
		assertEquals("\u001bbc", activity.processCtrlAlt("[bc", false));
		assertFalse(activity.m_tv_ctrl.m_checked);
		activity.m_tv_ctrl.m_checked = true;
		assertEquals("\u0000", activity.processCtrlAlt("@", false));
		activity.m_tv_ctrl.m_checked = true;
		assertEquals("1", activity.processCtrlAlt("1", false));
		assertTrue(activity.m_tv_ctrl.m_checked);
		activity.m_tv_ctrl.m_checked = false;
		activity.m_tv_alt.m_checked = true;
		assertEquals("\u001bab", activity.processCtrlAlt("ab", false));
		assertFalse(activity.m_tv_alt.m_checked);
	}

	@Test
	public void specialKeyConversions() {
		assertArrayEquals(new byte[] {'A', 0x1b, '\r', '\n', '\t', '\b', '\f', '\\', '\'', '"', (byte) 0xff},
				BTermSpecialKey.convertStringToByteArray("A\\x1B\\r\\N\\t\\B\\f\\\\\\'\\\"\\xFF"));
		assertNull(BTermSpecialKey.convertStringToByteArray(""));
		assertNull(BTermSpecialKey.convertStringToByteArray("a\\"));
		assertNull(BTermSpecialKey.convertStringToByteArray("\\x4"));
		assertNull(BTermSpecialKey.convertStringToByteArray("\\xZZ"));
		assertNull(BTermSpecialKey.convertStringToByteArray("\\q"));
		assertEquals("(1B 5B FF)", BTermSpecialKey.convertByteArrayToHexDecimal(new byte[] {0x1b, 0x5b, (byte) 0xff}, "(", ")"));
		assertEquals("41", BTermSpecialKey.convertByteArrayToHexDecimal(new byte[] {0x41}, null, null));
	}

	@Test
	public void setSpecialKeyUpdatesTheKeyOrItsGroup() {
		Bundle custom = new Bundle();
		custom.putInt("key_type", 2);
		custom.putString("key_data", "x");
		custom.putByteArray("key_data_byte_array", new byte[] {'x'});
		activity.setSpecialKey(custom, BTermDocument.KEY_HME);
		assertEquals("x", BTermDocument.KEY_HME.str_custom);
		assertEquals(1, BTermDocument.KEY_END.data_type);
		Bundle disable = new Bundle();
		disable.putInt("key_type", 0);
		disable.putBoolean("key_apply_function", true);
		activity.setSpecialKey(disable, BTermDocument.KEY_HME);
		assertEquals(0, BTermDocument.KEY_F9.data_type);
		assertEquals(0, BTermDocument.KEY_HME.data_type);
		assertEquals("x", BTermDocument.KEY_HME.str_custom);
		assertEquals(1, BTermDocument.KEY_END.data_type);
		assertFalse(activity.m_tv_f9.isEnabled());
		assertFalse(activity.m_tv_hme.isEnabled());
		assertTrue(activity.m_tv_end.isEnabled());
	}
}
