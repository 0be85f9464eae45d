import javax.microedition.lcdui.Font;

public final class MessageDialog
{
	public int width, height;
	public String[] lines;
	
	/**
	 * Rows are indexed by stage from 0 to 3; each row holds a pair of labels.
	 */
	public final String okLabels[][] =
	{
		{
			"确定",
			"确定"
		},
		{
			"",
			""
		},
		{
			"确定",
			"确定"
		},
		{
			"重试",
			"重试"
		}
	};
	public final String exitLabels[][] =
	{
		{
			"退出",
			"返回"
		},
		{
			"",
			""
		},
		{
			"",
			""
		},
		{
			"退出",
			"返回"
		}
	};
	public int stage;
	public Font font;
	public final int rowHeight;
	public int leftKey;
	public int rightKey;
	public int upKey;
	public int downKey;
	public boolean okOnRight;
	public boolean enabled;
	public int bottomY;
	public boolean showsProgress;
	public int barHeight;
	public int barTop;
	public int marginX;
	public int barWidth;
	private int maxLines;
	public int pressedKey;
	public int lastKey;
	public String title;
	public int barFill;
	public int labelColumn;

	public int lineTotal;
	public int maxPageRow;
	public boolean scrollable;
	public int textHeight;

	public MessageDialog( int width, int height, String text, int flags )
	{
		okOnRight = false;
		enabled = true;
		showsProgress = true;
		maxLines = 10;

		lineTotal = 0;
		maxPageRow = 0;
		scrollable = false;
		textHeight = 0;

		font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );

		rowHeight = font.getHeight() + 2;

		this.width = width;
		this.height = height;

		// Layout from the bottom up: the progress bar sits above bottomY. With width 176 and margin
		// 5, barWidth is 166.
		bottomY = this.height - rowHeight - 2;

		marginX = 5;
		barHeight = rowHeight + 8;

		barTop = bottomY - barHeight - 1;
		barWidth = this.width - ( marginX << 1 );

		wrapText( text );

		labelColumn = 0;
	}

	public final void setStage( int stage, String text )
	{
		// An out-of-range stage is ignored, but the text is still rewrapped.
		if( ( stage <= 3 ) && ( stage > -1 ) )
		{
			this.stage = stage;
		}
		wrapText( text );
	}

	private void wrapText( String text )
	{
		// Wraps to the full width, at most maxLines lines.
		lines = TextUtil.wrapText( text, width, font, maxLines, null );

		updatePaging();
	}

	/**
	 * Uses textHeight as the visible height, with a row stride of rowHeight + 2. With textHeight 100
	 * and rowHeight 14, this gives 100/16 - 1 = 5 rows. At textHeight 0, the value is -1, so any
	 * text is scrollable.
	 */
	public final void updatePaging()
	{
		lineTotal = lines.length;

		// rows that fit into the text height
		maxPageRow = ( textHeight / ( rowHeight + 2 ) - 1 );

		if( maxPageRow * ( rowHeight + 2 ) > textHeight )
		{
			maxPageRow -= 1;
		}

		if( lineTotal > maxPageRow )
		{
			scrollable = true;
		}
		else
		{
			scrollable = false;
		}
	}

	public final int measureText( String s )
	{
		if( s != null )
		{
			return font.stringWidth( s );
		}

		return 0;
	}
	
}
