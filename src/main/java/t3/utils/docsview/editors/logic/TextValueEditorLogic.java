package t3.utils.docsview.editors.logic;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

import t3.utils.json.JsonParseException;

/**
 * Turns the text of an editor into a value of type T and back. The editors hand the logic their
 * Text through wireUp, which calls the hooks below as the Text changes; the base hooks do nothing.
 */
public abstract class TextValueEditorLogic<T>
{
	/**
	 * Parses the typed text. Subclasses either throw for text they refuse or fall back to the last
	 * value set.
	 */
	public abstract T getValue(String valueAsText) throws JsonParseException;

	/**
	 * Takes the value to edit and returns the text that shows it; getValue reads that text back.
	 */
	public abstract String setValue(T value);

	/**
	 * Called once with the Text the logic works on. Calls activate on focus, deactivate on loss of
	 * focus and on dispose, and editOccured on each change of the text.
	 */
	public void wireUp(Text text)
	{
		// SWT sends modify events for setText as well as for typing, so editOccured also runs when
		// a value is set from code.
		text.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				editOccured();
			}
		});
		text.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				activate();
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				deactivate();
			}
		});
		// Disposing without a prior focus loss still ends in deactivate. Losing focus and then
		// being disposed calls deactivate twice, so overrides must tolerate repeated calls.
		text.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				deactivate();
			}
		});
	}

	/**
	 * Called when the Text gains the focus.
	 */
	public void activate()
	{
	}

	/**
	 * Called when the Text loses the focus or is disposed.
	 */
	public void deactivate()
	{
	}

	/**
	 * Called after each change of the text.
	 */
	public void editOccured()
	{
	}
}
