package t3.utils.docsview.editors.logic;

import org.eclipse.swt.widgets.Text;

import t3.utils.json.JsonParseException;

/**
 * Turns the text of an editor into a value of type T and back. The text editors call the hooks
 * below; the base versions do nothing.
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
	 * Called once with the Text the logic works on, before any other hook.
	 */
	public void wireUp(Text text)
	{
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
