package t3.utils.gridfsview.mongodb;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.joda.time.DateTime;
import org.pmw.tinylog.Logger;

import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * A GridFsController implements the MongoDB specific part of a GridFS view.
 * It performs all query/manipulation operations against the MongoDB. For each
 * operation the controller starts a background thread to execute that
 * operation. The controller is responsible for updating the given UI component
 * with current progress or errors and finally with the results of the requested
 * operation.
 * 
 */
public class GridFsViewController {

	/** The set of current operations */
	private HashMap<GridFsViewControllerCallbacks, Thread> currOperations;
	
	/** A JSON parser */
	private JsonParserMongoDB jsonParser;
	
	/**
	 * Constructor.
	 */
	public GridFsViewController() {
		// This map is only read and changed from the thread that calls the public methods and from
		// the asyncExec blocks on the UI thread.
		currOperations = new HashMap<GridFsViewControllerCallbacks, Thread>();
		jsonParser = new JsonParserMongoDB();
	}

	/**
	 * Registers the given thread for the given client.
	 * 
	 * @param client	A GridFS view client.
	 * @param task		A thread.
	 */
	public void registerOperation(GridFsViewControllerCallbacks client, Thread task) {
		// One operation per client. A new registration replaces the earlier thread, which then can
		// no longer be canceled through this map.
		currOperations.put(client, task);
	}
	
	/**
	 * Removes the current operation from the given client (if any) if it is the given thread,
	 * so that an ended operation does not remove a newer one.
	 * 
	 * @param client	A GridFS view client.
	 * @param task		The thread of the ended operation.
	 */
	public void removeCurrentOperation(GridFsViewControllerCallbacks client, Thread task) {
		if (!currOperations.remove(client, task)) {
			Logger.debug("No associated GridFS operation");
		}
	}

	/**
	 * Cancels the current operation for the given client.
	 * 
	 * @param client	A GridFS view client.
	 */
	public void cancelOperation(GridFsViewControllerCallbacks client) {
		// Removing the entry before interrupting keeps the worker's later removeCurrentOperation
		// call a harmless no-op.
		Thread asocTask = currOperations.remove(client);
		if (asocTask == null) {
			Logger.debug("No associated GridFS operation");
		} else {
			asocTask.interrupt();
		}
	}
	
	/** 
	 * Retrieves the files with the given partial name from the given GridFS.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param partialName	The partial name.
	 * @param from			The index of the first element.
	 * @param limit			The number of elements to retrieve.	
	 * @param sortField		The field to sort the result or null (optional).
	 * @param sortOrder		The sort order (ignored when sortField is null).
	 * @return				True if the request was started successfully, false otherwise.
	 */
	public boolean retrieveFilesByName(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks client, String partialName, int from, int limit,
			GridFsField sortField, int sortOrder) {
		BasicDBObject query;
		// A null or empty search text gives a null query, which lists all files.
		if (Strings.isNullOrEmpty(partialName)) {
			query = null;
		} else {
			try {
				// Pattern.quote makes the user text match literally, so characters like '.' or '*'
				// are not regex syntax. Example: "a.b" matches only names containing a literal
				// "a.b", case-insensitive.
				String regex = String.format(".*%s.*", Pattern.quote(partialName));
				Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				query = new BasicDBObject(GridFsField.NAME.toString(), pattern);
			} catch (Exception ex) {
				return false;
			}
		}
		retrieveFiles(connection, database, bucket, client, query, from, limit, sortField, sortOrder);
		return true;
	}
	
	/** 
	 * Retrieves the GridFS file with the given id.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param id			The id.
	 * @param from			The index of the first element.
	 * @param limit			The number of elements to retrieve.
	 * @param sortField		The field to sort the result or null (optional).
	 * @param sortOrder		The sort order (ignored when sortField is null).
	 * @return				True if the request was started successfully, false otherwise.
	 */
	public boolean retrieveFilesById(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks client, String id, int from, int limit,
			GridFsField sortField, int sortOrder) {
		ObjectId _id;
		try {
			// Text that is not a valid ObjectId is rejected here, before any thread is started.
			_id = new ObjectId(id);
		} catch (IllegalArgumentException ex) {
			return false;
		}
		BasicDBObject query = new BasicDBObject("_id", _id);
		retrieveFiles(connection, database, bucket, client, query, from, limit, sortField, sortOrder);
		return true;
	}
	
	/** 
	 * Retrieves the files with upload date before or after the given date
	 * from the given GridFS.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param dateString	The date string.
	 * @param after			Return files after this date if true, before otherwise.
	 * @param from			The index of the first element.
	 * @param limit			The number of elements to retrieve.
	 * @param sortField		The field to sort the result or null (optional).
	 * @param sortOrder		The sort order (ignored when sortField is null).
	 * @return				True if the request was started successfully, false otherwise.
	 */
	public boolean retrieveFilesByDate(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks client, String dateString, boolean after,
			int from, int limit, GridFsField sortField, int sortOrder) {
		DateTime dateTime = JsonParser.parseDate(dateString);
		if (dateTime == null) {
			return false;
		}
		// Both bounds are inclusive ($gte or $lte), so a file uploaded exactly at the given
		// instant matches either way.
		BasicDBObject query = new BasicDBObject(GridFsField.UPLOAD_DATE.toString(),
				new BasicDBObject(after ? "$gte" : "$lte", dateTime.toDate()));
		retrieveFiles(connection, database, bucket, client, query, from, limit, sortField, sortOrder);
		return true;
	}

	/** 
	 * Retrieves the files with size bigger or smaller as given from
	 * the given GridFS.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param sizeString	The size string.
	 * @param larger		Return files with a bigger size than the given one if true,
	 * 						smaller otherwise.
	 * @param from			The index of the first element.
	 * @param limit			The number of elements to retrieve.
	 * @param sortField		The field to sort the result or null (optional).
	 * @param sortOrder		The sort order (ignored when sortField is null).
	 * @return				True if the request was started successfully, false otherwise.
	 */
	public boolean retrieveFilesBySize(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks client, String sizeString, boolean larger,
			int from, int limit, GridFsField sortField, int sortOrder) {
		long size;
		try {
			// Size is in bytes as stored in the length field. Non-numeric text is rejected before
			// any work begins.
			size = Long.parseLong(sizeString);
		} catch (NumberFormatException ex) {
			return false;
		}	
		BasicDBObject query = new BasicDBObject(GridFsField.SIZE.toString(),
				new BasicDBObject(larger ? "$gte" : "$lte", size));
		retrieveFiles(connection, database, bucket, client, query, from, limit, sortField, sortOrder);
		return true;
	}
	
	/** 
	 * Retrieves the files with the given partial type from the given GridFS.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param partialType	The partial type.
	 * @param from			The index of the first element.
	 * @param limit			The number of elements to retrieve.
	 * @param sortField		The field to sort the result or null (optional).
	 * @param sortOrder		The sort order (ignored when sortField is null).
	 * @return				True if the request was started successfully, false otherwise.
	 */
	public boolean retrieveFilesByType(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks client, String partialType, int from, int limit,
			GridFsField sortField, int sortOrder) {
		BasicDBObject query;
		if (Strings.isNullOrEmpty(partialType)) {
			query = null;
		} else {
			try {
				String regex = String.format(".*%s.*", Pattern.quote(partialType));
				Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				query = new BasicDBObject(GridFsField.TYPE.toString(), pattern);
			} catch (Exception ex) {
				return false;
			}
		}
		retrieveFiles(connection, database, bucket, client, query, from, limit, sortField, sortOrder);
		return true;
	}

	/** 
	 * Retrieves the files with the given MD5 from the given GridFS.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param md5			The MD5.
	 * @param from			The index of the first element.
	 * @param limit			The number of elements to retrieve.
	 * @param sortField		The field to sort the result or null (optional).
	 * @param sortOrder		The sort order (ignored when sortField is null).
	 * @return				True if the request was started successfully, false otherwise.
	 */
	public boolean retrieveFilesByMD5(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks client, String md5, int from, int limit,
			GridFsField sortField, int sortOrder) {
		BasicDBObject query;
		if (Strings.isNullOrEmpty(md5)) {
			query = null;
		} else {
			try {
				// MD5 is matched exactly, not as a partial regex like name and type.
				query = new BasicDBObject(GridFsField.MD5.toString(), md5);
			} catch (Exception ex) {
				return false;
			}
		}
		retrieveFiles(connection, database, bucket, client, query, from, limit, sortField, sortOrder);
		return true;
	}
	
	/** 
	 * Retrieves files with a given query filter from a given GridFS.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this request.
	 * @param query			The query (null for all)
	 * @param from			The index of the first element.
	 * @param limit			The number of elements to retrieve.
	 * @param sortField		The field to sort the result or null (optional).
	 * @param sortOrder		The sort order (ignored when sortField is null).
	 */ 
	@SuppressWarnings("deprecation")
	private void retrieveFiles(final Connection connection, final String database,
			final String bucket, final GridFsViewControllerCallbacks client, final BasicDBObject query,
			final int from, final int limit,
			final GridFsField sortField, final int sortOrder) {
		Display display = client.getDisplay();
		Runnable retrieveWorker = new Runnable() {
			@Override
			public void run() {
				String errMsg = "";
				boolean interrupted = false;
				DBCursor cursor = null;
				List<GridFsFile> files = new ArrayList<GridFsFile>();
				int progressTarget = 0;
				int progressCount = 0;
				int totalFiles = 0;
				int skip = from;
				try {
					MongoClient mongoClient = (MongoClient) connection.getClient();
					@SuppressWarnings("resource")
					DB db = mongoClient.getDB(database);
					GridFS gridFS = new GridFS(db, bucket);
					BasicDBObject sort;
					if (sortField == null) {
						sort = null;
					} else {
						sort = new BasicDBObject(sortField.toString(), sortOrder);
					}
					cursor = gridFS.getFileList(query, sort);
					totalFiles = cursor.count();
					// With from == -1 the window is moved to the last page. Example: 95 matching
					// files, limit 20, skip = 75, so files 75..94 are returned. With fewer files
					// than limit, skip is clamped to 0.
					if (skip == -1) {
						// Retrieving last page
						skip = Math.max(cursor.count() - limit, 0);
					}
					// A limit of zero or less means no paging. Every match after skip is read, and
					// the progress target is count minus skip.
					if (limit <= 0) {
						progressTarget = cursor.count() - skip;
					} else {
						cursor = cursor.skip(skip).limit(limit);
						progressTarget = limit;
					}
					while (cursor.hasNext()) {
						// Cancellation is only checked between documents. An interrupt during a
						// blocking driver call shows up as an exception instead, which
						// handleException turns into a message.
						if (Thread.currentThread().isInterrupted()) {
							interrupted = true;
							break;
						}				
						DBObject currDbObj = cursor.next();
						// Only entries of the GridFS file type are turned into view rows. Anything
						// else is skipped and does not count toward progress.
						if (!(currDbObj instanceof GridFSDBFile)) {
							continue;
						}
						GridFSDBFile file = (GridFSDBFile) currDbObj;
						GridFsFile t3File = new GridFsFile(file.getId(), file.getFilename());
						t3File.setSize(file.getLength());
						t3File.setUploadDate(file.getUploadDate());
						t3File.setMD5(file.getMD5());
						t3File.setType(file.getContentType());
						// Metadata that cannot be converted does not drop the file. The row is
						// kept and marked, so the user can still see and fix it.
						try {
							t3File.setMetaData(MongoConverter.convertToDocument(file.getMetaData(), ""));
						} catch (Exception ex) {
							t3File.setHasIllegalMetadata(true);
							t3File.setMetadataError("Invalid meta data value/type: " + ex.getMessage());
						}
						files.add(t3File);
						
						progressCount++;
						// A target of zero (empty result with no limit) would divide by zero, so
						// no progress is reported then. Example: 3 of 8 files gives (int)37.5 = 37
						// percent.
						if (progressTarget > 0) {
							int progressPercentage = (int) ((double) progressCount / progressTarget * 100.0);
							client.updateProgress(progressPercentage);
						}
					}
				} catch (Exception ex) {
					errMsg = handleException(ex);
				} finally {
					// The cursor is closed on success, error and cancel alike. A failure while
					// closing is ignored so it cannot replace the original error message.
					if (cursor != null) {
						try {
							cursor.close();
						} catch (Exception ex) {
							// do nothing
						}
					}
				}
				// A cancel overrides any earlier error message, so the user sees only that the
				// operation was canceled.
				if (interrupted) {
					errMsg = "Operation was canceled.";
				}
				final String fErrMsg = errMsg;
				final Thread fTask = Thread.currentThread();
				final GridFsResult result = new GridFsResult();
				result.files = files;
				// The actual skip goes back to the client, not the requested from, so a -1 request
				// comes back with the resolved offset of the last page.
				result.from = skip;
				result.limit = limit;
				// totalFiles is the number of all matches, not only of this page.
				result.totalFiles = totalFiles;
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						// This runs on the UI thread. The operation is unregistered before the
						// disposed check, so a closed view does not leave a stale entry in the
						// map.
						removeCurrentOperation(client, fTask);
						if (client.isDisposed()) {
							return;
						}
						// Files collected before an error are thrown away. The client gets either
						// an error or a full result, never both.
						if (!fErrMsg.isEmpty()) {
							MessageDialog.openError(client.getShell(), "Retrieving Files", fErrMsg);
							client.operationDone();
						} else {
							client.operationDone();
							client.showResult(result);
						}
					}
				});
			}
		};
		// The thread is registered before it starts, so cancelOperation can find it even if the
		// worker finishes at once.
		Thread task = new Thread(retrieveWorker);
		registerOperation(client, task);
		task.start();
	}
	
	/** 
	 * Splits full file name into a path and a file name part.
	 * 
	 * @param fileName	The full file name.
	 * @param path		The list to collect elements of the path.
	 * @return			The file name.
	 */
	static String parseFileName(String fileName, List<String> path) {
		if (fileName == null) {
			return "";
		}
		// Each folder segment keeps its trailing separator. Example: "a/b\\c.txt" adds "a/" and
		// "b\\" to path and returns "c.txt". A name ending in a separator returns "".
		int startOfCurrItem = 0;
		int length = fileName.length();
		for (int pos = 0; pos < length; pos++) {
			char c = fileName.charAt(pos);
			if (c == '/' || c == '\\') {
				if (path != null) {
					String folder = fileName.substring(startOfCurrItem, pos + 1);
					path.add(folder);
				}
				startOfCurrItem = pos + 1;
			}
		}
		return fileName.substring(startOfCurrItem, length);
	}
	
	/** 
	 * Writes out files from the GridFS to the filesystem.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param files			The files.
	 * @param targetDir		The target directory in the filesystem.
	 */
	public void writeOutFiles(final Connection connection, final String database,
			final String bucket, final GridFsViewControllerCallbacks client,
			List<GridFsFile> files, String targetDir) {
		Display display = client.getDisplay();
		if (!targetDir.endsWith(File.separator)) {
			targetDir = targetDir + System.getProperty("file.separator");
		}
		final String fTargetDir = targetDir;
		final ArrayList<Tuple<GridFsFile, File>> outFiles = new ArrayList<Tuple<GridFsFile, File>>();
		// 0 asks for each existing file, 1 overwrites all, 2 never overwrites. A choice of 1 or 3
		// in the dialog fixes the strategy for the remaining files.
		int overwriteStrategy = 0; // Ask user
		for (GridFsFile file : files) {
			File fullPath = new File(file.getName());
			// Only the last name component is used, so GridFS names with paths are flattened into
			// targetDir. Two files with the same base name map to the same target.
			File out = new File(targetDir + fullPath.getName());
			if (out.exists()) {
				boolean overwrite = false;
				if (overwriteStrategy == 0) { 
					// The dialogs run on the calling thread, so this method must be called from
					// the UI thread.
					int res = MessageDialogs.openDialog(client.getShell(), "Write out files",
							out.getAbsolutePath() + " already exists. Overwrite?",
							MessageDialog.QUESTION, "&Overwrite", "Overwrite &all", "&Do not overwrite", "&Never overwrite", "&Cancel", false);
					if (res == 0) overwrite = true;
					else if (res == 1) overwriteStrategy = 1;
					else if (res == 2) overwrite = false;
					else if (res == 3) overwriteStrategy = 2;
					else return;
				}
				if (overwriteStrategy == 1) {
					overwrite = true;
				} else if (overwriteStrategy == 2) {
					overwrite = false;
				}
				if (overwrite) {
					outFiles.add(new Tuple<GridFsFile, File>(file, out));
				}
			} else {
				outFiles.add(new Tuple<GridFsFile, File>(file, out));
			}
		}
		Runnable writeWorker = new Runnable() {
			@Override
			public void run() {
				String errMsg = "";
				int numWritten = 0;
				boolean interrupted = false;
				int progressTarget = outFiles.size();
				int progressCount = 0;
				try {
					MongoClient mongoClient = (MongoClient) connection.getClient();
					@SuppressWarnings("resource")
					DB db = mongoClient.getDB(database);
					GridFS gridFS = new GridFS(db, bucket);
					for (Tuple<GridFsFile, File> fileInfo : outFiles) {
						if (Thread.currentThread().isInterrupted()) {
							interrupted = true;
							break;
						}
						GridFSDBFile file = gridFS.findOne(new BasicDBObject("_id", fileInfo.first.getId()));
						// A file removed from GridFS since it was listed is skipped silently. It
						// is left out of the written count but still advances progress.
						if (file != null) {
							file.writeTo(fileInfo.second);
							numWritten++;
						}
						
						progressCount++;
						if (progressTarget > 0) {
							int progressPercentage = (int) ((double) progressCount / progressTarget * 100.0);
							client.updateProgress(progressPercentage);
						}
					}
				} catch (Exception ex) {
					errMsg = handleException(ex);
				}
				if (interrupted) {
					errMsg = "Operation was canceled.";
				}
				final int fNumWritten = numWritten;
				final String fErrMsg = errMsg;
				final Thread fTask = Thread.currentThread();
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						removeCurrentOperation(client, fTask);
						if (client.isDisposed()) {
							return;
						}
						if (!fErrMsg.isEmpty()) {
							MessageDialog.openError(client.getShell(), "Write out files", fErrMsg);
						}
						// The summary is shown even after an error or cancel, with the count of
						// files written before it stopped.
						MessageDialog.openInformation(client.getShell(), "Write out files",
								String.valueOf(fNumWritten) + " file(s) written to " + fTargetDir);
						client.operationDone();
					}
				});
			}
		};
		Thread task = new Thread(writeWorker);
		registerOperation(client, task);
		task.start();
	}
	
	/** 
	 * Removes files from GridFS.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param files			The files to remove.
	 */
	public void removeFiles(final Connection connection, final String database,
			final String bucket, final GridFsViewControllerCallbacks client,
			final List<GridFsFile> files) {
		Display display = client.getDisplay();
		final ArrayList<GridFsFile> removedFiles = new ArrayList<GridFsFile>();
		Runnable writeWorker = new Runnable() {
			@Override
			public void run() {
				String errMsg = "";
				boolean interrupted = false;
				int progressTarget = files.size();
				int progressCount = 0;
				try {
					MongoClient mongoClient = (MongoClient) connection.getClient();
					@SuppressWarnings("resource")
					DB db = mongoClient.getDB(database);
					GridFS gridFS = new GridFS(db, bucket);
					for (GridFsFile file : files) {
						if (Thread.currentThread().isInterrupted()) {
							interrupted = true;
							break;
						}
						gridFS.remove(new BasicDBObject("_id", file.getId()));
						// removedFiles is filled on the worker and read only in the asyncExec
						// block that follows, after the loop ends.
						removedFiles.add(file);
						
						progressCount++;
						if (progressTarget > 0) {
							int progressPercentage = (int) ((double) progressCount / progressTarget * 100.0);
							client.updateProgress(progressPercentage);
						}
					}
				} catch (Exception ex) {
					errMsg = handleException(ex);
				}
				if (interrupted) {
					errMsg = "Operation was canceled.";
				}
				final String fErrMsg = errMsg;
				final Thread fTask = Thread.currentThread();
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						removeCurrentOperation(client, fTask);
						if (client.isDisposed()) {
							return;
						}
						// After an error only part of the selection may have been removed, so the
						// view is reloaded instead of applying the removed list.
						if (!fErrMsg.isEmpty()) {
							MessageDialog.openError(client.getShell(), "Remove files", fErrMsg);
							client.operationDone();
							client.refreshView();
						} else {
							for (GridFsFile removedFile : removedFiles) {
								client.removeFile(removedFile);
							}
							client.updateView();
							client.operationDone();
						}
					}
				});
			}
		};
		Thread task = new Thread(writeWorker);
		registerOperation(client, task);
		task.start();
	}
	
	/** 
	 * Adds files to GridFS.
	 * 
	 * @param connection		The connection.
	 * @param database			The database.
	 * @param bucket			The bucket.
	 * @param client			The client of this operation.
	 * @param files				The files to add.
	 * @param includePath		True if the path should be included in the filename in GridFS, false otherwise. 
	 * @param replaceExisting	True if an existing file with the same filename should be replaced, false otherwise. 
	 */
	public void addFiles(final Connection connection, final String database,
			final String bucket, final GridFsViewControllerCallbacks client,
			final List<File> files, final boolean includePath, final boolean replaceExisting) {
		Display display = client.getDisplay();
		final ArrayList<GridFSInputFile> addedFiles = new ArrayList<GridFSInputFile>();
		Runnable writeWorker = new Runnable() {
			@Override
			public void run() {
				String errMsg = "";
				boolean interrupted = false;
				int progressTarget = files.size();
				int progressCount = 0;
				try {
					MongoClient mongoClient = (MongoClient) connection.getClient();
					@SuppressWarnings("resource")
					DB db = mongoClient.getDB(database);
					GridFS gridFS = new GridFS(db, bucket);
					for (File file : files) {
						if (Thread.currentThread().isInterrupted()) {
							interrupted = true;
							break;
						}
						
						// includePath stores the absolute local path as the GridFS filename,
						// otherwise only the base name.
						String fullFileName = includePath ? file.getAbsolutePath() : file.getName();
						// Replacing removes every GridFS file with the same filename before the
						// new upload. Files are matched by name, not by id.
						if (replaceExisting) {
							gridFS.remove(fullFileName);
						}

						// The content type is guessed from the local name only. It may be null
						// when the extension is not known.
						String mime = URLConnection.guessContentTypeFromName(file.getName());
						GridFSInputFile gridFSInputFile = gridFS.createFile(file);
						gridFSInputFile.setFilename(fullFileName);
						gridFSInputFile.setContentType(mime);
						gridFSInputFile.save();
						addedFiles.add(gridFSInputFile);

						progressCount++;
						if (progressTarget > 0) {
							int progressPercentage = (int) ((double) progressCount / progressTarget * 100.0);
							client.updateProgress(progressPercentage);
						}
					}
				} catch (Exception ex) {
					errMsg = handleException(ex);
				}
				if (interrupted) {
					errMsg = "Operation was canceled.";
				}
				final String fErrMsg = errMsg;
				final Thread fTask = Thread.currentThread();
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						removeCurrentOperation(client, fTask);
						if (client.isDisposed()) {
							return;
						}
						GridFsFile select = null;
						// Files uploaded before a failure are still added to the view, and the
						// first one is selected.
						for (GridFSInputFile addedFile : addedFiles) {
							GridFsFile newFile = new GridFsFile(addedFile.getId(), addedFile.getFilename());
							newFile.setSize(addedFile.getLength());
							newFile.setUploadDate(addedFile.getUploadDate());
							newFile.setMD5(addedFile.getMD5());
							newFile.setType(addedFile.getContentType());
							// This conversion is not guarded, unlike the retrieval path. The
							// metadata here comes from a freshly created input file.
							newFile.setMetaData(MongoConverter.convertToDocument(addedFile.getMetaData(), ""));
							if (select == null) {
								select = newFile;
							}
							client.addFile(newFile, replaceExisting);
						}
						if (!fErrMsg.isEmpty()) {
							MessageDialog.openError(client.getShell(), "Add files", fErrMsg);
						}
						client.updateView(select);
						client.operationDone();
					}
				});
			}
		};
		Thread task = new Thread(writeWorker);
		registerOperation(client, task);
		task.start();
	}

	/** 
	 * Returns the prefix and suffix of a file name.
	 * 
	 * @param fileName	The file name.
	 * @return			The resulting prefix and suffix.
	 */
	private static Tuple<String, String> getFilePrefixSuffix(String fileName) {
		// The last dot splits the name. Example: "a.tar.gz" gives prefix "a.tar" and suffix ".gz".
		// A name without a dot gets an empty suffix.
		int dotPos = fileName.lastIndexOf('.');
		String prefix;
		String suffix;
		if (dotPos == -1) {
			prefix = fileName;
			suffix = "";
		} else {
			prefix = fileName.substring(0, dotPos);
			suffix = fileName.substring(dotPos);
		}
		return new Tuple<String, String>(prefix, suffix);
	}
	
	/** 
	 * Writes a GridFS file to a temp location and then opens it in
	 * the default program from the local filesystem.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param file			The file to open.
	 */
	public void openFile(final Connection connection, final String database,
			final String bucket, final GridFsViewControllerCallbacks client,
			final GridFsFile file) {
		Display display = client.getDisplay();
		// Only the last part of a name with folders, e.g. "/home/my.docs/readme", names the temp file.
		final Tuple<String, String> prefSuff = getFilePrefixSuffix(parseFileName(file.getName(), null));
		final String prefix = prefSuff.first;
		final String suffix = prefSuff.second;
		Runnable writeWorker = new Runnable() {
			public void run() {
				String errMsg = "";
				boolean interrupted = false;
				try {
					MongoClient mongoClient = (MongoClient) connection.getClient();
					@SuppressWarnings("resource")
					DB db = mongoClient.getDB(database);
					GridFS gridFS = new GridFS(db, bucket);
					GridFSDBFile dbFile = gridFS.findOne(new BasicDBObject("_id", file.getId()));
					if (dbFile == null) {
						errMsg = "Could not find " + file.getName();
					} else {
						// The suffix is kept so the default program can be chosen by extension.
						// The prefix only makes the temp name recognizable.
						File tmp = File.createTempFile("mongochef_" + prefix, suffix);
						dbFile.writeTo(tmp);
						// The download itself cannot be stopped. A cancel is only noticed after
						// writing, and it just skips the launch.
						if (Thread.currentThread().isInterrupted()) {
							interrupted = true;
						} else {
							Program.launch(tmp.getAbsolutePath());
						}
					}
				} catch (Exception ex) {
					errMsg = handleException(ex);
				}
				if (interrupted) {
					errMsg = "Operation was canceled.";
				}
				final String fErrMsg = errMsg;
				final Thread fTask = Thread.currentThread();
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						removeCurrentOperation(client, fTask);
						if (client.isDisposed()) {
							return;
						}
						if (!fErrMsg.isEmpty()) {
							MessageDialog.openError(client.getShell(), "Open file", fErrMsg);
						}
						client.operationDone();
					}
				});
			}
		};
		Thread task = new Thread(writeWorker);
		registerOperation(client, task);
		task.start();
	}
	
	/** 
	 * Changes the name of a GridFS file.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param file			The file to change.
	 * @param newName		The new name.
	 */
	public void renameFile(final Connection connection, final String database,
			final String bucket, final GridFsViewControllerCallbacks client,
			final GridFsFile file, final String newName) {
		Display display = client.getDisplay();
		Runnable writeWorker = () -> {
			String errMsg = "";
			try {
				MongoClient mongoClient = (MongoClient) connection.getClient();
				@SuppressWarnings("resource")
				DB db = mongoClient.getDB(database);
				GridFS gridFS = new GridFS(db, bucket);
				GridFSDBFile origFile = gridFS.findOne(new BasicDBObject("_id", file.getId()));
				if (origFile == null) {
					errMsg = "Could not find " + file.getName() + " in GridFS.\nPlease refresh your view.";
				} else {
					// Only the files document is changed, and the chunks stay linked by id. The
					// local row is renamed only after the save works.
					origFile.put("filename", newName);
					origFile.save();
				}
			} catch (Exception ex) {
				errMsg = handleException(ex);
			}
			final String fErrMsg = errMsg;
			final Thread fTask = Thread.currentThread();
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					removeCurrentOperation(client, fTask);
					if (client.isDisposed()) {
						return;
					}
					if (!fErrMsg.isEmpty()) {
						MessageDialog.openError(client.getShell(), "Rename file", fErrMsg);
					} else {
						file.setName(newName);
						client.updateView();
					}
					client.operationDone();
				}
			});
		};
		Thread task = new Thread(writeWorker);
		registerOperation(client, task);
		task.start();
	}
	
	/** 
	 * Updates the meta data of a GridFS file.
	 * 
	 * @param connection		The connection.
	 * @param database			The database.
	 * @param bucket			The bucket.
	 * @param client			The client of this operation.
	 * @param file				The file to change.
	 * @param newMetaData		The new meta data (in JSON format)
	 * @return					True if the supplied new meta data could be parsed, false otherwise. 
	 */
	public boolean updateMetaData(Connection connection, String database,
			String bucket, GridFsViewControllerCallbacks client,
			GridFsFile file, String newMetaData) {
		Display display = client.getDisplay();
		
		BasicDBObject dbMetaData;
		try {
			// Parsing happens on the calling thread, so bad JSON returns false right away and
			// starts no thread.
			dbMetaData = jsonParser.parse(newMetaData);
		} catch (JsonParseException ex) {
			return false;
		}
		// The view document is built before the write. It is applied only when the save works.
		Document metaDataDoc = MongoConverter.convertToDocument(dbMetaData, "");
		
		Runnable writeWorker = new Runnable() {
			@Override
			public void run() {
				String errMsg = "";
				try {
					MongoClient mongoClient = (MongoClient) connection.getClient();
					@SuppressWarnings("resource")
					DB db = mongoClient.getDB(database);
					GridFS gridFS = new GridFS(db, bucket);
					GridFSDBFile origFile = gridFS.findOne(new BasicDBObject("_id", file.getId()));
					if (origFile == null) {
						errMsg = "Could not find " + file.getName() + " in GridFS.\nPlease refresh your view.";
					} else {
						origFile.setMetaData(dbMetaData);
						origFile.save();
					}
				} catch (Exception ex) {
					errMsg = handleException(ex);
				}
				final String fErrMsg = errMsg;
				final Thread fTask = Thread.currentThread();
				display.asyncExec(() -> {
					removeCurrentOperation(client, fTask);
					if (client.isDisposed()) {
						return;
					}
					if (!fErrMsg.isEmpty()) {
						MessageDialog.openError(client.getShell(), "Update file", fErrMsg);
					} else {
						// A successful save replaces any metadata that could not be shown before,
						// so the error flag is cleared.
						file.setHasIllegalMetadata(false);
						file.setMetaData(metaDataDoc);
						client.updateView();
					}
					client.operationDone();
				});
			}
		};
		Thread task = new Thread(writeWorker);
		registerOperation(client, task);
		task.start();
		return true;
	}
	
	/** 
	 * Changes the content type of a GridFS file.
	 * 
	 * @param connection	The connection.
	 * @param database		The database.
	 * @param bucket		The bucket.
	 * @param client		The client of this operation.
	 * @param file			The file to change.
	 * @param mimeType		The new mime type.
	 */
	public void changeContentType(Connection connection, String database,
			String bucket, GridFsViewControllerCallbacks client,
			GridFsFile file, String mimeType) {
		Display display = client.getDisplay();
		Runnable writeWorker = new Runnable() {
			@Override
			public void run() {
				String errMsg = "";
				try {
					MongoClient mongoClient = (MongoClient) connection.getClient();
					@SuppressWarnings("resource")
					DB db = mongoClient.getDB(database);
					GridFS gridFS = new GridFS(db, bucket);
					GridFSDBFile origFile = gridFS.findOne(new BasicDBObject("_id", file.getId()));
					if (origFile == null) {
						errMsg = "Could not find " + file.getName() + " in GridFS.\nPlease refresh your view.";
					} else {
						// The content type is written straight into the files document, and the
						// local row is updated only on success.
						origFile.put("contentType", mimeType);
						origFile.save();
					}
				} catch (Exception ex) {
					errMsg = handleException(ex);
				}
				final String fErrMsg = errMsg;
				final Thread fTask = Thread.currentThread();
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						removeCurrentOperation(client, fTask);
						if (client.isDisposed()) {
							return;
						}
						if (!fErrMsg.isEmpty()) {
							MessageDialog.openError(client.getShell(), "Change Content Type", fErrMsg);
						} else {
							file.setType(mimeType);
							client.updateView();
						}
						client.operationDone();
					}
				});
			}
		};
		Thread task = new Thread(writeWorker);
		registerOperation(client, task);
		task.start();
	}
	
	/** 
	 * Transforms an exception thrown by MongoDB/concurrency related things into
	 * a user-presentable string.
	 * 
	 * @param ex	The exception thrown.
	 * @return		The error message.
	 */
	private String handleException(Exception ex) {
		String errMsg;
		// MongoSocketException and MongoInterruptedException are checked before MongoException,
		// since both are subclasses of it and would otherwise get the generic database message.
		if (ex instanceof MongoSocketException) {
			errMsg = "Connection error!";
			Logger.error(errMsg);
			Logger.error(ex.getMessage());
		} else if (ex instanceof MongoInterruptedException) {
			errMsg = "Operation interrupted!";
			Logger.info(errMsg);
			Logger.info(ex.getMessage());
		} else if (ex instanceof MongoException) {
			errMsg = "Database error:\n" + ex.getMessage();
			Logger.error(errMsg);
		} else if (ex instanceof IllegalStateException) {
			errMsg = "An unexpected error occurred:\n" + ex.getMessage();
			Logger.error(errMsg);
			Logger.error(ex);
		} else {
			errMsg = "An error occurred while accessing the database:\n" + ex.getMessage();
			Logger.error(errMsg);
			Logger.error(ex);
		}
		return errMsg;
	}
}
