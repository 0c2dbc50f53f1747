/*
 * Runs shell scripts for one database and shows what they give back. The constructor builds the
 * widgets and starts an IntelliShellServer. run() hands each script to a single-thread executor,
 * and the server calls showPart on that worker thread once per part. Every widget change goes
 * through asyncExec, which drops the work once the view is disposed. rawCommand is the one piece
 * of state the threads share: run() clears it, showPart sets it, and openSelectedDocuments reads
 * it to find the collection. Disposing the view interrupts the executor and destroys the server.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.DocumentDetector;
import t3.dataman.gui.megashell.ShellExecutablePath;
import t3.dataman.gui.megashell.ShellOutput;
import t3.dataman.gui.megashell.ShellStatus;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.docsview.mongodb.WorkbenchDocsView;
import t3.utils.document.ArrayDocument;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.megashell.ConnectionMongoDbAutoCompleter;
import t3.utils.mongodb.megashell.MongoDbContentAssistProcessor;
import t3.utils.properties.AppProperties;
import t3.utils.workbench.shellobjects.CollectionMethodCall;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * The IntelliShell tab of a database: a script editor with content assist (Ctrl+Space, or a dot),
 * "Run" for the whole script and "Run statement" for the command under the caret, "Raw shell" to
 * hand the script to the shell as it is, the shell's status line, the result parts in tabs below
 * and the shell's text in an output pane. Its shell ends when the tab is disposed.
 */
public class IntelliShellView extends Composite {
    private final CollectionViewerApp app;
    private final Connection connection;
    private final Display display;
    /** Runs the scripts, as the server blocks until their last command has been sent. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stays null when the server cannot be started. In that case the two run buttons are disabled
     * and content assist gets no processor.
     */
    private IntelliShellServer server;
    /** The command whose raw output the output pane shows, if any. */
    private IntelliShellCommand rawCommand;

    /**
     * Package-private, so code in the same package can reach the widgets directly.
     */
    final SourceViewer editor;
    final Button btnRun;
    final Button btnRunStatement;
    final Button btnRawShell;
    final Label lblStatus;
    final Label lblNotice;
    final CTabFolder results;
    final StyledText txtOutput;

    public IntelliShellView(Composite parent, CollectionViewerApp app, Connection connection, String database) {
        super(parent, SWT.NONE);
        this.app = app;
        this.connection = connection;
        display = getDisplay();
        setLayout(new FillLayout());

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        Composite top = new Composite(sash, SWT.NONE);
        // Four columns: the three buttons and the status label share one row, while the editor and
        // the notice span all four.
        top.setLayout(new GridLayout(4, false));
        editor = new SourceViewer(top, null, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        btnRun = createButton(top, SWT.PUSH, "Run");
        // The whole document is read at click time, not when the listener is added.
        btnRun.addListener(SWT.Selection, e -> run(editor.getDocument().get()));
        btnRunStatement = createButton(top, SWT.PUSH, "Run statement");
        btnRunStatement.addListener(SWT.Selection, e -> runStatement());
        btnRawShell = createButton(top, SWT.CHECK, "Raw shell");
        lblStatus = new Label(top, SWT.NONE);
        lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        lblNotice = new Label(top, SWT.NONE);
        lblNotice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
        results = new CTabFolder(sash, SWT.BORDER);
        txtOutput = new StyledText(sash, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        Menu menu = new Menu(txtOutput);
        MenuItem openItem = new MenuItem(menu, SWT.PUSH);
        openItem.setText("Open Selected Documents");
        openItem.addListener(SWT.Selection, e -> openSelectedDocuments());
        txtOutput.setMenu(menu);
        // Editor area, results and output get 1:2:1 of the height, so the results take half and
        // the other two a quarter each.
        sash.setWeights(1, 2, 1);

        try {
            // The end callback posts the status text through asyncExec, so it reaches the label on
            // the UI thread whichever thread calls it.
            server = new IntelliShellServer(connection, database, this::showPreamble, () -> asyncExec(() -> lblStatus.setText("The shell has ended.")),
                    ShellExecutablePath.get());
        } catch (Exception ex) {
            Logger.error(ex, "Could not start the shell");
            // The view stays open, and the error text is shown where shell output would go.
            txtOutput.setText("Could not start the shell: " + ex.getMessage());
            btnRun.setEnabled(false);
            btnRunStatement.setEnabled(false);
        }
        ContentAssistant assistant = new ContentAssistant();
        if (server != null) {
            // The completer gets a reference to getCurrentDb rather than a value, so proposals
            // follow the database the shell has switched to.
            assistant.setContentAssistProcessor(new MongoDbContentAssistProcessor(new ConnectionMongoDbAutoCompleter(server.getMegaShell(), connection,
                    server.getMegaShell()::getCurrentDb)), IDocument.DEFAULT_CONTENT_TYPE);
            assistant.enableAutoActivation(true);
        }
        editor.configure(new SourceViewerConfiguration() {
            @Override
            public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
                return assistant;
            }
        });
        editor.setDocument(new Document());
        editor.getTextWidget().addListener(SWT.KeyDown, e -> {
            // stateMask must equal SWT.CTRL exactly, so Ctrl+Shift+Space or Ctrl+Alt+Space does
            // not open proposals.
            if (e.stateMask == SWT.CTRL && e.character == ' ') {
                editor.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
            }
        });
        addListener(SWT.Dispose, e -> {
            // shutdownNow interrupts a script that is still running, before the server and its
            // shell are torn down.
            executor.shutdownNow();
            if (server != null) {
                server.destroy();
            }
        });
    }

    private static Button createButton(Composite parent, int style, String text) {
        Button button = new Button(parent, style);
        button.setText(text);
        return button;
    }

    /**
     * Runs the script, in the shell as it is when "Raw shell" is checked, and shows its parts as
     * they come; an incomplete script is not run.
     */
    public void run(String script) {
        for (CTabItem item : results.getItems()) {
            // The tab's control is disposed as well, because disposing a CTabItem does not dispose
            // the control it holds.
            item.getControl().dispose();
            item.dispose();
        }
        txtOutput.setText("");
        // Cleared so that Open Selected Documents cannot use the command of an earlier script.
        rawCommand = null;
        // The shell would wait for the rest of an incomplete script, and the tab with it.
        if (!server.getMegaShell().isExecutable(script)) {
            txtOutput.setText("The script is incomplete (a bracket is not closed or it ends in an operator): nothing was run.\n");
            return;
        }
        // Read here on the UI thread, as the worker thread may not touch widgets.
        boolean passDirectlyToShell = btnRawShell.getSelection();
        executor.execute(() -> {
            try {
                // execute blocks the worker until the script's last command has been sent; with
                // one thread, scripts started in a row run strictly one after another.
                server.execute(new IntelliShellExecuteCommand(script, passDirectlyToShell, this::showPart));
            } catch (RuntimeException ex) {
                Logger.error(ex, "Could not run {0}", script);
                asyncExec(() -> txtOutput.append("Could not run the script: " + ex.getMessage() + "\n"));
            }
            // The notice is refreshed after every script, whether it ran or failed, from the flag
            // the server keeps.
            asyncExec(() -> lblNotice.setText(server.isConnectionPotentiallyInvalid()
                    ? "The connection may have changed: all commands now run in the shell." : ""));
        });
    }

    /**
     * Runs the command that the caret or selection touches, or else the one just above the caret.
     */
    public void runStatement() {
        String text = editor.getDocument().get();
        Point selection = editor.getTextWidget().getSelection();
        // Remembers the last span the caret sits just below; the loop goes on, so a later such
        // span replaces an earlier one.
        CommandSpan above = null;
        for (CommandSpan span : IntelliShellCommandSplitter.getCommandSpans(text)) {
            List<ECMAScriptParser.SourceElementContext> elements = span.getSourceElementContexts();
            // The first span in order that the selection touches wins, and the scan stops.
            if (span.isTouchedBySelection(selection)) {
                // Text runs from the first element's start index to the last element's inclusive
                // stop index. For elements spanning 10 to 24 this is substring(10, 25).
                run(text.substring(elements.get(0).getStart().getStartIndex(), elements.get(elements.size() - 1).getStop().getStopIndex() + 1));
                return;
            }
            if (span.isCaretImmediatelyBelowCommand(selection)) {
                above = span;
            }
        }
        // If the caret neither touches a command nor sits just below one, nothing runs.
        if (above != null) {
            List<ECMAScriptParser.SourceElementContext> elements = above.getSourceElementContexts();
            run(text.substring(elements.get(0).getStart().getStartIndex(), elements.get(elements.size() - 1).getStop().getStopIndex() + 1));
        }
    }

    /**
     * Shows a part; called on the thread that gives it, where the commands before it have run.
     */
    private Void showPart(IntelliShellOutputPart part) {
        // Read on the calling thread, before the UI work is queued, so a database switch made by
        // an earlier command is reflected even if later commands run before the UI does.
        String database = server.getMegaShell().getCurrentDb();
        asyncExec(() -> {
            // A part that matches none of these types still updates the status below.
            if (part instanceof IntelliShellRawShellOutput) {
                rawCommand = part.getCommand();
                txtOutput.append(part.getShellOutput().getText());
            } else if (part instanceof IntelliShellProcessText) {
                String text = Strings.nullToEmpty(((IntelliShellProcessText) part).getProcessText());
                // Adds a newline when missing so the next part starts on its own line. Empty text
                // stays empty.
                txtOutput.append(text.isEmpty() || text.endsWith("\n") ? text : text + "\n");
            } else if (part instanceof IntelliShellLiveDocumentCollection) {
                CollectionMethodCall call = ((IntelliShellLiveDocumentCollection) part).getCollectionMethodCall();
                // The live view gets the collection and method chain, so it can run the query
                // itself rather than showing fixed documents.
                addResult(part.getTitle(), parent -> new WorkbenchDocsView(parent, app, connection, database, call.getCollectionName(),
                        call.getMethodCallChain()));
            } else if (part instanceof IntelliShellStaticDocumentCollection) {
                addResult(part.getTitle(), parent -> new WorkbenchDocsView(parent, app, ((IntelliShellStaticDocumentCollection) part).getDocuments()));
            } else if (part instanceof IntelliShellStaticArrayField) {
                // The array is wrapped as the single field of one ArrayDocument with an empty
                // name, so the documents view can show it.
                addResult(part.getTitle(), parent -> new WorkbenchDocsView(parent, app,
                        Collections.singletonList(new ArrayDocument("", ((IntelliShellStaticArrayField) part).getArrayField()))));
            } else if (part instanceof IntelliShellLiveCursor) {
                addResult(part.getTitle(), parent -> new LiveCursorView(parent, ((IntelliShellLiveCursor) part).getCursor(), app,
                        AppProperties.CollectionView.TREE));
            }
            // Any kind of part may carry a status, so the status line follows the latest part that
            // has one.
            ShellOutput output = part.getShellOutput();
            if (output != null && output.getShellStatus() != null) {
                showStatus(output.getShellStatus());
            }
        });
        return null;
    }

    private void addResult(String title, Function<Composite, Control> factory) {
        CTabItem item = new CTabItem(results, SWT.NONE);
        item.setText(title);
        item.setControl(factory.apply(results));
        // Only the first result tab is selected, so later tabs do not take the focus from it.
        if (results.getSelectionIndex() < 0) {
            results.setSelection(item);
        }
    }

    /**
     * Returns Void, and always null, so the method fits the server's function-typed callback.
     */
    private Void showPreamble(ShellOutput preamble) {
        asyncExec(() -> {
            txtOutput.append(Strings.nullToEmpty(preamble.getText()));
            // A failed start is checked first; in that case any status in the preamble is not
            // shown.
            if (preamble.isShellProcessFailedToStart()) {
                lblStatus.setText("The shell could not connect.");
            } else if (preamble.getShellStatus() != null) {
                showStatus(preamble.getShellStatus());
            }
        });
        return null;
    }

    private void showStatus(ShellStatus status) {
        // With a state, the text is host, two spaces, process, a space, version, two spaces,
        // state, two spaces, then "db: " and the db. Without a state, that part and its two spaces
        // are left out.
        lblStatus.setText(!status.isStatusOk() ? "Not connected"
                : status.getHost() + "  " + status.getProcess() + " " + status.getVersion()
                + (Strings.isNullOrEmpty(status.getState()) ? "" : "  " + status.getState()) + "  db: " + status.getDb());
        // The row is laid out again so the label takes the width of its new text.
        lblStatus.getParent().layout();
    }

    /**
     * Opens the documents that the selection of the output pane reaches into, found by their
     * _id in the collection that the command of the raw output reads.
     */
    void openSelectedDocuments() {
        Point selection = txtOutput.getSelection();
        // The selection runs from x to y, so y - x is its length. A selection from 5 to 12 gives
        // offset 5 and length 7.
        Set<Object> ids = new DocumentDetector(txtOutput).getIdsOfDocumentsInRange(
                new TextSelection(new Document(txtOutput.getText()), selection.x, selection.y - selection.x));
        String collection = rawCommand == null ? null : getCollectionName(rawCommand.getSource());
        // Both parts are required: ids found in the selection and a collection taken from the raw
        // command.
        if (ids.isEmpty() || collection == null) {
            MessageDialog.openInformation(getShell(), "Open Selected Documents",
                    "Select documents in the raw output of a command that finds or aggregates documents of a collection.");
            return;
        }
        String database = server.getMegaShell().getCurrentDb();
        // A single find on _id with $in over every detected id, so the new tab shows just those
        // documents.
        List<ShellMethodCall> find = Collections.singletonList(new ShellMethodCall("find",
                new Object[] { new BasicDBObject("_id", new BasicDBObject("$in", new ArrayList<>(ids))) }));
        // The tab is titled "database.collection" and runs the find against the current database.
        app.openTab(database + "." + collection, parent -> new WorkbenchDocsView(parent, app, connection, database, collection, find));
    }

    /**
     * The collection of the first find or aggregate command of the source, read without the shell.
     */
    private static String getCollectionName(String source) {
        // The splitter is built only to call createCollectionMethodCall, with no shell. Whichever
        // find or aggregate comes first in the source decides the collection.
        IntelliShellCommandSplitter splitter = new IntelliShellCommandSplitter(null, new ConnectionPotentialInvalidationDetector());
        for (ECMAScriptParser.SourceElementContext element : IntelliShellCommandSplitter.splitCommandsText(source)) {
            if (IntelliShellCommandSplitter.isFindCommand(element)) {
                return splitter.createCollectionMethodCall("find", element, source, false).getCollectionName();
            }
            if (IntelliShellCommandSplitter.isAggregateCommand(element)) {
                return splitter.createCollectionMethodCall("aggregate", element, source, false).getCollectionName();
            }
        }
        return null;
    }

    private void asyncExec(Runnable runnable) {
        // The display is checked before posting, and the view again when the work runs, so
        // callbacks that arrive after disposal do nothing.
        if (!display.isDisposed()) {
            display.asyncExec(() -> {
                if (!isDisposed()) {
                    runnable.run();
                }
            });
        }
    }
}
