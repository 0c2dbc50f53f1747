package t3.utils.workbench;

import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.mongodb.WorkbenchDocsView;
import t3.utils.workbench.commands.CloseSessionCommand;
import t3.utils.workbench.commands.CreateSessionCommand;
import t3.utils.workbench.commands.ExecuteCommandTextCommand;
import t3.utils.workbench.commands.IsExecutableCommand;
import t3.utils.workbench.registry.WorkbenchCommandsRegistry;
import t3.utils.workbench.shellobjects.ShellCursorObject;
import t3.utils.workbench.state.WorkbenchState;

/**
 * The workbench tab of a database: a script box with a Run button, the result below it (a live or
 * static collection in a documents view) and an output pane for printed text, other values and
 * errors. It holds one session, opened with the tab and closed when the tab is disposed.
 */
public class WorkbenchView extends Composite {
    private final CollectionViewerApp app;
    private final Connection connection;
    private final String database;
    final DefaultCommandExecutor executor = new DefaultCommandExecutor();
    final UUID sessionId = UUID.randomUUID();

    final Text txtScript;
    final Button btnRun;
    final Composite resultArea;
    final Text txtOutput;

    public WorkbenchView(Composite parent, CollectionViewerApp app, Connection connection, String database) {
        super(parent, SWT.NONE);
        this.app = app;
        this.connection = connection;
        this.database = database;
        setLayout(new FillLayout());

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        Composite top = new Composite(sash, SWT.NONE);
        top.setLayout(new GridLayout(1, false));
        txtScript = new Text(top, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        txtScript.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        btnRun = new Button(top, SWT.PUSH);
        btnRun.setText("Run");
        btnRun.addListener(SWT.Selection, e -> run());
        resultArea = new Composite(sash, SWT.NONE);
        resultArea.setLayout(new FillLayout());
        txtOutput = new Text(sash, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        sash.setWeights(1, 3, 1);

        executor.registerCommands(new WorkbenchCommandsRegistry(new WorkbenchState()));
        executor.execute(new CreateSessionCommand(sessionId, connection, database, null, this::showError));
        addListener(SWT.Dispose, e -> executor.execute(new CloseSessionCommand(sessionId, this::showError)));
    }

    /**
     * Runs the script box's text in the session and shows what it gives.
     */
    public void run() {
        String text = txtScript.getText();
        executor.execute(new IsExecutableCommand(sessionId, text, executable -> {
            if (executable) {
                executor.execute(new ExecuteCommandTextCommand(sessionId, text, this::showResult, this::showError));
            }
            return null;
        }, this::showError));
    }

    private Void showResult(WorkbenchResult result) {
        for (Control child : resultArea.getChildren()) {
            child.dispose();
        }
        StringBuilder output = new StringBuilder();
        if (result.getParts().contains(WorkbenchResult.Part.PROCESS_TEXT)) {
            output.append(result.getProcessText());
        }
        if (result.getParts().contains(WorkbenchResult.Part.LIVE_COLLECTION)) {
            ShellCursorObject cursor = result.getLiveCollection();
            new WorkbenchDocsView(resultArea, app, connection, database, cursor.getCollectionName(), cursor.getMethodCalls());
        } else if (result.getParts().contains(WorkbenchResult.Part.STATIC_COLLECTION)) {
            new WorkbenchDocsView(resultArea, app, result.getStaticCollection());
        } else if (result.getOtherValue() != null) {
            output.append(result.getOtherValue());
        }
        resultArea.layout();
        txtOutput.setText(output.toString());
        return null;
    }

    private Void showError(String message) {
        if (!txtOutput.isDisposed()) {
            txtOutput.setText(message);
        }
        return null;
    }
}
