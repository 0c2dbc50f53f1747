package t3.utils.editors.json;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Multi-line text editor for JSON and JavaScript in a monospaced font. Its text is read and
 * written through the document.
 */
public class JsonEditor extends Composite {

    private final SourceViewer viewer;
    private final Font font;

    /**
     * @param style the style of this composite
     * @param fontHeight the height of the monospaced font in points
     */
    public JsonEditor(Composite parent, int style, int fontHeight) {
        super(parent, style);
        // FillLayout makes the viewer fill the whole composite.
        setLayout(new FillLayout());

        viewer = new SourceViewer(this, null, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // Starts with an empty document, so getDocument never returns null.
        viewer.setDocument(new Document());

        // The font belongs to this editor. SWT fonts are system resources that garbage collection
        // does not free, so the dispose listener below releases it with the composite.
        font = new Font(getDisplay(), new FontData("Monospace", fontHeight, SWT.NORMAL));
        viewer.getTextWidget().setFont(font);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                font.dispose();
            }
        });
    }

    /**
     * @return the height of one line of text in pixels
     */
    public int getLineHeight() {
        return viewer.getTextWidget().getLineHeight();
    }

    public IDocument getDocument() {
        return viewer.getDocument();
    }
}
