package t3.utils.gridfsview.mongodb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.mongodb.MongoConverter;
import t3.utils.properties.AppProperties;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * The files of one GridFS bucket: a search box, sort and paging, a table of the files and the
 * actions on them. Every action is carried out by a {@link GridFsViewController}.
 */
public class GridFsView extends Composite implements GridFsViewControllerCallbacks {

	/** What the search box searches by: the id, then the fields of {@link GridFsField} */
	private static final String[] SEARCH_LABELS = { "Id", "Name", "Upload date (after)", "Size (larger than)", "Content type", "MD5" };

	private final GridFsViewController controller;
	private final Connection connection;
	private final String database;
	private final String bucket;
	private final MongoConverter converter = new MongoConverter();
	/** Kept for the worker threads, which may call after the view was disposed */
	private final Display display;

	Combo cmbSearchBy;
	Text txtSearch;
	Combo cmbSortField;
	Combo cmbSortOrder;
	Text txtLimit;
	Label lblFiles;
	Table table;
	Button chkIncludePath;
	Button chkReplaceExisting;
	Label lblStatus;
	ProgressBar progressBar;
	Button btnCancel;

	/** The shown files */
	List<GridFsFile> files = new ArrayList<GridFsFile>();
	/** The index of the first shown file */
	int from;
	/** The number of files that match the search */
	int totalFiles;
	/**
	 * The last limit read from the box; limit() hands it to the validator together with the box
	 * and stores what comes back.
	 */
	private int lastLimit;

	/**
	 * Constructor. Lists the first page of the files.
	 *
	 * @param parent		The parent.
	 * @param controller	The controller that carries out the actions.
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket, e.g. "fs".
	 */
	public GridFsView(Composite parent, GridFsViewController controller, Connection connection,
			String database, String bucket) {
		super(parent, SWT.NONE);
		this.controller = controller;
		this.connection = connection;
		this.database = database;
		this.bucket = bucket;
		// Taken now, because getDisplay cannot be called on a disposed widget and updateProgress
		// still needs the display afterwards.
		display = parent.getDisplay();
		setLayout(new GridLayout(1, false));
		createSearchBar();
		createTable();
		createActionBar();
		createStatusBar();
		// Must come last: retrieveFiles reads the search, sort and limit widgets and writes
		// lblStatus.
		retrieveFiles(0);
	}

	private void createSearchBar() {
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bar.setLayout(new GridLayout(4, false));
		new Label(bar, SWT.NONE).setText("Search by");
		cmbSearchBy = new Combo(bar, SWT.READ_ONLY);
		cmbSearchBy.setItems(SEARCH_LABELS);
		// Index 1 is "Name"; search indexes are GridFsField ordinals plus one, since "Id" comes
		// first.
		cmbSearchBy.select(1);
		txtSearch = new Text(bar, SWT.BORDER);
		txtSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtSearch.addListener(SWT.DefaultSelection, e -> retrieveFiles(0));
		createButton(bar, "Search", () -> retrieveFiles(0));

		bar = createRowBar();
		new Label(bar, SWT.NONE).setText("Sort");
		cmbSortField = new Combo(bar, SWT.READ_ONLY);
		// "(none)" at index 0 shifts each field to its ordinal plus one, which retrieveFiles
		// undoes.
		cmbSortField.add("(none)");
		for (GridFsField field : GridFsField.values()) {
			cmbSortField.add(field.getLabel());
		}
		cmbSortField.select(0);
		cmbSortOrder = new Combo(bar, SWT.READ_ONLY);
		cmbSortOrder.setItems("Ascending", "Descending");
		cmbSortOrder.select(0);

		new Label(bar, SWT.NONE).setText("Limit");
		txtLimit = new Text(bar, SWT.BORDER);
		lastLimit = AppProperties.INSTANCE.getInitNumDocsInDocsView();
		txtLimit.setText(Integer.toString(lastLimit));
		txtLimit.setLayoutData(new RowData(40, SWT.DEFAULT));
		txtLimit.addVerifyListener(new NumberVerifier());
		txtLimit.addListener(SWT.DefaultSelection, e -> retrieveFiles(0));
		createButton(bar, "First", () -> retrieveFiles(0));
		// Clamped at 0: from 3 with a limit of 10 goes back to 0, not -7.
		createButton(bar, "Previous", () -> retrieveFiles(Math.max(0, from - limit())));
		createButton(bar, "Next", () -> {
			// Only when files remain after the page: from 20 with 10 shown of 30 goes no further.
			if (from + files.size() < totalFiles) {
				retrieveFiles(from + limit());
			}
		});
		// -1 lets the controller work out where the last page starts.
		createButton(bar, "Last", () -> retrieveFiles(-1));
		lblFiles = new Label(bar, SWT.NONE);
	}

	/**
	 * A bar whose widgets wrap into more rows when it is narrow.
	 */
	private Composite createRowBar() {
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		RowLayout layout = new RowLayout();
		layout.center = true;
		bar.setLayout(layout);
		return bar;
	}

	private void createTable() {
		table = new Table(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		String[] titles = { "Name", "Size", "Upload date", "Type", "MD5", "Metadata" };
		int[] widths = { 250, 80, 190, 120, 240, 250 };
		for (int i = 0; i < titles.length; i++) {
			// Only the Size column is right-aligned, so the numbers line up.
			TableColumn column = new TableColumn(table, i == 1 ? SWT.RIGHT : SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		table.addListener(SWT.DefaultSelection, e -> openFile());
	}

	private void createActionBar() {
		Composite bar = createRowBar();
		createButton(bar, "Upload…", () -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
			// open returns null on cancel; getFileNames gives bare names, so each is joined to the
			// chosen folder.
			if (dialog.open() != null) {
				List<File> selected = new ArrayList<File>();
				for (String name : dialog.getFileNames()) {
					selected.add(new File(dialog.getFilterPath(), name));
				}
				addFiles(selected);
			}
		});
		chkIncludePath = new Button(bar, SWT.CHECK);
		chkIncludePath.setText("With path");
		chkReplaceExisting = new Button(bar, SWT.CHECK);
		chkReplaceExisting.setText("Replace existing");
		createButton(bar, "Download…", () -> {
			if (!selectedFiles().isEmpty()) {
				String dir = new DirectoryDialog(getShell()).open();
				if (dir != null) {
					writeOutFiles(dir);
				}
			}
		});
		createButton(bar, "Open", () -> openFile());
		createButton(bar, "Delete", () -> {
			List<GridFsFile> selected = selectedFiles();
			// Nothing is removed unless files are selected and the user confirms.
			if (!selected.isEmpty() && MessageDialog.openConfirm(getShell(), "Delete files",
					"Delete " + selected.size() + " file(s) from GridFS?")) {
				removeFiles();
			}
		});
		createButton(bar, "Rename…", () -> {
			// ask shows no dialog without a selection; the field starts with the current name.
			String newName = ask("Rename file", "New name:", selectedFile() == null ? null : selectedFile().getName());
			if (newName != null) {
				renameFile(newName);
			}
		});
		createButton(bar, "Metadata…", () -> {
			String json = ask("Edit metadata", "Metadata (JSON):", selectedFile() == null ? null : metaDataText(selectedFile()));
			// False from updateMetaData means the controller refused the JSON and nothing started.
			if (json != null && !updateMetaData(json)) {
				MessageDialog.openError(getShell(), "Edit metadata", "The metadata is not valid JSON.");
			}
		});
		createButton(bar, "Content type…", () -> {
			String type = ask("Change content type", "Content type:", selectedFile() == null ? null : selectedFile().getType());
			if (type != null) {
				changeContentType(type);
			}
		});
		createButton(bar, "Refresh", () -> refreshView());
	}

	private void createStatusBar() {
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bar.setLayout(new GridLayout(3, false));
		lblStatus = new Label(bar, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar = new ProgressBar(bar, SWT.HORIZONTAL);
		btnCancel = createButton(bar, "Cancel", () -> controller.cancelOperation(this));
	}

	private Button createButton(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	/**
	 * Asks for a text about the selected file.
	 *
	 * @return	The text or null if there is no selected file or the dialog was cancelled.
	 */
	private String ask(String title, String message, String initialValue) {
		if (selectedFile() == null) {
			return null;
		}
		// With a null validator any text, an empty one too, can be confirmed.
		InputDialog dialog = new InputDialog(getShell(), title, message, initialValue, null);
		return dialog.open() == Window.OK ? dialog.getValue() : null;
	}

	private int limit() {
		lastLimit = Validator.checkIntegerInput(txtLimit, lastLimit);
		return lastLimit;
	}

	List<GridFsFile> selectedFiles() {
		List<GridFsFile> selected = new ArrayList<GridFsFile>();
		for (TableItem item : table.getSelection()) {
			// updateView stores each row's file as its data, so the cast holds.
			selected.add((GridFsFile) item.getData());
		}
		return selected;
	}

	private GridFsFile selectedFile() {
		List<GridFsFile> selected = selectedFiles();
		// The first selected row in table order.
		return selected.isEmpty() ? null : selected.get(0);
	}

	/**
	 * Resets the bar to 0 for the new operation; updateProgress moves it from there.
	 */
	private void operationStarted(String status) {
		lblStatus.setText(status);
		progressBar.setSelection(0);
	}

	/**
	 * Lists the files that match the search box, sorted as chosen, from the given index.
	 *
	 * @param from	The index of the first file, -1 for the last page.
	 * @return		False if the search text was refused.
	 */
	boolean retrieveFiles(int from) {
		String text = txtSearch.getText().trim();
		int limit = limit();
		int sortIndex = cmbSortField.getSelectionIndex();
		// Index 0 is "(none)" and gives no sort; index 3 gives values()[2], which is SIZE.
		GridFsField sortField = sortIndex > 0 ? GridFsField.values()[sortIndex - 1] : null;
		// 1 for ascending and -1 for descending, the MongoDB sort directions.
		int sortOrder = cmbSortOrder.getSelectionIndex() == 0 ? 1 : -1;
		boolean started;
		// An empty text lists all files by name, whatever Search by says.
		if (text.isEmpty()) {
			started = controller.retrieveFilesByName(connection, database, bucket, this, text, from, limit, sortField, sortOrder);
		} else {
			// The cases follow SEARCH_LABELS; Name, index 1, takes the default.
			switch (cmbSearchBy.getSelectionIndex()) {
			case 0:
				started = controller.retrieveFilesById(connection, database, bucket, this, text, from, limit, sortField, sortOrder);
				break;
			case 2:
				// The true goes with the labels' "after" and "larger than".
				started = controller.retrieveFilesByDate(connection, database, bucket, this, text, true, from, limit, sortField, sortOrder);
				break;
			case 3:
				started = controller.retrieveFilesBySize(connection, database, bucket, this, text, true, from, limit, sortField, sortOrder);
				break;
			case 4:
				started = controller.retrieveFilesByType(connection, database, bucket, this, text, from, limit, sortField, sortOrder);
				break;
			case 5:
				started = controller.retrieveFilesByMD5(connection, database, bucket, this, text, from, limit, sortField, sortOrder);
				break;
			default:
				started = controller.retrieveFilesByName(connection, database, bucket, this, text, from, limit, sortField, sortOrder);
			}
		}
		if (started) {
			operationStarted("Retrieving files…");
		} else {
			// The controller refused the text; the status says so and the progress bar is left as
			// it was.
			lblStatus.setText("Not a valid " + cmbSearchBy.getText().toLowerCase() + ": " + text);
		}
		return started;
	}

	/**
	 * Uploads files to the bucket, with or without their path, replacing files of the same
	 * name or not, as the check boxes say.
	 */
	void addFiles(List<File> localFiles) {
		// The check boxes are read when the upload starts, not when it ends.
		controller.addFiles(connection, database, bucket, this, localFiles,
				chkIncludePath.getSelection(), chkReplaceExisting.getSelection());
		operationStarted("Uploading files…");
	}

	/**
	 * Writes the selected files into a folder, asking before overwriting. The status is left as
	 * it is: when the question is cancelled, no operation starts and none ends.
	 */
	void writeOutFiles(String targetDir) {
		controller.writeOutFiles(connection, database, bucket, this, selectedFiles(), targetDir);
	}

	/**
	 * Opens the selected file in its default program.
	 */
	void openFile() {
		if (selectedFile() != null) {
			controller.openFile(connection, database, bucket, this, selectedFile());
			operationStarted("Opening " + selectedFile().getName() + "…");
		}
	}

	/**
	 * Removes the selected files from the bucket.
	 */
	void removeFiles() {
		controller.removeFiles(connection, database, bucket, this, selectedFiles());
		operationStarted("Removing files…");
	}

	void renameFile(String newName) {
		controller.renameFile(connection, database, bucket, this, selectedFile(), newName);
		operationStarted("Renaming file…");
	}

	/**
	 * Replaces the metadata of the selected file.
	 *
	 * @param json	The new metadata as JSON.
	 * @return		False if the JSON was refused.
	 */
	boolean updateMetaData(String json) {
		boolean started = controller.updateMetaData(connection, database, bucket, this, selectedFile(), json);
		if (started) {
			operationStarted("Updating metadata…");
		}
		return started;
	}

	void changeContentType(String type) {
		controller.changeContentType(connection, database, bucket, this, selectedFile(), type);
		operationStarted("Changing content type…");
	}

	/**
	 * @return	The metadata of a file as JSON on one line, or the reason why it cannot be read.
	 */
	private String metaDataText(GridFsFile file) {
		// Checked first: an unreadable file shows its error both in the Metadata column and in the
		// edit dialog.
		if (file.hasIllegalMetadata()) {
			return file.getMetadataError();
		}
		if (file.getMetaData() == null) {
			return "";
		}
		// Collapses each line break with its indentation into one space: "{\n  "a" : 1\n}" becomes
		// "{ "a" : 1 }".
		String json = converter.getJsonSerializer().serialize(MongoConverter.convertToDBObject(file.getMetaData())).text;
		return json.replaceAll("\\s*\\n\\s*", " ");
	}

	@Override
	public void updateProgress(int percent) {
		// Runs later on the UI thread; the view may be disposed by then, hence the check.
		display.asyncExec(() -> {
			if (!progressBar.isDisposed()) {
				progressBar.setSelection(percent);
			}
		});
	}

	@Override
	public void operationDone() {
		lblStatus.setText("Done");
		progressBar.setSelection(0);
	}

	@Override
	public void showResult(GridFsResult result) {
		// Replaces the list; updateView matches the new objects to the old selection by identity.
		files = result.files;
		from = result.from;
		totalFiles = result.totalFiles;
		updateView();
	}

	@Override
	public void refreshView() {
		// Reads the page at the current index again, with the current search, sort and limit.
		retrieveFiles(from);
	}

	@Override
	public void removeFile(GridFsFile file) {
		// totalFiles falls only when the file was shown. Nothing is redrawn here; the rows change
		// only on updateView.
		if (files.remove(file)) {
			totalFiles--;
		}
	}

	@Override
	public void updateView() {
		updateView(null);
	}

	@Override
	public void updateView(GridFsFile select) {
		// Taken before removeAll, which clears the selection together with the rows.
		List<GridFsFile> selected = selectedFiles();
		table.removeAll();
		for (GridFsFile file : files) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setData(file);
			item.setText(new String[] { file.getName(), Long.toString(file.getSize()),
					file.getUploadDate() == null ? "" : converter.convertDateToString(file.getUploadDate()),
					file.getType() == null ? "" : file.getType(), file.getMD5() == null ? "" : file.getMD5(),
					metaDataText(file) });
			// With no file given, the earlier selection is kept; otherwise only that file is
			// selected.
			if (select == null ? selected.contains(file) : file == select) {
				table.select(table.indexOf(item));
			}
		}
		if (!files.isEmpty()) {
			// From 10 with 10 files shown of 35, this reads "Files 11-20 of 35".
			lblFiles.setText(String.format("Files %d-%d of %d", from + 1, from + files.size(), totalFiles));
		} else {
			// An empty page of a non-empty result, for example after its files were removed.
			lblFiles.setText(totalFiles > 0 ? String.format("No files shown of %d", totalFiles) : "No files");
		}
		// Lays out again, since the label's text, and so its size, changed.
		layout(true, true);
	}

	@Override
	public void addFile(GridFsFile file, boolean replaceExisting) {
		if (replaceExisting) {
			// Iterates a copy, because removeFile takes entries out of files.
			for (GridFsFile shown : new ArrayList<GridFsFile>(files)) {
				if (shown.getName().equals(file.getName())) {
					removeFile(shown);
				}
			}
		}
		// Nothing is redrawn here; the rows change only on updateView.
		files.add(file);
		totalFiles++;
	}
}
