/*
 * Shows documents pulled from an already-open MongoDB Cursor in a DocsView, one page at a time.
 * The constructor builds a toolbar with a next-page button and a limit field above the DocsView,
 * wires the popup menu and status bar, then loads the first 50 documents. queryNext reads a page
 * on a background thread while holding the cursor's monitor, converts each DBObject to a Document,
 * and hands the page to the UI thread. There showResult displays it, expands a lone result and
 * gives focus to any pending control.
 */
package t3.utils.docsview.mongodb;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiOption;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.mongodb.MongoConverter;
import t3.utils.properties.AppProperties;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

public class LiveCursorView extends DocsViewContainer
{
    //==========================
    // Fields
    //
    private final Cursor cursor; 

    /**
     * Set through setResetFocusControl and consumed by the next showResult, which focuses it once
     * and then clears it.
     */
    protected Control resetFocusControl = null;
    protected boolean isShowNavigationBar;



    //==========================
    // Constructors
    //
    public LiveCursorView(Composite parent, Cursor cursor, CollectionViewerApp controller, AppProperties.CollectionView initView)
    {
        super(parent, SWT.NONE, controller.createDBValueConverter());
        this.cursor = cursor;

        this.backgroundOperationController = controller.getBackgroundOperationController();
        this.docsViewController = controller.getDocsViewController();

        isShowNavigationBar = false;

        // All margins and spacing are zero so the toolbar and table fill the view edge to edge.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        setLayout(gridLayout);

        createNavigationBar(this, true);

        // The DocsView has to exist before queryNext runs, because showResult expands items
        // through it.
        docsView = new DocsView(this, this, valueConverter, null, controller.createColComparator());
        docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        docsView.init(true, initView);
        docsView.registerFocusListener(focusAdapter);
        setViewSelection(initView);

        addPopupHandler();

        createBottomStatusBar();

        // The first page always reads 50 documents, whatever the limit field holds.
        queryNext(0, 50);
    }

    //==========================
    // Methods
    //

    protected void createNavigationBar(Composite owner, boolean isVisible)
    {
        toolBar = new Composite(owner, SWT.NONE);

        // Six columns hold the button container, label, limit field and spacer, leaving room for
        // further controls in the same row.
        GridLayout gl_toolBar = new GridLayout(6, false);
        gl_toolBar.verticalSpacing = 0;
        gl_toolBar.marginTop = 5;
        gl_toolBar.marginBottom = 5;
        gl_toolBar.marginHeight = 0;
        gl_toolBar.marginLeft = 5;
        gl_toolBar.marginWidth = 0;
        gl_toolBar.marginRight = 5;
        toolBar.setLayout(gl_toolBar);
        GridData gd_toolBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        toolBar.setLayoutData(gd_toolBar);

        GridLayout glNoSpace = Components.zeroMarginGridLayout(2);
        glNoSpace.verticalSpacing = 0;
        glNoSpace.horizontalSpacing = 0;


        // The next button sits in its own two-column composite with zero margins and spacing.
        Composite forwBtnsContainer = new Composite(toolBar, SWT.NONE);
        forwBtnsContainer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        forwBtnsContainer.setLayout(glNoSpace);

        btnNext = Components.createIconButton(forwBtnsContainer);
        GridData gd_btnNext = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_btnNext.heightHint = 24;
        gd_btnNext.widthHint = 24;
        btnNext.setLayoutData(gd_btnNext);
        // isVisible affects only the button, the label and the limit field; their containers stay
        // visible.
        btnNext.setVisible(isVisible);

        btnNext.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));
        btnNext.setAlignment(SWT.LEFT);
        btnNext.setToolTipText("Show next page of documents");
        // Acts on mouse release. When the button's data is "exited" the click is ignored;
        // otherwise the limit is read with lastLimit as fallback and the next page is read from
        // the cursor's current position, labelled as starting at index 0.
        btnNext.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseUp(MouseEvent e)
            {
                gotOverallFocus();
                if ("exited".equals(btnNext.getData()))
                {
                    return;
                }

                int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
                queryNext(0, limit);
            }
        });

        lblLimit = new Label(toolBar,SWT.NONE);
        lblLimit.setText("Show next");
        lblLimit.setVisible(isVisible);
        lblLimit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        lblLimit.setToolTipText("Number of documents to display");

        txtLimit = new Text(toolBar, SWT.BORDER);
        txtLimit.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(40, -1).create());
        txtLimit.setToolTipText("Number of documents to display");
        txtLimit.setVisible(isVisible);
        // Re-checks the limit with lastLimit and 1000 whenever focus leaves, so the field is
        // validated even if Enter is never pressed.
        txtLimit.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                gotOverallFocus();
                Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
            }
        });
        txtLimit.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Enter validates the field the same way but then calls startQueryDocs rather than
                // queryNext.
                if (e.keyCode == SWT.CR)
                {
                    Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
                    startQueryDocs();
                }
            }
        });
        // NumberVerifier is attached as a VerifyListener, which SWT consults before each change to
        // the text.
        txtLimit.addVerifyListener(new NumberVerifier());

        // The spacer grabs spare horizontal width, which pushes any controls placed after it to
        // the right end of the row.
        toolBarSpace = new Composite(toolBar, SWT.NONE);
        toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        toolBarSpace.setLayout(Components.zeroMarginGridLayout(1));

        createViewOptions();

        // fillPopupMenu reads these icons, so this method must run before the popup menu is
        // filled; the constructor calls it before addPopupHandler.
        iconBlank16x16 = ImageSource.getImage("/t3/utils/blank-16x16.png");
        iconCopy16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy.png");
        iconCopyMultiple16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy_multiple.png");
        iconPaste16x16 = ImageSource.getImage("/t3/utils/fc/16x16/paste.png");
        iconFind16x16 = ImageSource.getImage("/t3/utils/fc/16x16/find.png");
    }

    /**
     * Returns at once; the page arrives later through showResult on the UI thread. A limit at or
     * below 0 reads 50 documents, while the error texts, setLimit and the -1 start calculation use
     * the limit as passed. Example: limit 20 with 12 documents read and from -1 gives max(12 - 20,
     * 0) = 0.
     */
    public void queryNext(int from, int limit)
    {
        // The result has no query behind it, so it reports no projection.
        QueryResult result = new QueryResult(null, null, null)
        {
            @Override
            public boolean hasProjection()
            {
                return false;
            }
        };

        final int finalLimit = limit <= 0 ? 50 : limit;

        // Reading happens off the UI thread because cursor.next may block on the server. The
        // display is taken here: the view may be disposed before the reading ends.
        final Display display = getDisplay();
        new Thread(() ->
        {
            // A page still being read, and shown, comes before the next one.
            synchronized (cursor)
            {
                List<Document> documents = new ArrayList<>(finalLimit);

                // Stops at the limit or when the cursor runs out. A document that fails to read or
                // convert still uses up one slot, the loop goes on with the next one, and each
                // failure posts its own error dialog.
                for (int i = 0; i < finalLimit && cursor.hasNext(); i++)
                {
                    try
                    {
                        DBObject obj = cursor.next();
                        Document doc = MongoConverter.convertToDocument(obj, "");
                        documents.add(doc);
                    }
                    catch (Exception e)
                    {
                        // dialogs must be opened on the UI thread
                        display.asyncExec(() ->
                        {
                            if (!isDisposed())
                            {
                                MessageDialog.openError(getShell(), "Execution Error",
                                        "Could not query the next " + limit
                                                + " due to the following error:\n\n" + e.getMessage());
                            }
                        });
                        Logger.error(e, "Could not query the next " + limit
                                + " due to the following error:\n\n" + e.getMessage());
                    }
                }
                // a start index of -1 means "show the last documents"
                int resultFrom = from == -1
                        ? Math.max(documents.size() - limit, 0)
                        : from;

                // asyncExec runs posted runnables in the order they were posted, so pages appear
                // in the order they were read. The disposed check skips a view that was closed
                // while its page was still being read.
                display.asyncExec(() ->
                {
                    if (isDisposed())
                    {
                        return;
                    }
                    result.setLimit(limit);
                    result.setFrom(resultFrom);
                    // The total count is the size of this page alone, not of the whole cursor.
                    result.setTotalCount(documents.size());

                    documents.forEach(result::addDocument);
                    showResult(result, true);
                });
            }
        }).start();
    }

    /**
     * Adds copy items for a single selected value (three items) or for a multiple selection (two
     * items); with neither flag set the menu is left unchanged. The MOD1+C accelerator calls
     * copySelectionToClipboard(true) in single mode but copySelectionToClipboard(false) in
     * multiple mode. Returns null in every case.
     */
    protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
    {
        if (states.mnCollectionCopyValue)
        {
            MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValue.setText("Copy Value To Clipboard");
            mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
            mnCopyValue.setImage(iconCopy16x16);
            mnCopyValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copySelectionToClipboard(true);
                }
            });

            MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
            mnCopyField.setText("Copy Field To Clipboard");
            mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
            mnCopyField.setImage(iconBlank16x16);
            mnCopyField.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copySelectionToClipboard(false);
                }
            });

            MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
            mnCopyDoc.setText("Copy Document To Clipboard");
            mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
            mnCopyDoc.setImage(iconCopyMultiple16x16);
            mnCopyDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copyDocumentsToClipboard();
                }
            });
        }
        else if (states.mnCollectionCopyMultiple)
        {
            MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValue.setText("Copy Selected Items To Clipboard");
            mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
            mnCopyValue.setImage(iconCopy16x16);
            mnCopyValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copySelectionToClipboard(false);
                }
            });

            MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
            mnCopyDoc.setText("Copy Selected Documents To Clipboard");
            mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
            mnCopyDoc.setImage(iconCopyMultiple16x16);
            mnCopyDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copyDocumentsToClipboard();
                }
            });

        }
        return null;
    }

    public void setResetFocusControl(Control resetFocusControl)
    {
        this.resetFocusControl = resetFocusControl;
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount)
    {
        // The superclass displays the result first, so the tree items exist before one of them is
        // expanded.
        super.showResult(result, displayDocsCount);

        if ((result != null) && (result.getDocsContainer().size() == 1))
        {
            // auto-expand the first item if only one item returns as query result
            docsView.getDocsTreeView().getTreeViewer().setExpandedState(result.getDocsContainer().getFirst(), true);
        }

        // The control is used only once: after it gets focus it is cleared, while a disposed
        // control is skipped but left in place.
        if (resetFocusControl != null && !resetFocusControl.isDisposed())
        {
            resetFocusControl.setFocus();
            resetFocusControl = null;
        }
    }

    /**
     * This method and the overrides below have empty bodies, so cancelling, editing, dialog and
     * query-builder actions do nothing in a live cursor view.
     */
    protected void cancelTask()
    {
    }

    public void showUpdateDialog(boolean preselectQuery)
    {
    }

    public void showRemoveDialog(boolean preselectQuery)
    {
    }

    public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiOption multiOption)
    {
    }

    public void updateFieldName(Field field, String newName)
    {
    }

    public void updateFieldValue(Field field, FieldType newType, Object newValue)
    {
    }

    public void refreshDocument()
    {
    }

    public void showQueryBuilder()
    {
    }

    public void addDocument()
    {
    }

    public void deleteDocument()
    {
    }

    public void addKey()
    {
    }

    public void renameKey()
    {
    }

    public void removeField()
    {
    }

    public void removeMultipleItems()
    {
    }

    public void pasteDocuments()
    {
    }

    public void editValue()
    {
    }

    public void editDocumentJson()
    {
    }

    public void addNewValue()
    {
    }

    public void addElementInTableView()
    {
    }

    public void addTableColumn()
    {
    }

    public void selectionChanged()
    {
    }

}
