package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * In-table editor that shows the value as text and opens a dialog from its button. Tab on the
 * button is passed on to the editor's control, where the viewer listens for it to move to the
 * next cell.
 */
public abstract class TraversableDialogCellEditor extends DialogCellEditor {

	public TraversableDialogCellEditor(Composite parent) {
		super(parent);
	}

	/**
	 * Opens the dialog on the current value and returns the new value, or null when the dialog
	 * was cancelled.
	 */
	protected abstract Object openDialog(Control cellEditorWindow);

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// Null from openDialog means cancelled.
		return openDialog(cellEditorWindow);
	}

	@Override
	protected Button createButton(Composite parent) {
		Button button=super.createButton(parent);
		button.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Only Tab traversals are passed on. Escape, Return and arrow traversals keep the
				// button's own handling.
				if(SWT.TRAVERSE_TAB_NEXT==e.detail || SWT.TRAVERSE_TAB_PREVIOUS==e.detail) {
					// The event is copied field by field, because the listeners on the control
					// expect a Traverse event of their own.
					Event event=new Event();
					event.detail=e.detail;
					event.doit=e.doit;
					event.character=e.character;
					event.keyCode=e.keyCode;
					event.stateMask=e.stateMask;
					getControl().notifyListeners(SWT.Traverse, event);
					// The listeners' decision is copied back, so the button's own traversal
					// follows what they set.
					e.doit=event.doit;
				}
			}
		});
		return button;
	}
}
