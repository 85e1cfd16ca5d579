package com.cyteno.bterm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

public class BTermTerminal extends EditText
{
	public BTermTerminal(Context context)
	{
		super(context);

		init();
	}

	public BTermTerminal(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public BTermTerminal(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	static final int JOB_NONE = 0;
	static final int JOB_BOTH = 1;
	static final int JOB_DISPLAY = 2;
	static final int JOB_COMMAND = 3;
	static final int JOB_APPLY_KEYBOARD = 4;

	static final int APPLY_KEYBOARD_NONE = 0;
	static final int APPLY_KEYBOARD_START = 1;

	int apply_keyboard = APPLY_KEYBOARD_START;
	StringBuilder sb_apply_keyboard_before = null;
	StringBuffer sb_input_buffer = null;
	StringBuilder sb_output_buffer = null;
	String str_apply_keyboard_after = null;

	public static String convertCharToString(String str, char ch_from, String str_to)
	{
		if (str == null)
		{
			return (str);
		}

		String str_new = str;
		String ret = new String("");
		int pos_str_new = 0;
		for (int index = 0; index < str_new.length(); index++)
		{
			if (str_new.charAt(index) == ch_from)
			{
				ret += str_new.substring(pos_str_new, index);
				ret += str_to;
				pos_str_new = index + 1;
			}
		}
		ret += str_new.substring(pos_str_new);

		return (ret);
	}

	public static int howManyDigits(String str, int start)
	{
		int count = 0;

		for (int index = start; (index < str.length()) && Character.isDigit(str.charAt(index)); index++)
		{
			count++;
		}

		return (count);
	}

	private static int parseVTParameter(String str)
	{
		try
		{
			return (Integer.parseInt(str));
		}
		catch (NumberFormatException e)
		{
			return (Integer.MAX_VALUE);
		}
	}

	public static int getCRLFCount(String str)
	{
		int count = 0;
		int idx = 0;

		if ((str == null) || (str.length() == 0))
		{
			return (count);
		}

		idx = 0;
		while (true)
		{
			idx = str.indexOf("\r\n", idx);
			if (idx == -1)
			{
				break;
			}
			idx += 2;
			count++;
		}

		return (count);
	}

	public static boolean endsWithCRLF(StringBuilder sb)
	{
		boolean ret = false;

		int idx_crlf = sb.lastIndexOf("\r\n");

		if ((idx_crlf != -1) && (idx_crlf == (sb.length() - 2)))
		{
			ret = true;
		}

		return (ret);
	}

	StringBuilder m_vt_sb_before_screen;
	StringBuilder m_vt_sb_screen;
	int m_vt_cursor_index;
	int m_vt_cursor_horizontal;
	int m_vt_cursor_vertical;
	int m_vt_selection_start;
	int m_vt_selection_end;
	int m_vt_line_count;
	int m_vt_line_number_top;
	int m_vt_line_number_bottom;
	int m_vt_scroll_to_where;
	boolean m_vt_alternate_keypad_mode;
	boolean m_vt_cursor_key_to_cursor;
	int m_vt_count_deleted_after;
	int m_vt_count_deleted_before;
	String m_vt_str_before_top;
	String m_vt_str_after_bottom;

	public void resetVTTerminalForInput()
	{
		m_vt_line_count = -1;
		m_vt_cursor_vertical = -1;
		m_vt_cursor_horizontal = -1;
		m_vt_cursor_index = -1;

		clearSelection();
		setCursorKeyToCursor(true);
		setAlternateKeypadMode(false);

		m_vt_sb_before_screen.delete(0, m_vt_sb_before_screen.length());
		m_vt_sb_screen.delete(0, m_vt_sb_screen.length());
		m_vt_scroll_to_where = 0;

		return;
	}

	BTermDocument m_document;
	TextView m_tv_cursor;
	boolean m_redraw = false;
	int m_margin = 0;
	int m_terminal_height = 0;

	public void init()
	{
		sb_apply_keyboard_before = new StringBuilder();
		sb_input_buffer = new StringBuffer();
		sb_output_buffer = new StringBuilder();
		str_apply_keyboard_after = new String("");
		apply_keyboard = APPLY_KEYBOARD_START;
		m_redraw = true;
		m_terminal_height = 0;

		m_vt_sb_before_screen = new StringBuilder();
		m_vt_sb_screen = new StringBuilder();
		resetVTTerminalForInput();

		return;
	}

	public void applyTextSize()
	{
		int width_a, width_aa, height_i, height_j;
		Rect rect;
		TextPaint tp;

		setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_document.terminal_text_size);
		tp = getPaint();
		rect = new Rect();
		tp.getTextBounds("a", 0, "a".length(), rect);
		width_a = rect.width();
		tp.getTextBounds("aa", 0, "aa".length(), rect);
		width_aa = rect.width();
		m_document.terminal_text_width_in_pixel = width_aa - width_a;
		tp.getTextBounds("i", 0, "i".length(), rect);
		height_i = rect.height();
		tp.getTextBounds("j", 0, "j".length(), rect);
		height_j = rect.height();
		m_margin = height_j - height_i;

		return;
	}

	public void setDocument(BTermDocument doc)
	{
		m_document = doc;
		applyTextSize();

		return;
	}

	public void setCursorView(TextView tv)
	{
		m_tv_cursor = tv;

		return;
	}

	public void setColor()
	{
		setBackgroundColor(m_document.terminal_color_background);
		if (m_document.terminal_color_background == Color.BLACK)
		{
			setTextColor(ColorStateList.valueOf(Color.WHITE));
			m_tv_cursor.setBackgroundColor(BTermDocument.TERMINAL_COLOR_CURSOR_WHITE);
		}
		else
		{
			setTextColor(ColorStateList.valueOf(Color.BLACK));
			m_tv_cursor.setBackgroundColor(BTermDocument.TERMINAL_COLOR_CURSOR_BLACK);
		}

		return;
	}

	public void scroll()
	{
		int terminalWidth = getWidth();
		int terminalHeight = getHeight();
		int scrollToHorizontal = 0;
		int scrollToVertical = 0;
		int line_count_per_page = 0;

		m_vt_scroll_to_where = 0;

		if (m_terminal_height == 0)
		{
			m_terminal_height = terminalHeight;
		}
		else
		{
			m_terminal_height = Math.min(m_terminal_height, terminalHeight);
		}

		if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA)
		{
			line_count_per_page = terminalHeight / getLineHeight();
			scrollToHorizontal = ((int) (m_document.terminal_text_width_in_pixel * getTextScaleX() * (m_vt_cursor_horizontal + 1)) - terminalWidth);
			if (line_count_per_page < this.m_vt_line_count)
			{
				if (this.m_vt_line_count < m_vt_cursor_vertical * 2)
				{
					if (this.m_vt_line_count - line_count_per_page + 1 > m_vt_cursor_vertical)
					{
						m_vt_scroll_to_where = 2;
					}
					else
					{
						m_vt_scroll_to_where = 3;
					}
				}
				else
				{
					if (line_count_per_page < m_vt_cursor_vertical)
					{
						m_vt_scroll_to_where = 1;
					}
				}
			}

			switch (m_vt_scroll_to_where)
			{
			case 0:
				scrollToVertical = getLineHeight() * (getLineCount() - this.m_vt_line_count);
				break;
			case 1:
				scrollToVertical = getLineHeight() * (getLineCount() - this.m_vt_line_count + this.m_vt_cursor_vertical);
				break;
			case 2:
				scrollToVertical = getLineHeight() * (getLineCount() - this.m_vt_line_count + this.m_vt_cursor_vertical) + m_margin - terminalHeight;
				break;
			default:
				scrollToVertical = getLineHeight() * getLineCount() + m_margin - terminalHeight;
				break;
			}
		}
		else
		{
			scrollToHorizontal = ((int) (m_document.terminal_text_width_in_pixel * getTextScaleX() * (m_document.terminal_cursor_index + 1)) - terminalWidth);
			scrollToVertical = getLineHeight() * getLineCount() + m_margin - terminalHeight;
		}
		scrollTo(Math.max(scrollToHorizontal, 0), Math.max(scrollToVertical, 0));

		return;
	}

	public void drawCursor()
	{
		int cursorPositionX = 0;
		int cursorPositionY = 0;

		if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA)
		{
			cursorPositionX = Math.max((int) (m_document.terminal_text_width_in_pixel * getTextScaleX() * (m_vt_cursor_horizontal - 1) - getScrollX()), 0);
			cursorPositionY = Math.max(getLineHeight() * (getLineCount() - m_vt_line_count + m_vt_cursor_vertical - 1) - getScrollY() + m_margin, 0);
			try
			{
				if ((this.m_vt_selection_start > -1) && (this.m_vt_selection_end > -1))
				{
					int selection_start = this.m_vt_sb_before_screen.length() + this.m_vt_selection_start;
					int selection_end = this.m_vt_sb_before_screen.length() + this.m_vt_selection_end;

					this.setSelection(selection_start, selection_end);
				}
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			cursorPositionX = Math.max((int) (m_document.terminal_text_width_in_pixel * getTextScaleX() * m_document.terminal_cursor_index - getScrollX()), 0);
			cursorPositionY = Math.max(getLineHeight() * (getLineCount() - 1) - getScrollY() + m_margin, 0);
		}
		m_tv_cursor.layout(cursorPositionX, cursorPositionY, cursorPositionX + (int) (m_document.terminal_text_width_in_pixel * getTextScaleX()), cursorPositionY
				+ getLineHeight());

		return;
	}

	public void scrollAndDrawCursor()
	{
		if (m_document.terminal_auto_scroll)
		{
			scroll();
		}
		drawCursor();

		return;
	}

	public void shrinkDisplaySize()
	{
		apply_keyboard = APPLY_KEYBOARD_NONE;
		StringBuilder sb_term = new StringBuilder(getText().toString());
		BTermDocument.fitDataToLimit(sb_term, BTermDocument.kbytesToBytes(m_document.terminal_display_size));
		setText(sb_term);
		apply_keyboard = APPLY_KEYBOARD_START;

		return;
	}

	public void addStringToVTTerminal(String str, int start_index, int end)
	{
		StringBuilder sb_current_line, sb_remainder;
		int index_start_crlf, index_start_char, index_end_crlf;
		int count_to_replace;
		int count_display;
		String str_to_add;
		int count_to_add;
		int last_char_index_of_line;

		count_to_add = end - start_index;
		if (count_to_add <= 0)
		{
			return;
		}

		str_to_add = str.substring(start_index, end);
		last_char_index_of_line = m_vt_sb_screen.indexOf("\r\n", m_vt_cursor_index);
		if (last_char_index_of_line == -1)
		{
			last_char_index_of_line = m_vt_sb_screen.length();
		}
		count_to_replace = Math.max(last_char_index_of_line - m_vt_cursor_index, 0);
		if (count_to_replace == 0)
		{
			m_vt_sb_screen.insert(m_vt_cursor_index, str_to_add);
		}
		else
		{
			if (count_to_add >= count_to_replace)
			{
				m_vt_sb_screen.replace(m_vt_cursor_index, m_vt_cursor_index + count_to_replace, str_to_add);
			}
			else
			{
				m_vt_sb_screen.replace(m_vt_cursor_index, m_vt_cursor_index + count_to_add, str_to_add);
			}
		}
		m_vt_cursor_horizontal += count_to_add;
		m_vt_cursor_index += count_to_add;

		count_display = m_vt_sb_screen.length();
		if (count_display <= 0)
		{
			return;
		}

		index_start_char = 0;
		do
		{
			count_display = m_vt_sb_screen.length();
			index_end_crlf = m_vt_sb_screen.indexOf("\r\n", m_vt_cursor_index);
			if (m_vt_cursor_index > 0)
			{
				index_start_crlf = m_vt_sb_screen.lastIndexOf("\r\n", m_vt_cursor_index - 1);
				if (index_start_crlf > -1)
				{
					index_start_char = index_start_crlf + 2;
				}
				else
				{
					index_start_char = 0;
				}
			}
			if (index_end_crlf == -1)
			{
				sb_remainder = new StringBuilder("");
				if (index_start_char == 0)
				{
					sb_current_line = new StringBuilder(m_vt_sb_screen);
					m_vt_sb_screen.delete(0, count_display);
				}
				else
				{
					sb_current_line = new StringBuilder(m_vt_sb_screen.substring(index_start_char));
					m_vt_sb_screen.delete(index_start_char, count_display);
				}
			}
			else
			{
				sb_current_line = new StringBuilder(m_vt_sb_screen.substring(index_start_char, index_end_crlf));
				sb_remainder = new StringBuilder(m_vt_sb_screen.substring(index_end_crlf));
				m_vt_sb_screen.delete(index_start_char, count_display);
			}

			if (sb_current_line.length() > m_document.terminal_display_line)
			{
				m_vt_line_count++;
				if (m_vt_cursor_index >= m_document.terminal_display_line + index_start_char)
				{
					m_vt_cursor_index += 2;
					m_vt_cursor_vertical++;
					m_vt_cursor_horizontal -= m_document.terminal_display_line;
					m_vt_cursor_horizontal = Math.max(m_vt_cursor_horizontal, 1);
				}
				if (m_vt_selection_start >= m_document.terminal_display_line + index_start_char)
				{
					m_vt_selection_start += 2;
				}
				if (m_vt_selection_end >= m_document.terminal_display_line + index_start_char)
				{
					m_vt_selection_end += 2;
				}
				sb_current_line.insert(m_document.terminal_display_line, "\r\n");
				m_vt_sb_screen.append(sb_current_line);
				sb_current_line.delete(0, sb_current_line.length());
				m_vt_sb_screen.append(sb_remainder);
				sb_remainder.delete(0, sb_remainder.length());
			}
			else
			{
				m_vt_sb_screen.append(sb_current_line);
				sb_current_line.delete(0, sb_current_line.length());
				m_vt_sb_screen.append(sb_remainder);
				sb_remainder.delete(0, sb_remainder.length());

				break;
			}
		} while (true);

		return;
	}

	public void turnOffCharacterAttributes()
	{
		if (m_vt_selection_start > -1)
		{
			m_vt_selection_end = m_vt_cursor_index;
		}

		return;
	}

	public void turnOnSelection()
	{
		m_vt_selection_start = m_vt_cursor_index;
		m_vt_selection_end = -1;

		return;
	}

	public int getCharacterCountOfCursorLine()
	{
		int end_index, start_index;

		start_index = m_vt_sb_screen.lastIndexOf("\r\n", m_vt_cursor_index - 1);
		if (start_index == -1)
		{
			start_index = 0;
		}
		else
		{
			start_index += 2;
		}
		end_index = m_vt_sb_screen.indexOf("\r\n", m_vt_cursor_index);
		if (end_index == -1)
		{
			end_index = m_vt_sb_screen.length() - 1;
		}
		else
		{
			end_index -= 1;
		}

		return (Math.max(end_index - start_index + 1, 0));
	}

	public void moveCursorToEndPosition()
	{
		m_vt_cursor_vertical = m_vt_line_count;
		m_vt_cursor_index = m_vt_sb_screen.length();
		m_vt_cursor_horizontal = (getCharacterCountOfCursorLine() + 1);

		return;
	}

	public void moveCursorToStartPosition()
	{
		m_vt_cursor_vertical = 1;
		m_vt_cursor_horizontal = 1;
		m_vt_cursor_index = 0;

		return;
	}

	public void moveCursorUpOneLineToHorizontalEnd()
	{
		int idx_cr;

		idx_cr = m_vt_sb_screen.lastIndexOf("\r\n", m_vt_cursor_index - 1);
		if (idx_cr != -1)
		{
			m_vt_cursor_index = idx_cr;
			m_vt_cursor_vertical--;
			m_vt_cursor_horizontal = (getCharacterCountOfCursorLine() + 1);
		}

		return;
	}

	public void moveCursorDownOneLineToHorizontalStart()
	{
		int idx_cr;

		idx_cr = m_vt_sb_screen.indexOf("\r\n", m_vt_cursor_index);
		if (idx_cr == -1)
		{
			m_vt_sb_screen.append("\r\n");
			m_vt_line_count++;
			m_vt_cursor_index = m_vt_sb_screen.length();
		}
		else
		{
			m_vt_cursor_index = idx_cr + 2;
		}
		m_vt_cursor_vertical++;

		int valid_line_count = getLineCountFromTopAndBottomLines();
		if ((valid_line_count > 0) && (m_vt_line_count > valid_line_count))
		{
			int start_index = m_vt_sb_screen.indexOf("\r\n");

			if (start_index > -1)
			{
				start_index += 2;
				String str_new = m_vt_sb_screen.substring(start_index);

				m_vt_sb_screen.replace(0, m_vt_sb_screen.length(), str_new);
				m_vt_line_count--;
				m_vt_cursor_vertical = Math.max(m_vt_cursor_vertical - 1, 1);
				m_vt_cursor_index = Math.max(m_vt_cursor_index - start_index, 0);

				m_vt_selection_start = Math.max(m_vt_selection_start - start_index, -1);
				m_vt_selection_end = Math.max(m_vt_selection_end - start_index, 0);
				if (m_vt_selection_end < 1)
				{
					clearSelection();
				}
			}
		}

		m_vt_cursor_horizontal = 1;

		return;
	}

	public void moveCursorToHorizontalPosition(int horizontal)
	{
		int char_count_this_line;
		String str_spaces;
		int end_index;

		char_count_this_line = getCharacterCountOfCursorLine();

		if (horizontal > char_count_this_line + 1)
		{
			str_spaces = "";
			for (int i = 0; i < horizontal - char_count_this_line - 1; i++)
			{
				str_spaces += " ";
			}
			end_index = m_vt_sb_screen.indexOf("\r\n", m_vt_cursor_index);
			if (end_index == -1)
			{
				end_index = m_vt_sb_screen.length();
			}
			m_vt_sb_screen.insert(end_index, str_spaces);
		}

		m_vt_cursor_index += (horizontal - m_vt_cursor_horizontal);
		m_vt_cursor_horizontal = horizontal;

		return;
	}

	private int getMaxVTLineCount()
	{
		return (Math.max(BTermDocument.kbytesToBytes(m_document.terminal_display_size) / 2, 1));
	}

	public void moveCursorToPosition(int vertical, int horizontal)
	{
		int move_vertical_from_top;
		int move_vertical_from_cursor;
		int move_vertical_from_cursor_abs;
		int move_vertical_from_bottom;
		int move_vertical_from_bottom_abs;
		int move_vertical_current_lines;
		int move_vertical_where;
		int max;
		int max1;

		move_vertical_where = 0;
		max = Math.min(Math.max(vertical, 1), getMaxVTLineCount());
		max1 = Math.min(Math.max(horizontal, 1), Math.max(m_document.terminal_display_line + 1, 1));

		move_vertical_from_bottom = m_vt_line_count - max;
		move_vertical_from_bottom_abs = Math.abs(move_vertical_from_bottom);
		move_vertical_from_cursor = max - m_vt_cursor_vertical;
		move_vertical_from_cursor_abs = Math.abs(move_vertical_from_cursor);
		move_vertical_from_top = max - 1;

		move_vertical_current_lines = move_vertical_from_top;
		if (move_vertical_current_lines > move_vertical_from_cursor_abs)
		{
			move_vertical_current_lines = move_vertical_from_cursor_abs;
			move_vertical_where = 1;
		}
		if (move_vertical_current_lines > move_vertical_from_bottom_abs)
		{
			move_vertical_where = 2;
		}

		switch (move_vertical_where)
		{
		case 0:
			moveCursorToStartPosition();
			for (int i = 0; i < move_vertical_from_top; i++)
			{
				moveCursorDownOneLineToHorizontalStart();
			}
			moveCursorToHorizontalPosition(max1);
			break;
		case 1:
			if (move_vertical_from_cursor > 0)
			{
				for (int i = 0; i < move_vertical_from_cursor; i++)
				{
					moveCursorDownOneLineToHorizontalStart();
				}
				moveCursorToHorizontalPosition(max1);
			}
			else
			{
				for (int i = 0; i < move_vertical_from_cursor_abs; i++)
				{
					moveCursorUpOneLineToHorizontalEnd();
				}
				moveCursorToHorizontalPosition(max1);
			}
			break;
		default:
			moveCursorToEndPosition();
			if (move_vertical_from_bottom < 0)
			{
				for (int i = 0; i < move_vertical_from_bottom_abs; i++)
				{
					m_vt_sb_screen.append("\r\n");
				}
				m_vt_cursor_vertical = max;
				m_vt_cursor_horizontal = 1;
				m_vt_cursor_index = m_vt_sb_screen.length();
				m_vt_line_count = max;
				moveCursorToHorizontalPosition(max1);
			}
			else
			{
				for (int i = 0; i < move_vertical_from_bottom; i++)
				{
					moveCursorUpOneLineToHorizontalEnd();
				}
				moveCursorToHorizontalPosition(max1);
			}
			break;
		}

		return;
	}

	public void clearSelection()
	{
		m_vt_selection_start = -1;
		m_vt_selection_end = -1;

		return;
	}

	public void clearLineFromCursorRight()
	{
		int idx_cr;

		clearSelection();
		idx_cr = m_vt_sb_screen.indexOf("\r\n", m_vt_cursor_index);
		if (idx_cr == -1)
		{
			idx_cr = m_vt_sb_screen.length();
		}
		try
		{
			m_vt_sb_screen.delete(m_vt_cursor_index, idx_cr);
		}
		catch (Exception e)
		{
		}

		return;
	}

	public void clearLineFromCursorLeft()
	{
		int idx_cr;
		int deleted_count;

		clearSelection();
		idx_cr = m_vt_sb_screen.lastIndexOf("\r\n", m_vt_cursor_index - 1);
		if (idx_cr == -1)
		{
			idx_cr = 0;
		}
		else
		{
			idx_cr += 2;
		}
		try
		{
			deleted_count = m_vt_cursor_index - idx_cr;
			m_vt_sb_screen.delete(idx_cr, m_vt_cursor_index);
			m_vt_cursor_horizontal -= deleted_count;
			m_vt_cursor_index -= deleted_count;
		}
		catch (Exception e)
		{
		}

		return;
	}

	public void clearEntireLine()
	{
		clearLineFromCursorRight();
		clearLineFromCursorLeft();

		return;
	}

	public void clearScreenFromCursorDown()
	{
		String str_to_delete;
		int lines_to_delete;

		clearSelection();
		if ((m_vt_cursor_vertical == 1) && (m_vt_cursor_horizontal == 1))
		{
			clearEntireScreen();
		}
		else
		{
			try
			{
				str_to_delete = m_vt_sb_screen.substring(m_vt_cursor_index);
				lines_to_delete = getCRLFCount(str_to_delete);
				m_vt_sb_screen.delete(m_vt_cursor_index, m_vt_sb_screen.length());
				m_vt_line_count -= lines_to_delete;
				if (m_vt_line_count < 1)
				{
					m_vt_line_count = 1;
				}
			}
			catch (Exception e)
			{
			}
		}

		return;
	}

	public void clearScreenFromCursorUp()
	{
		String str_to_delete;
		int lines_to_delete;

		clearSelection();
		try
		{
			str_to_delete = m_vt_sb_screen.substring(0, m_vt_cursor_index);
			lines_to_delete = getCRLFCount(str_to_delete);
			m_vt_sb_screen.delete(0, m_vt_cursor_index);
			m_vt_cursor_vertical = 1;
			m_vt_cursor_horizontal = 1;
			m_vt_cursor_index = 0;
			m_vt_line_count -= lines_to_delete;
			if (m_vt_line_count < 1)
			{
				m_vt_line_count = 1;
			}
		}
		catch (Exception e)
		{
		}

		return;
	}

	public void clearEntireScreenReally()
	{
		resetVTScreen();

		return;
	}

	public void clearEntireScreen()
	{
		if ((m_vt_cursor_vertical == 1) && (m_vt_cursor_horizontal == 1))
		{
			m_vt_sb_before_screen.append(m_vt_sb_screen);
			if (!endsWithCRLF(m_vt_sb_before_screen))
			{
				m_vt_sb_before_screen.append("\r\n");
			}
		}
		clearEntireScreenReally();

		return;
	}

	public void setAlternateKeypadMode(boolean alt_key_mode)
	{
		if (alt_key_mode)
		{
			m_vt_alternate_keypad_mode = true;
			BTermDocument.KEY_F1.setDataDefault(BTermDocument.DATA_F1_ALT);
			BTermDocument.KEY_F2.setDataDefault(BTermDocument.DATA_F2_ALT);
			BTermDocument.KEY_F3.setDataDefault(BTermDocument.DATA_F3_ALT);
			BTermDocument.KEY_F4.setDataDefault(BTermDocument.DATA_F4_ALT);
			BTermDocument.KEY_UP.setDataDefault(BTermDocument.DATA_UP_ALT);
			BTermDocument.KEY_DN.setDataDefault(BTermDocument.DATA_DN_ALT);
			BTermDocument.KEY_LT.setDataDefault(BTermDocument.DATA_LT_ALT);
			BTermDocument.KEY_RT.setDataDefault(BTermDocument.DATA_RT_ALT);
		}
		else
		{
			m_vt_alternate_keypad_mode = false;
			BTermDocument.KEY_F1.setDataDefault(BTermDocument.DATA_F1);
			BTermDocument.KEY_F2.setDataDefault(BTermDocument.DATA_F2);
			BTermDocument.KEY_F3.setDataDefault(BTermDocument.DATA_F3);
			BTermDocument.KEY_F4.setDataDefault(BTermDocument.DATA_F4);
			BTermDocument.KEY_UP.setDataDefault(BTermDocument.DATA_UP);
			BTermDocument.KEY_DN.setDataDefault(BTermDocument.DATA_DN);
			BTermDocument.KEY_LT.setDataDefault(BTermDocument.DATA_LT);
			BTermDocument.KEY_RT.setDataDefault(BTermDocument.DATA_RT);
		}

		return;
	}

	public void setCursorKeyToCursor(boolean cursor_key_to_cursor)
	{
		m_vt_cursor_key_to_cursor = cursor_key_to_cursor;
		if (cursor_key_to_cursor)
		{
			disableTopAndBottomLines();
		}

		return;
	}

	public void moveCursorToPositionAfterAdjustTopAndBottom(int vertical, int horizontal)
	{
		final int line_count_top_bottom = Math.max(getLineCountFromTopAndBottomLines(), 0);

		if (line_count_top_bottom > 0)
		{
			moveCursorToPosition(vertical - m_vt_count_deleted_before, horizontal);
		}
		else
		{
			moveCursorToPosition(vertical, horizontal);
		}

		return;
	}

	public int getLineCountFromTopAndBottomLines()
	{
		return m_vt_line_number_bottom - m_vt_line_number_top + 1;
	}

	public void initScreenAsToTopAndBottomLines()
	{
		int start_index, end_index, index_found;
		String str_new;

		start_index = 0;
		end_index = m_vt_sb_screen.length();

		index_found = 0;
		m_vt_count_deleted_after = 0;
		m_vt_count_deleted_before = 0;
		if (m_vt_line_number_top <= m_vt_line_count)
		{
			int i;

			for (i = 1; i < m_vt_line_number_top; i++)
			{
				index_found = m_vt_sb_screen.indexOf("\r\n", start_index);
				if (index_found == -1)
				{
					break;
				}
				start_index = index_found + 2;
				m_vt_count_deleted_before++;
			}
			if (index_found == -1)
			{
				disableTopAndBottomLines();
				return;
			}

			if (m_vt_line_number_bottom < m_vt_line_count)
			{
				for (i = m_vt_line_count; i > m_vt_line_number_bottom; i--)
				{
					index_found = m_vt_sb_screen.lastIndexOf("\r\n", end_index - 1);
					if (index_found == -1)
					{
						break;
					}
					end_index = index_found;
					m_vt_count_deleted_after++;
				}
				if ((index_found == -1) || (end_index <= start_index))
				{
					disableTopAndBottomLines();
					return;
				}
			}

			if (start_index > 0)
			{
				m_vt_str_before_top = m_vt_sb_screen.substring(0, start_index);
			}
			else
			{
				m_vt_str_before_top = "";
			}
			if (end_index < m_vt_sb_screen.length())
			{
				m_vt_str_after_bottom = m_vt_sb_screen.substring(end_index);
			}
			else
			{
				m_vt_str_after_bottom = "";
			}
			str_new = m_vt_sb_screen.substring(start_index, end_index);
			m_vt_sb_screen.replace(0, m_vt_sb_screen.length(), str_new);
			m_vt_line_count -= (m_vt_count_deleted_before + m_vt_count_deleted_after);
			m_vt_cursor_vertical = Math.max(m_vt_cursor_vertical - m_vt_count_deleted_before, 1);
			if (m_vt_cursor_index < start_index)
			{
				m_vt_cursor_horizontal = 1;
			}
			m_vt_cursor_index = Math.max(m_vt_cursor_index - start_index, 0);
			if (m_vt_cursor_index > m_vt_sb_screen.length())
			{
				// A cursor below the region goes to the region's end.
				moveCursorToEndPosition();
			}
			m_vt_selection_start = Math.max(m_vt_selection_start - start_index, -1);
			m_vt_selection_end = Math.max(m_vt_selection_end - start_index, 0);
			if (m_vt_selection_end < 1)
			{
				clearSelection();
			}
		}
		else
		{
			disableTopAndBottomLines();
			return;
		}

		return;
	}

	public void disableTopAndBottomLines()
	{
		m_vt_line_number_top = 0;
		m_vt_line_number_bottom = -1;
		m_vt_str_before_top = "";
		m_vt_str_after_bottom = "";
		m_vt_count_deleted_before = 0;
		m_vt_count_deleted_after = 0;
	}

	public void setTopAndBottomLines(int top, int bottom)
	{
		// The lines cut out by a former region come back first, also when the new region is
		// invalid and only disables it.
		m_vt_sb_screen.insert(0, m_vt_str_before_top);
		m_vt_sb_screen.append(m_vt_str_after_bottom);

		m_vt_line_count += (m_vt_count_deleted_before + m_vt_count_deleted_after);
		m_vt_cursor_vertical += m_vt_count_deleted_before;
		m_vt_cursor_index += m_vt_str_before_top.length();
		if (m_vt_selection_start > -1)
		{
			m_vt_selection_start += m_vt_str_before_top.length();
			if (m_vt_selection_end > -1)
			{
				m_vt_selection_end += m_vt_str_before_top.length();
			}
		}

		do
		{
			if (top <= 0)
			{
				break;
			}
			if (bottom < top)
			{
				break;
			}
			m_vt_line_number_top = top;
			m_vt_line_number_bottom = bottom;

			initScreenAsToTopAndBottomLines();

			return;
		} while (false);

		disableTopAndBottomLines();

		return;
	}

	public void moveWindowUpOneLine()
	{
		int cursor_vertical;
		int cursor_horizontal;
		int selection_start;
		int selection_end;

		cursor_vertical = m_vt_cursor_vertical;
		cursor_horizontal = m_vt_cursor_horizontal;
		selection_start = m_vt_selection_start;
		selection_end = m_vt_selection_end;

		moveCursorToEndPosition();
		moveCursorDownOneLineToHorizontalStart();

		// The cursor goes back to its row and column, whose offset has changed if the top line went.
		moveCursorToPosition(cursor_vertical, cursor_horizontal);
		m_vt_selection_start = selection_start;
		m_vt_selection_end = selection_end;

		return;
	}

	public void moveWindowDownOneLine()
	{
		int valid_line_count;
		int end_index;
		String str_new;

		m_vt_sb_screen.insert(0, "\r\n");
		m_vt_line_count++;
		m_vt_cursor_vertical++;
		m_vt_cursor_index += 2;
		if (m_vt_selection_start > -1)
		{
			m_vt_selection_start += 2;
			if (m_vt_selection_end > -1)
			{
				m_vt_selection_end += 2;
			}
		}

		valid_line_count = getLineCountFromTopAndBottomLines();
		if ((valid_line_count > 0) && (m_vt_line_count > valid_line_count))
		{
			end_index = m_vt_sb_screen.lastIndexOf("\r\n");
			if (end_index > -1)
			{
				str_new = m_vt_sb_screen.substring(0, end_index);
				m_vt_sb_screen.replace(0, m_vt_sb_screen.length(), str_new);
				m_vt_line_count--;
				m_vt_cursor_vertical = Math.min(m_vt_cursor_vertical, m_vt_line_count);
				m_vt_cursor_horizontal = Math.min(m_vt_cursor_horizontal, getCharacterCountOfCursorLine());
				m_vt_cursor_index = Math.min(m_vt_cursor_index, m_vt_sb_screen.length());
				m_vt_selection_start = Math.min(m_vt_selection_start, m_vt_sb_screen.length());
				m_vt_selection_end = Math.min(m_vt_selection_end, m_vt_sb_screen.length());
				if (m_vt_selection_end < 1)
				{
					clearSelection();
				}
			}
		}
	}

	public void doCR()
	{
		moveCursorToPosition(m_vt_cursor_vertical, 1);

		return;
	}

	public void doLF()
	{
		int horizontal = m_vt_cursor_horizontal;

		moveCursorToPosition(m_vt_cursor_vertical + 1, m_vt_cursor_horizontal);
		if (horizontal > m_vt_cursor_horizontal)
		{
			String str_to_add = "";

			for (int i = 0; i < (horizontal - m_vt_cursor_horizontal); i++)
			{
				str_to_add += " ";
			}
			addStringToVTTerminal(str_to_add, 0, str_to_add.length());
			m_vt_cursor_horizontal = horizontal;
		}

		return;
	}

	public void resetVTScreen()
	{
		m_vt_sb_screen.delete(0, m_vt_sb_screen.length());

		m_vt_line_count = 1;
		m_vt_cursor_vertical = 1;
		m_vt_cursor_horizontal = 1;
		m_vt_cursor_index = 0;

		clearSelection();

		return;
	}

	public void convertInputDataToVTData(String str_new)
	{
		int idx_str_new, pos_str_new;
		String str_num, str_num_2;
		int num;
		int num_2;
		boolean wait_more, do_more;
		int digit_count;
		int idx_char;
		int digit_count_2;
		int idx_char_2;

		if ((str_new == null) || (str_new.length() == 0))
		{
			return;
		}

		if (m_vt_line_count < 0)
		{
			m_vt_sb_before_screen.replace(0, m_vt_sb_before_screen.length(), this.getText().toString());
			if (!endsWithCRLF(m_vt_sb_before_screen))
			{
				m_vt_sb_before_screen.append("\r\n");
			}
			resetVTScreen();
		}

		idx_str_new = 0;
		pos_str_new = 0;
		wait_more = false;
		do_more = true;
		while ((idx_str_new < str_new.length()) && do_more)
		{
			wait_more = false;
			if (str_new.charAt(idx_str_new) == '\u001b')
			{
				if ((idx_str_new + 1) < str_new.length())
				{
					if (str_new.charAt(idx_str_new + 1) == '[')
					{
						digit_count = howManyDigits(str_new, idx_str_new + 2);
						if (digit_count > 0)
						{
							idx_char = idx_str_new + 2 + digit_count;
							if (idx_char < str_new.length())
							{
								if (str_new.charAt(idx_char) == 'h')
								{
									if ((digit_count == 2) && (str_new.charAt(idx_str_new + 2) == '2') && (str_new.charAt(idx_str_new + 3) == '0'))
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else if (str_new.charAt(idx_char) == 'l')
								{
									if ((digit_count == 2) && (str_new.charAt(idx_str_new + 2) == '2') && (str_new.charAt(idx_str_new + 3) == '0'))
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else if (str_new.charAt(idx_char) == 'm')
								{
									if (digit_count == 1)
									{
										if (str_new.charAt(idx_str_new + 2) == '0')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											turnOffCharacterAttributes();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '1')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '2')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '4')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '5')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '7')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											turnOnSelection();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '8')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else if (str_new.charAt(idx_char) == ';')
								{
									digit_count_2 = howManyDigits(str_new, idx_char + 1);
									if (digit_count_2 > 0)
									{
										idx_char_2 = idx_char + 1 + digit_count_2;
										if (idx_char_2 < str_new.length())
										{
											str_num = str_new.substring(idx_str_new + 2, idx_char);
											str_num_2 = str_new.substring(idx_char + 1, idx_char_2);
											num = parseVTParameter(str_num);
											num_2 = parseVTParameter(str_num_2);
											if (str_new.charAt(idx_char_2) == 'r')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												setTopAndBottomLines(num, num_2);
												pos_str_new = idx_char_2 + 1;
												idx_str_new = idx_char_2;
											}
											else if (str_new.charAt(idx_char_2) == 'H')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												moveCursorToPositionAfterAdjustTopAndBottom(num, num_2);
												pos_str_new = idx_char_2 + 1;
												idx_str_new = idx_char_2;
											}
											else if (str_new.charAt(idx_char_2) == 'f')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												moveCursorToPositionAfterAdjustTopAndBottom(num, num_2);
												pos_str_new = idx_char_2 + 1;
												idx_str_new = idx_char_2;
											}
											else if (str_new.charAt(idx_char_2) == 'y')
											{
												if (num == 2)
												{
													if (num_2 == 1)
													{
														addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
														pos_str_new = idx_char_2 + 1;
														idx_str_new = idx_char_2;
													}
													else if (num_2 == 2)
													{
														addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
														pos_str_new = idx_char_2 + 1;
														idx_str_new = idx_char_2;
													}
													else if (num_2 == 9)
													{
														addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
														pos_str_new = idx_char_2 + 1;
														idx_str_new = idx_char_2;
													}
													else if (num_2 == 10)
													{
														addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
														pos_str_new = idx_char_2 + 1;
														idx_str_new = idx_char_2;
													}
													else
													{
														addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
														pos_str_new = idx_char_2 + 1;
														idx_str_new = idx_char_2;
													}
												}
												else
												{
													addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
													pos_str_new = idx_char_2 + 1;
													idx_str_new = idx_char_2;
												}
											}
											else
											{
												// Further parameters are skipped up to the final character, which ends the sequence.
												while ((idx_char_2 < str_new.length()) && ((str_new.charAt(idx_char_2) == ';') || Character.isDigit(str_new.charAt(idx_char_2))))
												{
													idx_char_2++;
												}
												if (idx_char_2 < str_new.length())
												{
													addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
													pos_str_new = idx_char_2 + 1;
													idx_str_new = idx_char_2;
												}
												else
												{
													wait_more = true;
												}
											}
										}
										else
										{
											wait_more = true;
										}
									}
									else
									{
										if ((idx_char + 1) < str_new.length())
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 2;
											idx_str_new = idx_char + 1;
										}
										else
										{
											wait_more = true;
										}
									}
								}
								else if (str_new.charAt(idx_char) == 'A')
								{
									str_num = str_new.substring(idx_str_new + 2, idx_char);
									num = parseVTParameter(str_num);
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									moveCursorToPosition(m_vt_cursor_vertical - num, m_vt_cursor_horizontal);
									pos_str_new = idx_char + 1;
									idx_str_new = idx_char;
								}
								else if (str_new.charAt(idx_char) == 'B')
								{
									str_num = str_new.substring(idx_str_new + 2, idx_char);
									num = parseVTParameter(str_num);
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									moveCursorToPosition(m_vt_cursor_vertical + num, m_vt_cursor_horizontal);
									pos_str_new = idx_char + 1;
									idx_str_new = idx_char;
								}
								else if (str_new.charAt(idx_char) == 'C')
								{
									str_num = str_new.substring(idx_str_new + 2, idx_char);
									num = parseVTParameter(str_num);
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									moveCursorToPosition(m_vt_cursor_vertical, m_vt_cursor_horizontal + num);
									pos_str_new = idx_char + 1;
									idx_str_new = idx_char;
								}
								else if (str_new.charAt(idx_char) == 'D')
								{
									str_num = str_new.substring(idx_str_new + 2, idx_char);
									num = parseVTParameter(str_num);
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									moveCursorToPosition(m_vt_cursor_vertical, m_vt_cursor_horizontal - num);
									pos_str_new = idx_char + 1;
									idx_str_new = idx_char;
								}
								else if (str_new.charAt(idx_char) == 'g')
								{
									if (digit_count == 1)
									{
										if (str_new.charAt(idx_str_new + 2) == '0')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '3')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else if (str_new.charAt(idx_char) == 'K')
								{
									if (digit_count == 1)
									{
										if (str_new.charAt(idx_str_new + 2) == '0')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											clearLineFromCursorRight();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '1')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											clearLineFromCursorLeft();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '2')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											clearEntireLine();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else if (str_new.charAt(idx_char) == 'J')
								{
									if (digit_count == 1)
									{
										if (str_new.charAt(idx_str_new + 2) == '0')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											clearScreenFromCursorDown();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '1')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											clearScreenFromCursorUp();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '2')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											clearEntireScreen();
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else if (str_new.charAt(idx_char) == 'c')
								{
									if (digit_count == 1)
									{
										if (str_new.charAt(idx_str_new + 2) == '0')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else if (str_new.charAt(idx_char) == 'q')
								{
									if (digit_count == 1)
									{
										if (str_new.charAt(idx_str_new + 2) == '0')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '1')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '2')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '3')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else if (str_new.charAt(idx_str_new + 2) == '4')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_char + 1;
											idx_str_new = idx_char;
										}
									}
									else
									{
										addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
										pos_str_new = idx_char + 1;
										idx_str_new = idx_char;
									}
								}
								else
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									pos_str_new = idx_char + 1;
									idx_str_new = idx_char;
								}
							}
							else
							{
								wait_more = true;
							}
						}
						else
						{
							if ((idx_str_new + 2) < str_new.length())
							{
								if (str_new.charAt(idx_str_new + 2) == '?')
								{
									digit_count_2 = howManyDigits(str_new, idx_str_new + 3);
									if (digit_count_2 > 1)
									{
										// A mode of two or more digits ends with its final character.
										if ((idx_str_new + 3 + digit_count_2) < str_new.length())
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_str_new + 4 + digit_count_2;
											idx_str_new = idx_str_new + 3 + digit_count_2;
										}
										else
										{
											wait_more = true;
										}
									}
									else if ((idx_str_new + 4) < str_new.length())
									{
										if (str_new.charAt(idx_str_new + 3) == '1')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												setCursorKeyToCursor(false);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												// The lines cut out by a scroll region come back as it is disabled.
												setTopAndBottomLines(0, 0);
												setCursorKeyToCursor(true);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '2')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '3')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												m_document.terminal_display_line = 132;
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												m_document.terminal_display_line = 80;
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '4')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '5')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												turnOnSelection();
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												turnOffCharacterAttributes();
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '6')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '7')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '8')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else if (str_new.charAt(idx_str_new + 3) == '9')
										{
											if (str_new.charAt(idx_str_new + 4) == 'h')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else if (str_new.charAt(idx_str_new + 4) == 'l')
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 5;
												idx_str_new = idx_str_new + 4;
											}
											else
											{
												addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
												pos_str_new = idx_str_new + 4;
												idx_str_new = idx_str_new + 3;
											}
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_str_new + 3;
											idx_str_new = idx_str_new + 2;
										}
									}
									else
									{
										wait_more = true;
									}
								}
								else if (str_new.charAt(idx_str_new + 2) == 'm')
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									turnOffCharacterAttributes();
									pos_str_new = idx_str_new + 3;
									idx_str_new = idx_str_new + 2;
								}
								else if (str_new.charAt(idx_str_new + 2) == 'H')
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									moveCursorToStartPosition();
									pos_str_new = idx_str_new + 3;
									idx_str_new = idx_str_new + 2;
								}
								else if (str_new.charAt(idx_str_new + 2) == 'f')
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									moveCursorToStartPosition();
									pos_str_new = idx_str_new + 3;
									idx_str_new = idx_str_new + 2;
								}
								else if (str_new.charAt(idx_str_new + 2) == 'g')
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									pos_str_new = idx_str_new + 3;
									idx_str_new = idx_str_new + 2;
								}
								else if (str_new.charAt(idx_str_new + 2) == 'K')
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									clearLineFromCursorRight();
									pos_str_new = idx_str_new + 3;
									idx_str_new = idx_str_new + 2;
								}
								else if (str_new.charAt(idx_str_new + 2) == 'J')
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									clearScreenFromCursorDown();
									pos_str_new = idx_str_new + 3;
									idx_str_new = idx_str_new + 2;
								}
								else if (str_new.charAt(idx_str_new + 2) == 'c')
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									pos_str_new = idx_str_new + 3;
									idx_str_new = idx_str_new + 2;
								}
								else if (str_new.charAt(idx_str_new + 2) == ';')
								{
									if ((idx_str_new + 3) < str_new.length())
									{
										if (str_new.charAt(idx_str_new + 3) == 'H')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											moveCursorToStartPosition();
											pos_str_new = idx_str_new + 4;
											idx_str_new = idx_str_new + 3;
										}
										else if (str_new.charAt(idx_str_new + 3) == 'f')
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											moveCursorToStartPosition();
											pos_str_new = idx_str_new + 4;
											idx_str_new = idx_str_new + 3;
										}
										else
										{
											addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
											pos_str_new = idx_str_new + 3;
											idx_str_new = idx_str_new + 2;
										}
									}
									else
									{
										wait_more = true;
									}
								}
								else
								{
									addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
									pos_str_new = idx_str_new + 2;
									idx_str_new = idx_str_new + 1;
								}
							}
							else
							{
								wait_more = true;
							}
						}
					}
					else if (str_new.charAt(idx_str_new + 1) == '(')
					{
						if ((idx_str_new + 2) < str_new.length())
						{
							if (str_new.charAt(idx_str_new + 2) == 'A')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == 'B')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '0')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '1')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '2')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 2;
								idx_str_new = idx_str_new + 1;
							}
						}
						else
						{
							wait_more = true;
						}
					}
					else if (str_new.charAt(idx_str_new + 1) == ')')
					{
						if ((idx_str_new + 2) < str_new.length())
						{
							if (str_new.charAt(idx_str_new + 2) == 'A')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == 'B')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '0')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '1')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '2')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 2;
								idx_str_new = idx_str_new + 1;
							}
						}
						else
						{
							wait_more = true;
						}
					}
					else if (str_new.charAt(idx_str_new + 1) == '#')
					{
						if ((idx_str_new + 2) < str_new.length())
						{
							if (str_new.charAt(idx_str_new + 2) == '3')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '4')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '5')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '6')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else if (str_new.charAt(idx_str_new + 2) == '8')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 2;
								idx_str_new = idx_str_new + 1;
							}
						}
						else
						{
							wait_more = true;
						}
					}
					else if (str_new.charAt(idx_str_new + 1) == '=')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						setAlternateKeypadMode(true);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == '>')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						setAlternateKeypadMode(false);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == 'N')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == 'O')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == 'D')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						moveWindowUpOneLine();
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == 'M')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						moveWindowDownOneLine();
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == 'E')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						moveCursorToPosition(m_vt_cursor_vertical + 1, m_vt_cursor_horizontal);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == '7')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == '8')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == 'H')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == 'c')
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						pos_str_new = idx_str_new + 2;
						idx_str_new = idx_str_new + 1;
					}
					else if (str_new.charAt(idx_str_new + 1) == '5')
					{
						// STATUS REPORTS
						if ((idx_str_new + 2) < str_new.length())
						{
							if (str_new.charAt(idx_str_new + 2) == 'n')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 2;
								idx_str_new = idx_str_new + 1;
							}
						}
						else
						{
							wait_more = true;
						}
					}
					else if (str_new.charAt(idx_str_new + 1) == '0')
					{
						// STATUS REPORTS
						if ((idx_str_new + 2) < str_new.length())
						{
							if (str_new.charAt(idx_str_new + 2) == 'n')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 2;
								idx_str_new = idx_str_new + 1;
							}
						}
						else
						{
							wait_more = true;
						}
					}
					else if (str_new.charAt(idx_str_new + 1) == '3')
					{
						// STATUS REPORTS
						if ((idx_str_new + 2) < str_new.length())
						{
							if (str_new.charAt(idx_str_new + 2) == 'n')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 2;
								idx_str_new = idx_str_new + 1;
							}
						}
						else
						{
							wait_more = true;
						}
					}
					else if (str_new.charAt(idx_str_new + 1) == '6')
					{
						// STATUS REPORTS
						if ((idx_str_new + 2) < str_new.length())
						{
							if (str_new.charAt(idx_str_new + 2) == 'n')
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 3;
								idx_str_new = idx_str_new + 2;
							}
							else
							{
								addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
								pos_str_new = idx_str_new + 2;
								idx_str_new = idx_str_new + 1;
							}
						}
						else
						{
							wait_more = true;
						}
					}
					else
					{
						addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
						pos_str_new = idx_str_new + 1;
					}
				}
				else
				{
					wait_more = true;
				}
			}
			else if (str_new.charAt(idx_str_new) == '\t')
			{
				addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
				// A tab moves the cursor to the next tab stop, one every eight columns.
				moveCursorToPosition(m_vt_cursor_vertical, ((m_vt_cursor_horizontal - 1) / 8 + 1) * 8 + 1);
				pos_str_new = idx_str_new + 1;
			}
			else if (str_new.charAt(idx_str_new) == '\b')
			{
				addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
				// SHOULD GET RID OF CHARACTER
				moveCursorToPosition(m_vt_cursor_vertical, m_vt_cursor_horizontal - 1);
				pos_str_new = idx_str_new + 1;
			}
			else if (str_new.charAt(idx_str_new) == '\u007f') // 127
			{
				addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
				pos_str_new = idx_str_new + 1;
			}
			else if (str_new.charAt(idx_str_new) == '\r')
			{
				addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
				if (m_document.terminal_new_line_receive == BTermDocument.TERMINAL_NEW_LINE_CRLF)
				{
					doCR();
					doLF();
				}
				else
				{
					doCR();
				}
				pos_str_new = idx_str_new + 1;
			}
			else if (str_new.charAt(idx_str_new) == '\n')
			{
				addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
				doLF();
				pos_str_new = idx_str_new + 1;
			}
			else
			{
				if ((str_new.charAt(idx_str_new) == '\u0007')
						|| (Character.isWhitespace(str_new.charAt(idx_str_new)) && (str_new.charAt(idx_str_new) != ' ')))
				{
					addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
					pos_str_new = idx_str_new + 1;
				}
			}

			if (wait_more)
			{
				do_more = false;
				sb_input_buffer.append(str_new.substring(idx_str_new));
				str_new = str_new.substring(0, idx_str_new);
			}
			else
			{
				idx_str_new++;
				do_more = true;
			}
		}
		addStringToVTTerminal(str_new, pos_str_new, idx_str_new);
		processStringForVTTerminal();

		return;
	}

	public void processStringForVTTerminal()
	{
		int len_screen, len_before_screen;
		int limit_display_size;
		int count_line_to_delete;
		int index_start;

		len_screen = m_vt_sb_screen.length();
		len_before_screen = m_vt_sb_before_screen.length();
		limit_display_size = BTermDocument.kbytesToBytes(m_document.terminal_display_size);
		if (len_screen >= limit_display_size)
		{
			m_vt_sb_before_screen.delete(0, len_before_screen);
			if (len_screen > limit_display_size)
			{
				index_start = 0;
				count_line_to_delete = 0;
				boolean found = false;

				do
				{
					int index_crlf = m_vt_sb_screen.indexOf("\r\n", index_start);
					if (index_crlf < 0)
					{
						clearEntireScreenReally();
						found = true;
						break;
					}

					count_line_to_delete++;
					index_start = index_crlf + 2;

					if ((len_screen - index_start) <= limit_display_size)
					{
						break;
					}
				} while (true);
				if (!found)
				{
					int count_to_delete = index_start;
					m_vt_line_count -= count_line_to_delete;
					if (count_to_delete >= m_vt_cursor_index)
					{
						m_vt_cursor_vertical = 1;
						m_vt_cursor_horizontal = 1;
						m_vt_cursor_index = 0;
					}
					else
					{
						m_vt_cursor_vertical = Math.max(m_vt_cursor_vertical - count_line_to_delete, 1);
						m_vt_cursor_index -= count_to_delete;
					}
					m_vt_selection_start = Math.max(m_vt_selection_start - count_to_delete, -1);
					m_vt_selection_end = Math.max(m_vt_selection_end - count_to_delete, -1);
					m_vt_sb_screen.delete(0, count_to_delete);
				}
			}
		}
		else
		{
			BTermDocument.fitDataToLimit(m_vt_sb_before_screen, limit_display_size - len_screen);
		}

		setText(new StringBuilder(m_vt_sb_before_screen.toString()).append(m_vt_sb_screen.toString()).toString());
		m_redraw = false;
		scrollAndDrawCursor();

		return;
	}

	public int addStringWithLogOrNot(String in, boolean bluetooth_input, boolean do_log)
	{
		int ret = in.length();

		if (do_log)
		{
			m_document.logData(in);
		}

		if (bluetooth_input)
		{
			convertInputDataToVTData(in);
		}
		else
		{
			processString(null, in, JOB_DISPLAY, false);
		}

		return (ret);
	}

	public int addString(String in, boolean bluetooth_input)
	{
		return (addStringWithLogOrNot(in, bluetooth_input, true));
	}

	public boolean processString(StringBuilder sb_display, String in, int job, boolean bFromTerm)
	{
		StringBuilder sb_last_line = null;
		int last_index_crlf;
		boolean do_display, do_command;
		boolean ret = false;
		boolean runCommand = false;
		int count_display;
		String str_terminal_command;

		do_display = ((job == JOB_BOTH) || (job == JOB_DISPLAY));
		do_command = ((job == JOB_BOTH) || (job == JOB_COMMAND));

		if (do_display)
		{
			if (sb_display == null)
			{
				sb_display = new StringBuilder(getText());
			}
			count_display = sb_display.length();
			if (count_display > 0)
			{
				last_index_crlf = sb_display.lastIndexOf("\r\n");
				if (last_index_crlf < 0)
				{
					sb_last_line = new StringBuilder(sb_display);
					sb_display.delete(0, count_display);
				}
				else
				{
					sb_last_line = new StringBuilder(sb_display.substring(last_index_crlf + 2));
					sb_display.delete(last_index_crlf + 2, count_display);
				}
			}
			else
			{
				sb_last_line = new StringBuilder("");
			}
		}

		for (int i = 0; i < in.length(); i++)
		{
			if (in.charAt(i) == '\r')
			{
				if (do_command)
				{
					runCommand = true;
				}
				if (do_display)
				{
					this.m_document.terminal_cursor_index = 0;
				}
			}
			else if (in.charAt(i) == '\n')
			{
				if (do_command)
				{
					runCommand = true;
				}
				if (do_display)
				{
					sb_last_line.append("\r\n");
					sb_display.append(sb_last_line);
					sb_last_line.delete(0, sb_last_line.length());
					for (int j = 0; j < this.m_document.terminal_cursor_index; j++)
					{
						sb_last_line.append(' ');
					}
				}
			}
			else
			{
				if (do_command)
				{
					if (runCommand)
					{
						this.m_document.str_terminal_command = new String("");
					}
					str_terminal_command = this.m_document.str_terminal_command;
					this.m_document.str_terminal_command = new StringBuilder(String.valueOf(str_terminal_command)).append(in.charAt(i)).toString();
					runCommand = false;
				}
				if (do_display)
				{
					if (this.m_document.terminal_cursor_index >= sb_last_line.length())
					{
						sb_last_line.append(in.charAt(i));
						this.m_document.terminal_cursor_index = sb_last_line.length();
						if (this.m_document.terminal_cursor_index >= this.m_document.terminal_display_line)
						{
							sb_last_line.append("\r\n");
							sb_display.append(sb_last_line);
							sb_last_line.delete(0, sb_last_line.length());
							this.m_document.terminal_cursor_index = 0;
						}
					}
					else
					{
						sb_last_line.setCharAt(this.m_document.terminal_cursor_index, in.charAt(i));
						this.m_document.terminal_cursor_index++;
					}
				}
			}
		}

		if (do_display)
		{
			sb_display.append(sb_last_line);
			BTermDocument.fitDataToLimit(sb_display, BTermDocument.kbytesToBytes(this.m_document.terminal_display_size));
			setText(sb_display);
			m_redraw = false;
			scrollAndDrawCursor();
		}
		else if (bFromTerm)
		{
			if (sb_display != null)
			{
				setText(sb_display);
				m_redraw = false;
				scrollAndDrawCursor();
			}
		}

		ret = runCommand;

		return (ret);
	}

	public boolean inputString(StringBuilder orig, String in, boolean bFromTerm)
	{
		int count_data;
		boolean ret = false;

		count_data = in.length();

		do
		{
			if (count_data < 0)
			{
				break;
			}
			if (this.m_document.terminal_local_echo)
			{
				if (this.m_document.terminal_mode == BTermDocument.TERMINAL_MODE_COMMAND)
				{
					ret = processString(orig, in, JOB_BOTH, bFromTerm);
					break;
				}
				String strToSend;
				strToSend = sb_input_buffer.toString();
				sb_input_buffer.delete(0, strToSend.length());
				strToSend += in;
				addStringWithLogOrNot(strToSend, true, false);
				break;
			}

			//
			// WHEN NOT Local Echo
			//
			if (this.m_document.terminal_mode == BTermDocument.TERMINAL_MODE_COMMAND)
			{
				ret = processString(orig, in, JOB_COMMAND, bFromTerm);
			}
			else
			{
				ret = processString(orig, in, JOB_NONE, bFromTerm);
			}
		} while (false);

		return (ret);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (this.m_redraw)
		{
			scrollAndDrawCursor();
		}
		else
		{
			this.m_redraw = true;
		}

		return;
	}
}
