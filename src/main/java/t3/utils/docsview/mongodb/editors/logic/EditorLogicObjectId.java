/*
 * Converts a BSON ObjectId to and from its 24-character hex text in an SWT text field, and can
 * show a live tool tip that splits the typed input into its parts. setValue stores the value and
 * returns its hex; getValue parses the current text and falls back to the stored value when the
 * text is not a valid ObjectId. wireUp must run before activate, because the tool tip is anchored
 * to the text field it stores. activate creates or moves the tool tip, editOccured refreshes it,
 * and deactivate or Escape disposes it.
 */
package t3.utils.docsview.mongodb.editors.logic;

import com.google.common.io.BaseEncoding;

import java.math.BigInteger;

import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.joda.time.format.DateTimeFormatter;

import t3.utils.OperatingSystem;
import t3.utils.datetime.Formatters;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.gui.ToolTipFactory;

public class EditorLogicObjectId extends TextValueEditorLogic<ObjectId>
{
	private Text text;
	/**
	 * Fallback that getValue returns while the text does not parse; replaced by each setValue, and
	 * until then a fresh ObjectId made at construction.
	 */
	protected ObjectId originalValue = new ObjectId();

	protected ToolTip toolTip;
	/**
	 * Filled with five %s values in the order valid, time, machine, process, counter; the Windows
	 * variant aligns columns with tabs, the other with spaces.
	 */
	protected String toolTipMessageFormat;

	protected DateTimeFormatter formatterIsoUTC;

	protected BaseEncoding base64 = BaseEncoding.base64();

	public EditorLogicObjectId()
	{
		formatterIsoUTC = Formatters.getIsoUTCFormatter();

		if (OperatingSystem.isWindows())
		{
			toolTipMessageFormat =
					"Valid ObjectId:\t %s %n" +
							"Creation Time:\t %s %n" +
							"Machine Id:\t %s %n" +
							"Process Id:\t %s %n" +
							"Inc Value:\t %s";
		}
		else
		{
			toolTipMessageFormat =
					"Valid ObjectId: %s %n" +
							"Creation Time:  %s %n" +
							"Machine Id:     %s %n" +
							"Process Id:     %s %n" +
							"Inc Value:      %s";
		}
	}

	@Override
	public void wireUp(Text text)
	{
		super.wireUp(text);

		this.text = text;

		text.addTraverseListener(new TraverseListener()
		{
			@Override
			public void keyTraversed(TraverseEvent e)
			{
				if (e.detail == SWT.TRAVERSE_ESCAPE)
				{
					if (null != toolTip && toolTip.getVisible())
					{
						// Clearing doit stops the normal Escape traversal, so the first Escape
						// only closes a visible tool tip and a later one behaves as usual.
						e.doit = false;

						deactivate();
					}
				}
			}
		});
	}

	public void editOccured()
	{
		updateToolTipMessage();
	}

	@Override
	public ObjectId getValue(String valueAsText)
	{
		// Any text that ObjectId.isValid rejects, including wrong length or non-hex characters,
		// becomes null here and so selects the fallback below.
		ObjectId valueAsObjectId = parseInput(valueAsText);

		if (null == valueAsObjectId)
		{
			return originalValue;
		}
		else
		{
			return valueAsObjectId;
		}
	}

	@Override
	public String setValue(ObjectId value)
	{
		originalValue = value;

		return originalValue.toHexString();
	}

	public void activate()
	{
		if (null == toolTip)
		{
			toolTip = ToolTipFactory.createManualToolTip(text,
					"Your input evaluates to:",
					"");
		}
		else
		{
			ToolTipFactory.updateToolTipPosition(toolTip, text);
		}

		updateToolTipMessage();

		toolTip.setVisible(true);
	}

	public void deactivate()
	{
		if (null != toolTip &&
				!toolTip.isDisposed())
		{
			toolTip.setVisible(false);
			toolTip.dispose();
			// Nulling the field lets activate build a new tool tip next time and makes
			// updateToolTipMessage return early while none is shown.
			toolTip = null;
		}
	}

	private void updateToolTipMessage()
	{
		if (null == toolTip)
		{
			return;
		}

		String valid = "false";
		String time = "<unknown>";
		String machineId = "<unknown>";
		String procId = "<unknown>";
		String incValue = "<unknown>";

		String input = text.getText();

		// Only exactly 24 characters are tested for validity; a 24-character string with non-hex
		// characters keeps plain "false" and all parts "<unknown>".
		if (input.length() == 24)
		{
			if (ObjectId.isValid(input))
			{
				valid = "true";

				byte[] bytes = new ObjectId(input).toByteArray();

				byte[] a_time;
				byte[] a_mach;
				byte[] a_proc;
				byte[] a_incc;

				a_time = new byte[4];
				a_mach = new byte[4];
				a_proc = new byte[4];
				a_incc = new byte[4];

				// ObjectId bytes are 4 time, 3 machine, 2 process, 3 counter; the last three are
				// right-aligned in a 4-byte array with a zero high byte so BigInteger reads them as
				// non-negative big-endian numbers.
				System.arraycopy(bytes, 0, a_time, 0, 4);
				System.arraycopy(bytes, 4, a_mach, 1, 3);
				System.arraycopy(bytes, 7, a_proc, 2, 2);
				System.arraycopy(bytes, 9, a_incc, 1, 3);

				// Big-endian unsigned seconds since the epoch, so a leading byte of 0x80 or more
				// gives a time after 2038, not before 1970.
				long timeInSeconds = new BigInteger(1, a_time).longValue();
				// Seconds are scaled to milliseconds for the formatter, e.g. time bytes 00 00 00
				// 01 give 1 s, then 1000 ms, printed in ISO UTC.
				time = formatterIsoUTC.print(timeInSeconds * 1000L);

				// The zero high byte keeps each value non-negative, e.g. machine bytes 01 02 03
				// become 0x010203 = 66051.
				machineId = new BigInteger(a_mach).toString();
				procId = new BigInteger(a_proc).toString();
				incValue = new BigInteger(a_incc).toString();
			}
		}
		else if (input.length() > 24)
		{
			valid = "false (too long)";
		}
		else if (input.length() < 24)
		{
			valid = "false (too short)";
		}

		toolTip.setMessage(String.format(toolTipMessageFormat, valid, time, machineId, procId, incValue));

		// Hide and show again so the tool tip picks up the new message
		toolTip.setVisible(false);
		toolTip.setVisible(true);
	}

	private ObjectId parseInput(String input)
	{
		if (ObjectId.isValid(input))
		{
			return new ObjectId(input);
		}
		else
		{
			return null;
		}
	}
}
